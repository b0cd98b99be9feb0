/*
 * Runs one playable level. start allocates fresh customer, unit, cell and station arrays, then
 * loadLevel decodes the tile grid and placed objects from a packed resource. start then overlays
 * customer positions and states saved in a per-city record, and updateStations opens or closes the
 * stations. Each update call advances units, customers and timer sprites and lets walking units
 * visit nearby station customers. When time runs out and the units are gone, it saves and reports
 * the end. Keys and taps move selectedCustomer through the find* searches, and cell and station
 * state live as bit fields in int arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level {
    int cursorX;
    int cursorY;
    /**
     * -1 means no cursor selection; resetCursor restores that value.
     */
    int selectedIndex = -1;
    /**
     * Selects the softkey set in setPhaseSoftkeys. start and closing a popup reset it to 0, the
     * help softkey sets 8, and closing the popup while it is 12 grants an unlock.
     */
    public int phase;
    public int moveCount;
    int scrollOffset;
    boolean needsRedraw;
    /**
     * While true, saveLevel writes nothing.
     */
    public static boolean storageDisabled;
    public boolean dirty;
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Only while active does redraw raise needsRedraw; setSelectedOption clears it.
     */
    public boolean active;
    public static ResourceBank smallFont;
    public static ResourceBank largeFont;
    public static ResourceBank titleFont;
    public int pendingAction;
    /**
     * Milliseconds. start multiplies the table's seconds by 1000, and paint divides the remainder
     * back by 1000.
     */
    public int timeLimit;
    public boolean locked;
    public int selectedOption;
    String[] labels;
    public static int[] levelIds;
    /**
     * 64 slots that may contain null holes; update re-sorts them by Y every frame.
     */
    Unit[] units;
    /**
     * 64 slots. Live customers fill indices 0 to customerCount-1, and removeCustomer keeps that
     * range compact and ordered by Y.
     */
    public Customer[] customers;
    /**
     * Built once per load from object type 5 records and sorted by Y. Every frame advances each
     * entry.
     */
    TimerSprite[] obstacles;
    int customerCount;
    public int selectedCustomer;
    public boolean paused;

    /**
     * 10x10 entries. Bits 0-7 hold the value, bits 8-15 hold the tag, and FLAG_SOLID marks an
     * entry that a setter has written.
     */
    public int[][] cellData;
    /**
     * 10 slots of two ints. Word 0 holds bit 0 (open), bit 1 (allocated), bits 4-7 (type) and bits
     * 8-11 (capacity). Word 1 holds the rectangle bytes: left at shift 0, top at 8, width at 16
     * and height at 24.
     */
    public int[][] stationData;
    /** Time played in this level, in ms. */
    int playTime;

    /**
     * Both cell setters set this bit. pickRandomMovePoint, extendRows and findNextFreeCell
     * consider only entries that carry it.
     */
    static final int FLAG_SOLID = 0x100000;

    /**
     * Stores the display size and fonts in statics shared by every Level. It also creates the
     * shared ActionQueue vector with room for 64 entries, so it must run before start, which
     * clears that queue.
     */
    public Level(ResourceBank small, ResourceBank large, ResourceBank title) {
        displayWidth = Device.getWidth();
        displayHeight = Device.getHeight();
        smallFont = small;
        largeFont = large;
        titleFont = title;
        FixedMath2.init();
        ActionQueue.queue = new Vector(64);
    }

    public Level() {
    }

    /**
     * Sort the given sprites by their Y coordinate from lowest Y to highest Y and, if requested,
     * keep selectedCustomer pointing at the same customer when it is swapped
     */
    public final void sortByHeight(MobileSprite[] sprites, boolean clone) {
        // Stays true while the last pass swapped something, so the outer loop ends after one pass
        // with no swaps.
        boolean done = true;
        while (done) {
            done = false;

            for (int i = 0; i < sprites.length - 1; ++i) {
                // A pair with a null on either side is never compared or swapped.
                if (sprites[i] != null && sprites[i + 1] != null && sprites[i].getFixedY() > sprites[i + 1].getFixedY()) {
                    MobileSprite temp = sprites[i];
                    sprites[i] = sprites[i + 1];
                    sprites[i + 1] = temp;

                    // With clone true, selectedCustomer follows the moved entry through
                    // selectCustomer, which also recenters the camera and may play a sound.
                    if (clone) {
                        if (this.selectedCustomer == i) {
                            this.selectCustomer(i + 1);
                        } else if (this.selectedCustomer == i + 1) {
                            this.selectCustomer(i);
                        }
                    }

                    done = true;
                    // Steps back so the loop's ++i lands on i-1 and rechecks the pair just before
                    // the swap. For Y values [3,1,2]: swapping at i=0 gives [1,3,2] and restarts
                    // at 0; i=1 then swaps to [1,2,3] and restarts again. A final pass then
                    // confirms the order.
                    i = Math.max(-1, i - 2);
                }
            }
        }

    }

    public final void selectCustomer(int index) {
        this.selectedCustomer = index;
        // The >> 12 keeps the integer part of the fixed-point position, which uses 12 fraction
        // bits.
        MapRenderer.setCameraTarget(this.customers[this.selectedCustomer].getFixedX() >> 12, this.customers[this.selectedCustomer].getFixedY() >> 12, true);
        // Sounds play only in phase 0. A non-moving customer always gets 0x8000. A moving one gets
        // 0x2000 if it is type 5, otherwise 0x4000.
        if (this.phase == 0 && this.customers[index].getType() == 5) {
            if (this.customers[index].isMoving()) {
                Effects.play(0x2000);
            } else {
                Effects.play(0x8000);
            }
        } else if (this.phase == 0 && this.customers[index].isMoving()) {
            Effects.play(0x4000);
        } else if (this.phase == 0) {
            Effects.play(0x8000);
        }

    }

    public final void redraw() {
        this.resetCursor();
        this.dirty = true;
        // The frame timer is reset on every call. needsRedraw is raised only for an active level.
        GameMidlet.instance.resetFrameTimer();
        if (this.active) {
            this.needsRedraw = true;
        }

    }

    public final void setSelectedOption(int index) {
        this.active = false;
        this.dirty = true;
        this.selectedOption = index;
    }

    final void resetCursor() {
        this.selectedIndex = -1;
        this.cursorX = 0;
        this.cursorY = 0;
    }

    /**
     * Sets the softkeys of the Level's phase.
     */
    final void setPhaseSoftkeys() {
        // Device.flush runs even when locked. While locked, no softkeys are added at all.
        Device.flush();
        if (this.locked){
            return;
        }
        // An open popup supplies its own softkeys in place of the phase's set.
        if (MenuPanel.visible) {
            MenuPanel.applySoftkeys();
        } else {
            switch (this.phase) {
                case 0:
                    Device.addSoftkey(9, 0);
                    break;
                case 1:
                    Device.addSoftkey(9, 0);
                    Device.addSoftkey(0, 0);
                    break;
                case 2:
                case 7:
                    Device.addSoftkey(5, 0);
                    Device.addSoftkey(0, 0);
                    break;
                case 3:
                    Device.addSoftkey(20, 0);
                    Device.addSoftkey(11, 0);
                    break;
                case 4:
                    Device.addSoftkey(5, 0);
                    Device.addSoftkey(202, 0);
                    break;
                case 5:
                    Device.addSoftkey(5, 0);
                    Device.addSoftkey(201, 0);
                    break;
                case 6:
                    Device.addSoftkey(5, 0);
                    break;
                // Phases 8 to 13 get softkey 1, which handleInput treats as the close key while a
                // popup is visible. Phase values not listed add nothing.
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    Device.addSoftkey(1, 0);
            }

        }
    }

    /**
     * Needs customers, cellData and stationData already allocated, which start does just before
     * calling this.
     */
    public final void loadLevel(DataInputStream decoder, int level) throws IOException {
        // Skips one leading byte. A table of 4-byte offsets follows, indexed by level: for level 9
        // it skips 36 bytes, reads the int and then skips that many more bytes to reach the
        // level's data.
        decoder.read();
        decoder.skip(level << 2);
        int bitPosition = decoder.readInt();
        decoder.skip(bitPosition);

        // Width and height are single unsigned bytes. The tiles follow row by row, with y as the
        // outer loop.
        int width = decoder.read();
        int height = decoder.read();
        TileMap.allocate(width, height);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                TileMap.setTile(x, y, decoder.readByte());
            }
        }
        System.gc();

        // Each object is a type byte followed by bytes specific to that type. The cases below
        // consume exactly those bytes so the next record starts in step.
        int objects = decoder.readShort();
        // Only the count is reset, which is why start hands in a freshly allocated customers
        // array.
        customerCount = 0;
        Vector objectSprites = new Vector(16);

        for (int i = 0; i < objects; ++i) {
            int objectType = decoder.read();
            switch (objectType) {
                case 5: {
                    int x = decoder.read();
                    int y = decoder.read();
                    int states = decoder.read();
                    TimerSprite timerSprite = new TimerSprite(states, this);
                    TileMap.placeObject(x, y, timerSprite);
                    objectSprites.addElement(timerSprite);
                    break;
                }
                case 6: {
                    // The record order is value, tag, then two coordinates. The third byte becomes
                    // the first cellData index.
                    int value = decoder.read();
                    int tag = decoder.read();
                    int y = decoder.read();
                    int x = decoder.read();
                    this.setCellValue(y, x, value);
                    this.setCellTag(y, x, tag);
                    break;
                }
                case 7: {
                    int x = decoder.read();
                    int y = decoder.read();
                    int rectWidth = decoder.read();
                    int rectHeight = decoder.read();

                    // Marks columns x to x+rectWidth-1 and rows y to y+rectHeight-1, so a zero
                    // width or height marks nothing.
                    for (int kx = x; kx < x + rectWidth; ++kx) {
                        for (int ky = y; ky < y + rectHeight; ++ky) {
                            TileMap.setExplored(kx, ky);
                        }
                    }
                    break;
                }
                case 8: {
                    int x = decoder.read();
                    int y = decoder.read();
                    int horizontal = decoder.read();
                    int vertical = decoder.read();
                    // The rectangle bytes come before type and capacity in the stream. Type and
                    // capacity are clamped to 0..15 and the rectangle bytes to 0..255.
                    int index = this.allocateStation(true);
                    this.setStationType(index, decoder.read());
                    this.setStationCapacity(index, decoder.read());
                    this.setStationRectField(index, x, 0);
                    this.setStationRectField(index, y, 8);
                    this.setStationRectField(index, horizontal, 16);
                    this.setStationRectField(index, vertical, 24);
                    break;
                }
                // A type 0 record carries three bytes that are read and discarded.
                case 0: {
                    decoder.read();
                    decoder.read();
                    decoder.read();
                    break;
                }
                case 1: {
                    int x = decoder.read();
                    int y = decoder.read();
                    int type = decoder.read();
                    // Map types 0 to 3 become customer types 0, 1, 3 and 4. Any other type still
                    // consumes its bytes but adds nobody.
                    if (type == 0) {
                        this.addCustomer(0, x, y, false, true);
                        break;
                    } else if (type == 1) {
                        this.addCustomer(1, x, y, false, true);
                        break;
                    } else if (type == 2) {
                        this.addCustomer(3, x, y, false, true);
                        break;
                    } else if (type == 3) {
                        this.addCustomer(4, x, y, false, true);
                        break;
                    } else {
                        break;
                    }
                }
                case 2: {
                    // Map types 0 to 2 become customer types 5 to 7. Any other type is skipped.
                    int x = decoder.read();
                    int y = decoder.read();
                    int type = decoder.read();
                    if (type == 0) {
                        this.addCustomer(5, x, y, false, true);
                        break;
                    } else if (type == 1) {
                        this.addCustomer(6, x, y, false, true);
                        break;
                    } else if (type == 2) {
                        this.addCustomer(7, x, y, false, true);
                        break;
                    } else {
                        break;
                    }
                }
                case 3: {
                    int x = decoder.read();
                    int y = decoder.read();
                    int type = decoder.read();
                    if (type == 0) {
                        this.addCustomer(2, x, y, false, true);
                    }
                    break;
                }
                // Type 4 has no type byte; it always adds a type 9 customer.
                case 4: {
                    int x = decoder.read();
                    int y = decoder.read();
                    this.addCustomer(9, x, y, false, true);
                    break;
                }
                // An unknown type aborts the whole load, because the length of its record is
                // unknown.
                default:
                    throw new IllegalArgumentException("objectType == " + objectType + " not supported");
            }
        }

        this.obstacles = new TimerSprite[objectSprites.size()];

        for (int pos = 0; pos < this.obstacles.length; ++pos) {
            this.obstacles[pos] = (TimerSprite) objectSprites.elementAt(pos);
        }

        // Sorts without selection tracking, since these are not customers.
        this.sortByHeight(this.obstacles, false);
    }

    /**
     * Only slots 0 to 6 are written, matching the seven records that clearSavedLevels resets.
     */
    public final void saveLevel(int slot) {
        if (!Level.storageDisabled) {
            if (slot < 7) {
                // The layout is one count byte, then five bytes per customer: type, tile x, tile
                // y, stage and a waiting flag of 1 or 0. Two customers take 1 + 2*5 = 11 bytes.
                // Values above 127 are stored as negative bytes.
                int size = 1 + this.customerCount * 5;
                byte[] array = new byte[size];
                array[0] = (byte) this.customerCount;

                for (int i = 0; i < this.customerCount; ++i) {
                    int index = 1 + i * 5;
                    array[index] = (byte) this.customers[i].getType();
                    array[index + 1] = (byte) TileMap.pixelToTile(this.customers[i].getFixedX());
                    array[index + 2] = (byte) TileMap.pixelToTile(this.customers[i].getFixedY());
                    array[index + 3] = (byte) this.customers[i].getStage();
                    array[index + 4] = (byte) (this.customers[i].isWaiting() ? 1 : 0);
                }

                Device.writeRecord("rmslevel" + slot, array, 1);
            }
        }
    }

    /**
     * After this, start reads a zero-length record, and (0 - 1) / 5 is 0 in Java integer division,
     * so no customer is restored.
     */
    public static void clearSavedLevels() {
        for (int i = 0; i < 7; ++i) {
            Device.writeRecord("rmslevel" + i, new byte[0], 1);
        }

    }

    /**
     * Appends at customerCount and returns the new index. When the detach parameter is true, the
     * new customer's attach() is called. Every customer loadLevel creates passes false for detach
     * and true for idle.
     */
    public final int addCustomer(int type, int x, int y, boolean detach, boolean idle) {
        this.customers[this.customerCount] = new Customer(type, this);
        TileMap.placeObject(x, y, this.customers[this.customerCount]);
        if (detach) {
            this.customers[this.customerCount].attach();
        }

        this.customers[this.customerCount].setIdle(idle);
        ++this.customerCount;
        return this.customerCount - 1;
    }

    /**
     * Returns the index of the customer with the smallest Manhattan distance to (x, y) in
     * fixed-point units, or -1 when none qualifies. Null, inactive and type 5 customers never
     * qualify. Strict < keeps the lower index on a tie.
     */
    public final int findNearestCustomer(int x, int y, boolean excludeWaiting, boolean atStationOnly) {
        int index = -1;
        int minDistance = -1;

        for (int i = 0; i < this.customerCount; ++i) {
            Customer customer;
            if ((customer = this.customers[i]) != null && customer.isActive() && customer.getType() != 5) {
                if (!excludeWaiting || !customer.isWaiting()) {
                    // With atStationOnly, a customer must be at a station and must not sit exactly
                    // on (x, y), so a caller's own position is not returned.
                    if (atStationOnly && (!customer.isAtStation() || customer.getFixedX() == x && customer.getFixedY() == y)) {
                        continue;
                    }

                    int distance = Math.abs(customer.getFixedX() - x) + Math.abs(customer.getFixedY() - y);
                    if (distance < minDistance || minDistance < 0) {
                        minDistance = distance;
                        index = i;
                    }
                }
            }
        }

        return index;
    }

    public final int findNextCustomer(int startIndex, boolean forward, boolean excludeWaiting, boolean atStationOnly, boolean readyOnly) {
        int result = -1;
        // An out-of-range start becomes 0 going forward, or the last index going backward (0 when
        // there are none). The start slot itself is tested first.
        if (startIndex >= this.customerCount || startIndex < 0) {
            if (forward || this.customerCount == 0) {
                startIndex = 0;
            } else {
                startIndex = this.customerCount - 1;
            }
        }

        // wraps around once if nothing matches before reaching the end
        boolean reversed = false;
        if (forward) {
            while (startIndex < this.customerCount) {
                if (this.customers[startIndex] != null && this.customers[startIndex].isActive()) {
                    if ((!excludeWaiting || !this.customers[startIndex].isWaiting()) && (!atStationOnly || this.customers[startIndex].isAtStation())) {
                        result = startIndex;
                        // Pushes the index past the end so the loop exits with result set.
                        startIndex = this.customerCount + 1;
                    }
                }

                // After testing the last slot with no match, the scan restarts once from 0. For
                // example, with four customers, start 2 and only index 1 matching, it tests 2 and
                // 3, wraps, then tests 0 and 1 and returns 1.
                if (startIndex >= this.customerCount - 1 && result < 0 && !reversed) {
                    reversed = true;
                    startIndex = -1;
                }
                ++startIndex;
            }

        } else {
            while (startIndex >= 0) {
                if (this.customers[startIndex] != null && this.customers[startIndex].isActive()) {
                    if ((!excludeWaiting || !this.customers[startIndex].isWaiting()) && (!atStationOnly || this.customers[startIndex].isAtStation())) {
                        result = startIndex;
                        startIndex = -1;
                    }
                }

                // Mirror of the forward wrap: after slot 0 with no match, the scan continues once
                // from the last slot.
                if (startIndex <= 0 && result < 0 && !reversed) {
                    reversed = true;
                    startIndex = this.customerCount;
                }
                --startIndex;
            }
        }

        return result;
    }

    /**
     * Picks the next customer to the right of customers[index] by integer tile position. It
     * returns index itself when nothing lies to the right.
     */
    public final int findCustomerRight(int index, boolean excludeWaiting, boolean atStationOnly, boolean readyOnly) {
        int nearest = -1;
        int bestScore = 99999;
        Customer origin = this.customers[index];
        int curX = origin.getFixedX() >> 12;
        int curY = origin.getFixedY() >> 12;

        int i;
        Customer customer;
        int dx;
        int dy;
        int score;
        for (i = 0; i < this.customerCount; ++i) {
            customer = this.customers[i];
            dx = customer.getFixedX() >> 12;
            dy = customer.getFixedY() >> 12;
            // Horizontal distance costs five times vertical distance. From (4,4), a customer at
            // (6,5) scores 1 + 2*5 = 11.
            score = Math.abs(curY - dy) + (dx - curX) * 5;
            if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                // Only customers inside a 45-degree cone qualify (|dy| <= dx). From (4,4), a
                // customer at (5,8) is left out because 4 > 1.
                if (dx > curX && score < bestScore && Math.abs(curY - dy) <= dx - curX) {
                    bestScore = score;
                    nearest = i;
                }
            }
        }

        // Runs only when the cone was empty, so bestScore is still 99999. It takes whichever
        // qualifying customer is closest horizontally anywhere to the right, and dy here holds
        // that horizontal distance.
        if (nearest == -1) {
            for (i = 0; i < this.customerCount; ++i) {
                customer = this.customers[i];
                dx = customer.getFixedX() >> 12;
                dy = dx - curX;
                if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                    if (dx > curX && dy < bestScore) {
                        bestScore = dy;
                        nearest = i;
                    }
                }
            }
        }

        if (nearest == -1) {
            nearest = index;
        }

        return nearest;
    }

    /**
     * Mirror of findCustomerRight toward smaller x. The cone is |dy| <= selX - cx, and the
     * fallback picks the smallest horizontal gap.
     */
    public final int findCustomerLeft(int index, boolean excludeWaiting, boolean atStationOnly, boolean readyOnly) {
        int bestIndex = -1;
        int bestScore = 99999;
        Customer selected = this.customers[index];
        int selX = selected.getFixedX() >> 12;
        int selY = selected.getFixedY() >> 12;

        int i;
        Customer customer;
        int cx;
        int cy;
        int score;
        for (i = 0; i < this.customerCount; ++i) {
            customer = this.customers[i];
            cx = customer.getFixedX() >> 12;
            cy = customer.getFixedY() >> 12;
            score = Math.abs(selY - cy) + (selX - cx) * 5;
            if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                if (cx < selX && score < bestScore && Math.abs(selY - cy) <= selX - cx) {
                    bestScore = score;
                    bestIndex = i;
                }
            }
        }

        if (bestIndex == -1) {
            for (i = 0; i < this.customerCount; ++i) {
                customer = this.customers[i];
                cx = customer.getFixedX() >> 12;
                cy = selX - cx;
                if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                    if (cx < selX && cy < bestScore) {
                        bestScore = cy;
                        bestIndex = i;
                    }
                }
            }
        }

        if (bestIndex == -1) {
            bestIndex = index;
        }

        return bestIndex;
    }

    /**
     * Same scheme as findCustomerRight with the axes swapped. Candidates must have a larger y, and
     * vertical distance is the one weighted by five.
     */
    public final int findCustomerDown(int index, boolean excludeWaiting, boolean atStationOnly, boolean readyOnly) {
        int result = -1;
        int minCost = 99999;
        Customer origin = this.customers[index];
        int curX = origin.getFixedX() >> 12;
        int curY = origin.getFixedY() >> 12;

        int i;
        for (i = 0; i < this.customerCount; ++i) {
            Customer customer = this.customers[i];
            int xpos = customer.getFixedX() >> 12;
            int ypos = customer.getFixedY() >> 12;
            int cost = Math.abs(curX - xpos) + (ypos - curY) * 5;
            if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                if (ypos > curY && cost < minCost && Math.abs(curX - xpos) <= ypos - curY) {
                    minCost = cost;
                    result = i;
                }
            }
        }

        // Fallback when the downward cone is empty: the customer with the smallest positive
        // vertical gap, whatever its x.
        if (result == -1) {
            for (i = 0; i < this.customerCount; ++i) {
                Customer customer = this.customers[i];
                int pos = customer.getFixedY() >> 12;
                int cost = pos - curY;
                if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                    if (pos > curY && cost < minCost) {
                        minCost = cost;
                        result = i;
                    }
                }
            }
        }

        if (result == -1) {
            result = index;
        }

        return result;
    }

    /**
     * Same scheme toward smaller y. The cone is |dx| <= curY - ypos, and the fallback picks the
     * smallest upward gap.
     */
    public final int findCustomerUp(int index, boolean excludeWaiting, boolean atStationOnly, boolean readyOnly) {
        int result = -1;
        int minCost = 99999;
        Customer origin = this.customers[index];
        int curX = origin.getFixedX() >> 12;
        int curY = origin.getFixedY() >> 12;

        int i;
        for (i = 0; i < this.customerCount; ++i) {
            Customer customer = this.customers[i];
            int xpos = customer.getFixedX() >> 12;
            int ypos = customer.getFixedY() >> 12;
            int cost = Math.abs(curX - xpos) + (curY - ypos) * 5;
            if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                if (ypos < curY && cost < minCost && Math.abs(curX - xpos) <= curY - ypos) {
                    minCost = cost;
                    result = i;
                }
            }
        }

        if (result == -1) {
            for (i = 0; i < this.customerCount; ++i) {
                Customer customer = this.customers[i];
                int pos = customer.getFixedY() >> 12;
                int cost = curY - pos;
                if (customer != null && customer.isActive() && (!excludeWaiting || !customer.isWaiting()) && (!atStationOnly || this.customers[i].isAtStation()) && (!readyOnly || customer.isReady())) {
                    if (pos < curY && cost < minCost) {
                        minCost = cost;
                        result = i;
                    }
                }
            }
        }

        if (result == -1) {
            result = index;
        }

        return result;
    }

    /**
     * Ignores indices outside the live range. Otherwise it shifts later customers down one slot to
     * close the gap.
     */
    public final void removeCustomer(int index) {
        if (index < this.customerCount && index < this.customers.length && index >= 0 && this.customerCount > 0) {
            if (this.customers[index] != null) {
                this.customers[index].detach();
                this.customers[index] = null;
            }

            // Copying stops at slot 62 so index + 1 stays inside the 64-slot array.
            for (; index < Math.min(this.customerCount, 63); ++index) {
                this.customers[index] = this.customers[index + 1];
            }

            --this.customerCount;
            // Keeps the selection inside the live range. With three customers and slot 2 selected,
            // removing one leaves the selection at 1.
            if (this.selectedCustomer >= this.customerCount && this.selectedCustomer > 0) {
                --this.selectedCustomer;
            }
            // Empties the slot just past the new count. With a full array of 64 the shift leaves
            // the last customer there.
            if (this.customers[this.customerCount] != null) {
                this.customers[this.customerCount].detach();
                this.customers[this.customerCount] = null;
            }

            // Re-sorting with clone true keeps selectedCustomer on the same customer while the
            // order is restored.
            this.sortByHeight(this.customers, true);
        }
    }

    private void setCellValue(int x, int y, int value) {
        // Clamps to 0..255, so 300 is stored as 255. The mask -256 is ~0xFF and clears only the
        // value byte.
        int mask = Math.min(255, Math.max(0, value));
        this.cellData[x][y] &= -256;
        this.cellData[x][y] |= mask;
        this.cellData[x][y] |= (FLAG_SOLID);
    }

    public final int getCellValue(int x, int y) {
        return this.cellData[x][y] & 255;
    }

    private void setCellTag(int x, int y, int tag) {
        int mask = Math.min(255, Math.max(0, tag)) << 8;
        // -65281 is ~0xFF00 and clears only the tag byte before the clamped tag is ORed in.
        this.cellData[x][y] &= -65281;
        this.cellData[x][y] |= mask;
        this.cellData[x][y] |= (FLAG_SOLID);
    }

    public final int getCellTag(int x, int y) {
        return this.cellData[x][y] >> 8 & 255;
    }

    /**
     * Counts down max over qualifying entries, where qualifying means cellData[i][0] is flagged
     * and free. The count wraps around the ten entries as often as needed. With qualifying entries
     * 2 and 7 and max = 2, it visits 2, 7, then 2 again and returns 2.
     */
    public final int pickRandomMovePoint() {
        int max = FixedMath2.nextRandom(10);
        int index = -1;

        while (max >= 0) {
            for (int i = 0; i < 10; ++i) {
                if ((this.cellData[i][0] & FLAG_SOLID) != 0 && this.isCellFree(i, 0)) {
                    index = i;
                    --max;
                    if (max < 0) {
                        i = 11;
                    }
                }
            }

            // If a full pass finds no qualifying entry, the loop ends and -1 is returned, so the
            // scan cannot spin forever.
            if (index == -1) {
                max = -1;
                System.out.println("WARNING: There is no available customer movement point");
            }
        }

        return index;
    }

    public final void extendRows() {
        for (int row = 0; row < 10; ++row) {
            byte lastCol;
            int col;
            // For each row whose column 0 is flagged, lastCol becomes one past the highest flagged
            // column among 0 to 8. Column 0's value and tag are copied there, which also flags
            // that cell. Flags at columns 0, 1 and 2 put the copy in column 3.
            if ((this.cellData[row][0] & FLAG_SOLID) != 0) {
                for (lastCol = 0, col = 0; col < 9; ++col) {
                    if ((this.cellData[row][col] & FLAG_SOLID) != 0) {
                        lastCol = (byte) (col + 1);
                    }
                }

                this.setCellValue(row, lastCol, this.getCellValue(row, 0));
                this.setCellTag(row, lastCol, this.getCellTag(row, 0));
            }
        }

    }

    /**
     * Returns the first flagged, free entry after y in column x, or -1 if there is none. yy = 11
     * ends the scan early.
     */
    public final int findNextFreeCell(int x, int y) {
        int result = -1;

        for (int yy = y + 1; yy < 10; ++yy) {
            if ((this.cellData[x][yy] & FLAG_SOLID) != 0 && this.isCellFree(x, yy)) {
                result = yy;
                yy = 11;
            }
        }

        return result;
    }

    /**
     * Treats the cell's value and tag as a tile position. A position TileMap reports solid is
     * never free. Otherwise it is free only inside the rectangle of a station that is both
     * allocated and open, with the right and bottom edges excluded.
     */
    public final boolean isCellFree(int x, int y) {
        int value = this.getCellValue(x, y);
        int tag = this.getCellTag(x, y);
        if (TileMap.isSolid(value, tag)) {
            return false;
        } else {
            for (int i = 0; i < 10; ++i) {
                int height;
                int width;
                int top;
                int left;
                if ((this.stationData[i][0] & 1) != 0
                        && (this.stationData[i][0] & 2) != 0
                        && value >= (left = this.getStationRectField(i, 0))
                        && value < left + (width = this.getStationRectField(i, 16))
                        && tag >= (top = this.getStationRectField(i, 8))
                        && tag < top + (height = this.getStationRectField(i, 24))) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Marks the first unused station slot as used (the last slot if all are taken) and returns its index.
     */
    private int allocateStation(boolean isSelectionQueue) {
        // Defaults to slot 9, so when all ten are allocated, the last slot is handed out again.
        int index = 9;

        for (int i = 0; i < 10; ++i) {
            if ((this.stationData[i][0] & 2) == 0) {
                index = i;
                i = 11;
            }
        }

        this.stationData[index][0] |= 2;
        return index;
    }

    public final void setStationType(int index, int type) {
        // Type occupies bits 4 to 7; -241 is ~0xF0.
        int mask = Math.min(15, Math.max(0, type)) << 4;
        this.stationData[index][0] &= -241;
        this.stationData[index][0] |= mask;
    }

    public final void setStationCapacity(int index, int capacity) {
        // Capacity occupies bits 8 to 11; -3841 is ~0xF00.
        int mask = Math.min(15, Math.max(0, capacity)) << 8;
        this.stationData[index][0] &= -3841;
        this.stationData[index][0] |= mask;
    }

    private void setStationRectField(int index, int value, int shift) {
        int mask = Math.min(255, Math.max(0, value)) << shift;
        // The shift picks which byte of word 1 to replace. The others are kept by clearing only
        // 255 << shift.
        this.stationData[index][1] &= ~(255 << shift);
        this.stationData[index][1] |= mask;
    }

    public final int getStationRectField(int index, int shift) {
        // The & 255 keeps shift 24 correct, because >> drags the sign bit down when the top byte
        // is 128 or more.
        return this.stationData[index][1] >> shift & 255;
    }

    /**
     * Visits all ten slots, allocated or not.
     */
    public final void updateStations(int arg) {
        for (int i = 0; i < 10; ++i) {
            int left;
            int top;
            int width;
            int height;
            // Type 0 opens the station. It highlights its tiles and calls attach() on every
            // customer whose integer position lies in the rectangle, with bounds that include
            // left+width and top+height.
            if ((this.stationData[i][0] >> 4 & 15) == 0) {
                this.stationData[i][0] |= 1;
                left = this.getStationRectField(i, 0);
                top = this.getStationRectField(i, 8);
                width = this.getStationRectField(i, 16);
                height = this.getStationRectField(i, 24);

                for (int x = left; x < left + width; ++x) {
                    for (int y = top; y < top + height; ++y) {
                        TileMap.setHighlighted(x, y, true);
                    }
                }

                for (int j = 0; j < this.customers.length; ++j) {
                    if (this.customers[j] != null && this.customers[j].getFixedX() >> 12 <= left + width && this.customers[j].getFixedX() >> 12 >= left && this.customers[j].getFixedY() >> 12 <= top + height && this.customers[j].getFixedY() >> 12 >= top) {
                        this.customers[j].attach();
                    }
                }
            }

            // Capacity 0 closes the station and reverses the step above. A slot with type 0 and
            // capacity 0, such as an all-zero unallocated one, is opened and then closed in the
            // same pass.
            if ((this.stationData[i][0] >> 8 & 15) == 0) {
                this.stationData[i][0] &= -2;
                left = this.getStationRectField(i, 0);
                top = this.getStationRectField(i, 8);
                width = this.getStationRectField(i, 16);
                height = this.getStationRectField(i, 24);

                for (int j = 0; j < this.customers.length; ++j) {
                    if (this.customers[j] != null && this.customers[j].getFixedX() >> 12 <= left + width && this.customers[j].getFixedX() >> 12 >= left && this.customers[j].getFixedY() >> 12 <= top + height && this.customers[j].getFixedY() >> 12 >= top) {
                        this.customers[j].detach();
                    }
                }

                for (int x = left; x < left + width; ++x) {
                    for (int y = top; y < top + height; ++y) {
                        TileMap.setHighlighted(x, y, false);
                    }
                }
            }
        }

    }

    /**
     * Gives the index of value {@code v} in {@code GameTables.difficultyOption}.
     * @param v value to find
     * @return index of value {@code v} or (-1) if it is not present
     */
    public static int findIndexOfValue(int v) {
        // Linear scan; the first matching index wins.
        for (int i = 0; i < GameTables.difficultyOption.length; i++) {
            if (GameTables.difficultyOption[i] == v) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Interpolates between 4096 and the table value picked by {@code selectedOption},
     * using the difficulty setting on a 0..100 scale.
     *
     * @param selectedOption option selecting the table value
     * @return interpolated factor
     */
    public static int getOptionFactor(int selectedOption) {
        final int ceil = 4096;
        int floor = ceil;

        // An option outside 0 to 3 keeps floor at 4096, so both ends of the interpolation are
        // equal and difficulty has no effect.
        if (selectedOption == 1) {
            floor = GameTables.speedFactor;
        } else if (selectedOption == 2) {
            floor = GameTables.rewardFactor;
        } else if (selectedOption == 0) {
            floor = GameTables.option0Factor;
        } else if (selectedOption == 3) {
            floor = GameTables.option3Factor;
        }

        return FixedMath2.lerp(ceil, floor, Settings.getDifficulty(), 0, 100);
    }

    /**
     * Starts level lvl of building party in city (pack 4 << 16 | city, level party * 4 + lvl): the saved
     * stages and idle marks of the city's customers come back, the open stations take their customers.
     */
    public final void start(int city, int party, int lvl) throws IOException {
        // Allocated before loadLevel because loadLevel writes customers, cells and stations into
        // these arrays.
        this.customers = new Customer[64];
        this.cellData = new int[10][10];
        this.stationData = new int[10][2];
        this.units = new Unit[64];
        ActionQueue.queue.removeAllElements();
        // For example, city 3 reads resource 0x40003, and party 2, level 1 picks level entry 9 in
        // that file.
        this.loadLevel(new DataInputStream(new ByteArrayInputStream(Device.readResource(4 << 16 | city))), party * 4 + lvl);
        byte[] saved = Device.readRecord("rmslevel" + city);

        // Restores only as many entries as both the record and the loaded level have. Each entry
        // applies only where the saved type equals the type at the same index, so a record from a
        // different layout is partly ignored.
        for (int i = 0; saved != null && i < (saved.length - 1) / 5 && i < this.customerCount; ++i) {
            if (saved[i * 5 + 1] == this.customers[i].getType()) {
                TileMap.placeObject(saved[i * 5 + 2], saved[i * 5 + 3], this.customers[i]);
                this.customers[i].restore(saved[i * 5 + 4], saved[i * 5 + 5] == 1);
            }
        }

        this.updateStations(0);
        // The table stores seconds; timeLimit is kept in milliseconds.
        this.timeLimit = GameTables.levelTable[city][party][lvl][0] * 1000;
        this.playTime = 0;
        // Phase 0 is set before selectCustomer(0), so the selection sound for phase 0 plays.
        this.phase = 0;
        this.selectedCustomer = 0;
        PlayerStats.enterLevel(city, party, lvl);
        if (city == 7) {
            PlayerStats.startBonus(CityScreen.getDisplayOffset());
        }
        WaveSpawner.init(city, party, lvl);
        WaveSpawner.enableSpawning();
        MapRenderer.resetCamera();
        // Guards selectCustomer, which reads customers[0] unconditionally.
        if (this.customerCount > 0) {
            this.selectCustomer(0);
        }
        Device.clearSoftkeys();
        this.setPhaseSoftkeys();
    }

    /**
     * One frame of the level; true once it is over: its time (in the special mode the bonus timer) has
     * run out and every unit has left. A modal popup stops the level.
     */
    public final boolean update(int dt) {
        // While a popup is open, only the popup ticks. playTime does not grow, so the level clock
        // stands still.
        if (MenuPanel.visible) {
            MenuPanel.tick(dt);
            return false;
        }
        this.playTime += dt;
        WaveSpawner.update(dt, this.units, this);

        for (int i = 0; i < this.units.length; ++i) {
            Unit unit = this.units[i];
            if (unit != null) {
                unit.update(dt, this.units);
                // a walking unit visits a woken customer of an open station it passes within two tiles of
                int c = this.findNearestCustomer(unit.getFixedX(), unit.getFixedY(), true, true);
                if (c >= 0 && unit.getActivity() == 1 && !unit.isAttached() && !unit.isBlocked() && !unit.isStuck() && !unit.contains(this.customers[c])
                        && Math.abs(this.customers[c].getFixedX() - unit.getFixedX()) + Math.abs(this.customers[c].getFixedY() - unit.getFixedY()) <= 2 << 12) {
                    unit.setPending(1, this.customers[c], 0);
                }
            }
        }
        for (int i = 0; i < this.customerCount; ++i) {
            this.customers[i].advance(dt);
        }
        for (int i = 0; i < this.obstacles.length; ++i) {
            this.obstacles[i].advance(dt);
        }
        // One queued action is dispatched per frame.
        ActionQueue.dispatchNext();
        // Keeps units ordered by Y, with null slots left alone by the sort.
        this.sortByHeight(this.units, false);
        MapRenderer.updateCamera(dt, 1);

        // Time is up in city 7 when the bonus reaches 0, and elsewhere when playTime reaches
        // timeLimit. Units are cleared only while spawning is still enabled.
        if (WaveSpawner.isEnabled() && (CityScreen.getCurrentCity() == 7 ? PlayerStats.getBonus() == 0 : this.playTime >= this.timeLimit)) {
            WaveSpawner.clearUnits(this.units);
        }
        // The level ends only after spawning is disabled and allUnitsDead reports true. Progress
        // and the customer record are saved first, under the current city's slot.
        if (!WaveSpawner.isEnabled() && WaveSpawner.allUnitsDead(this.units)) {
            PlayerStats.saveProgress();
            this.saveLevel(CityScreen.getCurrentCity());
            Device.clearSoftkeys();
            return true;
        }
        return false;
    }

    /**
     * The map, the bars with score / target and the seconds left (the bonus timer in the special mode), a popup.
     */
    public final void paint(Graphics g) {
        // Draw order sets layering: the map first, then the top and bottom panels, the text, and
        // the popup last on top.
        MapRenderer.render(g, this.customers, this.units, this.obstacles);
        g.drawImage(Hud.panels[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Hud.panels[3], 0, displayHeight, Graphics.BOTTOM | Graphics.LEFT);
        // City 7 shows the bonus value as it is. Elsewhere the remaining milliseconds are clamped
        // at 0 and truncated to whole seconds, so 500 ms left shows 0.
        int left = CityScreen.getCurrentCity() == 7 ? PlayerStats.getBonus() : Math.max(0, this.timeLimit - this.playTime) / 1000;
        smallFont.drawString(g, PlayerStats.getScore(true) + "/" + PlayerStats.levelTarget + "   " + left, displayWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        if (MenuPanel.visible) {
            MenuPanel.paint(g);
        }
    }

    /**
     * Keys 2/4/6/8 select a customer, 5 wakes the selected customer or sends it idle; softkey 9 shows the
     * help, softkey 1 closes a popup (the kind 7 hint only once).
     */
    public final void handleInput(int key, int type) {
        if (MenuPanel.visible) {
            // The popup sees every key first. A type 3 key 1 then also closes it and restores
            // phase 0 softkeys.
            MenuPanel.onKey(key, type);
            if (type == 3 && key == 1) {
                MenuPanel.visible = false;
                if (this.phase == 12) {
                    CityScreen.addUnlock(262144, true);
                }
                this.phase = 0;
                Device.clearSoftkeys();
                this.setPhaseSoftkeys();
            }
        } else if (type == 3 && key == 9) {
            this.phase = 8;
            CityScreen.showHelp();
        } else if (type == 0 && this.customerCount > 0) {
            int action = Device.keyToAction(key);
            if (action == Canvas.KEY_NUM4) {
                this.selectCustomer(this.findCustomerLeft(this.selectedCustomer, false, false, false));
            } else if (action == Canvas.KEY_NUM6) {
                this.selectCustomer(this.findCustomerRight(this.selectedCustomer, false, false, false));
            } else if (action == Canvas.KEY_NUM2) {
                this.selectCustomer(this.findCustomerUp(this.selectedCustomer, false, false, false));
            } else if (action == Canvas.KEY_NUM8) {
                this.selectCustomer(this.findCustomerDown(this.selectedCustomer, false, false, false));
            } else if (action == Canvas.KEY_NUM5) {
                // Passes the opposite of isWaiting() to setIdle.
                this.customers[this.selectedCustomer].setIdle(!this.customers[this.selectedCustomer].isWaiting());
            }
        }
    }

    /**
     * A tap on a customer selects it, a tap on the selected customer acts as key 5.
     */
    public final void handlePointer(int x, int y, int type) {
        if (MenuPanel.visible) {
            MenuPanel.onPointer(x, y, type);
        } else if (type == 0) {
            // Adds the map scroll to the screen point and converts it to the fixed-point scale of
            // customer positions. It does so by dividing by the integer part of
            // MapRenderer.FIXED_TILE_SIZE.
            int fx = (x + MapRenderer.getOffsetX() << 12) / (MapRenderer.FIXED_TILE_SIZE >> 12);
            int fy = (y + MapRenderer.getOffsetY() << 12) / (MapRenderer.FIXED_TILE_SIZE >> 12);
            int c = this.findNearestCustomer(fx, fy, false, false);
            // A tap counts only when it lands within less than one unit (1 << 12) of the nearest
            // customer. findNearestCustomer skips type 5, so those customers cannot be tapped.
            if (c >= 0 && Math.abs(this.customers[c].getFixedX() - fx) + Math.abs(this.customers[c].getFixedY() - fy) < 1 << 12) {
                if (c == this.selectedCustomer) {
                    // Reuses the key path by sending a type 0 KEY_NUM5 press through handleInput.
                    this.handleInput(Canvas.KEY_NUM5, 0);
                } else {
                    this.selectCustomer(c);
                }
            }
        }
    }
}
