import javax.microedition.lcdui.Graphics;

/**
 * Screen chrome of the city screens: the info panel at the top of the screen, the chevron meters
 * of the city carousel, the text bands and the product icons; and the effect timers of a level.
 */
public final class Effects {

    private static final int MARGIN = 4;
    private static final int BAND_COLOR = 0xFFF8E0;
    /** Time a chevron meter runs after a scroll, in ms. */
    private static final int METER_TIME = 500;
    /** Time a page of panel text stays, in ms. */
    private static final int PAGE_TIME = 3000;

    /** [0] the info panel, [33 + city] the product icons of cities 0..7. */
    public static SpritePlayer[] sprites;

    /** Time since the carousel last scrolled left / right, up to METER_TIME. */
    public static int leftMeter = METER_TIME;
    public static int rightMeter = METER_TIME;

    /** Effect flags last played (0x2000, 0x4000, 0x8000) and the time since. */
    static int playing;
    static int effectTime;
    /** Set when the score shown changed. */
    static boolean changed;

    public static void init() {
        // 41 slots; slots not used hold -1.
        int[] ids = new int[41];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = -1;
        }
        // By Device's resource ids, 131082 is "/2/10" and 131083 + i is "/2/11" to "/2/18".
        ids[0] = 131082;
        for (int i = 0; i < 8; i++) {
            ids[33 + i] = 131083 + i;
        }
        sprites = Renderer.createPlayers(ids);
    }

    public static void startScroll(boolean left, boolean right) {
        if (left) {
            leftMeter = 0;
        }
        if (right) {
            rightMeter = 0;
        }
    }

    public static void updateTimers(int deltaTime) {
        // Clamped, so a meter rests at METER_TIME until startScroll sets it back to 0.
        leftMeter = Math.min(METER_TIME, leftMeter + deltaTime);
        rightMeter = Math.min(METER_TIME, rightMeter + deltaTime);
    }

    public static void updateEffects(int deltaTime) {
        effectTime += deltaTime;
    }

    public static void resetEffects() {
        leftMeter = METER_TIME;
        rightMeter = METER_TIME;
        playing = 0;
        effectTime = 0;
    }

    public static void refresh() {
        changed = true;
    }

    public static void play(int flags) {
        playing = flags;
        effectTime = 0;
    }

    /** Width for text across the screen. */
    public static int getWrapWidth() {
        return Device.getWidth() - 2 * MARGIN;
    }

    /** Width for text inside the info panel. */
    public static int getSmallWrapWidth() {
        return sprites[0].getBoundsWidth() - 2 * MARGIN;
    }

    /**
     * Draws the info panel at the top of the screen with {@code lines} in it, beside {@code icon} if any.
     * x, y and width of -1 mean centred, top and the panel's width. Lines that do not fit are shown
     * a page at a time, turning every PAGE_TIME ms of {@code time}.
     */
    public static void drawPanel(Graphics g, String[] lines, SpritePlayer icon, ResourceBank font,
            int x, int y, int width, boolean centered, int time) {
        SpritePlayer panel = sprites[0];
        if (width == -1) {
            width = panel.getBoundsWidth();
        }
        if (x == -1) {
            x = (Device.getWidth() - width) / 2;
        }
        if (y == -1) {
            y = 0;
        }
        panel.paint(g, x + panel.getOriginX(), y + panel.getOriginY());

        int textX = x + MARGIN;
        if (icon != null) {
            icon.paint(g, textX + icon.getOriginX(), y + (panel.getBoundsHeight() - icon.getBoundsHeight()) / 2 + icon.getOriginY());
            textX += icon.getBoundsWidth() + MARGIN;
        }

        int lineHeight = font.getLineHeight();
        // At least one line per page, e.g. a 40 px panel with 12 px lines fits (40 - 8) / 12 = 2.
        int perPage = Math.max(1, (panel.getBoundsHeight() - 2 * MARGIN) / lineHeight);
        // Rounds up: 5 lines at 2 per page make 3 pages. No lines make 0 pages and draw nothing.
        int pages = (lines.length + perPage - 1) / perPage;
        // With 3 pages, time 7000 shows page 7000 / 3000 % 3 = 2, i.e. lines from 4. The last page
        // may hold fewer lines.
        int first = pages > 1 ? (time / PAGE_TIME) % pages * perPage : 0;
        int count = Math.min(perPage, lines.length - first);
        // Centres the shown lines vertically, so a short last page sits in the middle.
        int textY = y + (panel.getBoundsHeight() - count * lineHeight) / 2;

        for (int i = first; i < first + count; i++) {
            if (centered) {
                // Centred between the text start, after any icon, and the panel's right edge.
                font.drawString(g, lines[i], (textX + x + width) / 2, textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawString(g, lines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
            }
            textY += lineHeight;
        }
    }

    /**
     * Draws {@code lines} centred on a band at the bottom (or top) of the screen. A band is at most a
     * quarter of the screen high; more lines are shown a page at a time by {@code time}.
     */
    public static void drawMenuText(Graphics g, String[] lines, ResourceBank font, boolean top, int time) {
        int lineHeight = font.getLineHeight();
        // A quarter of the screen, e.g. 320 px high with 16 px lines gives 5 lines.
        int perPage = Math.max(1, Device.getHeight() / 4 / lineHeight);
        int pages = (lines.length + perPage - 1) / perPage;
        int first = pages > 1 ? (time / PAGE_TIME) % pages * perPage : 0;
        int count = Math.min(perPage, lines.length - first);

        // The band fits only the lines on the current page.
        int bandHeight = count * lineHeight + 2 * MARGIN;
        int bandY = top ? 0 : Device.getHeight() - bandHeight;
        g.setColor(BAND_COLOR);
        g.fillRect(0, bandY, Device.getWidth(), bandHeight);

        int textY = bandY + MARGIN;
        for (int i = first; i < first + count; i++) {
            font.drawString(g, lines[i], Device.getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += lineHeight;
        }
    }

    /**
     * Draws a one-line band at {@code y} with {@code text}; text wider than the screen runs across it.
     */
    public static void drawMenuLine(Graphics g, String text, int y, int time) {
        ResourceBank font = Level.smallFont;
        int screenW = Device.getWidth();
        int bandHeight = font.getLineHeight() + 2 * MARGIN;
        g.setColor(BAND_COLOR);
        g.fillRect(0, y, screenW, bandHeight);

        int textW = font.stringWidth(text);
        if (textW <= screenW - 2 * MARGIN) {
            font.drawString(g, text, screenW / 2, y + MARGIN, Graphics.TOP | Graphics.HCENTER);
        } else {
            // Moves 1 px left every 20 ms, starting just past the right edge and wrapping after
            // textW + screenW px. E.g. 240 + 400 = 640 px repeats every 12.8 s.
            int x = screenW - (time / 20) % (textW + screenW);
            font.drawString(g, text, x, y + MARGIN, Graphics.TOP | Graphics.LEFT);
        }
    }
}
