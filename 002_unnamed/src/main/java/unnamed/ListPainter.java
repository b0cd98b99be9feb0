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
    public int scrollOffset2;
    public int scrollSpeed;
    public long nextScrollTime;
    public int rowHeight;
    public int scrollTarget;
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
    /** Number of text-drawn (imageless) header arrows painted. */
    private int arrowDrawCount;

    // ////// Lifecycle

    public final void onCreate() {
        scrollBarWidth = getTextFont().measureWidth(getNoticeText(), 0, getNoticeText().length);
    }

    // ////// Layout

    /**
     * Recomputes the free vertical space between the top area and the
     * bottom caption, and updates the pending scroll steps when the item
     * changes.
     */
    public final void updateLayout(MenuModel previous, MenuModel current) {
        int flags = previous.getRawFlags();
        int margins = gap + gap;
        int topHeight = 0;
        char[][] caption = previous.getLines();
        if (imageSets[0] != null && Flags.hasFlag(32768, flags)) {
            int[] box = Rect.create();
            imageSets[0].getEntry(0, box);
            topHeight = box[3] + box[1];
            if (caption != null) {
                topHeight += caption.length * (getTextFont()
                        .getLineHeight() + lineGap);
            }
        } else if (caption != null) {
            if (imageSets[0] != null) {
                imageSets[0].getEntry(1, hitBox);
                topHeight = hitBox[3] + hitBox[1];
            } else {
                topHeight = (getTextFont().getLineHeight() + lineGap)
                        * caption.length;
            }
        }
        int footerHeight = 0;
        if (Flags.hasFlag(131072, flags)) {
            footerHeight = footerLines.length
                    * (getHeadingFont().getLineHeight() + lineGap);
        }
        int buttonHeight;
        if (imageSets[0] != null) {
            imageSets[0].getEntry(11, hitBox);
            buttonHeight = hitBox[3];
        } else {
            buttonHeight = getTextFont().getLineHeight();
        }
        buttonHeight += lineGap;
        freeSpace = canvasHeight - topHeight - buttonHeight - footerHeight
                - margins + 0;

        if (previous.getType() != current.getType()) {
            switch (current.getLength()) {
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
            switch (previous.getLength()) {
                case 0:
                case 1:
                case 4:
                case 8:
                case 16:
                case 1024:
                case 4096:
                    break;
                default:
                    push(freeSpace + lineGap, previous.getPageCount(),
                            getHeadingFont().getLineHeight() + lineGap, 0, false);
            }
        }
    }

    // ////// Draw hook

    public final void draw(Graphics g, MenuModel model, int Pass) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        int type = model.getLength();
        int flags = model.getRawFlags();

        if (!Flags.hasFlag(524288, flags)) {
            paintBackground(g);
        }

        int topD = 0;
        if (Flags.hasFlag(32768, flags)) {
            topD += paintTitle(g, 0);
        }
        drawHud(g, source, wrapped);

        switch (type) {
            case 1:
            case 4:
            case 8:
            case 16:
            case 256: {

                topD += paintLabelLines(g, topD, model.getLines(), flags,
                        false, false);
                topD += gap;

                int aug = freeSpace;

                if (type == 16) {
                    char[][] lines = getCountText();
                    int lineY = topD + (aug / 4 - (lines.length - 1)
                            * getTextFont().getLineHeight()) + 0;
                    for (int we = 0; we < lines.length; we++) {
                        getTextFont().drawChars(g, lines[we], (canvasWidth / 2),
                                lineY, Graphics.HCENTER | Graphics.VCENTER);
                        lineY += getTextFont().getLineHeight() + lineGap;
                    }
                    topD += aug / 2;
                    aug /= 2;
                }

                if ((model.getAllPages()) != null) {
                    paintScrollableList(g, model, topD, aug);
                }

                if (Flags.hasFlag(131072, flags)) {
                    g.setColor(0x000000);
                    int def = topD + (freeSpace + lineGap);
                    paintTextLines(g, footerLines, 0, footerLines.length,
                            getHeadingFont(), (canvasWidth / 2), def,
                            lineGap, 273);
                }
                break;
            }

            case 2:
            case 512: {
                g.setColor(0x000000);
                topD += paintLabelLines(g, topD, model.getLines(), flags,
                        false, false);

                topD += lineGap;

                boolean zz = !isAtTop();
                boolean zu = !isAtEnd();

                int dis = Math.min(model.getAllPages()[0].length, getVisibleLines());

                int zo = padding;
                int ght = topD;

                int nr = canvasWidth - (zo * 2);
                if (zz || zu) {
                    nr -= scrollBarWidth + iconGap;
                }

                int kzero = freeSpace;
                int def = topD + kzero / 2;
                int addX = getFirstLine();
                int aug = addX + dis;

                paintTextLines(g, model.getAllPages()[0], addX, aug,
                        getHeadingFont(), zo + nr / 2, def, lineGap,
                        Graphics.HCENTER | Graphics.VCENTER);

                int maxN = Flags.hasFlag(262144, flags) ? 0 : getLineCount();
                paintScrollBar(g, zo + nr + iconGap, ght, scrollBarWidth, kzero,
                        zz, zu, addX, dis, maxN, true);
                if (Pass == 2 && hitsRegion(null)) {
                    addFlags(16416L);
                }
                break;
            }

            case 32:
            case 64: {
                int kzero = canvasHeight
                        - 2 * adjustX(384, 384)
                        - getHeadingFont().getLineHeight() * model.getAllPages()[0].length;

                Image stam;
                if (type == 64) {
                    stam = licensorImage;
                } else {
                    stam = iconImage;
                }

                g.setColor(0xffffff);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                g.drawImage(stam, canvasWidth / 2, canvasHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                if (type == 64) {
                    g.setColor(0x000000);
                    g.fillRect(0, kzero, canvasWidth, canvasHeight - kzero);
                }

                if (this.tipsEnabled) {
                    int hintY = kzero + adjustX(384, 384);
                    g.setColor(0x000000);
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

            case 128: {
                int y = (canvasHeight + topD) / 2;
                g.drawImage(getPreviewImage(), (canvasWidth / 2), y,
                        Graphics.HCENTER | Graphics.VCENTER);
                getPreviewImage().getHeight();

                // Hint.
                if (this.tipsEnabled) {
                    g.setColor(0x000000);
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
                topD += paintLabelLines(g, topD, model.getLines(), flags,
                        false, false);
                topD += gap;

                if ((model.getAllPages()) != null) {
                    paintHorizontalChoices(g, model, topD, freeSpace);
                }
                break;
            }

            case 2048: {
                topD += paintLabelLines(g, topD, model.getLines(), flags,
                        false, false);
                topD += gap;

                if ((model.getAllPages()) != null) {
                    paintOptionIcons(g, topD, freeSpace);
                }
                break;
            }

            case 4096: {
                topD += paintLabelLines(g, topD, model.getLines(), flags, true,
                        true);
                paintVerticalList(g, model, topD + gap, freeSpace);
                break;
            }

            case 8192: {
                topD += paintLabelLines(g, topD, model.getLines(), flags, true,
                        true);
                topD += gap;

                if ((model.getAllPages()) != null) {
                    paintGridItems(g, model, topD, freeSpace);
                }
                break;
            }

            default:
                break;
        }

        if (repaintPending) {
            addFlags(16416L);
            repaintPending = false;
        }
    }

    // ////// Backgrounds

    public final void paintBackground(Graphics g) {
        paintBackgroundImage(g, false);
    }

    /**
     * Paints the background pattern image or a gradient. Doesn't set clip
     * beforehand nor pop it afterwards.
     */
    public final void paintBackgroundImage(Graphics g, boolean gradientOnly) {
        if ((imageSets[0] != null) && !gradientOnly) {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            imageSets[0].getEntry(17, hitBox);

            imageSets[0].paint(g, 17, -1, canvasWidth / 2
                    - hitBox[2] / 2, canvasHeight / 2
                    - hitBox[3] / 2, 0);
            return;
        }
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

        int step = Math.max(1, h / 100);
        int endY = y + h / 2;

        for (int i = y; i < endY; i += step) {
            g.setColor(MathUtil.blendColor(0x7F0000, 0x000000, y, i, y + h / 2));
            g.fillRect(x, i, w, step);
            g.fillRect(x, h - i - step, w, step);
        }

    }

    // ////// Scroller helpers

    /**
     * Measures the total pixel height of the first {@code rows} rows of an
     * item (the same layout the scroller paints).
     */
    public final int measureRowsHeight(MenuModel model, int rows) {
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
    public final int[] findVisibleRange(MenuModel item, int rowWidth,
            int freeSpace, int rowsTaken, int selected) {
        int showRows = rowsTaken;
        char[][][] infoLines = item.getAllPages();
        boolean atDataEnd = false;
        int a0d;
        int adp;

        if (item.getLength() == 256) {
            while (true) {
                a0d = 0;
                adp = item.getPageIndex();
                int py = adp;
                for (; py < infoLines.length; py++) {
                    int tmp2D = a0d;
                    if (py > 0) {
                        a0d += lineGap;
                    }
                    a0d += rowWidth * infoLines[py].length;

                    if (a0d >= freeSpace) {
                        a0d = tmp2D;
                        break;
                    }
                }
                if (py == infoLines.length) {
                    if (adp > 0 && a0d + (rowWidth * infoLines[adp - 1].length
                            + lineGap) < freeSpace) {
                        item.setPageIndex(item.getPageIndex() - 1);
                        continue;
                    }
                    atDataEnd = true;
                }
                showRows = py - adp;
                break;
            }
        } else {

            boolean selTakes = false;
            adp = 0;
            a0d = 0;
            for (int py = 0; py < infoLines.length; py++) {
                int tmp2D = a0d;
                if (py > 0) {
                    a0d += lineGap;
                }
                a0d += rowWidth * infoLines[py].length;

                int downFree = (freeSpace - a0d);
                int midPrev = (tmp2D + a0d) / 2;
                int midUnknown = freeSpace / 2;

                if (midPrev > midUnknown) {
                    // Height of the following rows that still fit.
                    int knownDown = 0;
                    for (int next = py + 1; next < infoLines.length
                            && (knownDown += rowWidth * infoLines[next].length
                                    + lineGap) <= downFree; next++) {
                    }
                    if (!selTakes && knownDown > downFree) {
                        a0d -= rowWidth * infoLines[adp].length + lineGap;
                        adp++;
                    }
                }

                // Overflow.
                if (downFree < 0 && selTakes) {
                    a0d = tmp2D;
                    showRows = py - adp;
                    break;
                }

                if (py == selected) {
                    selTakes = true;
                }
                showRows = (py + 1) - adp;
            }
        }

        layoutResult[0] = showRows;
        layoutResult[1] = a0d;
        layoutResult[2] = adp;
        layoutResult[3] = atDataEnd ? 1 : 0;

        return layoutResult;
    }

    public final void updateScroll(MenuModel model) {
        int type = model.getLength();
        if (type == 1 || type == 4 || type == 8 || type == 256 || type == 16) {

            if (scrollReset) {
                scrollReset = false;
                scrollOffset2 = scrollTarget;
            }
            if (!gfx.isInputLocked()) {
                if (lastFocusToken != frameCount) {
                    if (System.currentTimeMillis() > nextScrollTime) {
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

        if (layoutResult == null) {
            layoutResult = new int[4];
        }

        int type = model.getLength();
        char[][][] infoLines = model.getAllPages();

        int tmpD = getTextFont().getLineHeight();

        int rowsTaken = model.getAllPages().length;

        // Measure the tallest window once so the list keeps a steady height.
        if (model.getLength() != 256 && rowHeight == 0) {
            for (int py = 0; py < rowsTaken; py++) {
                layoutResult = findVisibleRange(model, tmpD, height,
                        rowsTaken, py);
                rowHeight = Math.max(rowHeight, layoutResult[1]);
            }
        }

        // Select representative that must be visible.
        layoutResult = findVisibleRange(model, tmpD, height, rowsTaken,
                model.getPageIndex());

        if (rowHeight == 0) {
            rowHeight = layoutResult[1];
        }
        int showRows = layoutResult[0];
        int adp = layoutResult[2];

        boolean atEnd = layoutResult[3] != 0;
        boolean showScroller = showRows != rowsTaken;
        boolean up, down;

        // Align to center.
        int a0d = topOffset + ((height - rowHeight) / 2);

        if (type == 4) {
            // Raise by half of the keyboard strip.
            imageSets[0].getEntry(45, hitBox);
            a0d -= hitBox[3] / 2;
        }

        int rowWidth = canvasWidth - (padding * 2);
        int x = padding + (rowWidth / 2);

        scrollTarget = measureRowsHeight(model, adp);
        int b2 = a0d;

        updateScroll(model);

        pushClip(g);
        g.setClip(0, b2, canvasWidth, rowHeight);
        a0d -= scrollOffset2;
        for (int py = 0; py < infoLines.length; py++) {
            if (py < infoLines.length) {

                boolean selected = (model.getPageIndex() == py)
                        && (type == 1 || type == 16 || type == 4 || type == 8);
                if (type == 256) {
                    selected = (py == selectedIndex - 1);
                }

                int amount = 0;
                for (int i = 0; i < infoLines[py].length; ++i) {
                    amount = Math.max(amount,
                            getTextFont().measureWidth(infoLines[py][i]));
                }

                // Draw selection.
                if (selected) {

                    popClip(g);
                    int jx = 9, jw = getTextFont().getLineHeight();
                    if (infoLines[py].length > 1) {
                        jx = 10;
                        jw = 2 * getTextFont().getLineHeight();
                    }

                    imageSets[0].getEntry(jx, hitBox);
                    imageSets[0].paint(g, jx, -1, canvasWidth / 2
                            - hitBox[2] / 2, a0d
                            - (hitBox[3] - jw) / 2, 0);
                    pushClip(g);
                    g.setClip(0, b2, canvasWidth, rowHeight);

                }

                g.setColor(0x000000);

                int left2 = a0d;
                int left = a0d;
                for (int ik = 0; ik < infoLines[py].length; ++ik) {
                    getTextFont().drawChars(g, infoLines[py][ik], x, left,
                            Graphics.TOP | Graphics.HCENTER);
                    left += tmpD;
                }

                int bottom = b2 + rowHeight;
                // Select the row under the pointer.
                if ((type == 1 || type == 16 || type == 4 || type == 8)
                        && !gfx.isInputLocked()
                        && gfx.regionHit(0, a0d, canvasWidth,
                                left - a0d)
                        && b2 < regionY && regionY < bottom
                        && left2 >= b2 && left <= bottom + lineGap) {
                    repaintPending = checkNewFrame(py == model.getPageIndex());
                    if (lastFocusToken != frameCount) {
                        lastFocusToken = frameCount;
                        scrollSpeed = 0;
                        nextScrollTime = 800L + System.currentTimeMillis();
                        model.setPageIndex(py);
                    }
                }

                a0d += (left - left2) + lineGap;

            }
        }

        // Must paint scroller after, as sprite data on top of text.
        popClip(g);
        a0d += scrollOffset2;
        up = false;
        down = false;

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
            paintRowTop(g, a0d);
        }

        int maxN = rowsTaken;
        if (Flags.hasFlag(262144, model.getRawFlags())) {
            maxN = 0;
        }
        int addX = canvasWidth - (scrollBarWidth);
        paintScrollBar(g, addX, topOffset, scrollBarWidth, height, up, down,
                adp, showRows, maxN);
        g.setColor(0x000000);

    }

    public final void resetScrollState() {
        scrollOffset2 = 0;
        lastFocusToken = -1;
        scrollSpeed = 0;
        nextScrollTime = 0L;
        rowHeight = 0;
        scrollTarget = 0;

        scrollReset = false;
    }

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
                addFlags((long) keypadKeyMasks[i]);
            }
        }
    }

    /**
     * Paints a column of image-backed choices, centering on the selection.
     * 
     * @param freeSpace
     *            The height available for the choices.
     */
    public final void paintHorizontalChoices(Graphics g, MenuModel model,
            int topOffset, int freeSpace) {

        int lineHeight = getHeadingFont().getLineHeight();
        int kz = 0;

        int[] dim = hitBox;
        int[] imageSize = tmpHitBox;
        int x = canvasWidth / 2;

        imageSets[1].getEntry(2, dim);

        int kzero = dim[3];

        int bottomOffset = adjustX(112, 112);

        int b2 = kzero + bottomOffset;

        char[][][] texts = model.getAllPages();
        int reqLeft = 0;
        int jy = 0;
        int maxMin = 0;
        for (int py = 0; py < texts.length; py++) {
            for (int ik = 0; ik < texts[py].length; ++ik) {
                maxMin = Math.max(maxMin,
                        getSelectedFont().measureWidth(texts[py][ik]));
            }
            if ((jy += kzero + (py > 0 ? bottomOffset : 0)) <= freeSpace) {
                reqLeft = jy;
                kz = py + 1;
            }
        }

        int left = x + dim[0] + ((dim[2] - maxMin) / 2);

        int a0d = topOffset + (freeSpace - reqLeft) / 2;

        int block = 0;
        if (model.getPageIndex() >= kz / 2) {
            block = model.getPageIndex() - kz / 2;
        }
        if (block + kz > texts.length) {
            block = texts.length - kz;
        }

        imageSets[1].getEntry(8, imageSize);

        source = model.getCurrentPage() == 0 ? model.getTitle() : null;

        for (int py = block; py < block + kz; py++) {
            boolean selected = (model.getPageIndex() == py);

            g.setColor(0x000000);

            TileSet a = imageSets[1], p = imageSets[1 + py];

            if (model.getEntryId(py) == 0) {
                p.paint(g, 0, -1, x, a0d, 0);

                if (selected) {
                    a.paint(g, 2, -1, x, a0d, 0);
                } else {
                    a.paint(g, 3, -1, x, a0d, 0);
                }

                int textY = a0d + hitBox[3] / 2 - ((texts[py].length - 1) * lineHeight) / 2;

                for (int i = 0; i < texts[py].length; ++i) {
                    getSelectedFont().drawChars(g, texts[py][i], left, textY,
                            Graphics.LEFT | Graphics.VCENTER);
                    textY += lineHeight;
                }
            } else if (model.getEntryId(py) == 1) {
                p.paint(g, 1, -1, x, a0d, 0);
                a.paint(g, 5, -1, x, a0d, 0);

                if (selected) {
                    a.paint(g, 2, -1, x, a0d, 0);
                } else {
                    a.paint(g, 3, -1, x, a0d, 0);
                }

                int textY = a0d + hitBox[3] / 2 - ((texts[py].length - 1) * lineHeight)
                        / 2;
                for (int i = 0; i < texts[py].length; ++i) {
                    getHeadingFont().drawChars(g, texts[py][i], left, textY,
                            Graphics.LEFT | Graphics.VCENTER);
                    textY += lineHeight;
                }
            }

            a.getEntry(2, hitBox);

            hitBox[0] += x;
            hitBox[1] += a0d;
            if (!gfx.isInputLocked() && hitsRegion(hitBox)) {
                repaintPending = checkNewFrame(py == model.getPageIndex());
                model.setPageIndex(py);
            }
            a0d += b2;
        }

        if (jy > freeSpace) {
            paintScrollBar(g, canvasWidth - scrollBarWidth, topOffset,
                    scrollBarWidth, freeSpace, true, true, block, kz, 4);
        }
    }

    public final void paintOptionIcons(Graphics g, int topOffset,
            int freeSpace) {
        int[] dim = hitBox;
        TileSet set = imageSets[5];

        int b2 = topOffset - gap;
        int kzero = freeSpace + 2 * gap;

        pushClip(g);
        g.clipRect(0, b2, canvasWidth, kzero);

        set.getEntry(4, dim);

        int[] iconLeftX = { canvasWidth / 4 - dim[2] / 2,
                canvasWidth - (canvasWidth / 4) - dim[2] / 2 };
        int[] optPicY = { b2 + kzero - dim[3], b2 + kzero - dim[3] };

        int[] smallerRect = new int[4];
        set.findInto(smallerRect, 4, 2);

        for (int py = 0; py <= 1; py++) {
            BitmapFont font;
            if (py == modeIndex) {
                set.paint(g, 4 + py, -1, iconLeftX[py], optPicY[py], 0);
                font = getSelectedFont();
            } else {
                set.paint(g, 6 + py, -1, iconLeftX[py], optPicY[py], 0);
                font = getHeadingFont();
            }
            font.drawChars(g, DialogHelper.getText(87 + py), iconLeftX[py]
                    + smallerRect[0], optPicY[py] + smallerRect[1],
                    Graphics.HCENTER | Graphics.VCENTER);

            set.getEntry(4 + py, hitBox);

            hitBox[0] += iconLeftX[py];
            hitBox[1] += optPicY[py];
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
        int[] dim = hitBox;
        Rect.clear(dim);
        imageSets[0].getEntry(40, dim);

        int listTop = topOffset + gap;
        int x = padding;

        char[][][] infoLines = model.getAllPages();
        int rowsTaken = infoLines.length;

        int lineHeight = getHeadingFont().getLineHeight();
        int lineHeight1 = rowsTaken < model.getPageCount() ? lineHeight * 2
                : lineHeight;
        int kzero = (lineHeight1 > dim[3] ? lineHeight1 : dim[3]) + gap;

        int selected = model.getPageIndex();

        int rowWidth = canvasWidth - 2 * padding - scrollBarWidth;

        char[][] tmp = DialogHelper.buildLines(getHeadingFont(),
                DialogHelper.getText(72 + selected), rowWidth, (char[][]) null);

        int tmpD = maxLineCount * lineHeight;
        int ght = tmp.length * lineHeight;
        int aug = height - tmpD - lineGap - 2 * gap;

        int hintY = Math.max(topOffset + height - tmpD + (tmpD - ght) / 2,
                listTop + aug + 1);

        drawLines(g, getHeadingFont(), tmp, 0,
                (canvasWidth - scrollBarWidth) / 2, hintY, Graphics.TOP
                        | Graphics.HCENTER);

        // Determine concrete number of rows to show.
        int listHeight = rowsTaken * kzero + 4;
        int showRows = rowsTaken;
        if (listHeight >= aug) {
            showRows = (aug - 4) / kzero;
        }

        int adp = (aug - 4) / showRows;

        int y = listTop + (aug - showRows * adp - 4) / 2;
        int frameHeight = showRows * adp + 4;

        for (int py = 0; py < showRows; py++) {
            g.setColor(0xB6BFF6);
            g.drawLine(x + 2, y + 2 + py * adp, x + rowWidth - 4,
                    y + 2 + py * adp);
        }

        paintRoundedFrame(g, x, y, rowWidth, frameHeight);

        int xStart = x + 2;
        y += 2;
        int textX = x + padding;
        rowWidth -= 4;

        // If selected is at the beginning/end, prevents an empty half row of a
        // page showing.
        int first = 0;
        if (selected >= showRows / 2) {
            first = selected - showRows / 2;
        }
        if (first + showRows > infoLines.length) {
            first = infoLines.length - showRows;
        }

        for (int i = first; i < first + showRows; i++) {
            int j = i % infoLines.length;

            g.setColor(0xB6BFF6);
            int yStart = y + adp / 2 - infoLines[j].length * lineHeight / 2;

            // Draw filled green box first.
            if ((getSelectedFont() == getHeadingFont()) && selected == j) {
                g.setColor(0x1F8450);
                g.fillRect(xStart, y + 1, rowWidth, adp - 1);
            }
            drawLines(g, selected == j ? getSelectedFont() : getHeadingFont(),
                    infoLines[j], 0, textX, yStart, Graphics.LEFT | Graphics.TOP);

            paintStateIcon(g, y, adp, dim, model.getEntryId(j) != 1,
                    selected == j, speedLevels[j]);

            y += adp;
        }

        paintScrollBar(g, canvasWidth - scrollBarWidth, topOffset,
                scrollBarWidth, height, true, true, first, showRows, rowsTaken);
    }

    /**
     * Paints the state icon, the level star and the level number at the right
     * of a row. With a null graphics only the level text is measured.
     * 
     * @return the x left of the painted content, less the side padding.
     */
    public final int paintStateIcon(Graphics g, int y, int height,
            int[] imgSize, boolean state, boolean selected, int level) {
        int kzero = padding + padding;
        int b2 = canvasWidth - kzero - scrollBarWidth + 0;

        int top = y;
        b2 -= imgSize[2];
        int ok = y + (height - imgSize[3]) / 2;
        if (g != null) {
            if (state) {
                imageSets[0].paint(g, 40, -1, b2, ok, 0);
            } else {
                imageSets[0].paint(g, 39, -1, b2, ok, 0);
            }
        }
        imageSets[0].getEntry(42, tmpHitBox);

        b2 -= padding + tmpHitBox[2];
        int tmp2D2 = top + (height - tmpHitBox[3]) / 2;
        if (g != null) {
            imageSets[0].paint(g, 42, -1, b2, tmp2D2, 0);
        }

        b2 -= iconGap;
        tmp2D2 = top + height / 2;
        if (selected) {
            getSelectedFont().drawString(g, "" + level, b2, tmp2D2,
                    Graphics.RIGHT | Graphics.VCENTER);
        } else {
            getHeadingFont().drawString(g, "" + level, b2, tmp2D2,
                    Graphics.RIGHT | Graphics.VCENTER);
        }
        return b2 - getHeadingFont().measureWidth(("" + level).toCharArray())
                - kzero;
    }

    /**
     * A grid of text fields + labels
     * 
     * @param height
     *            The maximum height of the list.
     */
    public final void paintGridItems(Graphics g, MenuModel model,
            int topOffset, int height) {

        int rowHeight = getTextFont().getLineHeight();
        int rowsTaken = 4;

        int kzero = rowHeight + lineGap + rowHeight + 1;

        int aug = height - 2 * gap;

        int rowWidth = canvasWidth - 2 * padding;

        int tmp2D = kzero * rowsTaken + 4;

        int showRows = rowsTaken;
        if (tmp2D >= aug) {
            showRows = (aug - 4) / kzero;
        }
        int rowStep = (aug - 4 - (showRows * 1)) / showRows;
        if (rowStep > kzero + 2 * gap) {
            rowStep = kzero + 2 * gap;
        }
        int frameWidth = rowWidth;
        int kg = showRows * (rowStep + 1) + 4;

        // Align to center.
        int y = topOffset + gap + ((aug - kg) / 2);
        int x = padding;

        paintRoundedFrame(g, x, y, frameWidth, kg);

        y += 2;
        x += 2;
        aug -= 4;
        rowWidth -= 4;

        char[][][] infoLines = model.getAllPages();

        int py;
        if (showRows != 4) {
            py = model.getPageIndex();
        } else {
            py = 0;
        }

        for (int i = py; i < py + showRows; i++) {
            int j = i % infoLines.length;
            char[][] textLines = infoLines[j];

            g.setColor(0xB6BFF6);

            if (i != py + showRows - 1 || showRows != 4) {
                g.drawLine(x, y + (rowStep + 1), x + rowWidth, y + (rowStep + 1));
            }
            int left = x + iconGap;

            getLabelFont().drawString(g, "" + getStageBestScore(j), canvasWidth
                    - left, y + rowStep / 2, Graphics.RIGHT | Graphics.VCENTER);

            int textY = y + rowStep / 2;
            for (int i3 = 0; i3 < textLines.length; ++i3) {
                if (i3 > 0) {
                    textY += rowHeight;
                }
                getTextFont().drawChars(g, textLines[i3], left, textY,
                        Graphics.LEFT | Graphics.BOTTOM);
            }

            int valueY = textY + lineGap;
            paintStars(g, rankCounts[j], left, valueY, Graphics.LEFT | Graphics.TOP);
            y += rowStep + 1;
        }

        if (tmp2D > aug) {
            paintScrollBar(g, canvasWidth - scrollBarWidth, topOffset,
                    scrollBarWidth, height, true, true, py, showRows, 4);
        }
    }

    /**
     * Displays a value of up to five stars.
     * 
     * @param fNum
     *            The number of filled stars.
     */
    public final void paintStars(Graphics g, int fNum, int x, int y,
            int anchor) {

        int ktwo = getTextFont().measureWidth("W".toCharArray());
        int[] rar = hitBox;
        int a0d;
        int tmp2D;

        if (imageSets[0] != null) {
            imageSets[0].getEntry(42, rar);
            a0d = alignHorizontal(x, 5 * rar[2], anchor);
            tmp2D = rar[3];
        } else {
            a0d = alignHorizontal(x, 5 * ktwo, anchor);
            tmp2D = ktwo;
        }
        int adp = alignVertical(y, tmp2D, anchor);

        for (int j = 0; j < 5; j++) {

            if (imageSets[0] != null) {
                if (j <= (fNum - 1)) {
                    imageSets[0].paint(g, 42, -1, a0d + j * rar[2], adp, 0);
                } else {
                    imageSets[0].paint(g, 41, -1, a0d + j * rar[2], adp, 0);
                }
            } else {
                getSelectedFont().drawString(g, j <= (fNum - 1) ? "*" : "",
                        a0d + j * ktwo, adp, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Aligns the x value to a rectangle of the given horizontal size, using the
     * specified anchor.
     * 
     * @return the leftmost pixel of the aligned rectangle.
     */
    public static int alignHorizontal(int a0d, int hValue, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return a0d - hValue / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return a0d - hValue;
        }
        return a0d;
    }

    /**
     * Aligns the y value to a rectangle of the given vertical size, using the
     * specified anchor.
     * 
     * @return the topmost pixel of the aligned rectangle.
     */
    public static int alignVertical(int kzero, int hizontalRadius, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return kzero - hizontalRadius / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return kzero - hizontalRadius;
        }
        return kzero;
    }

    /**
     * Tiles a pattern over the given rectangle, or hatches it when no image
     * set is loaded. Clips to the rectangle and restores the clip afterwards.
     */
    public final void paintTiledBackground(Graphics g, int x, int y, int w,
            int h) {
        if (gfx.imageSets[0] != null) {
            int[] dim = hitBox;

            TileSet stam = gfx.imageSets[0];
            stam.getEntry(43, dim);

            pushClip(g);
            g.clipRect(x, y, w, h);

            for (int py = 0; py <= h / dim[3]; py++) {
                for (int i = 0; i <= w / dim[2]; i++) {
                    gfx.imageSets[0].paint(g, 43, -1, x + i * dim[2],
                            y + py * dim[3], 0);
                }
            }
        } else {
            pushClip(g);
            g.clipRect(x, y, w, h);
            g.setColor(0xB6A99A);
            for (int i = -h; i < w; i += 2) {
                g.drawLine(x + i, y, x + i + h, y + h);
            }
        }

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

        paintTiledBackground(g, x + 2, y + 2, width - 2, height - 2);

        int corner = gfx.scaleY(10);

        g.setColor(0x93A1F2);
        for (int i = 0; i < 1; i++) {
            g.drawRoundRect(x + i, y + i, width - i, height - i, corner, corner);
        }

        g.setColor(0xB6BFF6);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, corner, corner);

        return 2;
    }

    public final void paintScrollBar(Graphics g, int x, int y, int width,
            int height, boolean up, boolean down, int offset, int amountseved,
            int length) {
        paintScrollBar(g, x, y, width, height, up, down, offset, amountseved, length, false);
    }

    /**
     * Draws the scroll arrows from the image set, or a text-based scroll bar
     * at x,y when no image set is loaded or {@code forcedPublic} is set.
     * 
     * @param up
     *            True to draw the up-arrow.
     * @param down
     *            True to draw the down-arrow.
     * @param offset
     *            The first row shown.
     * @param amountseved
     *            The number of rows shown.
     * @param length
     *            The total number of rows.
     */
    public final void paintScrollBar(Graphics g, int x, int y, int width,
            int height, boolean up, boolean down, int offset, int amountseved,
            int length, boolean forcedPublic) {

        if (imageSets[0] != null && !forcedPublic) {
            if ((up || down) && length != 0) {
                int[] dim = hitBox;
                imageSets[0].getEntry(12, dim);
                int stripHeight = canvasHeight - dim[3];
                int stripWidth = (canvasWidth - dim[2]) / 2;
                imageSets[0].paint(g, 12, -1, stripWidth, stripHeight, 0);
                if (down) {
                    imageSets[0].paint(g, 14, -1, stripWidth, stripHeight, 0);
                    imageSets[0].getEntry(14, hitBox);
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
            if (up) {
                getHeadingFont().drawChars(g, getNoticeText(), x, y,
                        Graphics.LEFT | Graphics.TOP);
            }
            if (down) {
                getHeadingFont().drawChars(g, getDetailText(), x, y + height,
                        Graphics.LEFT | Graphics.BOTTOM);
            }

            if ((up || down) && length != 0) {
                final int hOffset = getHeadingFont().getLineHeight();
                int top = y + hOffset;
                int barHeight = height - hOffset * 2;
                g.setColor(0x000000);
                g.fillRoundRect(x, top, width, barHeight, width, width);
                g.setColor(0xffffff);
                int tmp2D2 = top + barHeight * offset / length;
                int adp2 = top + barHeight * (offset + amountseved) / length;
                g.fillRoundRect(x, tmp2D2, width, adp2 - tmp2D2, width, width);
                // Click.
                if (regionSet && regionX > canvasWidth - 40) {
                    if (tmp2D2 + (adp2 - tmp2D2) / 2 > regionY
                            && tmp2D2 > top) {
                        addFlags(32768L);
                    }
                    if (tmp2D2 + (adp2 - tmp2D2) / 2 < regionY
                            && adp2 < top + barHeight) {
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
     * @param layoutDir
     *            10 lays out for the counter row; 17, 18 and 19 use the
     *            heading font.
     * @param height
     *            -1 to use the full width.
     * @return The lines to draw from top to bottom.
     */
    public final char[][] layoutText(char[] text, char[][] labels,
            int flags, int layoutDir, int height, boolean forced) {
        int rowWidth;
        boolean noWrap = Flags.hasFlag(65536, flags);
        BitmapFont lineFont;

        if (forced) {
            rowWidth = canvasWidth - 4 * padding;
            lineFont = getTextFont();
        } else if (layoutDir == 10) {
            lineFont = getHeadingFont();
            imageSets[0].getEntry(40, hitBox);
            rowWidth = paintStateIcon(null, 0, lineFont.getLineHeight(),
                    hitBox, true, true, 99);
        } else {
            if (!noWrap && height != -1) {
                rowWidth = canvasWidth - 2 * padding - iconGap
                        - scrollBarWidth;
            } else {
                rowWidth = canvasWidth - 2 * padding;
            }
            if (layoutDir == 17 || layoutDir == 18
                    || layoutDir == 19) {
                lineFont = getHeadingFont();
            } else {
                lineFont = getTextFont();
            }
        }

        return DialogHelper.buildLines(lineFont, text, rowWidth, labels);
    }

    /**
     * Paints lines of text from index {@code first} to {@code last} to the
     * screen, aligned as a block by the anchor.
     * 
     * @return the height of the block.
     */
    public static int paintTextLines(Graphics g, char[][] lines2, int first,
            int last, BitmapFont font, int x, int y, int lineGap, int axis) {

        // Allow uncapped usage.
        if (last > lines2.length) {
            last = lines2.length;
        }

        int horizontal = axis & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int vertical = axis & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM);

        int bh = font.getLineHeight() + lineGap;
        int h = (last - first) * bh - lineGap;
        if (vertical == Graphics.BOTTOM) {
            y -= h;
        } else if (vertical == Graphics.VCENTER) {
            y -= h / 2;
        }
        for (int t = first; t < last; t++) {
            font.drawChars(g, lines2[t], x, y, horizontal | Graphics.TOP);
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
    public final int paintLabelLines(Graphics g, int topOffset, char[][] lines2,
            int axis, boolean up, boolean down) {

        int topD = topOffset;
        TileSet set = imageSets[0];
        int height;

        if (lines2 != null) {
            int tmp2D;
            if (Flags.hasFlag(32768, axis)) {

                for (int py = 0; py < lines2.length; py++) {
                    if (py > 0) {
                        topD += getTextFont().getLineHeight() + lineGap;
                    }
                    getTextFont().drawChars(g, lines2[py], canvasWidth / 2, topD,
                            Graphics.TOP | Graphics.HCENTER);
                }

                tmp2D = lines2.length * getTextFont().getLineHeight();
            } else {

                if (imageSets[0] != null) {

                    int[] dim = hitBox;
                    int px, ox, oy;
                    if (lines2.length > 1) {
                        px = 7;
                        ox = 6;
                        oy = 8;
                        set.getEntry(2, dim);
                        set.paint(g, 2, -1, canvasWidth / 2
                                - dim[2] / 2, topD, 0);
                        set.findInto(tmpHitBox, 2, 24);
                    } else {
                        px = 4;
                        ox = 3;
                        oy = 5;
                        set.getEntry(1, dim);
                        set.paint(g, 1, -1, canvasWidth / 2
                                - dim[2] / 2, topD, 0);
                        set.findInto(tmpHitBox, 1, 23);
                    }

                    int oboe = tmpHitBox[1];
                    int[] tileSize = tmpHitBox;
                    set.getEntry(px, tileSize);
                    int atDig = 0;
                    for (int py = 0; py < lines2.length; py++) {
                        if (atDig < getTextFont().measureWidth(lines2[py])) {
                            atDig = getTextFont().measureWidth(lines2[py]);
                        }
                    }

                    int tileWidth = tileSize[2];
                    int tilesX = atDig / tileWidth;

                    for (int py = 0; py < tilesX; py++) {
                        set.paint(g, px, -1, canvasWidth / 2
                                - atDig / 2 + py * tileWidth, oboe, 0);
                    }
                    set.paint(g, px, -1, canvasWidth / 2
                            + atDig / 2 - tileWidth, oboe, 0);

                    set.getEntry(ox, tileSize);

                    int capWidth = tileSize[2];
                    int capHeight = tileSize[3];
                    set.paint(g, ox, -1, canvasWidth / 2
                            - atDig / 2 - capWidth, oboe, 0);
                    set.paint(g, oy, -1, canvasWidth / 2
                            + atDig / 2, oboe, 0);

                    topD = oboe + capHeight / 2;
                    drawLines(g, getTextFont(), lines2, 0, canvasWidth / 2,
                            topD, Graphics.HCENTER | Graphics.VCENTER);

                    tmp2D = dim[3] + dim[1];

                } else {
                    int bk = Flags.hasFlag(16384, axis) ? 0 : 384;
                    for (int py = 0; py < lines2.length; py++) {
                        if (py > 0) {
                            topD += getTextFont().getLineHeight() + lineGap + 0;
                        }

                        getTextFont().drawChars(g, lines2[py], canvasWidth / 2,
                                topD, Graphics.TOP | Graphics.HCENTER | bk);
                    }

                    tmp2D = lines2.length * getTextFont().getLineHeight()
                            + (lines2.length - 1) * lineGap;
                }
            }
            height = tmp2D;

            if (up || down) {
                if (imageSets[0] != null) {
                    int tmp2D1 = getTextFont().measureWidth(lines2[0]);
                    int[] imgSize = tmpHitBox;
                    set.getEntry(15, imgSize);
                    int[] ak = hitBox;
                    set.getEntry(3, ak);

                    int left = (canvasWidth - tmp2D1) / 2 - imgSize[2] - ak[2]
                            - iconGap;

                    int right = (canvasWidth + tmp2D1) / 2 + ak[2] + iconGap;

                    int arrowY = topD - imgSize[3] / 2;

                    if (up) {
                        set.paint(g, 15, -1, left, arrowY, 0);

                        set.getEntry(15, hitBox);
                        hitBox[0] += left - 0 - 20;
                        hitBox[1] += arrowY;
                        hitBox[2] += 40;
                        hitBox[3] += 0;
                        if (hitsRegion(hitBox)) {
                            addFlags(131072L);
                        }
                    }
                    if (down) {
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

                    arrowDrawCount++;
                    int tmp2D1 = getTextFont().measureWidth(lines2[0]);
                    int arrowWidth = getTextFont().measureWidth("W".toCharArray());

                    int left = (canvasWidth - tmp2D1) / 2 - arrowWidth
                            - iconGap - 0;

                    int right = (canvasWidth + tmp2D1) / 2 + arrowWidth
                            + iconGap + 0;

                    if (up) {
                        getTextFont().drawString(g, "\u2190", left, topD,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    if (down) {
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

    public abstract int paintTitle(Graphics g, int y);

    public abstract Image getPreviewImage();

}
