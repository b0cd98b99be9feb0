import javax.microedition.lcdui.Image;

/**
 * The in-level screen chrome: the bar images around the map.
 * panels[0] is the top bar and panels[3] the bottom bar; the map camera keeps clear of them.
 */
public final class Hud {

    /** Resources of panels[0..3]. */
    private static final int[] panelIds = new int[]{131076, 131077, 131078, 131079};

    public static Image[] panels;

    public static void init() {
        panels = new Image[panelIds.length];
        for (int i = 0; i < panelIds.length; i++) {
            panels[i] = Device.loadImage(panelIds[i]);
        }
    }
}
