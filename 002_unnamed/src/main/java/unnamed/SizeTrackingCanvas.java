/*
 * Records the width and height from getWidth and getHeight at construction, then updates both on
 * each sizeChanged call.
 */
package unnamed;

public abstract class SizeTrackingCanvas extends Widget {

    public int canvasWidth = getWidth();
    public int canvasHeight = getHeight();

    public final void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }
}
