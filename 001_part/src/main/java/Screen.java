/**
 * Size of the screen the map is drawn on.
 */
public final class Screen {

    public static int getWidth() {
        return Device.getWidth();
    }

    public static int getHeight() {
        return Device.getHeight();
    }
}
