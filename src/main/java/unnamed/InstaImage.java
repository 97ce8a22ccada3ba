package unnamed;

/**
 * One Instagram photo of the grid; selectionIndex is its pick order, -1 when not picked.
 */
public class InstaImage {
    public String imageUrl;
    public String thumbnailUrl;
    public int selectionIndex = -1;
}
