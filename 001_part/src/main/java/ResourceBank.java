import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game: a system font drawn in one colour.
 * The game makes three of them (small, large and title).
 */
public final class ResourceBank {

    private final Font font;
    private final int color;

    public ResourceBank(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
