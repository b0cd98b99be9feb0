/*
 * Paints the body of a menu screen in the layout that the model's layout type selects: centred
 * scrolling text lists, paged text, full-screen images with hints, a column of image choices, a
 * two-option icon pair, a vertical list with level icons, and a grid with star ratings.
 * updateLayout derives freeSpace from the header, button and footer heights, and draw reads it for
 * every layout. The list painters both paint and handle the pointer: a hit changes the model's
 * page index or is passed to addFlags, and repaintPending carries a painter's request to the end
 * of draw. The text list eases scrollOffset2 toward scrollTarget through updateScroll, and it
 * keeps rowHeight across frames until resetScrollState clears it. Scroll bars come either from
 * sprite entries of imageSets[0] or from font-drawn arrows with a proportional thumb.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Content painter for the list, picker, grid and preview screens. Owns the
 * scrollable text lists, option pickers, counters, preview panels, scroll
 * bars and the tiled rounded-rectangle frames.
 */
public abstract class ListPainter extends MenuScreen {

    // ////// Geometry
    /** Height left for the list body between the header and the footer. */
    public int freeSpace;
    /** Width of the scroll bar / counter area. */
    private int scrollBarWidth;

    // ////// Frame repaint request
    private boolean repaintPending;

    // ////// Text scroller
    /** Frame on which the pointer last moved the selection. */
    public int lastFocusToken;
    /**
     * Current pixel offset subtracted from every row position in paintScrollableList; updateScroll
     * moves it toward scrollTarget.
     */
    public int scrollOffset2;
    /**
     * Pixels moved per updateScroll call; it grows by one per call up to 7 and is reset to 0 when
     * the pointer selects a row.
     */
    public int scrollSpeed;
    /**
     * Time in milliseconds that updateScroll waits for before moving; set to 800 ms after a
     * pointer selection.
     */
    public long nextScrollTime;
    /**
     * Cached height of the scroller's clip window; 0 means paintScrollableList measures it again.
     */
    public int rowHeight;
    /**
     * Pixel height of the rows above the first visible row, from measureRowsHeight, so that
     * scrolling by it brings that row to the window top.
     */
    public int scrollTarget;
    /**
     * When set, the next updateScroll jumps straight to scrollTarget instead of easing;
     * updateScroll and resetScrollState both clear it.
     */
    public boolean scrollReset;
    /** Result buffer reused by findVisibleRange. */
    private int[] layoutResult;

    // ////// Layout spacing
    /** Vertical gap between text lines. */
    public int lineGap;
    /** Vertical gap between the list blocks. */
    public int gap;
    /** Horizontal padding of the list frames. */
    public int padding;
    /** Horizontal gap between an icon or arrow and its text. */
    public int iconGap;
    /** Scratch rectangle for sprite-frame lookups. */
    private int[] tmpHitBox = Rect.create();

    // ////// Lifecycle

    public final void onCreate() {
        // The scroll column is as wide as the up symbol in the text font, and every layout
        // reserves this width at the right edge.
        scrollBarWidth = getTextFont().measureWidth(getScrollUpSymbol(), 0, getScrollUpSymbol().length);
    }

    // ////// Layout

    /**
     * Recomputes the free vertical space between the top area and the
     * bottom caption, and updates the pending scroll steps when the item
     * changes.
     */
    public final void updateLayout(MenuModel model, MenuModel previous) {
        // Flag 32768 selects the branch where sprite entry 0 plus all caption lines make up the
        // top height.
        int flags = model.getRawFlags();
        int margins = gap + gap;
        int topHeight = 0;
        char[][] caption = model.getLines();
        // Example with sprites and flag 32768: entry 0 at y 4 with height 40, and two caption
        // lines of 12 px with lineGap 2, give 44 + 2 * 14 = 72.
        if (imageSets[0] != null && Flags.hasFlag(32768, flags)) {
            // A fresh box is allocated here, while the other branches reuse hitBox.
            int[] box = Rect.create();
            imageSets[0].getEntry(0, box);
            topHeight = box[3] + box[1];
            if (caption != null) {
                topHeight += caption.length * (getTextFont()
                        .getLineHeight() + lineGap);
            }
        } else if (caption != null) {
            // Without flag 32768, a caption with sprites loaded takes the bottom edge of entry 1
            // whatever its line count; without sprites it takes one line plus lineGap per caption
            // line.
            if (imageSets[0] != null) {
                imageSets[0].getEntry(1, hitBox);
                topHeight = hitBox[3] + hitBox[1];
            } else {
                topHeight = (getTextFont().getLineHeight() + lineGap)
                        * caption.length;
            }
        }
        // Flag 131072 reserves room for footerLines in the heading font, matching the footer that
        // draw paints under the list.
        int footerHeight = 0;
        if (Flags.hasFlag(131072, flags)) {
            footerHeight = footerLines.length
                    * (getHeadingFont().getLineHeight() + lineGap);
        }
        int buttonHeight;
        // The button row is as high as sprite entry 11, or as one text line, plus lineGap.
        if (imageSets[0] != null) {
            imageSets[0].getEntry(11, hitBox);
            buttonHeight = hitBox[3];
        } else {
            buttonHeight = getTextFont().getLineHeight();
        }
        buttonHeight += lineGap;
        // Example: canvas height 320, top 72, buttons 30, no footer and gap 5 (margins 10) leave
        // 320 - 72 - 30 - 0 - 10 = 208.
        freeSpace = canvasHeight - topHeight - buttonHeight - footerHeight
                - margins;

        // Only a change of model type touches push and pop. Layout types 0, 1, 4, 8, 16, 1024 and
        // 4096 do neither; any other previous type pops, and any other new type pushes the free
        // height plus one gap, the page count and the heading line step.
        if (model.getType() != previous.getType()) {
            switch (previous.getLayoutType()) {
                case 0:
                case 1:
                case 4:
                case 8:
                case 16:
                case 1024:
                case 4096:
                    break;
                default:
                    pop();
            }
            switch (model.getLayoutType()) {
                case 0:
                case 1:
                case 4:
                case 8:
                case 16:
                case 1024:
                case 4096:
                    break;
                default:
                    push(freeSpace + lineGap, model.getPageCount(),
                            getHeadingFont().getLineHeight() + lineGap, 0, false);
            }
        }
    }

    // ////// Draw hook

    public final void draw(Graphics g, MenuModel model, int state) {
        // The clip is reset to the whole canvas first, because the painters below narrow it with
        // clipRect and setClip.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        int type = model.getLayoutType();
        int flags = model.getRawFlags();

        // Flag 524288 skips the background, leaving whatever is already on the canvas.
        if (!Flags.hasFlag(524288, flags)) {
            paintBackground(g);
        }

        int contentTop = 0;
        // contentTop starts at 0 and grows by each block painted from the top: title, header lines
        // and gaps.
        if (Flags.hasFlag(32768, flags)) {
            contentTop += paintTitle(g, 0);
        }
        // paintImageChoices assigns source later in this method, after this call.
        drawHud(g, source, wrapped);

        switch (type) {
            case 1:
            case 4:
            case 8:
            case 16:
            case 256: {

                // These text-list layouts draw the header lines, then one gap, then the list in
                // the free space.
                contentTop += paintLabelLines(g, contentTop, model.getLines(), flags,
                        false, false);
                contentTop += gap;

                int listHeight = freeSpace;

                if (type == 16) {
                    char[][] lines = getCountText();
                    int lineY = contentTop + (listHeight / 4 - (lines.length - 1)
                            * getTextFont().getLineHeight());
                    for (int i = 0; i < lines.length; i++) {
                        getTextFont().drawChars(g, lines[i], (canvasWidth / 2),
                                lineY, Graphics.HCENTER | Graphics.VCENTER);
                        lineY += getTextFont().getLineHeight() + lineGap;
                    }
                    contentTop += listHeight / 2;
                    listHeight /= 2;
                }

                // The scroller is painted only when the model has pages.
                if ((model.getAllPages()) != null) {
                    paintScrollableList(g, model, contentTop, listHeight);
                }

                if (Flags.hasFlag(131072, flags)) {
                    g.setColor(0x000000);
                    // The footer is placed one lineGap below the full free space, counted from the
                    // current contentTop.
                    int footerY = contentTop + (freeSpace + lineGap);
                    paintTextLines(g, footerLines, 0, footerLines.length,
                            getHeadingFont(), (canvasWidth / 2), footerY,
                            lineGap, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }

            // Paged text: the lines of page 0 from getFirstLine on, centred in the free space,
            // with a text-only scroll bar beside them.
            case 2:
            case 512: {
                g.setColor(0x000000);
                contentTop += paintLabelLines(g, contentTop, model.getLines(), flags,
                        false, false);

                contentTop += lineGap;

                // The scroll marks appear unless the text is already at the top or the end.
                boolean canScrollUp = !isAtTop();
                boolean canScrollDown = !isAtEnd();

                // The visible count is capped by the number of lines on page 0.
                int visibleCount = Math.min(model.getAllPages()[0].length, getVisibleLines());

                int textLeft = padding;
                int listTop = contentTop;

                int textWidth = canvasWidth - (textLeft * 2);
                // The text column is narrowed for the scroll column only when scrolling is
                // possible. Example: canvas 240, padding 8, bar 10 and iconGap 4 give 224, then
                // 210.
                if (canScrollUp || canScrollDown) {
                    textWidth -= scrollBarWidth + iconGap;
                }

                int listHeight = freeSpace;
                int centerY = contentTop + listHeight / 2;
                int first = getFirstLine();
                int last = first + visibleCount;

                paintTextLines(g, model.getAllPages()[0], first, last,
                        getHeadingFont(), textLeft + textWidth / 2, centerY, lineGap,
                        Graphics.HCENTER | Graphics.VCENTER);

                // Flag 262144 passes a total of 0, so paintScrollBar draws the arrows but no track
                // or thumb.
                int total = Flags.hasFlag(262144, flags) ? 0 : getLineCount();
                paintScrollBar(g, textLeft + textWidth + iconGap, listTop, scrollBarWidth, listHeight,
                        canScrollUp, canScrollDown, first, visibleCount, total, true);
                // In state 2 any pointer hit (null region) adds flags 16416.
                if (state == 2 && hitsRegion(null)) {
                    addFlags(16416L);
                }
                break;
            }

            case 32:
            case 64: {
                // The hint band starts above the bottom by two adjustX units plus one heading line
                // for each line on page 0.
                int bandTop = canvasHeight
                        - 2 * adjustX(384, 384)
                        - getHeadingFont().getLineHeight() * model.getAllPages()[0].length;

                Image image;
                // Type 64 shows licensorImage and type 32 shows iconImage; both are centred on a
                // white fill.
                if (type == 64) {
                    image = licensorImage;
                } else {
                    image = iconImage;
                }

                g.setColor(0xffffff);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                g.drawImage(image, canvasWidth / 2, canvasHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                // Only type 64 blacks out the band under the hint text.
                if (type == 64) {
                    g.setColor(0x000000);
                    g.fillRect(0, bandTop, canvasWidth, canvasHeight - bandTop);
                }

                // Hint lines are drawn only with tipsEnabled, starting one adjustX unit below the
                // band top.
                if (this.tipsEnabled) {
                    int hintY = bandTop + adjustX(384, 384);
                    g.setColor(0x000000);
                    int first = getFirstLine();
                    int last = first + getVisibleLines();
                    paintTextLines(g, model.getAllPages()[0], first, last,
                            getHeadingFont(), canvasWidth / 2, hintY, lineGap,
                            Graphics.TOP | Graphics.HCENTER);
                }

                // Unlike the paged text case, any hit adds the flags here whatever the state.
                if (hitsRegion(null)) {
                    addFlags(16416L);
                }
                break;
            }

            case 128: {
                // The preview is centred between contentTop (only the title height here) and the
                // canvas bottom.
                int y = (canvasHeight + contentTop) / 2;
                g.drawImage(getPreviewImage(), (canvasWidth / 2), y,
                        Graphics.HCENTER | Graphics.VCENTER);

                // Hint.
                if (this.tipsEnabled) {
                    g.setColor(0x000000);
                    // The hint starts one adjustX unit above the bottom, raised by one heading
                    // line for each line on page 0.
                    int hintY = canvasHeight - adjustX(384, 384)
                            - getHeadingFont().getLineHeight() * model.getAllPages()[0].length;
                    int first = getFirstLine();
                    int last = first + getVisibleLines();
                    paintTextLines(g, model.getAllPages()[0], first, last,
                            getHeadingFont(), canvasWidth / 2, hintY, lineGap,
                            Graphics.TOP | Graphics.HCENTER);
                }
                if (hitsRegion(null)) {
                    addFlags(16416L);
                }
                break;
            }

            case 1024: {
                // Image choices: the header, one gap, then the choice column in the free space.
                contentTop += paintLabelLines(g, contentTop, model.getLines(), flags,
                        false, false);
                contentTop += gap;

                if ((model.getAllPages()) != null) {
                    paintImageChoices(g, model, contentTop, freeSpace);
                }
                break;
            }

            case 2048: {
                contentTop += paintLabelLines(g, contentTop, model.getLines(), flags,
                        false, false);
                contentTop += gap;

                if ((model.getAllPages()) != null) {
                    paintOptionIcons(g, contentTop, freeSpace);
                }
                break;
            }

            case 4096: {
                // Both header arrows are enabled for this layout and for type 8192.
                contentTop += paintLabelLines(g, contentTop, model.getLines(), flags, true,
                        true);
                // The list gets contentTop plus one gap, and paintVerticalList adds a second gap
                // itself.
                paintVerticalList(g, model, contentTop + gap, freeSpace);
                break;
            }

            case 8192: {
                contentTop += paintLabelLines(g, contentTop, model.getLines(), flags, true,
                        true);
                contentTop += gap;

                if ((model.getAllPages()) != null) {
                    paintGridItems(g, model, contentTop, freeSpace);
                }
                break;
            }

            default:
                break;
        }

        // Painters set repaintPending during this frame; it becomes flags only here, and clearing
        // it makes it fire once.
        if (repaintPending) {
            addFlags(16416L);
            repaintPending = false;
        }
    }

    // ////// Backgrounds

    public final void paintBackground(Graphics g) {
        // Paints the sprite background when one is loaded, otherwise the gradient.
        paintBackgroundImage(g, false);
    }

    /**
     * Paints the background pattern image or a gradient. Doesn't set clip
     * beforehand nor pop it afterwards.
     */
    public final void paintBackgroundImage(Graphics g, boolean gradientOnly) {
        // With sprites, entry 17 is centred on a black fill, and hitBox gives its width and
        // height; the early return skips the gradient.
        if ((imageSets[0] != null) && !gradientOnly) {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            imageSets[0].getEntry(17, hitBox);

            imageSets[0].paint(g, 17, -1, canvasWidth / 2
                    - hitBox[2] / 2, canvasHeight / 2
                    - hitBox[3] / 2, 0);
            return;
        }
        // The gradient path runs without sprites or when gradientOnly is set.
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        fillGradient(g, 0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Fills from the top and the bottom towards the middle.
     * 
     * @param h
     *            The full height; each half is filled from its outer edge.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h) {

        // Bands are at least 1 px high, about h / 100, so each half gets about 50 bands. Example:
        // h 320 gives step 3, and bands from y up to the middle at y + 160.
        int step = Math.max(1, h / 100);
        int endY = y + h / 2;

        for (int i = y; i < endY; i += step) {
            // Each band's colour is blended between 0x7F0000 and black according to where i lies
            // between y and the middle.
            g.setColor(MathUtil.blendColor(0x7F0000, 0x000000, y, i, y + h / 2));
            g.fillRect(x, i, w, step);
            // The mirrored band is measured from h. Example with y 0, h 320 and step 3: i 0 fills
            // rows 0 to 2 and rows 317 to 319.
            g.fillRect(x, h - i - step, w, step);
        }

    }

    // ////// Scroller helpers

    /**
     * Measures the total pixel height of the first {@code rows} rows of an
     * item (the same layout the scroller paints).
     */
    public final int measureRowsHeight(MenuModel model, int rows) {
        // The total matches the spacing paintScrollableList uses: each row's line count times the
        // text line height, with one lineGap between rows. Example: rows of 2 and 1 lines at 12 px
        // with a gap of 4 give 24 + 4 + 12 = 40. rows must not exceed the page count.
        int lineH = getTextFont().getLineHeight();
        char[][][] lines = model.getAllPages();
        int totalHeight = 0;

        for (int i = 0; i < rows; i++) {
            if (i > 0) {
                totalHeight += lineGap;
            }
            totalHeight += lineH * lines[i].length;
        }
        return totalHeight;
    }

    /**
     * Finds the visible row window for the text scroller, keeping the selected
     * row inside the available height.
     * 
     * For type 256 the window starts at the selection, which is moved back
     * while the previous row still fits; for other types the window follows
     * the selection.
     * 
     * @return an array of size 4: the number of rows shown, their height, the
     *         first row shown and 1 if the last row is reached.
     */
    public final int[] findVisibleRange(MenuModel model, int lineHeight,
            int height, int entryCount, int selected) {
        // Results go into the shared layoutResult array, which must be allocated first
        // (paintScrollableList does so), so every call overwrites the previous result.
        int showRows = entryCount;
        char[][][] infoLines = model.getAllPages();
        boolean atDataEnd = false;
        int usedHeight;
        int firstRow;

        // Type 256 ignores selected and starts at the page index, and it can move that index back.
        // Example: height 100, rows of 24 px with gap 4, 5 rows, index 3. Rows 3 and 4 use
        // 4+24+4+24 = 56 and reach the end; 56+28 = 84 < 100, so the index becomes 2. The retry
        // uses 84, and 84+28 is not below 100, so 3 rows are shown and the data end is flagged.
        if (model.getLayoutType() == 256) {
            while (true) {
                usedHeight = 0;
                firstRow = model.getPageIndex();
                int row = firstRow;
                for (; row < infoLines.length; row++) {
                    int previousHeight = usedHeight;
                    if (row > 0) {
                        usedHeight += lineGap;
                    }
                    usedHeight += lineHeight * infoLines[row].length;

                    // A row that reaches or passes the height is left out, and the height goes
                    // back to what the earlier rows used.
                    if (usedHeight >= height) {
                        usedHeight = previousHeight;
                        break;
                    }
                }
                // The window is moved back only once every row to the end fits, so the last page
                // fills as much height as it can.
                if (row == infoLines.length) {
                    if (firstRow > 0 && usedHeight + (lineHeight * infoLines[firstRow - 1].length
                            + lineGap) < height) {
                        model.setPageIndex(model.getPageIndex() - 1);
                        continue;
                    }
                    atDataEnd = true;
                }
                showRows = row - firstRow;
                break;
            }
        } else {

            // Other types scan from row 0 and drop rows from the top while the selection is still
            // ahead; once the selection has been seen, the first row that overflows ends the
            // window.
            boolean selectionSeen = false;
            firstRow = 0;
            usedHeight = 0;
            for (int row = 0; row < infoLines.length; row++) {
                int previousHeight = usedHeight;
                if (row > 0) {
                    usedHeight += lineGap;
                }
                usedHeight += lineHeight * infoLines[row].length;

                int downFree = (height - usedHeight);
                int rowMiddle = (previousHeight + usedHeight) / 2;
                int middle = height / 2;

                // Once the current row's middle passes the window middle, the rows after it are
                // summed, with gaps, while they fit in the space left.
                if (rowMiddle > middle) {
                    // Height of the following rows that still fit.
                    int belowHeight = 0;
                    for (int next = row + 1; next < infoLines.length
                            && (belowHeight += lineHeight * infoLines[next].length
                                    + lineGap) <= downFree; next++) {
                    }
                    // If a later row would not fit and the selection hasn't been reached, the top
                    // row is dropped along with its height and one gap, which scrolls the window
                    // forward by one.
                    if (!selectionSeen && belowHeight > downFree) {
                        usedHeight -= lineHeight * infoLines[firstRow].length + lineGap;
                        firstRow++;
                    }
                }

                // Overflow.
                if (downFree < 0 && selectionSeen) {
                    usedHeight = previousHeight;
                    showRows = row - firstRow;
                    break;
                }

                if (row == selected) {
                    selectionSeen = true;
                }
                // The count covers rows firstRow up to the current row.
                showRows = (row + 1) - firstRow;
            }
        }

        // Packed as rows shown, their pixel height, first row, and 1 when the data end was reached
        // (type 256 only).
        layoutResult[0] = showRows;
        layoutResult[1] = usedHeight;
        layoutResult[2] = firstRow;
        layoutResult[3] = atDataEnd ? 1 : 0;

        return layoutResult;
    }

    public final void updateScroll(MenuModel model) {
        // Only the text-list types 1, 4, 8, 16 and 256 animate.
        int type = model.getLayoutType();
        if (type == 1 || type == 4 || type == 8 || type == 256 || type == 16) {

            // A pending reset makes the offset jump straight to the target.
            if (scrollReset) {
                scrollReset = false;
                scrollOffset2 = scrollTarget;
            }
            // There is no motion while input is locked, in the frame where the pointer moved the
            // selection, or before nextScrollTime.
            if (!gfx.isInputLocked()) {
                if (lastFocusToken != frameCount) {
                    if (System.currentTimeMillis() > nextScrollTime) {
                        // The speed goes 1, 2, 3 and so on up to 7 pixels per call, and each step
                        // is clamped so it never passes the target. Example from 0 toward 20: 1,
                        // 3, 6, 10, 15, then 21 clamped to 20.
                        scrollSpeed++;
                        if (scrollSpeed > 7) {
                            scrollSpeed = 7;
                        }
                        if (scrollOffset2 < scrollTarget) {
                            scrollOffset2 += scrollSpeed;
                            if (scrollOffset2 > scrollTarget) {
                                scrollOffset2 = scrollTarget;
                            }
                        } else if (scrollOffset2 > scrollTarget) {
                            scrollOffset2 -= scrollSpeed;
                            if (scrollOffset2 < scrollTarget) {
                                scrollOffset2 = scrollTarget;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A list of scrolling texts
     * 
     * @param height
     *            The height of the scroller.
     */
    public final void paintScrollableList(Graphics g, MenuModel model,
            int topOffset, int height) {

        // The result buffer is created on first use, since findVisibleRange writes into it.
        if (layoutResult == null) {
            layoutResult = new int[4];
        }

        int type = model.getLayoutType();
        char[][][] infoLines = model.getAllPages();

        int lineHeight = getTextFont().getLineHeight();

        int entryCount = model.getAllPages().length;

        // Measure the tallest window once so the list keeps a steady height.
        if (model.getLayoutType() != 256 && rowHeight == 0) {
            // The window is measured once for every possible selection, and rowHeight keeps the
            // maximum until resetScrollState sets it back to 0. Type 256 is left out because its
            // windows ignore the selection and move the page index.
            for (int py = 0; py < entryCount; py++) {
                layoutResult = findVisibleRange(model, lineHeight, height,
                        entryCount, py);
                rowHeight = Math.max(rowHeight, layoutResult[1]);
            }
        }

        // Select representative that must be visible.
        layoutResult = findVisibleRange(model, lineHeight, height, entryCount,
                model.getPageIndex());

        // For type 256, or when every window measured 0, the current window's height is kept from
        // now on.
        if (rowHeight == 0) {
            rowHeight = layoutResult[1];
        }
        int showRows = layoutResult[0];
        int firstRow = layoutResult[2];

        boolean atEnd = layoutResult[3] != 0;
        // The scroll marks show whenever the window doesn't hold every row.
        boolean showScroller = showRows != entryCount;
        boolean up, down;

        // Align to center.
        int rowY = topOffset + ((height - rowHeight) / 2);

        // The strip is sprite entry 45, the same entry paintRowTop draws below the rows.
        if (type == 4) {
            // Raise by half of the keyboard strip.
            imageSets[0].getEntry(45, hitBox);
            rowY -= hitBox[3] / 2;
        }

        // Text is centred in the canvas width less the padding on both sides.
        int rowWidth = canvasWidth - (padding * 2);
        int x = padding + (rowWidth / 2);

        // scrollTarget must be set before updateScroll runs, so the easing aims at this frame's
        // first row.
        scrollTarget = measureRowsHeight(model, firstRow);
        int clipTop = rowY;

        updateScroll(model);

        // Rows are positioned relative to the scroll offset and clipped to the window, so rows
        // above the target slide out of view.
        pushClip(g);
        g.setClip(0, clipTop, canvasWidth, rowHeight);
        rowY -= scrollOffset2;
        for (int py = 0; py < infoLines.length; py++) {
            // Types 1, 16, 4 and 8 highlight the page index; type 256 highlights selectedIndex -
            // 1.
            boolean selected = (model.getPageIndex() == py)
                    && (type == 1 || type == 16 || type == 4 || type == 8);
            if (type == 256) {
                selected = (py == selectedIndex - 1);
            }

            // Draw selection.
            if (selected) {

                // The highlight sprite is drawn with the clip popped, so it may extend past the
                // window. Frame 9 is used for one line and frame 10 for more, centred on a one- or
                // two-line text height, and then the window clip is set again.
                popClip(g);
                int frame = 9, highlightHeight = getTextFont().getLineHeight();
                if (infoLines[py].length > 1) {
                    frame = 10;
                    highlightHeight = 2 * getTextFont().getLineHeight();
                }

                imageSets[0].getEntry(frame, hitBox);
                imageSets[0].paint(g, frame, -1, canvasWidth / 2
                        - hitBox[2] / 2, rowY
                        - (hitBox[3] - highlightHeight) / 2, 0);
                pushClip(g);
                g.setClip(0, clipTop, canvasWidth, rowHeight);

            }

            g.setColor(0x000000);

            int rowTop = rowY;
            int lineY = rowY;
            // lineY ends at the bottom of the row's last line, which gives the row's text height.
            for (int ik = 0; ik < infoLines[py].length; ++ik) {
                getTextFont().drawChars(g, infoLines[py][ik], x, lineY,
                        Graphics.TOP | Graphics.HCENTER);
                lineY += lineHeight;
            }

            // A pointer hit selects a row only if it lands in the row's strip strictly inside the
            // window, and the row sits wholly inside the window, with lineGap of slack at the
            // bottom.
            int bottom = clipTop + rowHeight;
            // Select the row under the pointer.
            if ((type == 1 || type == 16 || type == 4 || type == 8)
                    && !gfx.isInputLocked()
                    && gfx.regionHit(0, rowY, canvasWidth,
                            lineY - rowY)
                    && clipTop < regionY && regionY < bottom
                    && rowTop >= clipTop && lineY <= bottom + lineGap) {
                // repaintPending takes the result of checkNewFrame, given whether this row is
                // already selected.
                repaintPending = checkNewFrame(py == model.getPageIndex());
                // Only the first hit row in a frame changes the selection; the scroller then stops
                // and waits 800 ms before easing toward the new target.
                if (lastFocusToken != frameCount) {
                    lastFocusToken = frameCount;
                    scrollSpeed = 0;
                    nextScrollTime = 800L + System.currentTimeMillis();
                    model.setPageIndex(py);
                }
            }

            // The advance is the row's text height plus lineGap, the same as measureRowsHeight, so
            // scrollTarget matches where the rows are drawn.
            rowY += (lineY - rowTop) + lineGap;

        }

        // Must paint scroller after, as sprite data on top of text.
        popClip(g);
        // Removing the offset leaves rowY at the unscrolled end of all rows, where the keypad
        // strip is drawn for type 4.
        rowY += scrollOffset2;
        up = false;
        down = false;

        // Non-256 types show both arrows whenever scrolling is possible; type 256 shows up only
        // past the first page and down only before the data end.
        if (type != 256) {
            if (showScroller) {
                up = true;
                down = true;
            }
        } else if (showScroller) {
            if (model.getPageIndex() > 0) {
                up = true;
            }
            if (!atEnd) {
                down = true;
            }
        }

        if (type == 4) {
            paintRowTop(g, rowY);
        }

        int total = entryCount;
        // Flag 262144 hides the track and thumb by passing a total of 0.
        if (Flags.hasFlag(262144, model.getRawFlags())) {
            total = 0;
        }
        // The bar sits flush with the right canvas edge.
        int barX = canvasWidth - (scrollBarWidth);
        paintScrollBar(g, barX, topOffset, scrollBarWidth, height, up, down,
                firstRow, showRows, total);
        g.setColor(0x000000);

    }

    public final void resetScrollState() {
        // Returns every scroller field to its start values: the next paint measures rowHeight
        // again and the easing starts at offset 0, speed 0, with no delay.
        scrollOffset2 = 0;
        lastFocusToken = -1;
        scrollSpeed = 0;
        nextScrollTime = 0L;
        rowHeight = 0;
        scrollTarget = 0;

        scrollReset = false;
    }

    /**
     * Draws one key per entry of keyLabels, each in the frame-44 sprite with its label centred.
     * Each key's position comes from searchFrom relative to the entry-45 strip, shifted by the
     * strip's centred x and the given y. A pointer hit on a key adds that key's keypadKeyMasks
     * value.
     */
    private void paintRowTop(Graphics g, int ystart) {
        TileSet buttonSet = imageSets[0];

        buttonSet.getEntry(45, hitBox);

        int x = (canvasWidth - hitBox[2]) / 2;

        int y = ystart + hitBox[1];

        for (int i = 0; i < keyLabels.length; i++) {
            buttonSet.searchFrom(tmpHitBox, 45, 44, i);
            tmpHitBox[0] += x;
            tmpHitBox[1] += y;

            buttonSet.paint(g, 44, -1, tmpHitBox[0], tmpHitBox[1], 0);

            getHeadingFont().drawChars(g, keyLabels[i],
                    tmpHitBox[0] + tmpHitBox[2] / 2,
                    tmpHitBox[1] + tmpHitBox[3] / 2, Graphics.HCENTER
                            | Graphics.VCENTER);

            if (hitsRegion(tmpHitBox)) {
                addFlags(keypadKeyMasks[i]);
            }
        }
    }

    /**
     * Paints a column of image-backed choices, centering on the selection.
     * 
     * @param height
     *            The height available for the choices.
     */
    public final void paintImageChoices(Graphics g, MenuModel model,
            int topOffset, int height) {

        // Each choice is as tall as frame entry 2 of imageSets[1], with adjustX(112, 112) between
        // choices.
        int lineHeight = getHeadingFont().getLineHeight();
        int visibleCount = 0;

        int[] imageSize = tmpHitBox;
        int x = canvasWidth / 2;

        imageSets[1].getEntry(2, hitBox);

        int choiceHeight = hitBox[3];

        int choiceGap = adjustX(112, 112);

        int choiceStep = choiceHeight + choiceGap;

        char[][][] texts = model.getAllPages();
        int visibleHeight = 0;
        int totalHeight = 0;
        int maxTextWidth = 0;
        // The widest line in the selected font fixes a common text column, and visibleCount counts
        // the choices whose stacked height fits. Example: height 200, choices 50 high with gap 10
        // stack to 50, 110, 170, 230, so 3 are visible with a height of 170.
        for (int py = 0; py < texts.length; py++) {
            for (int ik = 0; ik < texts[py].length; ++ik) {
                maxTextWidth = Math.max(maxTextWidth,
                        getSelectedFont().measureWidth(texts[py][ik]));
            }
            totalHeight += choiceHeight + (py > 0 ? choiceGap : 0);
            if (totalHeight <= height) {
                visibleHeight = totalHeight;
                visibleCount = py + 1;
            }
        }

        // The text column is centred within frame 2's width, offset by the frame's x.
        int textX = x + hitBox[0] + ((hitBox[2] - maxTextWidth) / 2);

        // The stack is centred vertically; in the example (200 - 170) / 2 = 15.
        int choiceY = topOffset + (height - visibleHeight) / 2;

        // The window centres on the selection and is clamped at the end. Example: 5 choices, 3
        // visible, index 4 gives first 3, clamped to 2.
        int first = 0;
        if (model.getPageIndex() >= visibleCount / 2) {
            first = model.getPageIndex() - visibleCount / 2;
        }
        if (first + visibleCount > texts.length) {
            first = texts.length - visibleCount;
        }

        imageSets[1].getEntry(8, imageSize);

        // source gets the model's title only on page 0, otherwise null.
        source = model.getCurrentPage() == 0 ? model.getTitle() : null;

        for (int py = first; py < first + visibleCount; py++) {
            boolean selected = (model.getPageIndex() == py);

            g.setColor(0x000000);

            // Each choice draws its icon from imageSets[1 + py], so there must be a set for each
            // choice index shown.
            TileSet frames = imageSets[1], icons = imageSets[1 + py];

            // Entry id 0 draws icon frame 0 and text in the selected font; id 1 adds overlay frame
            // 5 and uses the heading font. Other ids draw nothing but are still hit-tested.
            if (model.getEntryId(py) == 0) {
                icons.paint(g, 0, -1, x, choiceY, 0);

                if (selected) {
                    frames.paint(g, 2, -1, x, choiceY, 0);
                } else {
                    frames.paint(g, 3, -1, x, choiceY, 0);
                }

                // The text block is centred on the frame middle: the first line sits (n - 1) *
                // lineHeight / 2 above it.
                int textY = choiceY + hitBox[3] / 2 - ((texts[py].length - 1) * lineHeight) / 2;

                for (int i = 0; i < texts[py].length; ++i) {
                    getSelectedFont().drawChars(g, texts[py][i], textX, textY,
                            Graphics.LEFT | Graphics.VCENTER);
                    textY += lineHeight;
                }
            } else if (model.getEntryId(py) == 1) {
                icons.paint(g, 1, -1, x, choiceY, 0);
                frames.paint(g, 5, -1, x, choiceY, 0);

                if (selected) {
                    frames.paint(g, 2, -1, x, choiceY, 0);
                } else {
                    frames.paint(g, 3, -1, x, choiceY, 0);
                }

                int textY = choiceY + hitBox[3] / 2 - ((texts[py].length - 1) * lineHeight)
                        / 2;
                for (int i = 0; i < texts[py].length; ++i) {
                    getHeadingFont().drawChars(g, texts[py][i], textX, textY,
                            Graphics.LEFT | Graphics.VCENTER);
                    textY += lineHeight;
                }
            }

            // The hit box is frame 2 moved to this choice; a hit selects the choice and sets
            // repaintPending.
            frames.getEntry(2, hitBox);

            hitBox[0] += x;
            hitBox[1] += choiceY;
            if (!gfx.isInputLocked() && hitsRegion(hitBox)) {
                repaintPending = checkNewFrame(py == model.getPageIndex());
                model.setPageIndex(py);
            }
            choiceY += choiceStep;
        }

        // The scroll bar appears only when not all choices fit, with a fixed total of 4.
        if (totalHeight > height) {
            paintScrollBar(g, canvasWidth - scrollBarWidth, topOffset,
                    scrollBarWidth, height, true, true, first, visibleCount, 4);
        }
    }

    public final void paintOptionIcons(Graphics g, int topOffset,
            int height) {
        TileSet set = imageSets[5];

        // The clip reaches one gap above and below the given area.
        int clipTop = topOffset - gap;
        int clipHeight = height + 2 * gap;

        pushClip(g);
        g.clipRect(0, clipTop, canvasWidth, clipHeight);

        set.getEntry(4, hitBox);

        // The two icons are centred at one quarter and three quarters of the width and sit on the
        // clip bottom. Example: canvas 240 and icons 60 wide give left edges 30 and 150.
        int[] iconLeftX = { canvasWidth / 4 - hitBox[2] / 2,
                canvasWidth - (canvasWidth / 4) - hitBox[2] / 2 };
        int[] iconY = { clipTop + clipHeight - hitBox[3], clipTop + clipHeight - hitBox[3] };

        int[] labelPos = new int[4];
        // labelPos receives the label offset inside the icon from findInto, and each label is
        // centred there.
        set.findInto(labelPos, 4, 2);

        for (int py = 0; py <= 1; py++) {
            BitmapFont font;
            // The option equal to modeIndex uses frames 4 or 5 and the selected font; the other
            // uses frames 6 or 7. Labels are texts 87 and 88.
            if (py == modeIndex) {
                set.paint(g, 4 + py, -1, iconLeftX[py], iconY[py], 0);
                font = getSelectedFont();
            } else {
                set.paint(g, 6 + py, -1, iconLeftX[py], iconY[py], 0);
                font = getHeadingFont();
            }
            font.drawChars(g, DialogHelper.getText(87 + py), iconLeftX[py]
                    + labelPos[0], iconY[py] + labelPos[1],
                    Graphics.HCENTER | Graphics.VCENTER);

            set.getEntry(4 + py, hitBox);

            hitBox[0] += iconLeftX[py];
            hitBox[1] += iconY[py];
            // A hit sets modeIndex to that option, and adds flag 2097152 when checkNewFrame
            // returns true for it.
            if (!gfx.isInputLocked() && hitsRegion(hitBox)) {
                if (checkNewFrame(py == modeIndex)) {
                    addFlags(2097152L);
                }
                modeIndex = py;
            }
        }

        popClip(g);
    }

    /**
     * A list of rows with state icons and levels, with a hint text for the
     * selected row below it.
     * 
     * @param height
     *            The height of the list.
     */
    public final void paintVerticalList(Graphics g, MenuModel model,
            int topOffset, int height) {
        // hitBox keeps the size of state icon entry 40 for the whole list and is passed to
        // paintStateIcon for each row.
        Rect.clear(hitBox);
        imageSets[0].getEntry(40, hitBox);

        int listTop = topOffset + gap;
        int x = padding;

        char[][][] infoLines = model.getAllPages();
        int entryCount = infoLines.length;

        int lineHeight = getHeadingFont().getLineHeight();
        // Rows allow two text lines when there are fewer entries than getPageCount, otherwise one.
        // The row step is the larger of that and the icon height, plus gap.
        int entryTextHeight = entryCount < model.getPageCount() ? lineHeight * 2
                : lineHeight;
        int minRowStep = (entryTextHeight > hitBox[3] ? entryTextHeight : hitBox[3]) + gap;

        int selected = model.getPageIndex();

        int rowWidth = canvasWidth - 2 * padding - scrollBarWidth;

        // The hint for the selection is text 72 + selected, wrapped to the list width.
        char[][] hintLines = DialogHelper.buildLines(getHeadingFont(),
                DialogHelper.getText(72 + selected), rowWidth, null);

        // The hint area always reserves maxLineCount lines, so the list keeps its height when the
        // hint length changes.
        int hintAreaHeight = maxLineCount * lineHeight;
        int hintHeight = hintLines.length * lineHeight;
        int listAreaHeight = height - hintAreaHeight - lineGap - 2 * gap;

        // The hint is centred in its reserved area but kept at least one pixel below the list
        // area.
        int hintY = Math.max(topOffset + height - hintAreaHeight + (hintAreaHeight - hintHeight) / 2,
                listTop + listAreaHeight + 1);

        drawLines(g, getHeadingFont(), hintLines, 0,
                (canvasWidth - scrollBarWidth) / 2, hintY, Graphics.TOP
                        | Graphics.HCENTER);

        // Determine concrete number of rows to show.
        int listHeight = entryCount * minRowStep + 4;
        // Rows are reduced to what fits, with 4 px for the frame borders. Example: list area 200,
        // step 30, 8 entries need 244, so 196 / 30 = 6 rows, stretched to 196 / 6 = 32 px each,
        // starting (200 - 192 - 4) / 2 = 2 px down.
        int showRows = entryCount;
        if (listHeight >= listAreaHeight) {
            showRows = (listAreaHeight - 4) / minRowStep;
        }

        int rowStep = (listAreaHeight - 4) / showRows;

        int y = listTop + (listAreaHeight - showRows * rowStep - 4) / 2;
        int frameHeight = showRows * rowStep + 4;

        for (int py = 0; py < showRows; py++) {
            g.setColor(0xB6BFF6);
            g.drawLine(x + 2, y + 2 + py * rowStep, x + rowWidth - 4,
                    y + 2 + py * rowStep);
        }

        paintRoundedFrame(g, x, y, rowWidth, frameHeight);

        // Row content starts 2 px inside, matching the inset paintRoundedFrame returns.
        int xStart = x + 2;
        y += 2;
        int textX = x + padding;
        rowWidth -= 4;

        // If selected is at the beginning/end, prevents an empty half row of a
        // page showing.
        int first = 0;
        // The window centres on the selection and is clamped so it never runs past the last entry.
        if (selected >= showRows / 2) {
            first = selected - showRows / 2;
        }
        if (first + showRows > infoLines.length) {
            first = infoLines.length - showRows;
        }

        for (int i = first; i < first + showRows; i++) {
            // The modulo keeps the index inside the array.
            int j = i % infoLines.length;

            g.setColor(0xB6BFF6);
            int yStart = y + rowStep / 2 - infoLines[j].length * lineHeight / 2;

            // Draw filled green box first.
            if ((getSelectedFont() == getHeadingFont()) && selected == j) {
                g.setColor(0x1F8450);
                g.fillRect(xStart, y + 1, rowWidth, rowStep - 1);
            }
            drawLines(g, selected == j ? getSelectedFont() : getHeadingFont(),
                    infoLines[j], 0, textX, yStart, Graphics.LEFT | Graphics.TOP);

            // Icon frame 40 is used when the entry id isn't 1, frame 39 otherwise; the level comes
            // from speedLevels.
            paintStateIcon(g, y, rowStep, hitBox, model.getEntryId(j) != 1,
                    selected == j, speedLevels[j]);

            y += rowStep;
        }

        // The bar always gets both arrows, and the total is the entry count.
        paintScrollBar(g, canvasWidth - scrollBarWidth, topOffset,
                scrollBarWidth, height, true, true, first, showRows, entryCount);
    }

    /**
     * Paints the state icon, the level star and the level number at the right
     * of a row. With a null graphics only the level text is measured.
     * 
     * @return the x left of the painted content, less the side padding.
     */
    public final int paintStateIcon(Graphics g, int y, int height,
            int[] iconBox, boolean state, boolean selected, int level) {
        // Lays out right to left: the state icon inside the padding and scroll column, the star
        // entry 42 one padding to its left, then the level right-aligned one iconGap further left.
        // Example: canvas 240, padding 4, bar 10, icon 16, star 14, iconGap 3, level width 6:
        // 240-8-10-16 = 206, then 188, then 185, and it returns 185 - 6 - 8 = 171.
        int sidePadding = padding + padding;
        int x = canvasWidth - sidePadding - scrollBarWidth;

        x -= iconBox[2];
        int iconY = y + (height - iconBox[3]) / 2;
        if (g != null) {
            if (state) {
                imageSets[0].paint(g, 40, -1, x, iconY, 0);
            } else {
                imageSets[0].paint(g, 39, -1, x, iconY, 0);
            }
        }
        imageSets[0].getEntry(42, tmpHitBox);

        x -= padding + tmpHitBox[2];
        int itemY = y + (height - tmpHitBox[3]) / 2;
        if (g != null) {
            imageSets[0].paint(g, 42, -1, x, itemY, 0);
        }

        x -= iconGap;
        itemY = y + height / 2;
        if (selected) {
            getSelectedFont().drawString(g, "" + level, x, itemY,
                    Graphics.RIGHT | Graphics.VCENTER);
        } else {
            getHeadingFont().drawString(g, "" + level, x, itemY,
                    Graphics.RIGHT | Graphics.VCENTER);
        }
        // layoutText calls this with level 99 to get the width left for text beside these icons.
        return x - getHeadingFont().measureWidth(("" + level).toCharArray())
                - sidePadding;
    }

    /**
     * A grid of text fields + labels
     * 
     * @param height
     *            The maximum height of the list.
     */
    public final void paintGridItems(Graphics g, MenuModel model,
            int topOffset, int height) {

        int lineHeight = getTextFont().getLineHeight();
        int maxRows = 4;

        // Each row needs two text lines, a lineGap and one separator pixel.
        int minRowStep = lineHeight + lineGap + lineHeight + 1;

        int listHeight = height - 2 * gap;

        int rowWidth = canvasWidth - 2 * padding;

        // The grid has 4 rows at most. Example: lineHeight 12, lineGap 2 and gap 5 give a minimum
        // step of 27; a height of 200 leaves 190, which holds 4 rows. (190 - 8) / 4 = 45 is capped
        // at 27 + 10 = 37, so the frame is 4 * 38 + 4 = 156 high, centred (190 - 156) / 2 = 17 px
        // down.
        int fullHeight = minRowStep * maxRows + 4;

        int showRows = maxRows;
        if (fullHeight >= listHeight) {
            showRows = (listHeight - 4) / minRowStep;
        }
        // The spare height is shared out among the rows after taking one separator pixel per row,
        // capped so rows don't spread too far.
        int rowStep = (listHeight - 4 - showRows) / showRows;
        if (rowStep > minRowStep + 2 * gap) {
            rowStep = minRowStep + 2 * gap;
        }
        int frameHeight = showRows * (rowStep + 1) + 4;

        // Align to center.
        int y = topOffset + gap + ((listHeight - frameHeight) / 2);
        int x = padding;

        paintRoundedFrame(g, x, y, rowWidth, frameHeight);

        y += 2;
        x += 2;
        listHeight -= 4;
        rowWidth -= 4;

        char[][][] infoLines = model.getAllPages();

        // With all 4 rows shown the grid starts at entry 0; otherwise it starts at the page index
        // and wraps through the modulo.
        int first;
        if (showRows != 4) {
            first = model.getPageIndex();
        } else {
            first = 0;
        }

        for (int i = first; i < first + showRows; i++) {
            int j = i % infoLines.length;
            char[][] textLines = infoLines[j];

            g.setColor(0xB6BFF6);

            // A separator goes below every row except the last one of a full 4-row grid.
            if (i != first + showRows - 1 || showRows != 4) {
                g.drawLine(x, y + (rowStep + 1), x + rowWidth, y + (rowStep + 1));
            }
            int left = x + iconGap;

            // The best score is right-aligned the same inset from the right edge as the text is
            // from the left.
            getLabelFont().drawString(g, "" + getStageBestScore(j), canvasWidth
                    - left, y + rowStep / 2, Graphics.RIGHT | Graphics.VCENTER);

            // Lines are bottom-anchored from the row middle downward, so the first line ends at
            // the middle.
            int textY = y + rowStep / 2;
            for (int line = 0; line < textLines.length; ++line) {
                if (line > 0) {
                    textY += lineHeight;
                }
                getTextFont().drawChars(g, textLines[line], left, textY,
                        Graphics.LEFT | Graphics.BOTTOM);
            }

            // Stars start one lineGap below the bottom of the last text line.
            int valueY = textY + lineGap;
            paintStars(g, rankCounts[j], left, valueY, Graphics.LEFT | Graphics.TOP);
            y += rowStep + 1;
        }

        // The bar appears when the full 4-row grid is taller than the inner list height, again
        // with a total of 4.
        if (fullHeight > listHeight) {
            paintScrollBar(g, canvasWidth - scrollBarWidth, topOffset,
                    scrollBarWidth, height, true, true, first, showRows, 4);
        }
    }

    /**
     * Displays a value of up to five stars.
     * 
     * @param filledCount
     *            The number of filled stars.
     */
    public final void paintStars(Graphics g, int filledCount, int x, int y,
            int anchor) {

        // Without sprites each star cell is as wide as "W" in the text font.
        int starWidth = getTextFont().measureWidth("W".toCharArray());
        int left;
        int starHeight;

        if (imageSets[0] != null) {
            imageSets[0].getEntry(42, hitBox);
            // The block of five stars is aligned as a whole. Example: HCENTER at x 100 with 10 px
            // stars gives a left edge of 75.
            left = alignHorizontal(x, 5 * hitBox[2], anchor);
            starHeight = hitBox[3];
        } else {
            left = alignHorizontal(x, 5 * starWidth, anchor);
            starHeight = starWidth;
        }
        int top = alignVertical(y, starHeight, anchor);

        for (int j = 0; j < 5; j++) {

            if (imageSets[0] != null) {
                // The first filledCount stars use frame 42 and the rest frame 41, so a count of 0
                // or below shows all empty and 5 or more all filled.
                if (j <= (filledCount - 1)) {
                    imageSets[0].paint(g, 42, -1, left + j * hitBox[2], top, 0);
                } else {
                    imageSets[0].paint(g, 41, -1, left + j * hitBox[2], top, 0);
                }
            } else {
                getSelectedFont().drawString(g, j <= (filledCount - 1) ? "*" : "",
                        left + j * starWidth, top, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Aligns the x value to a rectangle of the given horizontal size, using the
     * specified anchor.
     * 
     * @return the leftmost pixel of the aligned rectangle.
     */
    public static int alignHorizontal(int x, int width, int anchor) {
        // HCENTER is tested before RIGHT, so an anchor with both bits centres. Example: x 100 and
        // width 50 give 75 centred or 50 right-aligned.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    /**
     * Aligns the y value to a rectangle of the given vertical size, using the
     * specified anchor.
     * 
     * @return the topmost pixel of the aligned rectangle.
     */
    public static int alignVertical(int y, int height, int anchor) {
        // VCENTER wins over BOTTOM; any other anchor, BASELINE included, is treated as top.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }

    /**
     * Tiles a pattern over the given rectangle, or hatches it when no image
     * set is loaded. Clips to the rectangle and restores the clip afterwards.
     */
    public final void paintTiledBackground(Graphics g, int x, int y, int w,
            int h) {
        // Tiles start at x and y, and one extra row and column cover the remainder, which the clip
        // cuts off. Example: w 100 with 32 px tiles draws columns 0 to 3, 128 px in all.
        if (gfx.imageSets[0] != null) {
            TileSet set = gfx.imageSets[0];
            set.getEntry(43, hitBox);

            pushClip(g);
            g.clipRect(x, y, w, h);

            for (int py = 0; py <= h / hitBox[3]; py++) {
                for (int i = 0; i <= w / hitBox[2]; i++) {
                    set.paint(g, 43, -1, x + i * hitBox[2],
                            y + py * hitBox[3], 0);
                }
            }
        } else {
            // Without sprites, diagonals 2 px apart start h to the left so the left triangle of
            // the rectangle is covered as well.
            pushClip(g);
            g.clipRect(x, y, w, h);
            g.setColor(0xB6A99A);
            for (int i = -h; i < w; i += 2) {
                g.drawLine(x + i, y, x + i + h, y + h);
            }
        }

        // Both branches push a clip, and this single pop restores it.
        popClip(g);
    }

    // ////// Frames / list-choice header

    /**
     * Paints a rounded frame with a tiled background.
     * 
     * @return The inset of the frame's content.
     */
    public final int paintRoundedFrame(Graphics g, int x, int y, int width,
            int height) {

        // The tiled fill is inset 2 px, inside the two outline rings drawn next.
        paintTiledBackground(g, x + 2, y + 2, width - 2, height - 2);

        // The corner arc size scales with the screen through gfx.scaleY.
        int corner = gfx.scaleY(10);

        g.setColor(0x93A1F2);
        g.drawRoundRect(x, y, width, height, corner, corner);

        g.setColor(0xB6BFF6);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, corner, corner);

        return 2;
    }

    public final void paintScrollBar(Graphics g, int x, int y, int width,
            int height, boolean up, boolean down, int offset, int shownCount,
            int length) {
        // Delegates with textOnly false, so sprites are used when loaded.
        paintScrollBar(g, x, y, width, height, up, down, offset, shownCount, length, false);
    }

    /**
     * Draws the scroll arrows from the image set, or a text-based scroll bar
     * at x,y when no image set is loaded or {@code textOnly} is set.
     * 
     * @param up
     *            True to draw the up-arrow.
     * @param down
     *            True to draw the down-arrow.
     * @param offset
     *            The first row shown.
     * @param shownCount
     *            The number of rows shown.
     * @param length
     *            The total number of rows.
     */
    public final void paintScrollBar(Graphics g, int x, int y, int width,
            int height, boolean up, boolean down, int offset, int shownCount,
            int length, boolean textOnly) {

        // In sprite mode x, y, width and height are ignored: strip entry 12 is centred at the
        // canvas bottom, and nothing is drawn when there are no arrows or the total is 0.
        if (imageSets[0] != null && !textOnly) {
            if ((up || down) && length != 0) {
                imageSets[0].getEntry(12, hitBox);
                int stripHeight = canvasHeight - hitBox[3];
                int stripWidth = (canvasWidth - hitBox[2]) / 2;
                imageSets[0].paint(g, 12, -1, stripWidth, stripHeight, 0);
                if (down) {
                    imageSets[0].paint(g, 14, -1, stripWidth, stripHeight, 0);
                    imageSets[0].getEntry(14, hitBox);
                    // Arrow hit boxes are widened by 20 px on each side and made 14 px taller,
                    // downward for the down arrow (flag 65536) and upward for the up arrow (flag
                    // 32768).
                    hitBox[0] += stripWidth - 20;
                    hitBox[1] += stripHeight;
                    hitBox[2] += 40;
                    hitBox[3] += 14;
                    if (hitsRegion(hitBox)) {
                        addFlags(65536L);
                    }
                }
                if (up) {
                    imageSets[0].paint(g, 13, -1, stripWidth, stripHeight, 0);
                    imageSets[0].getEntry(13, hitBox);
                    hitBox[0] += stripWidth - 20;
                    hitBox[1] += stripHeight - 14;
                    hitBox[2] += 40;
                    hitBox[3] += 14;
                    if (hitsRegion(hitBox)) {
                        addFlags(32768L);
                    }
                }
                return;
            }
        } else {
            // The arrow symbols sit at the top and bottom of the column, and the track fills the
            // space between them.
            if (up) {
                getHeadingFont().drawChars(g, getScrollUpSymbol(), x, y,
                        Graphics.LEFT | Graphics.TOP);
            }
            if (down) {
                getHeadingFont().drawChars(g, getScrollDownSymbol(), x, y + height,
                        Graphics.LEFT | Graphics.BOTTOM);
            }

            if ((up || down) && length != 0) {
                final int arrowHeight = getHeadingFont().getLineHeight();
                int top = y + arrowHeight;
                int barHeight = height - arrowHeight * 2;
                g.setColor(0x000000);
                g.fillRoundRect(x, top, width, barHeight, width, width);
                g.setColor(0xffffff);
                // The thumb is proportional. Example: height 200 and 12 px arrows leave a 176 px
                // track; offset 3 and 4 shown of 10 give a thumb from 52 to 123 px below the track
                // top.
                int thumbTop = top + barHeight * offset / length;
                int thumbBottom = top + barHeight * (offset + shownCount) / length;
                g.fillRoundRect(x, thumbTop, width, thumbBottom - thumbTop, width, width);
                // Click.
                if (regionSet && regionX > canvasWidth - 40) {
                    if (thumbTop + (thumbBottom - thumbTop) / 2 > regionY
                            && thumbTop > top) {
                        addFlags(32768L);
                    }
                    if (thumbTop + (thumbBottom - thumbTop) / 2 < regionY
                            && thumbBottom < top + barHeight) {
                        addFlags(65536L);
                    }
                }
            }
        }
    }

    // ////// Text layout and multi-line drawing

    /**
     * Breaks a text into lines for the given layout.
     * 
     * @param menuState
     *            The menu state: 10 lays out for the counter row; 17, 18 and
     *            19 use the heading font.
     * @param itemId
     *            The entry id, or -1 for the title (full width).
     * @param isTitle
     *            True for the title text.
     * @return The lines to draw from top to bottom.
     */
    public final char[][] layoutText(char[] text, char[][] args,
            int flags, int menuState, int itemId, boolean isTitle) {
        // The wrap width is chosen by role, and buildLines breaks text to it with args.
        int rowWidth;
        // Flag 65536 only widens the row to the full padded width; it doesn't stop buildLines from
        // wrapping.
        boolean noWrap = Flags.hasFlag(65536, flags);
        BitmapFont lineFont;

        if (isTitle) {
            // Titles use the text font and a width less four paddings.
            rowWidth = canvasWidth - 4 * padding;
            lineFont = getTextFont();
        } else if (menuState == 10) {
            lineFont = getHeadingFont();
            imageSets[0].getEntry(40, hitBox);
            // Counter rows measure the width left beside the icons through a paint-free
            // paintStateIcon call.
            rowWidth = paintStateIcon(null, 0, lineFont.getLineHeight(),
                    hitBox, true, true, 99);
        } else {
            // Entries are narrowed by iconGap and the scroll column; with flag 65536, or for the
            // title id -1, they take the full padded width.
            if (!noWrap && itemId != -1) {
                rowWidth = canvasWidth - 2 * padding - iconGap
                        - scrollBarWidth;
            } else {
                rowWidth = canvasWidth - 2 * padding;
            }
            if (menuState == 17 || menuState == 18
                    || menuState == 19) {
                lineFont = getHeadingFont();
            } else {
                lineFont = getTextFont();
            }
        }

        return DialogHelper.buildLines(lineFont, text, rowWidth, args);
    }

    /**
     * Paints lines of text from index {@code first} to {@code last} to the
     * screen, aligned as a block by the anchor.
     * 
     * @return the height of the block.
     */
    public static int paintTextLines(Graphics g, char[][] lines, int first,
            int last, BitmapFont font, int x, int y, int lineGap, int anchor) {

        // Allow uncapped usage.
        if (last > lines.length) {
            // Only last is clamped; first must already be a valid index.
            last = lines.length;
        }

        // Each line is drawn top-anchored, and the vertical anchor is applied once to the whole
        // block by moving y.
        int horizontal = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int vertical = anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM);

        int bh = font.getLineHeight() + lineGap;
        // The block height leaves out the final gap. Example: 3 lines of 12 px with a gap of 2
        // give 40, and VCENTER raises y by 20. With an empty range it comes out as -lineGap.
        int h = (last - first) * bh - lineGap;
        if (vertical == Graphics.BOTTOM) {
            y -= h;
        } else if (vertical == Graphics.VCENTER) {
            y -= h / 2;
        }
        for (int t = first; t < last; t++) {
            font.drawChars(g, lines[t], x, y, horizontal | Graphics.TOP);
            y += bh;
        }
        return h;
    }

    /**
     * Draws the list-header text, in a sprite frame when an image set is
     * loaded, with optional left/right arrows.
     * 
     * @return the height taken by the header.
     */
    public final int paintLabelLines(Graphics g, int topOffset, char[][] lines,
            int flags, boolean leftArrow, boolean rightArrow) {

        int topD = topOffset;
        TileSet set = imageSets[0];
        int height;

        // With null lines nothing is drawn and the height is 0.
        if (lines != null) {
            // With flag 32768 the lines are plain top-centred text, and the returned height counts
            // the lines without their gaps.
            if (Flags.hasFlag(32768, flags)) {

                for (int py = 0; py < lines.length; py++) {
                    if (py > 0) {
                        topD += getTextFont().getLineHeight() + lineGap;
                    }
                    getTextFont().drawChars(g, lines[py], canvasWidth / 2, topD,
                            Graphics.TOP | Graphics.HCENTER);
                }

                height = lines.length * getTextFont().getLineHeight();
            } else {

                // The sprite banner uses frame 2 with tiles 6, 7 and 8 for several lines, and
                // frame 1 with tiles 3, 4 and 5 for one. The strip's y is read from findInto.
                if (imageSets[0] != null) {

                    int midTile, leftCap, rightCap;
                    if (lines.length > 1) {
                        midTile = 7;
                        leftCap = 6;
                        rightCap = 8;
                        set.getEntry(2, hitBox);
                        set.paint(g, 2, -1, canvasWidth / 2
                                - hitBox[2] / 2, topD, 0);
                        set.findInto(tmpHitBox, 2, 24);
                    } else {
                        midTile = 4;
                        leftCap = 3;
                        rightCap = 5;
                        set.getEntry(1, hitBox);
                        set.paint(g, 1, -1, canvasWidth / 2
                                - hitBox[2] / 2, topD, 0);
                        set.findInto(tmpHitBox, 1, 23);
                    }

                    int frameY = tmpHitBox[1];
                    set.getEntry(midTile, tmpHitBox);
                    int textWidth = 0;
                    for (int py = 0; py < lines.length; py++) {
                        if (textWidth < getTextFont().measureWidth(lines[py])) {
                            textWidth = getTextFont().measureWidth(lines[py]);
                        }
                    }

                    // Middle tiles run from the text's left edge, and one more ends flush with its
                    // right edge. Example: text 100 and tiles 16 give 6 tiles over 96 px plus one
                    // at 84 to 100.
                    int tileWidth = tmpHitBox[2];
                    int tilesX = textWidth / tileWidth;

                    for (int py = 0; py < tilesX; py++) {
                        set.paint(g, midTile, -1, canvasWidth / 2
                                - textWidth / 2 + py * tileWidth, frameY, 0);
                    }
                    set.paint(g, midTile, -1, canvasWidth / 2
                            + textWidth / 2 - tileWidth, frameY, 0);

                    // Caps are placed just outside the text edges, using the left cap's width.
                    set.getEntry(leftCap, tmpHitBox);

                    int capWidth = tmpHitBox[2];
                    int capHeight = tmpHitBox[3];
                    set.paint(g, leftCap, -1, canvasWidth / 2
                            - textWidth / 2 - capWidth, frameY, 0);
                    set.paint(g, rightCap, -1, canvasWidth / 2
                            + textWidth / 2, frameY, 0);

                    // The text is centred on the middle of the cap's height; topD keeps that y for
                    // the arrows below.
                    topD = frameY + capHeight / 2;
                    drawLines(g, getTextFont(), lines, 0, canvasWidth / 2,
                            topD, Graphics.HCENTER | Graphics.VCENTER);

                    // The height is the banner's bottom edge, from frame 1 or 2.
                    height = hitBox[3] + hitBox[1];

                } else {
                    // Without flag 16384, 384 is OR'ed into the anchor passed to drawChars; here
                    // the height includes the gaps.
                    int textEffects = Flags.hasFlag(16384, flags) ? 0 : 384;
                    for (int py = 0; py < lines.length; py++) {
                        if (py > 0) {
                            topD += getTextFont().getLineHeight() + lineGap;
                        }

                        getTextFont().drawChars(g, lines[py], canvasWidth / 2,
                                topD, Graphics.TOP | Graphics.HCENTER | textEffects);
                    }

                    height = lines.length * getTextFont().getLineHeight()
                            + (lines.length - 1) * lineGap;
                }
            }

            // Arrows are placed against the width of the first line only, at topD.
            if (leftArrow || rightArrow) {
                if (imageSets[0] != null) {
                    int textWidth = getTextFont().measureWidth(lines[0]);
                    set.getEntry(15, tmpHitBox);
                    set.getEntry(3, hitBox);

                    // The left arrow sits one arrow width, one entry-3 width and iconGap left of
                    // the text; the right arrow sits entry 3's width and iconGap right of it.
                    int left = (canvasWidth - textWidth) / 2 - tmpHitBox[2] - hitBox[2]
                            - iconGap;

                    int right = (canvasWidth + textWidth) / 2 + hitBox[2] + iconGap;

                    int arrowY = topD - tmpHitBox[3] / 2;

                    if (leftArrow) {
                        set.paint(g, 15, -1, left, arrowY, 0);

                        set.getEntry(15, hitBox);
                        // Hit boxes are widened by 20 px on each side: left adds flag 131072 and
                        // right adds 262144.
                        hitBox[0] += left - 20;
                        hitBox[1] += arrowY;
                        hitBox[2] += 40;
                        if (hitsRegion(hitBox)) {
                            addFlags(131072L);
                        }
                    }
                    if (rightArrow) {
                        set.paint(g, 16, -1, right, arrowY, 0);
                        set.getEntry(16, hitBox);
                        hitBox[0] += right - 20;
                        hitBox[1] += arrowY;
                        hitBox[2] += 40;

                        if (hitsRegion(hitBox)) {
                            addFlags(262144L);
                        }
                    }

                } else {
                    // Without sprites the arrows are Unicode characters spaced by the width of
                    // "W", and they are not hit-tested.
                    int textWidth = getTextFont().measureWidth(lines[0]);
                    int arrowWidth = getTextFont().measureWidth("W".toCharArray());

                    int left = (canvasWidth - textWidth) / 2 - arrowWidth
                            - iconGap;

                    int right = (canvasWidth + textWidth) / 2 + arrowWidth
                            + iconGap;

                    if (leftArrow) {
                        getTextFont().drawString(g, "\u2190", left, topD,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    if (rightArrow) {
                        getTextFont().drawString(g, "\u2192", right, topD,
                                Graphics.TOP | Graphics.HCENTER);
                    }

                }
            }
        } else {
            height = 0;
        }
        return height;

    }

    /**
     * Paints the lines from index {@code first} on with the given font, one
     * {@code lineGap} apart, aligned as a block by the anchor.
     *
     * @return the height of the block.
     */
    public final int drawLines(Graphics g, BitmapFont font, char[][] lines,
            int first, int x, int y, int anchor) {
        // Draws from first through the end of the array, with this screen's lineGap.
        return paintTextLines(g, lines, first, lines.length, font, x, y,
                lineGap, anchor);
    }

    // ////// Fonts

    /** Font of the body text. */
    public final BitmapFont getTextFont() {
        return textFont();
    }

    /** Font of the headings and the unselected entries. */
    public final BitmapFont getHeadingFont() {
        return titleFont();
    }

    /** Font of the selected entry. */
    public final BitmapFont getSelectedFont() {
        return valueFont();
    }

    /** Font of the numbers in the grid. */
    public final BitmapFont getLabelFont() {
        return scoreFont();
    }

    /**
     * Returns the title height, which draw adds to contentTop.
     */
    public abstract int paintTitle(Graphics g, int y);

    /**
     * The image that layout type 128 centres below the title.
     */
    public abstract Image getPreviewImage();

}
