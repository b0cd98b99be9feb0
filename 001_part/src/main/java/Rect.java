/**
 * A rectangle in pixels.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
}
