package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TextBuffer extends FlagSet
{
    public char[] source;
    public char[] wrapped;

    /** Width of the text in the device's default font. */
    public static int measureWidth(char[] text)
    {
        return measureWidth(text, 0, text.length);
    }

    /** Width of {@code length} chars from {@code offset} in the device's default font. */
    public static int measureWidth(char[] text, int offset, int length)
    {
        return Font.getDefaultFont().charsWidth(text, offset, length);
    }

    /** Draws {@code length} chars from {@code offset} in the current (default) font at the anchor. */
    public static void drawCharsAligned(Graphics g, char[] text, int offset, int length, int x, int y, int anchor)
    {
        // This draws in g's current font, so widths from measureWidth match only while g holds the
        // default font.
        g.drawChars(text, offset, length, x, y, anchor);
    }
}
