/*
 * Holds, in static fields, the picks that the picker screens and the next step share for the life
 * of the process. Each source keeps its own list of items, each with a selectionIndex as pick
 * order or -1, while the single selectedCount counts the picks over all sources, so the next pick
 * from any source gets that count as its index.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Picks shared by every picker screen. An item's selectionIndex is its pick order, -1 when not
 * picked; selectedCount counts the picks of all sources.
 */
public class SelectionStore {

    public static ArrayList<InstaImage> instagramImages = new ArrayList<>();
    public static ArrayList<GalleryAlbum> galleryAlbums = new ArrayList<>();
    public static ArrayList<DropboxFolder> dropboxFolders = new ArrayList<>();
    public static ArrayList<FacebookImage> facebookImages = new ArrayList<>();
    /**
     * Can hold the same album objects as galleryAlbums, so a pick changed through one list also
     * shows in the other.
     */
    public static ArrayList<GalleryAlbum> cachedAlbums = new ArrayList<>();
    public static ArrayList<GalleryImage> cachedImages = new ArrayList<>();
    public static ArrayList<SelectedImage> selectedImages = new ArrayList<>();
    public static int selectedCount = 0;

    public static class GalleryAlbum {
        public ArrayList<GalleryImage> images = new ArrayList<>();
    }

    public static class GalleryImage {
        public int selectionIndex = -1;
        public int mediaId;
        public Uri uri;
    }

    public static class DropboxFolder {
        public ArrayList<DropboxFile> files = new ArrayList<>();
        /**
         * Per-folder count of picked files, kept apart from the shared selectedCount.
         */
        public int selectedCount;
    }

    public static class DropboxFile {
        public int selectionIndex = -1;
        public String path;
    }

    public static class FacebookImage {
        public int selectionIndex = -1;
        public String url;
    }
}
