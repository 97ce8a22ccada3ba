package unnamed;

/**
 * A pick handed on to SelectImageActivity; rowId is its ImageDatabase row, -1 until stored.
 */
public class SelectedImage {
    public int indexId;
    public int mediaId;
    public String path;
    public long rowId = -1;
    public boolean isRemote;
    public int selectionIndex;
    public boolean fromFacebook;

    public int getOrder() {
        return selectionIndex;
    }
}
