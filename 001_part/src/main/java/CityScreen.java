/*
 * Runs the city part of the game: a scrolling carousel of cities (screen 41), a building
 * development screen (42), an animated result screen (44) and a background-only screen (45). The
 * host calls onKeyEvent and onPointerEvent to set key bits, then calls updateScreen each frame to
 * consume those bits and return a transition code, then calls paintScreen to draw. updateScreen
 * rebuilds texts through onScreenChange whenever the screen id changes, so it must run for a
 * screen before paintScreen will draw it. All state is static: per-city arrays indexed 0..6, a
 * flag byte per city that packs ownership and three two-bit building levels whose sum is the city
 * level, and an int of unlock bits. init must run first, and progress is kept in two record stores
 * written high byte first by saveCityData and saveGameData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * City map, city development and city result screens.
 *
 * RMS persistence: "rmsvalue" (140 bytes) stores five blocks of 7 ints, one per city
 * RMS persistence: "rmsgame" (39 bytes) stores 7 x (gold + flags) + unlockFlags
 */
public final class CityScreen {

    /**
     * Fonts handed in by init: smallFont wraps the menu and info text, largeFont draws the city
     * label and result texts, and titleFont draws the development-screen headings.
     */
    private static ResourceBank smallFont;
    private static ResourceBank largeFont;
    private static ResourceBank titleFont;
    /**
     * Id of the screen whose texts and state are currently built. -1 makes the next updateScreen
     * run onScreenChange, which is why every exit to another screen resets it.
     */
    private static int screenId = -1;
    /**
     * On screen 41 this is the highlighted city, wrapped over the 6 or 7 visible cities.
     * onScreenChange for screen 42 overwrites it with the building slot.
     */
    private static int selectedCity = 0;
    /**
     * Wrapped text rebuilt by onScreenChange. On 41, rows 0..6 are city labels and rows 7..13 are
     * product names. On 42, row 0 is the building title and row 1 holds the cost lines. On 44,
     * rows 0..3 hold one string each.
     */
    private static String[][] menuLines;
    private static String[] infoLines;
    private static int currentCity;
    private static int displayOffset = 0;
    /**
     * Building slot 1..3, chosen on screen 42 from the city level. init sets it to -1, and
     * setBuilding forces 0 while currentCity is 7. Screen 44 uses it to pick its sprite group.
     */
    private static int building;
    /**
     * Allocated on first use by setCityGold, so gold can be set before init.
     */
    private static int[] cityGold;
    /**
     * Milliseconds since the current screen was entered. It only advances while no menu panel is
     * open, and screen 44 uses it for its 1000 ms and 3000 ms phases.
     */
    private static int animTime;
    /**
     * Free-running millisecond counter, zeroed by every key event and wrapped at 90000. tick / 500
     * selects which wrapped line is shown, so multi-line labels rotate every half second.
     */
    private static int tick;
    private static String hintText;
    /**
     * Key bits: 1 fire, 2 left, 4 right, 8 up, 16 down, 32 softkey confirm, 64 softkey back, 128
     * info. heldKeys follows press and release, while pressedKeys collects presses until
     * updateScreen consumes and clears them.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static SpritePlayer[] sprites;
    public static final int[] labelIds = new int[]{146, 147, 148, 149, 150, 151, 152, 153};
    private static int returnCode = 0;
    /**
     * Per-city bit set, saved as one byte. Bit 0 means owned and bit 1 is set when a development
     * is confirmed. Building slots 1, 2 and 3 keep two-bit levels in bits 2-3, 4-5 and 6-7.
     */
    private static int[] cityFlags;
    /**
     * Map scroll position and its goal in 8-bit fixed point (pixels << 8). updateScreen eases
     * scrollX and scrollY toward the targets set by setScrollTarget.
     */
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    /**
     * Horizontal repeat distance of the map in pixels; it stays 0 until getCityStride can measure
     * it.
     */
    private static int cachedStride = 0;
    /**
     * Unlock bits kept as one int and saved as the last four bytes of the game record.
     */
    private static int unlockFlags;
    /**
     * Per-city values for cities 0..6, saved together by saveCityData in the value record.
     */
    private static int[] cityIncome;
    private static int[] cityTroops;
    private static int[] cityFood;
    private static int[] cityWood;
    private static int[] cityStone;
    /**
     * Y of the info button row as last painted; onPointerEvent hit-tests the button against it.
     */
    private static int panelY;
    /**
     * Inset rectangle as x, y, width, height, built by initLayout.
     */
    private static int[] layoutBounds;
    /**
     * Touch targets from the last paint of screen 41, null until then. Entries 0..6 are city
     * centers and 7/8 are the left and right chevrons, each packed as x + y * screenWidth. Entry 9
     * is the city box side and entry 10 the chevron box side.
     */
    private static int[] hitPositions;
    /**
     * Info button size in pixels, computed once by getButtonSize.
     */
    private static int buttonSize;
    /**
     * Milliseconds left during which a second tap on the same city counts as confirm.
     * onPointerEvent sets it and updateScreen counts it down.
     */
    private static int cooldown;

    public static void setDisplayOffset(int v) {
        displayOffset = v;
    }

    public static int getDisplayOffset() {
        return displayOffset;
    }

    public static void paintScreen(Graphics g, int screen) {
        // Draws nothing unless updateScreen has already prepared this screen, so the texts in
        // menuLines always belong to the screen being painted.
        if (screenId != screen) return;

        int screenW = Device.getWidth();
        int screenH = Device.getHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenW, screenH);

        // Y at which the hint line and the info highlight are drawn after the screen body. -200
        // puts them above the top edge, out of sight.
        int panelBottom = 0;

        if (screen == 45) {
            Settings.paintBackground(g);
            panelBottom = -200;

        } else if (screen == 41) {
            // City selection screen with carousel
            if (hitPositions == null) {
                // Built on the first paint after each screen change. Entry 6 starts far
                // off-screen, so the seventh city cannot be tapped before it is drawn.
                hitPositions = new int[11];
                hitPositions[6] = -999999;
                hitPositions[9] = Math.max(sprites[2].getBoundsWidth(), sprites[2].getBoundsHeight());
                // City boxes are 1.5 times the larger marker dimension; for example, 20 becomes
                // 30.
                hitPositions[9] += hitPositions[9] / 2;
                hitPositions[10] = Math.max(sprites[48].getBoundsWidth(), sprites[48].getBoundsHeight());
            }

            Settings.paintBackground(g);

            int centerX = screenW / 2;
            int centerY = screenH / 2;

            // Scrolling applies only when the map is wider than the screen. The stride is never
            // narrower than the screen, so otherwise the map simply stays centered. The vertical
            // offset is half the vertical scroll.
            if (getCityStride() > Device.getWidth()) {
                centerX = screenW / 2 - (scrollX >> 8);
                centerY = screenH / 2 - (scrollY >> 8) / 2;
            }

            // Reduces the map position modulo the stride, then paints extra copies one and two
            // strides away so the repeating map covers the screen. For example, centerX 600 with
            // stride 480 gives cx 120. Java's % keeps the sign, so a negative centerX gives a
            // negative cx.
            int cx = centerX % getCityStride();
            sprites[0].advanceNoHold(animTime % sprites[0].getSpan());
            sprites[0].paint(g, cx, centerY);

            if (cx - sprites[0].getOriginX() > 0) {
                sprites[0].paint(g, cx - getCityStride(), centerY);
            }
            if (cx - sprites[0].getOriginX() + getCityStride() < Device.getWidth()) {
                sprites[0].paint(g, cx + getCityStride(), centerY);
            }
            if (cx - sprites[0].getOriginX() + (getCityStride() << 1) < Device.getWidth()) {
                sprites[0].paint(g, cx + (getCityStride() << 1), centerY);
            }

            int selectedX = 0;
            int selectedY = 0;
            // City 6 joins the carousel only once it is owned.
            int count = isCityOwned(6) ? 7 : 6;

            for (int i = 0; i < count; i++) {
                // Part i of the map sprite is city i's area, measured from the map origin.
                Rect rect = sprites[0].findPart(i);

                int drawX = centerX + rect.x + rect.width / 2;
                int drawY = centerY + rect.y + rect.height / 2;

                // Moves the marker by one stride toward whichever copy of the map is visible. With
                // stride 480, screen 240 and drawX 500: 500 - 480 = 20 > -30, so the marker goes
                // to 20. Then 20 + 480 is not below 270, so the second shift is skipped.
                if (drawX - getCityStride() > -30) {
                    drawX -= getCityStride();
                }
                if (drawX + getCityStride() < screenW + 30) {
                    drawX += getCityStride();
                }

                // Marker sprite 2 marks a locked city, 4 an owned city and 3 an owned city whose
                // bit 1 is set.
                int spriteIndex = 2;
                if (isCityOwned(i) && !hasCityBonus(i)) {
                    spriteIndex = 4;
                }
                if (isCityOwned(i) && hasCityBonus(i)) {
                    spriteIndex = 3;
                }

                // Only the selected marker animates; the others are held on their first frame.
                if (i == selectedCity) {
                    sprites[spriteIndex].advanceNoHold(animTime % sprites[spriteIndex].getSpan());
                    selectedX = drawX;
                    selectedY = drawY;
                } else {
                    sprites[spriteIndex].advanceNoHold(0);
                }

                // Cities 2, 3 and 6 are offset by half a marker in fixed directions. The selected
                // position follows the offset, so the label bar sits under the shifted marker.
                if (i == 2) {
                    drawX -= sprites[2].getBoundsWidth() / 2;
                    drawY -= sprites[2].getBoundsHeight() / 2;
                    if (i == selectedCity) {
                        selectedX = drawX;
                        selectedY = drawY;
                    }
                }
                if (i == 3) {
                    drawX += sprites[2].getBoundsWidth() / 2;
                    drawY += sprites[2].getBoundsHeight() / 2;
                    if (i == selectedCity) {
                        selectedX = drawX;
                        selectedY = drawY;
                    }
                }
                if (i == 6) {
                    drawX += sprites[2].getBoundsWidth() / 2;
                    drawY -= sprites[2].getBoundsHeight() / 2;
                    if (i == selectedCity) {
                        selectedX = drawX;
                        selectedY = drawY;
                    }
                }

                sprites[spriteIndex].paint(g, drawX, drawY);
                // Packed so onPointerEvent can recover the center with % and /, which works while
                // x stays within 0..screenW-1.
                hitPositions[i] = drawX + drawY * screenW;
            }

            // Label bar under the selected city
            ResourceBank font = largeFont;
            // The bar width follows the first wrapped line even when a later line is shown.
            int labelW = font.stringWidth(menuLines[selectedCity + 7][0]);
            int labelX = selectedX - labelW / 2;
            int labelY = selectedY + 2 * font.getLineHeight() / 3;
            int chevronY = labelY + sprites[7].getBoundsHeight() / 2;

            // Left chevron (48)
            if (Effects.leftMeter >= 500) {
                sprites[48].advanceNoHold(0);
            } else {
                sprites[48].advanceNoHold(Effects.leftMeter * sprites[48].getSpan() / 500);
            }
            sprites[48].paint(g, labelX - sprites[48].getBoundsWidth() / 2 - sprites[5].getBoundsWidth(), chevronY);
            // Stored with the same x as drawn, so the chevron's touch box is centered on it.
            hitPositions[7] = labelX - sprites[48].getBoundsWidth() / 2 - sprites[5].getBoundsWidth() + chevronY * screenW;

            // Right chevron (49)
            if (Effects.rightMeter >= 500) {
                sprites[49].advanceNoHold(0);
            } else {
                sprites[49].advanceNoHold(Effects.rightMeter * sprites[49].getSpan() / 500);
            }
            sprites[49].paint(g, labelX + labelW + sprites[48].getBoundsWidth() / 2 + sprites[6].getBoundsWidth(), chevronY);
            hitPositions[8] = labelX + labelW + sprites[48].getBoundsWidth() / 2 + sprites[6].getBoundsWidth() + chevronY * screenW;

            // Tile the label bar (sprite 7) between its end caps
            g.setClip(labelX, 0, labelW, screenH);
            for (int tileX = labelX; tileX < labelX + labelW; tileX += sprites[7].getBoundsWidth()) {
                sprites[7].paint(g, tileX, labelY);
            }
            g.setClip(0, 0, screenW, screenH);

            // End caps and label text
            sprites[5].paint(g, labelX, labelY);
            sprites[6].paint(g, labelX + labelW, labelY);
            // With three wrapped lines and tick 1200, 1200 / 500 = 2, which selects the third
            // line.
            int textIdx = (tick / 500) % menuLines[selectedCity + 7].length;
            font.drawString(g, menuLines[selectedCity + 7][textIdx], selectedX, labelY + (sprites[7].getBoundsHeight() - largeFont.getLineHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

            if (!MenuPanel.visible) {
                Effects.drawPanel(g, infoLines, null, smallFont, -1, -1, -1, false, animTime);
                Effects.drawMenuText(g, menuLines[selectedCity], smallFont, false, tick);
            }

            // The info button row sits at the bottom of the shared panel sprite.
            panelBottom = Effects.sprites[0].getBoundsHeight();

        } else if (screen == 42) {
            // Building development screen
            int baseY = screenH;
            Settings.paintBackground(g);

            sprites[33].paint(g, screenW / 2, baseY);
            Rect r = sprites[33].findPart(0);
            int cityLevel = getCityLevel(currentCity);
            int px = screenW / 2 + r.x + r.width / 2;
            int py = baseY + r.y + r.height / 2;
            // Sprite 11 is restarted with the city level (0..9) before painting.
            sprites[11].restart(cityLevel);
            sprites[11].paint(g, px, py);

            r = sprites[33].findPart(1);
            ResourceBank font = titleFont;
            px = screenW / 2 + r.x + r.width / 2;
            py = baseY + r.y + r.height - font.getLineHeight();
            font.drawString(g, menuLines[0][0], px, py, Graphics.TOP | Graphics.HCENTER);

            r = sprites[33].findPart(2);
            px = screenW / 2 + r.x + r.width / 2;
            py = baseY + r.y + r.height - font.getLineHeight();
            // The cost text rotates through its wrapped lines every 500 ms of tick.
            int idx = (tick / 500) % menuLines[1].length;
            font.drawString(g, menuLines[1][idx], px, py, Graphics.TOP | Graphics.HCENTER);

            r = sprites[33].findPart(3);
            px = screenW / 2 + r.x + r.width / 2;
            py = baseY + r.y + r.height / 2;
            sprites[34].restart(building);
            sprites[34].paint(g, px, py);

            r = sprites[33].findPart(4);
            px = screenW / 2 + r.x + r.width / 2;
            py = baseY + r.y;
            // Effects keeps one sprite per city, starting at index 33.
            Effects.sprites[33 + currentCity].paint(g, px, py);

            Effects.drawPanel(g, infoLines, null, smallFont, -1, -1, -1, false, animTime);
            panelBottom = Effects.sprites[0].getBoundsHeight();

        } else if (screen == 44) {
            // City result screen
            Settings.paintBackground(g);

            ResourceBank font = largeFont;
            int gap = 0;
            // Uses the same tutorial condition as the hint line: while city 0 is under level 3,
            // the result layout is pushed down one line.
            if (currentCity == 0 && getCityLevel(0) < 3) {
                gap = font.getLineHeight();
            }

            boolean tallScreen = screenH >= 320;
            // Each building slot owns three consecutive sprites from 36: base, target met and
            // target missed. Building 1 gives 36-38 and building 3 gives 42-44, so building must
            // be 1..3 here.
            int animGroup = (building - 1) * 3;

            sprites[animGroup + 36].advanceNoHold(animTime % sprites[animGroup + 36].getSpan());
            sprites[animGroup + 36].paint(g, screenW / 2, gap);
            if (tallScreen) {
                sprites[46].paint(g, screenW / 2, gap);
            }

            Rect r = sprites[animGroup + 36].findPart(27);
            font.drawString(g, menuLines[0][0], screenW / 2 + r.x + r.width, gap + r.y + (r.height - largeFont.getLineHeight()) / 2, Graphics.TOP | Graphics.RIGHT);

            int earned;
            if (tallScreen) {
                earned = PlayerStats.getEnergy(false);
                int energy;
                // Energy drains linearly from 1000 ms to 3000 ms; for example, 100 earned shows
                // 100 - 1000 * 100 / 2000 = 50 at 2000 ms. After 3000 ms the max clamps it to 0,
                // and outside 0..20000 it is 0 as well.
                if (animTime <= 20000 && animTime >= 0) {
                    if (animTime > 1000) {
                        energy = Math.max(0, earned - (animTime - 1000) * earned / 2000);
                    } else {
                        energy = earned;
                    }
                } else {
                    energy = 0;
                }
                drawDigits(g, sprites[46], sprites[45], 0, 7, PlayerStats.getEnergy(false), screenW / 2, gap, true);
                // The second row shows city gold minus the energy not yet drained, so it rises by
                // the amount drained while the first row keeps the full energy.
                drawDigits(g, sprites[46], sprites[45], 7, 7, getCityGold(currentCity) - energy, screenW / 2, gap, true);
            }

            int shownScore;
            // The score counts up from 0 between 1000 ms and 3000 ms; for example, a score of 80
            // shows 80 * 1500 / 2000 = 60 at 2500 ms.
            if (animTime >= 1000) {
                if (animTime >= 3000) {
                    shownScore = PlayerStats.getScore(false);
                } else {
                    shownScore = PlayerStats.getScore(false) * (animTime - 1000) / 2000;
                }
            } else {
                shownScore = 0;
            }

            boolean bonusMet = PlayerStats.getScore(false) >= PlayerStats.levelTarget;
            // After the count-up, the met or missed animation and text replace the neutral text in
            // part 14.
            if (animTime > 3000) {
                if (bonusMet) {
                    sprites[animGroup + 37].advanceNoHold(animTime % sprites[animGroup + 37].getSpan());
                    sprites[animGroup + 37].paint(g, screenW / 2, gap);
                    r = sprites[animGroup + 36].findPart(14);
                    font.drawString(g, menuLines[1][0], screenW / 2 + r.x + r.width / 2, gap + r.y + (r.height - largeFont.getLineHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                } else {
                    sprites[animGroup + 38].advanceNoHold(animTime % sprites[animGroup + 38].getSpan());
                    sprites[animGroup + 38].paint(g, screenW / 2, gap);
                    r = sprites[animGroup + 36].findPart(14);
                    font.drawString(g, menuLines[2][0], screenW / 2 + r.x + r.width / 2, gap + r.y + (r.height - largeFont.getLineHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                r = sprites[animGroup + 36].findPart(14);
                font.drawString(g, menuLines[3][0], screenW / 2 + r.x + r.width / 2, gap + r.y + (r.height - largeFont.getLineHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }

            // Parts 21-23 hold the three target digits and parts 15-17 the score digits, drawn
            // without leading zeros.
            drawDigits(g, sprites[animGroup + 36], sprites[45], 21, 3, PlayerStats.levelTarget, screenW / 2, gap, false);
            drawDigits(g, sprites[animGroup + 36], sprites[45], 15, 3, shownScore, screenW / 2, gap, false);

            Effects.drawPanel(g, infoLines, null, smallFont, -1, -1, -1, false, animTime);
            panelBottom = Effects.sprites[0].getBoundsHeight();
            // The info button row stays hidden until the count-up finishes, matching the softkeys,
            // which switch at 3000 ms.
            if (animTime < 3000) {
                panelBottom = -200;
            }
        }

        if (MenuPanel.visible) {
            MenuPanel.paint(g);
        } else if (currentCity == 0 && getCityLevel(0) < 3) {
            Effects.drawMenuLine(g, getHint(), panelBottom, animTime);
        }

        if (!MenuPanel.visible) {
            // Remembered for the touch test of the info button, which is drawn at the right screen
            // edge.
            panelY = panelBottom;
            drawHighlight(g, screenW, panelBottom);
        }
    }

    /**
     * Fetched lazily by getHint, so the string is only loaded once it is needed.
     */
    public static void loadHint() {
        hintText = Device.getString(211);
    }

    public static String getHint() {
        if (hintText == null) loadHint();
        // The single-space fallback keeps drawMenuLine from getting null when the string is
        // missing.
        if (hintText == null) return " ";
        return hintText;
    }

    public static void drawHighlight(Graphics g, int x, int y) {
        // Animates sprite 47 from animTime; paintScreen places it at the right edge on the panel
        // row.
        sprites[47].advanceNoHold(animTime % sprites[47].getSpan());
        sprites[47].paint(g, x, y);
    }

    /**
     * Draws value one digit per layout part, most significant first; digit i goes to part
     * baseIndex + i, so baseIndex holds the units. Leading zeros are skipped unless forceLeading
     * is set, and the units digit is always drawn, so zero shows as 0. Only the low count digits
     * appear: 1234 with count 3 shows 234. For 45 with count 3, the hundreds 0 is skipped, 4 goes
     * to part baseIndex+1 and 5 to baseIndex.
     */
    public static void drawDigits(Graphics g, SpritePlayer arena, SpritePlayer small, int baseIndex, int count, int value, int x, int y, boolean forceLeading) {
        // powerOf10 starts at 10^(count-1), for example 100 for three digits.
        int powerOf10 = 1;
        for (int i = 0; i < count - 1; i++) {
            powerOf10 *= 10;
        }
        int i = count - 1;
        boolean leading = forceLeading;
        while (i >= 0) {
            Rect r = arena.findPart(i + baseIndex);
            int dx = x + r.x;
            int dy = y + r.y;
            int digit = (value / powerOf10) % 10;
            if (digit > 0) leading = true;
            if (leading || digit != 0 || i == 0) {
                small.restart(digit);
                small.paint(g, dx, dy);
            }
            i--;
            powerOf10 /= 10;
        }
    }

    /**
     * Runs one frame of input and animation for the screen and returns a transition code, or -1 to
     * stay. It clears pressedKeys for screens 41, 42 and 44, so each key event between frames is
     * handled once.
     */
    public static int updateScreen(int delta, int screen) {
        if (screen != screenId) {
            // Entering a new screen rebuilds its texts and zeroes animTime before any input is
            // handled.
            onScreenChange(screen);
        }

        int result = -1;

        // May go negative; only whether it is above 0 is checked.
        if (cooldown > 0) cooldown -= delta;

        if (screen == 41) {
            int count = isCityOwned(6) ? 7 : 6;

            if ((pressedKeys & 2) != 0) {
                // Adding count before % keeps the index non-negative; for example, city 0 of 6
                // goes to 5.
                selectedCity = (selectedCity - 1 + count) % count;
                setScrollTarget(selectedCity, 0, 0);
                Effects.startScroll(true, false);
                setScreenSoftkeys(screen, 0);
            }
            if ((pressedKeys & 4) != 0) {
                selectedCity = (selectedCity + 1) % count;
                setScrollTarget(selectedCity, 0, 0);
                Effects.startScroll(false, true);
                setScreenSoftkeys(screen, 0);
            }
            // Info shows a stats page for an owned city and a generic page for a locked one. Every
            // popup in this class is an open followed by close(true).
            if ((pressedKeys & 128) != 0) {
                if (isCityOwned(selectedCity)) {
                    MenuPanel.open(102, null, new String[]{
                        Device.getString(155) + "\\n\\n" +
                        Device.format(Device.getString(158), new String[]{
                            getCityLabel(selectedCity, true),
                            getCityLevel(selectedCity) + "",
                            cityIncome[selectedCity] + "",
                            getCityGold(selectedCity) + "",
                            cityFood[selectedCity] + "",
                            cityWood[selectedCity] + "",
                            cityStone[selectedCity] + "",
                            getCityDesc(selectedCity)
                        })
                    }, null, 1);
                } else {
                    MenuPanel.open(102, null, new String[]{Device.getString(155)}, null, 2);
                }
                MenuPanel.close(true);
            }
            // Confirm on a locked city explains the requirement using the previous city's product.
            // unlockNextCities on entry makes city 0 owned, so selectedCity - 1 is not negative
            // here. Level 9 is the cap, so a maxed city cannot be entered; otherwise result 28
            // enters development for the selected city.
            if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                if (!isCityOwned(selectedCity)) {
                    if (!MenuPanel.visible) {
                        MenuPanel.open(203, null, new String[]{
                            Device.format(Device.getString(156), new String[]{"6", getProductName(selectedCity - 1), getProductName(selectedCity)})
                        }, null, 4);
                        MenuPanel.close(true);
                    }
                } else if (getCityLevel(selectedCity) >= 9) {
                    if (!MenuPanel.visible) {
                        MenuPanel.open(202, null, new String[]{Device.getString(157)}, null, 4);
                        MenuPanel.close(true);
                    }
                } else if (!MenuPanel.visible) {
                    currentCity = selectedCity;
                    result = 28;
                }
            }
            // Back first dismisses an open panel. Only with no panel does it leave with 29,
            // clearing screenId so the carousel is rebuilt on return.
            if ((pressedKeys & 64) != 0) {
                if (MenuPanel.visible) {
                    MenuPanel.visible = false;
                    setScreenSoftkeys(41, 0);
                } else {
                    result = 29;
                    screenId = -1;
                }
            }
            pressedKeys = 0;
            Effects.updateTimers(delta);
            Effects.updateEffects(delta);

            int dt = delta;
            // The scroll math is in fixed point, and the wrap limits are one stride apart,
            // starting at minus the map origin.
            int stride = getCityStride() << 8;
            int negWrap = -(sprites[0].getOriginX() << 8);
            int posWrap = negWrap + stride;
            // Circular distance: any gap over half a stride is measured the other way round.
            int diff = Math.abs(scrollX - scrollTargetX);
            if (diff > stride / 2) diff = stride - diff;
            // Speed grows with distance, from 20 units per ms at the target to 35 at half a
            // stride. For example, 10 ms at half a stride moves 350 units, about 1.4 px.
            int speed = (20 + diff * 30 / stride) * dt;
            int yDt = dt * 30;

            // On the short side the position moves straight to the target and clamps there.
            // Otherwise it moves the opposite way, wraps by one stride when it passes the edge,
            // then clamps at the target.
            if (scrollX < scrollTargetX) {
                if (scrollTargetX - scrollX < stride / 2) {
                    scrollX = Math.min(scrollTargetX, scrollX + speed);
                } else {
                    scrollX -= speed;
                    if (scrollX < negWrap) {
                        scrollX += stride;
                        scrollX = Math.max(scrollTargetX, scrollX);
                    }
                }
            }
            if (scrollX > scrollTargetX) {
                if (scrollX - scrollTargetX < stride / 2) {
                    scrollX = Math.max(scrollTargetX, scrollX - speed);
                } else {
                    scrollX += speed;
                    if (scrollX > posWrap) {
                        scrollX -= stride;
                        scrollX = Math.min(scrollTargetX, scrollX);
                    }
                }
            }
            // Vertical scroll moves a fixed 30 units per ms with no wrap.
            if (scrollY < scrollTargetY) scrollY = Math.min(scrollTargetY, scrollY + yDt);
            if (scrollY > scrollTargetY) scrollY = Math.max(scrollTargetY, scrollY - yDt);
        }

        if (screen == 42) {
            // The info text adds a second string for cities 0..5.
            if ((pressedKeys & 128) != 0) {
                String info = Device.getString(172);
                if (currentCity < 6) {
                    info = info + " " + Device.getString(173);
                }
                MenuPanel.open(101, null, new String[]{info}, null, 2);
                MenuPanel.close(true);
            }
            // Confirm sets bit 1 for the city, saves the game record and leaves with 26. screenId
            // is cleared, so the next entry recomputes the building.
            if (((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) && !MenuPanel.visible) {
                result = 26;
                cityFlags[currentCity] |= 2;
                saveGameData();
                screenId = -1;
            }
            // Back closes an open panel, or else leaves with 27.
            if ((pressedKeys & 64) != 0) {
                if (MenuPanel.visible) {
                    MenuPanel.visible = false;
                    setScreenSoftkeys(42, 0);
                } else {
                    result = 27;
                }
            }
            // Only when storage is disabled, the up key sets building levels directly by band.
            // Under level 3 the slots become 1,1,1 (level 3); under 5 they become 2,2,1 (level 5);
            // under 9 they become 3,3,2 (level 8) and the next city is also owned. Only the last
            // slot call saves, and onScreenChange recomputes the texts.
            if (Level.storageDisabled && (pressedKeys & 8) != 0) {
                if (getCityLevel(currentCity) < 3) {
                    setBuildingSlot(currentCity, 1, 1, false);
                    setBuildingSlot(currentCity, 2, 1, false);
                    setBuildingSlot(currentCity, 3, 1, true);
                    onScreenChange(42);
                } else if (getCityLevel(currentCity) < 5) {
                    setBuildingSlot(currentCity, 1, 2, false);
                    setBuildingSlot(currentCity, 2, 2, false);
                    setBuildingSlot(currentCity, 3, 1, true);
                    onScreenChange(42);
                } else if (getCityLevel(currentCity) < 9) {
                    int prev = currentCity;
                    // For city 6 the next index is 7, which setCityFlag ignores.
                    setCityFlag(currentCity + 1, true);
                    setBuildingSlot(prev, 1, 3, false);
                    setBuildingSlot(prev, 2, 3, false);
                    setBuildingSlot(prev, 3, 2, true);
                    onScreenChange(42);
                }
            }
            pressedKeys = 0;
        }

        if (screen == 45) {
            if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                result = 44;
                screenId = -1;
                MenuPanel.visible = false;
                // Confirm leaves with 44 and stores unlock bit 1 in the game record.
                addUnlock(1, true);
            }
        }

        if (screen == 44) {
            // Before 3000 ms, confirm only skips the count-up. After that, confirm with no panel
            // open either picks a follow-up popup or exits.
            if (animTime >= 3000) {
                if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                    if (!MenuPanel.visible) {
                        // Meeting the target at exactly level 6 on cities 0..5 announces the next
                        // city, with a different string for city 5. Meeting it at level 9 shows
                        // the completion text, or the all-cities text once every city is at 9.
                        // Missing the target shows a one-time notice until unlock 1048576 is
                        // stored. Otherwise the screen leaves with 23.
                        if (PlayerStats.getScore(false) >= PlayerStats.levelTarget
                            && getCityLevel(currentCity) == 6 && currentCity < 6) {
                            int desc = (currentCity == 5) ? 181 : 180;
                            String msg = Device.format(Device.getString(desc), new String[]{
                                getProductName(currentCity),
                                getProductName(currentCity + 1),
                                getCityLabel(currentCity + 1, false),
                                getCityDesc(currentCity + 1)
                            });
                            MenuPanel.open(6, null, new String[]{msg}, null, 3);
                            MenuPanel.close(true);
                        } else if (PlayerStats.getScore(false) >= PlayerStats.levelTarget
                            && getCityLevel(currentCity) == 9) {
                            String msg = Device.format(Device.getString(182), new String[]{getProductName(currentCity)});
                            if (allCitiesMaxed()) {
                                msg = Device.format(Device.getString(183), new String[]{getProductName(currentCity)});
                            }
                            MenuPanel.open(7, null, new String[]{msg}, null, 3);
                            MenuPanel.close(true);
                        } else if (PlayerStats.getScore(false) < PlayerStats.levelTarget && !hasUnlock(1048576)) {
                            MenuPanel.open(15, null, new String[]{Device.getString(203)}, null, 4);
                            MenuPanel.close(true);
                        } else {
                            result = 23;
                            screenId = -1;
                            MenuPanel.visible = false;
                        }
                    } else if (MenuPanel.isTimeUp()) {
                        if (MenuPanel.menuType == 6 || MenuPanel.menuType == 15 || MenuPanel.menuType == 7) {
                            if (MenuPanel.menuType == 6) {
                                currentCity++;
                            }
                            if (MenuPanel.menuType == 15) {
                                result = 23;
                                addUnlock(1048576, true);
                            } else {
                                result = 25;
                            }
                            screenId = -1;
                            MenuPanel.visible = false;
                        }
                    }
                }
                if ((pressedKeys & 128) != 0) {
                    MenuPanel.open(104, null, new String[]{Device.getString(179)}, null, 1);
                    MenuPanel.close(true);
                }
                if ((pressedKeys & 64) != 0) {
                    if (MenuPanel.visible) {
                        MenuPanel.visible = false;
                        setScreenSoftkeys(44, animTime);
                    } else {
                        result = 29;
                        screenId = -1;
                    }
                }
            } else if (animTime >= 1000) {
                if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                    // Skipping jumps animTime to 3000 so the score is shown in full; the softkeys
                    // are set for the time this frame will reach.
                    animTime = 3000;
                    setScreenSoftkeys(screen, animTime + delta);
                }
            } else if (animTime >= 0) {
                if ((pressedKeys & 1) != 0 || (pressedKeys & 32) != 0) {
                    animTime = 3000;
                    setScreenSoftkeys(screen, animTime + delta);
                }
            }
            // Switches the softkeys on exactly the frame that crosses 3000 ms.
            if (animTime < 3000 && animTime + delta >= 3000) {
                setScreenSoftkeys(screen, animTime + delta);
            }
            pressedKeys = 0;
        }

        // An open panel freezes animTime and receives the frame time instead.
        if (MenuPanel.visible) {
            MenuPanel.tick(delta);
        } else {
            animTime += delta;
            // Wraps by 900000 rather than to 0, so animTime stays at 100000 or more and the 3000
            // ms and 20000 ms phases stay passed; for example, 1000001 becomes 100001.
            if (animTime > 999999) {
                animTime -= 900000;
            }
        }

        // 90000 is a multiple of 500, so the wrap lands on a line-cycle boundary.
        tick = (tick + delta) % 90000;
        return result;
    }

    public static void onKeyEvent(int type, int key) {
        // Any key restarts line cycling from the first wrapped line.
        tick = 0;

        // An open panel sees the key first. Arrows, up/down and info are then ignored, but fire is
        // still recorded.
        if (MenuPanel.visible) MenuPanel.onKey(key, type);

        if (type == 0) {
            // The result of Device.keyToAction is compared with the numeric key constants, so a
            // number key and its mapped action set the same bit.
            int action = Device.keyToAction(key);
            if (action == Canvas.KEY_NUM4 && !MenuPanel.visible) {
                heldKeys |= 2;
                pressedKeys |= 2;
            }
            if (action == Canvas.KEY_NUM6 && !MenuPanel.visible) {
                heldKeys |= 4;
                pressedKeys |= 4;
            }
            if (action == Canvas.KEY_NUM2 && !MenuPanel.visible) {
                heldKeys |= 8;
                pressedKeys |= 8;
            }
            if (action == Canvas.KEY_NUM8 && !MenuPanel.visible) {
                heldKeys |= 16;
                pressedKeys |= 16;
            }
            if (action == Canvas.KEY_NUM5) {
                heldKeys |= 1;
                pressedKeys |= 1;
            }
            // Info compares the raw key rather than the mapped action.
            if (key == Canvas.KEY_NUM0 && !MenuPanel.visible) {
                pressedKeys |= 128;
            }
        }

        // Release clears only heldKeys; a press already in pressedKeys still counts.
        if (type == 1) {
            int action = Device.keyToAction(key);
            if (action == Canvas.KEY_NUM4) heldKeys &= ~2;
            if (action == Canvas.KEY_NUM6) heldKeys &= ~4;
            if (action == Canvas.KEY_NUM2) heldKeys &= ~8;
            if (action == Canvas.KEY_NUM8) heldKeys &= ~16;
            if (action == Canvas.KEY_NUM5) heldKeys &= ~1;
        }

        // These softkey ids match those added by setScreenSoftkeys: 0, 1, 19 and 14 confirm, while
        // 13 and the cancel key go back. Ids 23, 20, 5 and 11 are also accepted.
        if (type == 3) {
            if (key == 0 || key == 1 || key == 23 || key == 20 || key == 19 || key == 14) {
                pressedKeys |= 32;
            }
            if (key == 5 || key == 13 || key == 11 || key == Settings.cancelKey) {
                pressedKeys |= 64;
            }
        }
    }

    /**
     * Must run before painting or updating. It stores the fonts, builds the sprite players, resets
     * the flags and loads the city values from the value record, falling back to defaults when the
     * record is absent.
     */
    public static void init(ResourceBank small, ResourceBank large, ResourceBank title) {
        smallFont = small;
        largeFont = large;
        titleFont = title;

        new SpritePlayer(SpriteCache.loadSprite(-1, false));
        // Array position fixes the sprite index used elsewhere: 0 map, 2-4 markers, 5-7 label bar,
        // 11 level, 33-34 development, 36-44 result groups, 45 digits, 46 tall result panel, 47
        // info highlight and 48-49 chevrons. The -1 entries fill indices this class does not
        // paint.
        int[] spriteGroups = new int[]{
            131122, 131124, 131125, 131123, 131126, 131131, 131129, 131130,
            -1, -1, -1, 131134, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            131135, 131136, 131137, 131138, 131139, 131140, 131141, 131142, 131143,
            131144, 131145, 131146, 196762, 131147, 131081, 131132, 131133
        };
        sprites = Renderer.createPlayers(spriteGroups);
        Renderer.createPlayers(new int[]{-1, -1, -1, -1, -1, -1});
        // Flags start with only city 0 owned; loadGameData later overwrites them.
        initCityFlags(false);

        cityIncome = new int[7];
        cityTroops = new int[7];
        cityFood = new int[7];
        cityWood = new int[7];
        cityStone = new int[7];

        // Record layout: five blocks of 28 bytes at 0, 28, 56, 84 and 112 for income, food, wood,
        // stone and troops. A stored record must hold all 140 bytes.
        byte[] data = Device.readRecord("rmsvalue");
        if (data == null || data.length <= 0) {
            resetCityData();
        } else {
            for (int i = 0; i < 7; i++) {
                int value = 0;
                for (int j = 0; j < 4; j++) {
                    // (3 - j << 3) parses as (3 - j) << 3, giving shifts of 24, 16, 8 and 0; for
                    // example, bytes 00 00 1C 20 give 7200.
                    value += (data[i * 4 + j] & 255) << (3 - j << 3);
                }
                setCityIncome(i, value, null, false);
            }

            for (int i = 0; i < 7; i++) {
                int value = 0;
                for (int j = 0; j < 4; j++) {
                    value += (data[28 + i * 4 + j] & 255) << (3 - j << 3);
                }
                setCityFood(i, value, false, false);
            }

            for (int i = 0; i < 7; i++) {
                int value = 0;
                for (int j = 0; j < 4; j++) {
                    value += (data[56 + i * 4 + j] & 255) << (3 - j << 3);
                }
                setCityWoodStone(i, value, 0, false);
            }

            for (int i = 0; i < 7; i++) {
                int value = 0;
                for (int j = 0; j < 4; j++) {
                    value += (data[84 + i * 4 + j] & 255) << (3 - j << 3);
                }
                // Stone is read after wood, so the current wood value is passed back unchanged.
                setCityWoodStone(i, cityWood[i], value, false);
            }

            for (int i = 0; i < 7; i++) {
                int value = 0;
                for (int j = 0; j < 4; j++) {
                    value += (data[112 + i * 4 + j] & 255) << (3 - j << 3);
                }
                setCityTroops(i, value, null, false);
            }
        }
        // Leaves building at -1, or at 0 for city 7.
        setBuilding(-1);
    }

    public static void reset() {
        // Returns saved progress to defaults: start gold, no unlocks, only city 0 owned (saved),
        // default city values (saved) and cleared level saves.
        resetCityGold(false);
        unlockFlags = 0;
        initCityFlags(true);
        resetCityData();
        Level.clearSavedLevels();
    }

    public static void showHelp() {
        MenuPanel.open(8, null, new String[]{Device.getString(43)}, null, 4);
        MenuPanel.close(true);
    }

    /**
     * Builds the texts for the new screen, then resets keys, animTime, softkeys, effects and touch
     * targets. Touch stays inactive until the next paint of screen 41.
     */
    private static void onScreenChange(int newScreen) {
        if (newScreen == 41) {
            // Ownership is recomputed from city levels before the carousel is built.
            unlockNextCities();
            menuLines = new String[14][];
            for (int i = 0; i < 7; i++) {
                menuLines[i] = Menu.wrapText(getCityLabel(i, true), smallFont, Effects.getWrapWidth());
                menuLines[i + 7] = Menu.wrapText(getProductName(i), smallFont, Effects.getSmallWrapWidth());
            }
            infoLines = Menu.wrapText(Device.getString(137), smallFont, Effects.getSmallWrapWidth());

            // Falls back to the lowest-level owned city when currentCity is out of range, for
            // example 7.
            if (currentCity >= 0 && currentCity < 7) {
                selectedCity = currentCity;
            } else {
                selectedCity = currentCity = findWeakestCity();
            }
            setScrollTarget(selectedCity, 0, 0);
        }

        if (newScreen == 42) {
            menuLines = new String[7][1];
            infoLines = Menu.wrapText(getCityLabel(currentCity, false), smallFont, Effects.getSmallWrapWidth());

            // The building cycles with the level: level 0 gives slot 1, level 4 gives 4 % 3 = 1,
            // which is slot 2, and level 8 gives slot 3. At level 9 the building and title keep
            // their previous values.
            if (getCityLevel(currentCity) < 9) {
                if (getCityLevel(currentCity) % 3 == 0) {
                    setBuilding(1);
                    menuLines[0][0] = Device.getString(166);
                } else if (getCityLevel(currentCity) % 3 == 1) {
                    setBuilding(2);
                    menuLines[0][0] = Device.getString(167);
                } else if (getCityLevel(currentCity) % 3 == 2) {
                    setBuilding(3);
                    menuLines[0][0] = Device.getString(168);
                }
            }

            selectedCity = building;
            // The cost text uses column 2 of the level table entry for this city, building and
            // current slot level, wrapped to the width of the cost box part.
            menuLines[1] = Menu.wrapText(
                building == 1 ? Device.format(Device.getString(169), new String[]{GameTables.levelTable[currentCity][building][getBuildingLevel(currentCity, building)][2] + ""}) :
                building == 2 ? Device.format(Device.getString(170), new String[]{GameTables.levelTable[currentCity][building][getBuildingLevel(currentCity, building)][2] + ""}) :
                Device.format(Device.getString(171), new String[]{GameTables.levelTable[currentCity][building][getBuildingLevel(currentCity, building)][2] + ""}),
                largeFont,
                sprites[33].findPart(2).width
            );
        }

        if (newScreen == 44) {
            infoLines = Menu.wrapText(Device.getString(178), smallFont, Effects.getSmallWrapWidth());
            menuLines = new String[4][1];
            menuLines[0][0] = Device.getString(177);
            menuLines[1][0] = Device.getString(174);
            menuLines[2][0] = Device.getString(175);
            menuLines[3][0] = Device.getString(176);
        }

        // Zeroed last so input and timing from the previous screen never leak in.
        heldKeys = pressedKeys = 0;
        animTime = 0;
        screenId = newScreen;
        setScreenSoftkeys(newScreen, animTime);
        Effects.resetEffects();
        hitPositions = null;
    }

    public static int getCurrentCity() {
        return currentCity;
    }

    public static boolean isCityActive() {
        // True for cities 1..6 and false for 0 and 7.
        if (currentCity != 7 && currentCity != 0) return true;
        return false;
    }

    public static void setCurrentCity(int city) {
        currentCity = city;
    }

    public static int findWeakestCity() {
        // Returns the lowest level among owned cities 1..6, starting from city 0. Ties keep the
        // lower index: with levels 4, 2, 2 and all owned, city 1 is chosen.
        int weakest = 0;
        for (int i = 1; i <= 6; i++) {
            if (isCityOwned(i) && getCityLevel(i) < getCityLevel(weakest)) {
                weakest = i;
            }
        }
        return weakest;
    }

    public static int getBuilding() {
        return building;
    }

    public static void setBuilding(int index) {
        // City 7 always uses building 0.
        if (currentCity == 7) index = 0;
        building = index;
    }

    private static void setScreenSoftkeys(int screen, int time) {
        // An open panel owns the softkeys. Otherwise each screen installs its own set, and screen
        // 44 shows a single skip key until 3000 ms.
        if (MenuPanel.visible) {
            MenuPanel.applySoftkeys();
            return;
        }
        Device.clearSoftkeys();
        if (screen == 41) {
            Device.addSoftkey(0, 0);
            Device.addSoftkey(13, 0);
        }
        if (screen == 42) {
            Device.addSoftkey(19, 0);
            Device.addSoftkey(Settings.cancelKey, 0);
        }
        if (screen == 45) Device.addSoftkey(1, 0);
        if (screen == 43) {
            Device.addSoftkey(13, 0);
            Device.addSoftkey(1, 0);
        }
        if (screen == 44) {
            if (time >= 3000) {
                Device.addSoftkey(13, 0);
                Device.addSoftkey(1, 0);
            } else {
                Device.addSoftkey(14, 0);
            }
        }
    }

    public static String getCityLabel(int city, boolean hideLocked) {
        // A negative index means the current city. Locked cities show a placeholder when
        // hideLocked is set, and any index above 5 maps to the last label.
        if (city < 0) city = currentCity;
        if (!isCityOwned(city) && hideLocked) return Device.getString(154);
        if (city == 0) return Device.getString(146);
        if (city == 1) return Device.getString(147);
        if (city == 2) return Device.getString(148);
        if (city == 3) return Device.getString(149);
        if (city == 4) return Device.getString(150);
        if (city == 5) return Device.getString(151);
        return Device.getString(152);
    }

    private static String getProductName(int city) {
        // Follows the same index rules as getCityLabel, without the lock check.
        if (city < 0) city = currentCity;
        if (city == 0) return Device.getString(138);
        if (city == 1) return Device.getString(139);
        if (city == 2) return Device.getString(140);
        if (city == 3) return Device.getString(141);
        if (city == 4) return Device.getString(142);
        if (city == 5) return Device.getString(143);
        return Device.getString(144);
    }

    private static String getCityDesc(int city) {
        if (city < 0) city = currentCity;
        if (city == 0) return Device.getString(159);
        if (city == 1) return Device.getString(160);
        if (city == 2) return Device.getString(161);
        if (city == 3) return Device.getString(162);
        if (city == 4) return Device.getString(163);
        if (city == 5) return Device.getString(164);
        return Device.getString(165);
    }

    public static int getCityGold(int city) {
        // An out-of-range index falls back to the current city, or to 0 if that is also out of
        // range.
        if (city < 0 || city >= 7) {
            return (currentCity >= 0 && currentCity < 7) ? cityGold[currentCity] : 0;
        }
        return cityGold[city];
    }

    public static void spendGold(int amount) {
        // Both spendGold and addGold change the current city's gold and need currentCity within
        // 0..6.
        cityGold[currentCity] -= amount;
    }

    public static void addGold(int amount) {
        cityGold[currentCity] += amount;
    }

    public static void setCityGold(int amount, int city) {
        if (cityGold == null) {
            cityGold = new int[7];
        }
        // An out-of-range city writes to the current city instead.
        if (city >= 0 && city < 7) {
            cityGold[city] = amount;
        } else if (currentCity >= 0 && currentCity < 7) {
            cityGold[currentCity] = amount;
        }
    }

    public static int getReturnCode() {
        return returnCode;
    }

    public static void setReturnCode(int code) {
        returnCode = code;
    }

    private static void initCityFlags(boolean save) {
        // Replaces all flags, dropping building levels, so only city 0 is owned.
        cityFlags = new int[7];
        setCityFlag(0, true);
        if (save) saveGameData();
    }

    public static void unlockNextCities() {
        // City n+1 is owned exactly when city n reaches level 6, or always when storage is
        // disabled. A city below 6 also clears the next city's ownership bit.
        setCityFlag(0, true);
        for (int i = 0; i < 6; i++) {
            setCityFlag(i + 1, getCityLevel(i) >= 6 | Level.storageDisabled);
        }
    }

    private static void setCityFlag(int city, boolean owned) {
        // Indices above 6 are ignored.
        if (city <= 6) {
            if (owned) {
                cityFlags[city] |= 1;
            } else {
                cityFlags[city] &= ~1;
            }
        }
    }

    public static boolean isCityOwned(int city) {
        if (city >= 7) return false;
        return (cityFlags[city] & 1) != 0;
    }

    private static boolean hasCityBonus(int city) {
        return (cityFlags[city] & 2) != 0;
    }

    public static void setBuildingSlot(int city, int slot, int level, boolean save) {
        if (slot == 0) return;
        // Each slot has two bits starting at bit 2*slot; for example, slot 2 at level 3 sets masks
        // 16 and 32. Slot 0 is ignored and level 0 clears both bits.
        int slotMask = 1 << (slot << 1);
        cityFlags[city] &= ~slotMask;
        cityFlags[city] &= ~(slotMask << 1);
        if (level == 1 || level == 3) cityFlags[city] |= slotMask;
        if (level == 2 || level == 3) cityFlags[city] |= slotMask << 1;
        if (save) saveGameData();
    }

    public static int getBuildingLevel(int city, int building) {
        if (city >= 7) return 0;
        // Slot 0 is derived as city level / 3, capped at 2. Other slots read their two bits as
        // 0..3; for example, flags 0x1C give slot 1 level 3 (bits 4 and 8) and slot 2 level 1 (bit
        // 16).
        if (building == 0) return Math.min(2, getCityLevel(city) / 3);
        int slotMask = 1 << (building << 1);
        int level = 0;
        if ((cityFlags[city] & slotMask) != 0) level++;
        if ((cityFlags[city] & (slotMask << 1)) != 0) level += 2;
        return level;
    }

    public static int getCityLevel(int city) {
        if (city >= 7) return 0;
        // Sum of the three slot levels, 0..9.
        return getBuildingLevel(city, 1) + getBuildingLevel(city, 2) + getBuildingLevel(city, 3);
    }

    private static boolean allCitiesMaxed() {
        boolean maxed = true;
        for (int i = 0; i < 7; i++) {
            // True only when all seven cities are at level 9.
            if (getCityLevel(i) < 9) maxed = false;
        }
        return maxed;
    }

    private static int getCityStride() {
        // Width of map part 10, at least the screen width. While the sprites are missing it stays
        // 0 and is retried on the next call.
        if (cachedStride == 0 && sprites != null && sprites[0] != null) {
            cachedStride = sprites[0].findPart(10).width;
            if (cachedStride < Device.getWidth()) cachedStride = Device.getWidth();
        }
        return cachedStride;
    }

    private static void setScrollTarget(int city, int x, int y) {
        // A non-negative city targets the center of its map part; otherwise the given point is
        // used. Both are stored in fixed point.
        if (city >= 0) {
            Rect r = sprites[0].findPart(city);
            x = r.x + r.width / 2;
            y = r.y + r.height / 2;
        }
        scrollTargetX = x << 8;
        scrollTargetY = y << 8;
    }

    private static void resetCityData() {
        // Sets the default income per city; all other values start at 0 and are written at once.
        cityIncome = new int[7];
        setCityIncome(0, 7200, null, false);
        setCityIncome(1, 7200, null, false);
        setCityIncome(2, 10400, null, false);
        setCityIncome(3, 7200, null, false);
        setCityIncome(4, 4800, null, false);
        setCityIncome(5, 0, null, false);
        setCityIncome(6, 5600, null, false);

        cityTroops = new int[7];
        cityFood = new int[7];
        cityWood = new int[7];
        cityStone = new int[7];
        saveCityData();
    }

    private static void saveCityData() {
        // Skipped when storage is disabled. Otherwise marks SaveState dirty and writes five
        // 28-byte blocks, four bytes per city, high byte first.
        if (Level.storageDisabled) return;
        SaveState.dirty = true;

        byte[] data = new byte[140];
        int i;

        for (i = 0; i < 7; i++) {
            data[i << 2] = (byte) ((cityIncome[i] >> 24) & 0x80);
            data[(i << 2) + 1] = (byte) (cityIncome[i] >> 16);
            data[(i << 2) + 2] = (byte) (cityIncome[i] >> 8);
            data[(i << 2) + 3] = (byte) cityIncome[i];
        }

        for (i = 0; i < 7; i++) {
            data[28 + (i << 2)] = (byte) ((cityFood[i] >> 24) & 0x80);
            data[28 + (i << 2) + 1] = (byte) (cityFood[i] >> 16);
            data[28 + (i << 2) + 2] = (byte) (cityFood[i] >> 8);
            data[28 + (i << 2) + 3] = (byte) cityFood[i];
        }

        for (i = 0; i < 7; i++) {
            data[56 + (i << 2)] = (byte) ((cityWood[i] >> 24) & 0x80);
            data[56 + (i << 2) + 1] = (byte) (cityWood[i] >> 16);
            data[56 + (i << 2) + 2] = (byte) (cityWood[i] >> 8);
            data[56 + (i << 2) + 3] = (byte) cityWood[i];
        }

        for (i = 0; i < 7; i++) {
            data[84 + (i << 2)] = (byte) ((cityStone[i] >> 24) & 0x80);
            data[84 + (i << 2) + 1] = (byte) (cityStone[i] >> 16);
            data[84 + (i << 2) + 2] = (byte) (cityStone[i] >> 8);
            data[84 + (i << 2) + 3] = (byte) cityStone[i];
        }

        for (i = 0; i < 7; i++) {
            data[112 + (i << 2)] = (byte) ((getCityTroops(i) >> 24) & 0x80);
            data[112 + (i << 2) + 1] = (byte) (getCityTroops(i) >> 16);
            data[112 + (i << 2) + 2] = (byte) (getCityTroops(i) >> 8);
            data[112 + (i << 2) + 3] = (byte) getCityTroops(i);
        }

        Device.writeRecord("rmsvalue", data, 0);
    }

    public static void setCityTroops(int city, int value, Customer[] troops, boolean save) {
        // With a troops array, the value is recomputed as the sum of Customer.getValue over active
        // entries. Indices above 6 are ignored.
        if (city >= 7) return;
        if (troops != null) {
            value = 0;
            for (int i = 0; i < troops.length; i++) {
                Customer t = troops[i];
                if (t != null && t.isActive()) {
                    value += Customer.getValue(t.getKind());
                }
            }
        }
        cityTroops[city] = value;
        if (save) saveCityData();
    }

    public static void setCityIncome(int city, int value, Customer[] troops, boolean save) {
        // With a troops array, the value is recomputed, skipping kind 5 and weighting by level
        // through getTroopValue. Only index 7 is ignored.
        if (city == 7) return;
        if (troops != null) {
            value = 0;
            for (int i = 0; i < troops.length; i++) {
                Customer t = troops[i];
                if (t != null && t.isActive() && t.getKind() != 5) {
                    value += Customer.getTroopValue(t.getKind(), t.getLevel());
                }
            }
        }
        cityIncome[city] = value;
        if (save) saveCityData();
    }

    public static void setCityFood(int city, int value, boolean add, boolean save) {
        // add true accumulates and false overwrites; save writes the whole value record.
        if (add) {
            cityFood[city] += value;
        } else {
            cityFood[city] = value;
        }
        if (save) saveCityData();
    }

    /**
     * Never saves; the values reach the record on the next saveCityData from another setter with
     * save true.
     */
    public static void setCityWoodStone(int idx, int wood, int stone, boolean add) {
        if (add) {
            cityWood[idx] += wood;
            cityStone[idx] += stone;
        } else {
            cityWood[idx] = wood;
            cityStone[idx] = stone;
        }
    }

    public static int getCityTroops(int city) {
        if (city >= 7) return 0;
        return cityTroops[city];
    }

    public static void saveGameData() {
        // Skipped when Settings reports disabled or storage is off. Writes 5 bytes per city (4 for
        // gold, then the flag byte), then the unlock int at bytes 35..38.
        if (Settings.isDisabled()) return;
        if (Level.storageDisabled) return;
        SaveState.dirty = true;

        byte[] data = new byte[39];
        int i;

        for (i = 0; i < 7; i++) {
            data[i * 5] = (byte) ((getCityGold(i) >> 24) & 0x80);
            data[i * 5 + 1] = (byte) (getCityGold(i) >> 16);
            data[i * 5 + 2] = (byte) (getCityGold(i) >> 8);
            data[i * 5 + 3] = (byte) getCityGold(i);
            data[i * 5 + 4] = (byte) cityFlags[i];
        }

        data[35] = (byte) (unlockFlags >> 24);
        data[36] = (byte) (unlockFlags >> 16);
        data[37] = (byte) (unlockFlags >> 8);
        data[38] = (byte) unlockFlags;

        Device.writeRecord("rmsgame", data, 0);
    }

    public static boolean hasUnlock(int unlock) {
        // On city 7, every unlock counts as granted except 256, 2048 and 1.
        if ((unlockFlags & unlock) != 0 || (currentCity == 7 && unlock != 256 && unlock != 2048 && unlock != 1)) {
            return true;
        }
        return false;
    }

    public static void addUnlock(int unlock, boolean save) {
        // Bits only accumulate; within this class only reset clears them.
        unlockFlags |= unlock;
        if (save) saveGameData();
    }

    public static void loadGameData() {
        // Needs init first, since it writes into cityFlags. A missing record restores start gold
        // and leaves the flags as they are.
        SaveState.dirty = true;
        byte[] data = Device.readRecord("rmsgame");

        if (data == null || data.length <= 0) {
            resetCityGold(false);
        } else {
            for (int i = 0; i < 7; i++) {
                int gold = 0;
                for (int j = 0; j < 4; j++) {
                    gold += (data[i * 5 + j] & 255) << (3 - j << 3);
                }
                setCityGold(gold, i);
                cityFlags[i] = data[i * 5 + 4] & 255;
            }

            unlockFlags = 0;
            for (int i = 0; i < 4; i++) {
                unlockFlags += (data[i + 35] & 255) << (3 - i << 3);
            }
        }
    }

    private static void resetCityGold(boolean doSave) {
        for (int i = 0; i < 7; i++) {
            // Takes each city's start gold from GameTables.startCoins; nothing is saved.
            setCityGold(GameTables.startCoins[i], i);
        }
    }

    public static void initLayout() {
        layoutBounds = new int[4];
        // Uses a 10% margin on each side; for example, 240x320 gives 24, 32, 192, 256.
        layoutBounds[0] = Device.getWidth() / 10;
        layoutBounds[1] = Device.getHeight() / 10;
        layoutBounds[2] = Device.getWidth() - 2 * layoutBounds[0];
        layoutBounds[3] = Device.getHeight() - 2 * layoutBounds[1];
    }

    public static int[] getLayoutBounds() {
        return layoutBounds;
    }

    public static void onPointerEvent(int screen, int x, int y, int type) {
        // An open panel takes every pointer event. On screen 41 a press checks cities, then
        // chevrons, then the info button; other screens check only the info button.
        if (MenuPanel.visible) {
            MenuPanel.onPointer(x, y, type);
            return;
        }

        int screenW = Device.getWidth();

        if (screen == 41) {
            if (hitPositions == null) return;
            if (type != 0) return;

            int count = isCityOwned(6) ? 7 : 6;
            System.out.println("Pointer Pressed x = " + x + " y = " + y);

            for (int i = 0; i < 7; i++) {
                int cx = hitPositions[i] % screenW;
                int cy = hitPositions[i] / screenW;
                // Each city box is a square of side hitPositions[9] around its packed center.
                int half = hitPositions[9] / 2;
                System.out.println("City" + i + " x = " + cx + " y = " + cy + " w= " + half + " -> " + hitPositions[i]);

                if (x >= cx - half && x <= cx + half && y >= cy - half && y <= cy + half) {
                    // The first tap selects the city and opens a 1000 ms window; a second tap on
                    // the same city within it confirms, like softkey bit 32.
                    if (selectedCity == i && cooldown > 0) {
                        cooldown = 0;
                        pressedKeys |= 32;
                    } else {
                        selectedCity = i;
                        setScrollTarget(i, 0, 0);
                        setScreenSoftkeys(screen, 0);
                        cooldown = 1000;
                    }
                    return;
                }
            }

            // Chevron boxes use hitPositions[10] and step the selection the same way as the left
            // and right keys.
            int lx = hitPositions[7] % screenW;
            int ly = hitPositions[7] / screenW;
            int lw = hitPositions[10] / 2;
            if (x >= lx - lw && x <= lx + lw && y >= ly - lw && y <= ly + lw) {
                selectedCity = (selectedCity - 1 + count) % count;
                setScrollTarget(selectedCity, 0, 0);
                Effects.startScroll(true, false);
                setScreenSoftkeys(screen, 0);
                return;
            }

            int rx = hitPositions[8] % screenW;
            int ry = hitPositions[8] / screenW;
            int rw = hitPositions[10] / 2;
            if (x >= rx - rw && x <= rx + rw && y >= ry - rw && y <= ry + rw) {
                selectedCity = (selectedCity + 1) % count;
                setScrollTarget(selectedCity, 0, 0);
                Effects.startScroll(false, true);
                setScreenSoftkeys(screen, 0);
                return;
            }
        }

        if (type == 0) {
            // The info button is the top-right square of buttonSize, starting at the last panel
            // row.
            if (x > screenW - getButtonSize() && y >= panelY && y <= panelY + getButtonSize() && !MenuPanel.visible) {
                pressedKeys |= 128;
            }
        }
    }

    public static int getButtonSize() {
        // Computed lazily from the larger side of the highlight sprite, or as a sixteenth of the
        // screen width when that sprite is missing.
        if (buttonSize == 0) {
            if (sprites[47] != null) {
                buttonSize = Math.max(sprites[47].getBoundsWidth(), sprites[47].getBoundsHeight());
            } else {
                buttonSize = Device.getWidth() >> 4;
            }
        }
        return buttonSize;
    }
}
