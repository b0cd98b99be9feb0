package unnamed;

/**
 * Rect class.
 * basically a bunch of helper functions to deal with primitive rectangles
 * x, y, w (width) and h (height)
 */
public final class Rect {

    /**
     * Class constructor. Avoid instantiation, use static methods
     */
    private Rect() {}

    /**
     * Creates new rect
     * @return new rect
     */
    public static final int[] create() {
        return new int[4];
    }

    public static final int[] of(int x, int y, int w, int h) {
        return new int[] {x, y, w, h};
    }

    public static final int centerX(int[] rect) {
        return rect[0] + (rect[2] >> 1); // x+(w/2)
    }

    public static final int centerY(int[] rect) {
        return rect[1] + (rect[3] >> 1); // y+(h/2)
    }

    public static final int getX(int[] rect) {
        return rect[0];
    }

    public static final int getRight(int[] rect) {
        return rect[0] + rect[2];
    }

    public static final int getY(int[] rect) {
        return rect[1];
    }

    public static final int getBottom(int[] rect) {
        return rect[1] + rect[3];
    }

    /**
     * Method for checking if a given point is inside a rect
     *
     * @return true if x and y is contained by rect
     */
    public static final boolean contains(int[] rect, int x, int y) {
        // Inclusive on all edges, so a point on the right or bottom edge counts as inside.
        return (rect[0] <= x) && (rect[1] <= y) &&
                (rect[0] + rect[2] >= x) &&
                (rect[1] + rect[3] >= y);
    }

       /**
        * x,y is one corner and x2,y2 the opposite one; all edges are inclusive.
        */
       public static final boolean containsPoint(
                int x, int y, int x2, int y2, int oX, int oY) {
        return (x <= oX) && (y <= oY) &&
                (x2 >= oX) && (y2 >= oY);
       }

    /**
     * Tells if given rects collides, or intersects
     * @return true, if collides.
     */
    public static boolean intersects(int[] a, int[] b) {
        // Edges are inclusive, so rects that only touch still intersect.
        boolean res = ((a[0] <= b[0] + b[2]) &&
            (a[0] + a[2] >= b[0]) && (a[1] <= b[1] + b[3]) &&
            (a[1] + a[3] >= b[1]));
        if (res) {
            // A rect with zero or negative width or height never intersects anything.
            if ((a[2] <= 0) ||
                    (a[3] <= 0) ||
                    (b[2] <= 0) || (b[3] <= 0)) {
                return false;
            }
        }
        return res;
    }

    // clears a rect to be reused.
    public final static void clear(int[] rect) {
        for (int i = 0; i < 4; ++i) {
            rect[i] = 0;
        }
    }
}
