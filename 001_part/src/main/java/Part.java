/**
 * A named rectangle of a sprite frame (see FrameData.parse and SpritePlayer.findPart).
 */
public final class Part extends Rect {
    public int id;

    public Part(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
