package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends SlotArray
{
    private static Vector fontCache;

    public static void registerFont(int[] params, String table, String lang)
    {
        if (fontCache == null)
            fontCache = new Vector();

        for (int i = 0; i < fontCache.size(); i++) {
            Object[] entry = (Object[])(Object[])fontCache.elementAt(i);
            if (((int[])(int[])entry[3])[0] == params[0])
                return;
        }

        Object[] data = loadFontData(table, lang);
        data[3] = params;
        fontCache.addElement(data);
    }

    public BitmapFont(int lang)
    {
        super(1);

        int count = fontCache.size();
        Object[] entry = null;

        search:
        for (int i = 0; i < count; i++) {
            Object[] candidate = (Object[])(Object[])fontCache.elementAt(i);
            int[] languages = (int[])(int[])candidate[3];
            for (int j = 0; j < languages.length; j++)
                if (languages[j] == lang) {
                    entry = candidate;
                    break search;
                }
        }

        set(0, entry);
    }

    private static Object[] loadFontData(String table, String lang)
    {
        Object[] entry = null;
        System.gc();

        Image mask = ResourceLoader.loadImage(lang);
        try
        {
            DataInputStream str = ResourceLoader.openStream(table);
            int lineHeight;
            int baseline;
            int spacing;
            int kerning;
            String charsets;
            short[] columnOffsets;
            short[] unused;
            try
            {
                str.readUnsignedByte();
                lineHeight = str.readUnsignedByte();
                baseline = str.readUnsignedByte();
                spacing = str.readUnsignedByte();
                kerning = str.readByte();

                charsets = str.readUTF();

                columnOffsets = new short[charsets.length() + 1];
                unused = new short[mask.getHeight() / lineHeight];
                int cutoff = mask.getWidth();
                for (int i = 1; i < columnOffsets.length; i++) {
                    int value = str.readUnsignedByte();
                    columnOffsets[i] = (short)(columnOffsets[(i - 1)] + value);

                    // glyph crosses the image edge: shift it to the next row
                    if (columnOffsets[i] > cutoff) {
                        short correction = (short)(cutoff - columnOffsets[(i - 1)]);
                        unused[((cutoff - 1) / mask.getWidth())] = correction;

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
            entry[5] = unused;
            entry[0] = new int[] { lineHeight, baseline, kerning, spacing };
            entry[1] = charsets;
            entry[2] = columnOffsets;
            entry[4] = mask;
        } catch (Exception e) {
        }
        return entry;
    }

    public final int getLineHeight() {
        return ((int[])(int[])((Object[])(Object[])items[0])[0])[0];
    }

    public final int measureWidth(char[] text, int offset, int length)
    {
        return layoutText(null, text, offset, length, 0, 0, 0);
    }

    public final int measureWidth(char[] text) {
        return layoutText(null, text, 0, text.length, 0, 0, 0);
    }

    private int getBaseline() {
        return ((int[])(int[])((Object[])(Object[])items[0])[0])[1];
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        char[] substring = text.toCharArray();
        drawCharsAligned(g, substring, 0, substring.length, x, y, anchor);
    }

    public final int drawChars(Graphics g, char[] substring, int x, int y, int anchor)
    {
        return layoutText(g, substring, 0, substring.length, x, y, anchor);
    }

    public final void drawCharsAligned(Graphics g, char[] substring, int offset, int charCount, int x, int y, int alignment)
    {
        layoutText(g, substring, offset, charCount, x, y, alignment);
    }

    private int layoutText(Graphics g, char[] text, int offset, int charCount, int x, int y, int alignment)
    {
        boolean underline = (alignment & 0x80) != 0;
        boolean shadow = (alignment & 0x100) != 0;
        boolean altMetrics = (alignment & 0x200) != 0;

        alignment &= 0xFFFFFC7F;
        Object[] font = (Object[])(Object[])items[0];
        int[] metrics = (int[])(int[])font[0];
        int overhangLeft = metrics[2];
        int overhangRight = metrics[3];
        String charset = (String)font[1];
        short[] columnOffsets = (short[])(short[])font[2];
        Image mask = (Image)font[4];
        int maskWidth = mask.getWidth();

        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int advance = 0;
        BitmapFont activeFont = this;
        int lineHeight = 0;

        if (g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            lineHeight = metrics[0];

            switch (alignment & 0x72) {
                case 2:
                    y -= lineHeight / 2;
                    break;
                case 32:
                    y -= lineHeight;
                    break;
                case 64:
                    y -= getBaseline();
            }

            switch (alignment & 0xD) {
                case 1:
                    x -= layoutText(null, text, offset, charCount, x, y, alignment) / 2;

                    break;
                case 8:
                    x -= 2 * layoutText(null, text, offset, charCount, x, y, alignment) / 2;
            }

        }

        int end = offset + charCount;
        for (int i = offset; i < end; i++) {
            int delta;
            // "~n" switches to fallback font n
            if (text[i] == '~') {
                if (i + 1 < end) {
                    activeFont = resolveFallback(text[(i + 1)] - '1', activeFont);
                    i++;
                    font = (Object[])(Object[])activeFont.items[0];
                    metrics = (int[])(int[])font[0];
                    lineHeight = metrics[0];
                    overhangLeft = metrics[2];
                    overhangRight = metrics[3];
                    charset = (String)font[1];
                    columnOffsets = (short[])(short[])font[2];
                    mask = (Image)font[4];
                    maskWidth = mask.getWidth();
                }
            }
            else {
                int code = charset.indexOf(text[i], 0);
                if (code >= 0) {
                    int unitWidth = columnOffsets[(code + 1)];
                    if (unitWidth % maskWidth == 0) {
                        unitWidth -= ((short[])(short[])font[5])[((unitWidth - 1) / maskWidth)];
                    }

                    delta = (unitWidth - columnOffsets[code] & 0xFFFF);

                    if (g != null) {
                        int drawX = x + advance;
                        g.setClip(clipX, clipY, clipW, clipH);

                        g.clipRect(drawX, y, delta, lineHeight);

                        g.drawImage(mask, drawX - columnOffsets[code] % maskWidth, y - columnOffsets[code] / maskWidth * lineHeight, 20);
                    }

                }
                else {
                    delta = overhangRight;
                }
                advance += delta + overhangLeft;
            }
        }

        if (charCount > 0) {
            advance -= overhangLeft;
        }

        if (g != null) {
            g.setClip(clipX, clipY, clipW, clipH);

            if (underline) {
                int savedColor = g.getColor();
                if (shadow) {
                    g.setColor(savedColor ^ 0xFFFFFF);
                    g.fillRect(x + 1, y + lineHeight + 1, advance, 1);

                    g.setColor(savedColor);
                }
                g.fillRect(x, y + lineHeight, advance, 1);
            }

            if (altMetrics) {
                g.fillRect(x - 2, y + lineHeight / 2, advance + 4, 1);
            }
        }

        return advance;
    }

    private BitmapFont resolveFallback(int index, BitmapFont current)
    {
        if (index < 0)
            return this;

        BitmapFont[] resources;
        if ((resources = (BitmapFont[])(BitmapFont[])((Object[])(Object[])items[0])[6]) == null)
            return this;

        if (index < resources.length) {
            if (current == resources[index])
                return this;

            return resources[index];
        }

        return this;
    }

    public final void setFallbackFonts(BitmapFont[] fallbacks) {
        ((Object[])(Object[])items[0])[6] = fallbacks;
    }
}
