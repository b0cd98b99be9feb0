import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game settings and the owner of the menu flow (AnimationPlayer) that changes them.
 */
public final class Settings {

    /** Softkey command that goes back, besides 5, 11 and 13. */
    public static int cancelKey = 5;

    /** Set when progress must not be saved. */
    static boolean disabled;

    /** Difficulty setting, 0..100. */
    static int difficulty;

    /** Background image of the menu screens (resource 131075), tiled over the screen. */
    private static Image background;

    /** Menu state the flow last went to. */
    int state = -1;

    public static boolean isDisabled() {
        return disabled;
    }

    public static int getDifficulty() {
        return difficulty;
    }

    public static void paintBackground(Graphics g) {
        if (background == null) {
            background = Device.loadImage(131075);
        }

        int w = background.getWidth();
        int h = background.getHeight();
        for (int y = 0; y < Device.getHeight(); y += h) {
            for (int x = 0; x < Device.getWidth(); x += w) {
                g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Called by the menu flow when it goes to {@code newState}.
     */
    public final void applyTransition(int newState) {
        state = newState;
    }
}
