/*
 * Creates the SQLite file images.db at schema version 1 with the single table images, and stores a
 * SelectedImage as one row of it. insertImage copies each field into its column and writes back
 * the id SQLite assigns, so a caller can find the row later through rowId.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Keeps every pick handed on as a row of the table images.
 */
public class ImageDatabase extends SQLiteOpenHelper {

    public ImageDatabase(Context context) throws IOException {
        super(context, "images.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so ids only grow and the id of a deleted row is not given out
        // again; the boolean fields land in INTEGER columns as 1 or 0.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, indexid INTEGER,"
                + " mediaid INTEGER, path TEXT, isremote INTEGER, selectionindex INTEGER, fromfacebook INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the item and puts the new row's id into its rowId.
     */
    public void insertImage(SelectedImage image) {
        ContentValues values = new ContentValues();
        values.put("indexid", image.indexId);
        values.put("mediaid", image.mediaId);
        values.put("path", image.path);
        values.put("isremote", image.isRemote);
        values.put("selectionindex", image.selectionIndex);
        values.put("fromfacebook", image.fromFacebook);
        // getWritableDatabase creates the file and runs onCreate on first use; insert returns -1
        // on failure instead of throwing, so rowId then stays at -1, the same value SelectedImage
        // uses for not stored.
        image.rowId = getWritableDatabase().insert("images", null, values);
    }
}
