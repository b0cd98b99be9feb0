/*
 * Draws and measures text with bitmap fonts whose glyphs sit side by side in one long strip,
 * wrapped into image rows of lineHeight pixels. registerFont loads a font's metrics file and image
 * into a static cache under a list of ids. Each BitmapFont keeps one cached entry in slot 0, an
 * Object[7] of: metrics {lineHeight, baseline, spacing, missing width}, charset, cumulative glyph
 * offsets, ids, image, per-row corrections and fallback fonts. layoutText both draws and measures;
 * it draws only when given a Graphics.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends SlotArray
{
    private static Vector fontCache;

    /**
     * Skips loading when a cached entry's first id equals fontIds[0]; the other ids in the list
     * are not compared. Call this before building any BitmapFont for those ids.
     */
    public static void registerFont(int[] fontIds, String metricsFile, String imageFile)
    {
        if (fontCache == null)
            fontCache = new Vector();

        for (int i = 0; i < fontCache.size(); i++) {
            Object[] entry = (Object[])fontCache.elementAt(i);
            if (((int[])entry[3])[0] == fontIds[0])
                return;
        }

        Object[] data = loadFontData(metricsFile, imageFile);
        data[3] = fontIds;
        fontCache.addElement(data);
    }

    /**
     * Takes the first cached entry whose id list contains fontId at any position. With no match,
     * slot 0 is left null.
     */
    public BitmapFont(int fontId)
    {
        super(1);

        int count = fontCache.size();
        Object[] entry = null;

        search:
        for (int i = 0; i < count; i++) {
            Object[] candidate = (Object[])fontCache.elementAt(i);
            int[] fontIds = (int[])candidate[3];
            for (int j = 0; j < fontIds.length; j++)
                if (fontIds[j] == fontId) {
                    entry = candidate;
                    break search;
                }
        }

        set(0, entry);
    }

    /**
     * Returns null if anything throws, because the exception is caught and ignored. The stream
     * holds one skipped byte; unsigned lineHeight, baseline and missing width; a signed spacing
     * byte; the charset as UTF; then one unsigned width byte per charset character.
     */
    private static Object[] loadFontData(String metricsFile, String imageFile)
    {
        Object[] entry = null;
        System.gc();

        Image mask = ResourceLoader.loadImage(imageFile);
        try
        {
            DataInputStream str = ResourceLoader.openStream(metricsFile);
            int lineHeight;
            int baseline;
            int missingCharWidth;
            int kerning;
            String charsets;
            short[] columnOffsets;
            short[] rowCorrections;
            try
            {
                str.readUnsignedByte();
                lineHeight = str.readUnsignedByte();
                baseline = str.readUnsignedByte();
                missingCharWidth = str.readUnsignedByte();
                kerning = str.readByte();

                charsets = str.readUTF();

                // columnOffsets[i] is where glyph i-1 ends in the strip, so glyph c spans
                // columnOffsets[c] to columnOffsets[c+1]. Index 0 stays 0.
                columnOffsets = new short[charsets.length() + 1];
                // Holds one correction per image row, each row being lineHeight pixels tall.
                rowCorrections = new short[mask.getHeight() / lineHeight];
                int cutoff = mask.getWidth();
                for (int i = 1; i < columnOffsets.length; i++) {
                    int value = str.readUnsignedByte();
                    columnOffsets[i] = (short)(columnOffsets[(i - 1)] + value);

                    // glyph crosses the image edge: shift it to the next row
                    if (columnOffsets[i] > cutoff) {
                        // Example: the image is 100 wide, the previous glyph ends at 95, and the
                        // next glyph is 8 wide. Its end of 103 passes 100, so the 5 unused pixels
                        // are stored for row 0 and both offsets move by 5. The glyph now spans 100
                        // to 108, the start of row 1. The previous end now reads 100, which
                        // layoutText turns back into 95.
                        short correction = (short)(cutoff - columnOffsets[(i - 1)]);
                        rowCorrections[((cutoff - 1) / mask.getWidth())] = correction;

                        cutoff += mask.getWidth();
                        columnOffsets[i] = (short)(columnOffsets[i] + correction);
                        columnOffsets[(i - 1)] = (short)(columnOffsets[(i - 1)] + correction);
                    }
                }
            }
            finally {
                str.close();
            }

            entry = new Object[7];
            entry[5] = rowCorrections;
            entry[0] = new int[] { lineHeight, baseline, kerning, missingCharWidth };
            entry[1] = charsets;
            entry[2] = columnOffsets;
            entry[4] = mask;
        } catch (Exception e) {
        }
        return entry;
    }

    public final int getLineHeight() {
        return ((int[])((Object[])items[0])[0])[0];
    }

    public final int measureWidth(char[] text, int offset, int length)
    {
        return layoutText(null, text, offset, length, 0, 0, 0);
    }

    public final int measureWidth(char[] text) {
        return layoutText(null, text, 0, text.length, 0, 0, 0);
    }

    private int getBaseline() {
        return ((int[])((Object[])items[0])[0])[1];
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        char[] chars = text.toCharArray();
        drawCharsAligned(g, chars, 0, chars.length, x, y, anchor);
    }

    public final int drawChars(Graphics g, char[] text, int x, int y, int anchor)
    {
        return layoutText(g, text, 0, text.length, x, y, anchor);
    }

    public final void drawCharsAligned(Graphics g, char[] text, int offset, int charCount, int x, int y, int alignment)
    {
        layoutText(g, text, offset, charCount, x, y, alignment);
    }

    private int layoutText(Graphics g, char[] text, int offset, int charCount, int x, int y, int alignment)
    {
        // Bits 0x80, 0x100 and 0x200 request underline, a shadowed underline and strike-through.
        // They are cleared before the anchor bits are read.
        boolean underline = (alignment & 0x80) != 0;
        boolean shadow = (alignment & 0x100) != 0;
        boolean strikeThrough = (alignment & 0x200) != 0;

        alignment &= 0xFFFFFC7F;
        Object[] font = (Object[])items[0];
        int[] metrics = (int[])font[0];
        int charSpacing = metrics[2];
        int missingCharWidth = metrics[3];
        String charset = (String)font[1];
        short[] columnOffsets = (short[])font[2];
        Image mask = (Image)font[4];
        int maskWidth = mask.getWidth();

        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int advance = 0;
        BitmapFont activeFont = this;
        int lineHeight = 0;

        // Without a Graphics the method only measures: anchors are ignored, lineHeight stays 0 and
        // no clip is touched.
        if (g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            lineHeight = metrics[0];

            // Vertical anchors move y up by half the line, the whole line or the baseline. TOP, or
            // no vertical bit, leaves y unchanged.
            switch (alignment & 0x72) {
                case Graphics.VCENTER:
                    y -= lineHeight / 2;
                    break;
                case Graphics.BOTTOM:
                    y -= lineHeight;
                    break;
                case Graphics.BASELINE:
                    y -= getBaseline();
            }

            // Centering and right alignment first measure the same text without drawing. For
            // example, a 41-pixel string centered at x 100 starts at 80. LEFT, or no horizontal
            // bit, leaves x unchanged.
            switch (alignment & 0xD) {
                case Graphics.HCENTER:
                    x -= layoutText(null, text, offset, charCount, x, y, alignment) / 2;

                    break;
                case Graphics.RIGHT:
                    x -= 2 * layoutText(null, text, offset, charCount, x, y, alignment) / 2;
            }

        }

        int end = offset + charCount;
        for (int i = offset; i < end; i++) {
            int delta;
            // "~n" switches to fallback font n
            if (text[i] == '~') {
                // A '~' followed by a character selects fallback index (character minus '1'), so
                // "~1" picks fallbacks[0]. A '~' at the end of the text is skipped. Neither
                // character adds width, and every metric is reloaded from the newly active font.
                if (i + 1 < end) {
                    activeFont = resolveFallback(text[(i + 1)] - '1', activeFont);
                    i++;
                    font = (Object[])activeFont.items[0];
                    metrics = (int[])font[0];
                    lineHeight = metrics[0];
                    charSpacing = metrics[2];
                    missingCharWidth = metrics[3];
                    charset = (String)font[1];
                    columnOffsets = (short[])font[2];
                    mask = (Image)font[4];
                    maskWidth = mask.getWidth();
                }
            }
            else {
                // Characters absent from the charset draw nothing and advance by missingCharWidth.
                int code = charset.indexOf(text[i], 0);
                if (code >= 0) {
                    int unitWidth = columnOffsets[(code + 1)];
                    // An end lying exactly on a row boundary may have been pushed there by
                    // loadFontData's row shift. Subtracting that row's stored correction restores
                    // the real end, e.g. 100 back to 95. Rows without a shift store 0.
                    if (unitWidth % maskWidth == 0) {
                        unitWidth -= ((short[])font[5])[((unitWidth - 1) / maskWidth)];
                    }

                    delta = (unitWidth - columnOffsets[code] & 0xFFFF);

                    if (g != null) {
                        int drawX = x + advance;
                        // The caller's clip is restored before each glyph and then narrowed to
                        // that glyph's cell, so only its slice of the strip shows.
                        g.setClip(clipX, clipY, clipW, clipH);

                        g.clipRect(drawX, y, delta, lineHeight);

                        // A strip offset maps to a column and row of the image: offset 230 in a
                        // 100-wide image is column 30 of row 2. The image is therefore drawn 30
                        // pixels left and two line heights up.
                        g.drawImage(mask, drawX - columnOffsets[code] % maskWidth, y - columnOffsets[code] / maskWidth * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }

                }
                else {
                    delta = missingCharWidth;
                }
                advance += delta + charSpacing;
            }
        }

        // Takes back the spacing added after the final character, so no trailing gap is counted.
        if (charCount > 0) {
            advance -= charSpacing;
        }

        if (g != null) {
            g.setClip(clipX, clipY, clipW, clipH);

            if (underline) {
                int savedColor = g.getColor();
                // The shadow line sits one pixel down and right in the RGB-inverted color. It is
                // drawn first, then the caller's color is restored.
                if (shadow) {
                    g.setColor(savedColor ^ 0xFFFFFF);
                    g.fillRect(x + 1, y + lineHeight + 1, advance, 1);

                    g.setColor(savedColor);
                }
                g.fillRect(x, y + lineHeight, advance, 1);
            }

            if (strikeThrough) {
                // Strike-through crosses the middle of the line and extends 2 pixels past each end
                // of the text.
                g.fillRect(x - 2, y + lineHeight / 2, advance + 4, 1);
            }
        }

        return advance;
    }

    /**
     * Fallbacks are read from this font's entry, not the active font's. A negative or out-of-range
     * index, a missing list, or a request for the font already active all return this font. So a
     * second "~1" switches back.
     */
    private BitmapFont resolveFallback(int index, BitmapFont current)
    {
        if (index < 0)
            return this;

        BitmapFont[] resources;
        if ((resources = (BitmapFont[])((Object[])items[0])[6]) == null)
            return this;

        if (index < resources.length) {
            if (current == resources[index])
                return this;

            return resources[index];
        }

        return this;
    }

    public final void setFallbackFonts(BitmapFont[] fallbacks) {
        ((Object[])items[0])[6] = fallbacks;
    }
}
