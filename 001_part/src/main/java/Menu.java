/*
 * Menu lays out and draws a boxed list of items with an optional title above them. allocate clears
 * the item arrays, addItem and addOption fill them, and setTitle sets the heading. show or place
 * must then run before draw or moveCursor, because place fills lines, itemHeights and bodyHeight,
 * which both of those read. draw paints the title and then the body, clipped to bodyHeight and
 * shifted up by scroll. moveCursor changes either value or scroll, and scrollToCursor keeps the
 * cursor's item inside the visible body.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list or popup box: an optional title, then items laid out in columns, each an icon
 * (a sprite or a row of images) over wrapped text. Has a cursor and scrolls its body.
 * Text is drawn with the game's fonts (Level.smallFont for items, Level.largeFont for the title).
 */
public final class Menu {

    private static final int BACK_COLOR = 0xFFF8E0;
    private static final int BORDER_COLOR = 0x604020;
    private static final int CURSOR_COLOR = 0xF0C060;

    /** [0] body rows of text shown at most (0 = as many as fit), [1] spacing and margin, [2] width, [3] height. */
    public int[] extents = new int[4];
    /** The item under the cursor. */
    public int value;

    /**
     * Must be at least 1: place and draw divide the width by it, and every loop finds the end of a
     * row with i % columns.
     */
    private int columns;
    private String[] texts;
    private String[][] lines;
    private SpritePlayer[] sprites;
    private Image[][] images;
    /** Per item: [0] kind (0 = the cursor skips it), [1] value. */
    private int[][] fields;
    /**
     * Filled by place, one per item, each part followed by one pad; a row is as tall as its
     * tallest item.
     */
    private int[] itemHeights;

    private String title;
    private String[] titleLines;
    private Image titleIcon;
    private int titleAnchor;
    private int titleHeight;

    /**
     * Height of the visible body area under the title; scroll stays within 0 to content height
     * minus this.
     */
    private int bodyHeight;
    /**
     * Pixel offset of the body content, subtracted from its top in draw.
     */
    private int scroll;
    private int time;
    /**
     * Cleared by dismiss and set again only by show; draw paints no highlight while it is false.
     */
    private boolean cursorShown;

    public Menu() {
    }

    /**
     * Makes room for {@code count} items in {@code columns} columns, with the cursor on {@code selected}.
     */
    public final void allocate(int columns, int count, int selected) {
        // Drops every earlier item, but the title stays until setTitle changes it; selected is not
        // checked against count.
        this.columns = columns;
        texts = new String[count];
        lines = new String[count][];
        sprites = new SpritePlayer[count];
        images = new Image[count][];
        fields = new int[count][2];
        itemHeights = new int[count];
        value = selected;
        scroll = 0;
    }

    public final void setLayout(int columns, int count, int selected) {
        allocate(columns, count, selected);
    }

    public final void setSpacing(int spacing) {
        extents[1] = spacing;
    }

    public final void addItem(int index, int kind, String text, SpritePlayer icon, int itemValue) {
        texts[index] = text;
        sprites[index] = icon;
        fields[index][0] = kind;
        fields[index][1] = itemValue;
    }

    public final void addOption(int index, int kind, String text, Image[] icons, int itemValue) {
        texts[index] = text;
        images[index] = icons;
        fields[index][0] = kind;
        fields[index][1] = itemValue;
    }

    /**
     * Sets the title text and icon; {@code anchor} is the Graphics horizontal anchor of the text.
     */
    public final void setTitle(String text, Image icon, int anchor) {
        title = text;
        titleIcon = icon;
        titleAnchor = anchor;
    }

    public final void setValue(int item, int field, int v) {
        fields[item][field] = v;
    }

    /**
     * Lays the menu out in a box {@code width} wide and at most {@code height} high
     * (exactly {@code height} when {@code fixedHeight}).
     */
    public final void place(int width, int height, boolean fixedHeight) {
        ResourceBank font = Level.smallFont;
        int pad = extents[1];
        // Integer division: a width of 176 in 3 columns gives cells of 58, and the 2 pixels left
        // over stay empty at the right.
        int cellWidth = width / columns;

        titleHeight = 0;
        titleLines = null;
        if (titleIcon != null) {
            titleHeight += titleIcon.getHeight() + pad;
        }
        if (title != null) {
            titleLines = wrapText(title, Level.largeFont, width - 2 * pad);
            titleHeight += titleLines.length * Level.largeFont.getLineHeight() + pad;
        }

        int contentHeight = 0;
        int rowHeight = 0;
        // Sums each item's parts: a 20-pixel sprite, pad 4 and two text lines of 12 give 20 + 4 +
        // 24 + 4 = 52.
        for (int i = 0; i < texts.length; i++) {
            int h = 0;
            if (sprites[i] != null) {
                h += sprites[i].getBoundsHeight() + pad;
            }
            if (images[i] != null) {
                int imageHeight = 0;
                for (int j = 0; j < images[i].length; j++) {
                    imageHeight = Math.max(imageHeight, images[i][j].getHeight());
                }
                h += imageHeight + pad;
            }
            if (texts[i] != null) {
                lines[i] = wrapText(texts[i], font, cellWidth - 2 * pad);
                h += lines[i].length * font.getLineHeight() + pad;
            } else {
                // An empty array rather than null, so draw's line loop simply runs zero times.
                lines[i] = new String[0];
            }
            itemHeights[i] = h;

            rowHeight = Math.max(rowHeight, h);
            // Closes a row when it is full or at the last item: 5 items in 2 columns close rows at
            // 1, 3 and 4.
            if (i % columns == columns - 1 || i == texts.length - 1) {
                contentHeight += rowHeight;
                rowHeight = 0;
            }
        }

        bodyHeight = contentHeight;
        // Caps the body at extents[0] text lines: 3 lines of height 12 with pad 4 give at most 40.
        if (extents[0] > 0) {
            bodyHeight = Math.min(bodyHeight, extents[0] * font.getLineHeight() + pad);
        }

        extents[2] = width;
        if (fixedHeight) {
            extents[3] = height;
        } else {
            // Without fixedHeight the box shrinks to its content, with the pad counted once at the
            // top.
            extents[3] = Math.min(height, pad + titleHeight + bodyHeight);
        }
        // Recomputed from the final box height, so a fixed box gives the body all the room left
        // under the title.
        bodyHeight = extents[3] - pad - titleHeight;
        // Keeps an earlier scroll within the new range; when the content fits, it becomes 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - bodyHeight));
    }

    /**
     * Lays the menu out and starts it afresh: body at the top, cursor shown.
     */
    public final void show(int width, int height, boolean fixedHeight) {
        // Reset before place so that the clamp in place has nothing to trim.
        scroll = 0;
        time = 0;
        cursorShown = true;
        place(width, height, fixedHeight);
    }

    public final void draw(Graphics g, int x, int y) {
        ResourceBank font = Level.smallFont;
        int width = extents[2];
        int height = extents[3];
        int pad = extents[1];
        int cellWidth = width / columns;

        g.setColor(BACK_COLOR);
        g.fillRect(x, y, width, height);
        g.setColor(BORDER_COLOR);
        g.drawRect(x, y, width - 1, height - 1);

        // Content starts one pad below the top border.
        int cy = y + pad;
        if (titleIcon != null) {
            g.drawImage(titleIcon, x + width / 2, cy, Graphics.TOP | Graphics.HCENTER);
            cy += titleIcon.getHeight() + pad;
        }
        if (titleLines != null) {
            int tx = x + width / 2;
            // Anything other than LEFT or RIGHT centres the title; LEFT and RIGHT are inset by one
            // pad.
            if (titleAnchor == Graphics.LEFT) {
                tx = x + pad;
            } else if (titleAnchor == Graphics.RIGHT) {
                tx = x + width - pad;
            }
            for (int i = 0; i < titleLines.length; i++) {
                Level.largeFont.drawString(g, titleLines[i], tx, cy, Graphics.TOP | titleAnchor);
                cy += Level.largeFont.getLineHeight();
            }
            cy += pad;
        }

        // Saves the caller's clip, because clipRect only narrows it; the saved clip is restored
        // after the body.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, cy, width, bodyHeight);

        // Scrolling moves the body's first row above the clip, so the part scrolled away is not
        // drawn.
        cy -= scroll;
        int rowHeight = 0;
        for (int i = 0; i < texts.length; i++) {
            int cx = x + (i % columns) * cellWidth;
            int iy = cy;

            // No highlight when at most one item is selectable; it covers the item's own height,
            // not the row's.
            if (cursorShown && i == value && countSelectable() > 1) {
                g.setColor(CURSOR_COLOR);
                g.fillRect(cx + 1, iy, cellWidth - 2, itemHeights[i]);
            }
            if (sprites[i] != null) {
                SpritePlayer icon = sprites[i];
                // Centres the sprite's bounds in the cell, adding the sprite's origin to the
                // position given to paint.
                icon.paint(g, cx + (cellWidth - icon.getBoundsWidth()) / 2 + icon.getOriginX(), iy + icon.getOriginY());
                iy += icon.getBoundsHeight() + pad;
            }
            if (images[i] != null) {
                int rowWidth = 0;
                int imageHeight = 0;
                for (int j = 0; j < images[i].length; j++) {
                    rowWidth += images[i][j].getWidth();
                    imageHeight = Math.max(imageHeight, images[i][j].getHeight());
                }
                // The images are laid side by side and centred as one row in the cell.
                int ix = cx + (cellWidth - rowWidth) / 2;
                for (int j = 0; j < images[i].length; j++) {
                    g.drawImage(images[i][j], ix, iy, Graphics.TOP | Graphics.LEFT);
                    ix += images[i][j].getWidth();
                }
                iy += imageHeight + pad;
            }
            for (int j = 0; j < lines[i].length; j++) {
                // Text is left-aligned one pad inside the cell, unlike the centred icons above it.
                font.drawString(g, lines[i][j], cx + pad, iy, Graphics.TOP | Graphics.LEFT);
                iy += font.getLineHeight();
            }

            rowHeight = Math.max(rowHeight, itemHeights[i]);
            // Unlike place, a partial last row is not closed here, since nothing is drawn below
            // it.
            if (i % columns == columns - 1) {
                cy += rowHeight;
                rowHeight = 0;
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Advances every item's sprite by the same time, so animated icons keep in step.
     */
    public final void step(int deltaTime) {
        time += deltaTime;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].advanceTime(deltaTime);
            }
        }
    }

    /**
     * Moves the cursor over the items the cursor may stop on (kind != 0); a menu with at most one
     * such item scrolls its body by a line for each vertical step instead.
     */
    public final void moveCursor(int dx, int dy) {
        // step moves one cell per dx and one row per dy: with 3 columns, value 4 and dy 1, the
        // step is 3 and the target is 7. Items of kind 0 are skipped with the same step; a dx past
        // a row's end reaches the next row.
        if (countSelectable() > 1) {
            int step = dx + dy * columns;
            int next = value + step;
            while (next >= 0 && next < texts.length && fields[next][0] == 0) {
                next += step;
            }
            // When the search runs off either end, or the step is 0, the cursor stays where it
            // was.
            if (next >= 0 && next < texts.length && step != 0) {
                value = next;
                scrollToCursor();
            }
        } else {
            // Each vertical step scrolls one text line: with line height 12 and dy 1, scroll grows
            // by 12, clamped to the content.
            int maxScroll = Math.max(0, getContentHeight() - bodyHeight);
            scroll = Math.max(0, Math.min(maxScroll, scroll + dy * Level.smallFont.getLineHeight()));
        }
    }

    /**
     * Ends the selection: the menu stays as a message, without a cursor.
     */
    public final void dismiss() {
        cursorShown = false;
    }

    /**
     * Releases and forgets the item sprites and drops the images and the title icon; the texts
     * stay.
     */
    public final void release() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        images = null;
        titleIcon = null;
    }

    private int countSelectable() {
        int count = 0;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i][0] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The same row summing as in place, taken from the heights place stored.
     */
    private int getContentHeight() {
        int contentHeight = 0;
        int rowHeight = 0;
        for (int i = 0; i < itemHeights.length; i++) {
            rowHeight = Math.max(rowHeight, itemHeights[i]);
            if (i % columns == columns - 1 || i == itemHeights.length - 1) {
                contentHeight += rowHeight;
                rowHeight = 0;
            }
        }
        return contentHeight;
    }

    /**
     * value - value % columns is the first item of the cursor's row: with 2 columns and value 5 it
     * sums the rows of items 0 to 3. scroll then moves only as far as needed: up to the item's
     * top, or down until its bottom meets the body's bottom.
     */
    private void scrollToCursor() {
        int top = 0;
        int rowHeight = 0;
        for (int i = 0; i < value - value % columns; i++) {
            rowHeight = Math.max(rowHeight, itemHeights[i]);
            if (i % columns == columns - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
        if (top < scroll) {
            scroll = top;
        } else if (top + itemHeights[value] > scroll + bodyHeight) {
            scroll = top + itemHeights[value] - bodyHeight;
        }
    }

    /**
     * Splits {@code text} into lines no wider than {@code width} in {@code font}, breaking at spaces,
     * at line feeds and at the two characters backslash and n.
     */
    public static String[] wrapText(String text, ResourceBank font, int width) {
        // start may equal length, so text ending in a break gives a trailing empty line: "a" plus
        // a line feed gives "a" and "". Empty text gives one empty line.
        Vector result = new Vector();
        int length = text.length();
        int start = 0;

        while (start <= length) {
            int end = start;
            while (end < length && text.charAt(end) != '\n'
                    && !(text.charAt(end) == '\\' && end + 1 < length && text.charAt(end + 1) == 'n')) {
                end++;
            }
            wrapParagraph(text.substring(start, end), font, width, result);
            if (end < length && text.charAt(end) == '\\') {
                // For the two-character break, this skips the backslash, and start = end + 1 then
                // skips the n.
                end++;
            }
            start = end + 1;
        }

        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    /**
     * Greedy wrap: a word goes to a new line only when adding it would pass width. The first word
     * of a line is never measured, so a word wider than width stays unbroken on its own line.
     */
    private static void wrapParagraph(String paragraph, ResourceBank font, int width, Vector result) {
        if (paragraph.length() == 0) {
            result.addElement("");
            return;
        }

        String line = null;
        int pos = 0;
        int length = paragraph.length();
        while (pos < length) {
            int space = paragraph.indexOf(' ', pos);
            if (space < 0) {
                space = length;
            }
            String word = paragraph.substring(pos, space);
            // A trailing space ends the loop without adding a word; two spaces in a row give an
            // empty word.
            pos = space + 1;

            String candidate = line == null ? word : line + " " + word;
            if (line != null && font.stringWidth(candidate) > width) {
                result.addElement(line);
                line = word;
            } else {
                line = candidate;
            }
        }
        result.addElement(line);
    }
}
