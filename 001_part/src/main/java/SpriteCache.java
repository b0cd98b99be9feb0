/*
 * Keeps static caches of decoded images and sprite players, together with the decoders that fill
 * them. Images sit in a Vector indexed by slot, with parallel arrays for key, palette mode, scale
 * and lock count. cacheImage finds or reserves a slot and either decodes at once or queues a
 * request; processNextEvent then handles one queued request per call. applySpriteDelta raises or
 * lowers the lock counts of the images and players that a sprite's frames refer to, releaseUnused
 * frees images left at zero locks, and acquireSlot shares one SpritePlayer per sprite key.
 * loadPalettes must run before any paletted image is decoded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache {

    /**
     * Holds an Image or null per slot; its size is the number of slots in use, and the parallel
     * arrays must stay at least that long.
     */
    private static Vector  images        = new Vector(532, 532);
    /**
     * Number of holders per image slot; only slots at zero are cleared by releaseUnused.
     */
    private static short[] imageLocks    = new short[ 532];
    /**
     * Resource key per slot; -1 marks a freed slot that cacheImage can reuse.
     */
    private static int[]   imageKeys      = new int[532];
    private static byte[]  imageModes    = new byte[532];
    /**
     * Scale key per slot, (scale - 1) << 8, so one resource at two scales occupies two slots.
     */
    private static short[] imageScales   = new short[532];
    /**
     * Opaque ARGB colours per palette, selected by the image mode.
     */
    private static int[][] palettes;
    // pending decode requests, five ints each: slot, key, mode, flip, scale
    private static int[]   events;
    /**
     * Index of the next queued request; the Sprite constructor and loadSprite also reset it.
     */
    private static int playIndex;
    private static int eventCount;
    /**
     * SpritePlayer per slot, with slotLocks and slotKeys in parallel; all three are created lazily
     * by acquireSlot.
     */
    private static Vector slots;
    private static short[] slotLocks;
    private static int[]   slotKeys;
    /**
     * Scratch buffer for fillEllipse holding the half-width of each row, or -1 for an empty row.
     */
    private static int[]   rowSpans;
    /**
     * The fixed index resource lists one big-endian four-byte resource id per palette, and each
     * palette resource holds three-byte RGB entries. OR with -16777216 sets full alpha, so the
     * bytes 0x12, 0x34, 0x56 become 0xFF123456.
     */
    public static void loadPalettes() {
        byte[] index = Device.readResource(393482);
        // Four bytes per id; any trailing bytes are ignored.
        int paletteCount = index.length >> 2;
        palettes = new int[paletteCount][];
        int pos = 0;
        for (int palette = 0; palette < paletteCount; palette++) {
            int resourceId = index[pos++] << 24 | (index[pos++] & 255) << 16 | (index[pos++] & 255) << 8 | index[pos++] & 255;
            byte[] rgb = Device.readResource(resourceId);
            int colorCount = rgb.length / 3;
            palettes[palette] = new int[colorCount];
            while (--colorCount >= 0) {
                palettes[palette][colorCount] = (rgb[colorCount * 3] << 16 | (rgb[colorCount * 3 + 1] & 255) << 8 | rgb[colorCount * 3 + 2] & 255) | -16777216;
            }
            // entry 0 is transparent
            palettes[palette][0] = 0;
        }
    }
    public static void resetPlayIndex() { playIndex = 0; }
    /**
     * Both overloads reset the play index and build a Sprite with keepPlayIndex false.
     */
    public static Sprite loadSprite(int id, boolean flag) { playIndex = 0; return new Sprite(id, false); }
    public static Sprite loadSprite(int id) { return loadSprite(id, false); }
    public static Sprite[] loadSprites(int[] ids) {
        Sprite[] sprites = new Sprite[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sprites[i] = loadSprite(ids[i], false);
        }
        return sprites;
    }
    /**
     * Header byte 0 holds a scale step in its high nibble, bytes 1 to 4 hold the big-endian key of
     * the pixel resource, and byte 5 holds the mode. A step of 0 gives scale 1024, which is native
     * size, and a step of 1 doubles the size; an id of -1 returns null.
     */
    public static Image loadImage(int id) {
        Image image = null;
        if (id != -1) {
            byte[] header = Device.readResource(id);
            int scaleStep = (header[0] & 255) >> 4;
            image = decodeImage(header[1] << 24 | (header[2] & 255) << 16 | (header[3] & 255) << 8 | header[4] & 255, header[5] & 255, 0, 1024 * (scaleStep + 1));
        }
        return image;
    }
    /**
     * scale is in whole units, where 1 is native size; result[0] receives the slot and result[1]
     * the tag. Lookup order is an exact match, then a freed slot, then a new slot appended at the
     * end.
     */
    public static void cacheImage(int key, int mode, int tag, int scale, boolean immediate, int[] result) {
        result[1] = 0;
        // Scale 1 gives key 0 and scale 2 gives 256, so a lookup must use the same scale that
        // filled the slot.
        int scaleKey = (scale - 1) << 8;
        int found;
        if ((found = findImage(key, mode, scaleKey)) == -1) {
            int slot;
            if ((slot = findImage(-1, 0, 0)) == -1) {
                // The Vector grows by itself, but the parallel arrays double when the slot count
                // reaches their length.
                if ((slot = images.size()) == imageKeys.length) {
                    int[] newKeys = new int[slot << 1];
                    byte[] newModes = new byte[slot << 1];
                    short[] newLocks = new short[slot << 1];
                    short[] newScales = new short[slot << 1];
                    System.arraycopy(imageKeys, 0, newKeys, 0, slot);
                    System.arraycopy(imageModes, 0, newModes, 0, slot);
                    System.arraycopy(imageLocks, 0, newLocks, 0, slot);
                    System.arraycopy(imageScales, 0, newScales, 0, slot);
                    imageKeys = newKeys;
                    imageModes = newModes;
                    imageLocks = newLocks;
                    imageScales = newScales;
                }
                imageLocks[slot] = 0;
            }
            imageKeys[slot] = key;
            imageModes[slot] = (byte) mode;
            imageScales[slot] = (short) scaleKey;
            // Appends a null placeholder so that the later setElementAt has a valid index.
            if (slot == images.size()) {
                images.addElement(null);
            }
            // Immediate requests decode now; otherwise the slot is reserved with a null image and
            // a five-int request is queued.
            if (immediate) {
                images.setElementAt(decodeImage(key, mode, 0, scale << 10), slot);
            } else {
                if (events == null) {
                    // Room for 532 five-int requests at first, doubled whenever it fills.
                    events = new int[2660];
                }
                int pos;
                if ((pos = eventCount * 5) == events.length) {
                    int[] grown = new int[events.length << 1];
                    System.arraycopy(events, 0, grown, 0, pos);
                    events = grown;
                }
                events[pos] = slot;
                events[pos + 1] = key;
                events[pos + 2] = mode;
                // Queued requests always carry flip 0.
                events[pos + 3] = 0;
                events[pos + 4] = scale;
                eventCount++;
                // keep the queue sorted by key
                for (; pos > 0 && events[pos + 1] < events[pos + 1 - 5]; pos -= 5) {
                    int remaining = 5;
                    int prev = pos - 5;
                    int cur = pos;
                    while (--remaining >= 0) {
                        int tmp = events[cur];
                        events[cur] = events[prev];
                        events[prev] = tmp;
                        cur++;
                        prev++;
                    }
                }
            }
            result[0] = slot;
            result[1] = tag;
            return;
        }
        // A cache hit returns the existing slot without decoding or queuing.
        result[0] = found;
        result[1] = tag;
    }
    public static int getEventCount() { return eventCount; }
    /**
     * Requires a non-empty queue. The decode is skipped when the slot already holds an image;
     * after the last request, the queue array is dropped and both counters return to zero.
     */
    public static void processNextEvent() {
        int pos = playIndex * 5;
        int slot;
        if (getImage(slot = events[pos++]) == null) {
            int key = events[pos++];
            int mode = events[pos++];
            int flip = events[pos++];
            int scale = events[pos];
            images.setElementAt(decodeImage(key, mode, flip, scale << 10), slot);
        }
        if (++playIndex == eventCount) {
            events = null;
            playIndex = 0;
            eventCount = 0;
        }
    }
    /**
     * Mode 253 delegates to Device.createImage. Mode 254 reads three-byte RGB and mode 255
     * four-byte RGBA, both after a two-byte header; any other mode is a palette index per byte
     * after a ten-byte header. The width comes from the first two bytes, the row count from the
     * data length, and scale is in 1024ths.
     */
    private static Image decodeImage(int key, int mode, int flip, int scale) {
        if (mode == 253) {
            return Device.createImage(key);
        }
        int format = -1;
        int rows;
        int header = 0;
        int[] palette = null;
        byte[] data = Device.readResource(key);
        int width = data[0] << 8 | data[1] & 255;
        if (mode == 254 || mode == 255) {
            format = mode;
            header = 2;
            if (mode == 254) {
                // Width 10 with 62 bytes gives 60 / 10 / 3 = 2 rows.
                rows = (data.length - 2) / width / 3;
            } else {
                // The shift applies after the division: width 4 with 34 bytes gives 32 / 4 = 8,
                // then 8 >> 2 = 2 rows.
                rows = (data.length - 2) / width >> 2;
            }
        } else {
            header = 10;
            rows = (data.length - 10) / width;
            palette = palettes[mode];
        }
        int bytesPerPixel = ((format == -1) ? 1 : (format == 254) ? 3 : 4);
        int[] pixels = new int[scaleDimension(width, scale) * scaleDimension(rows, scale)];
        int out = 0;
        for (int y = 0; y < scaleDimension(rows, scale); y++) {
            int srcY = y;
            // Nearest-neighbour sampling: at scale 2048, which is double size, output row 5 reads
            // source row 2.
            if (scale != 1024) {
                srcY = srcY * 1024 / scale;
            }
            int rowStart = srcY * (width * bytesPerPixel) + header;
            // Fast path for unscaled paletted rows, copied straight through the palette.
            if (format == -1 && scale == 1024) {
                int x = scaleDimension(width, scale);
                int src = rowStart;
                while (--x >= 0) {
                    int color = palette[data[src++] & 255];
                    pixels[out++] = color;
                }
            } else {
                for (int x = 0; x < scaleDimension(width, scale); x++) {
                    int srcX = x;
                    if (scale != 1024) {
                        srcX = srcX * 1024 / scale;
                    }
                    int color;
                    if (format == -1) {
                        color = palette[data[rowStart + srcX] & 255];
                    } else {
                        int src = rowStart + srcX * bytesPerPixel;
                        int red = (data[src + 0] & 255) << 16;
                        int green = (data[src + 1] & 255) << 8;
                        int blue = data[src + 2] & 255;
                        if (format == 255) {
                            int alpha = (data[src + 3] & 255) << 24;
                            color = alpha | red | green | blue;
                        } else {
                            color = -16777216 | red | green | blue;
                        }
                    }
                    pixels[out++] = color;
                }
            }
        }
        // When bits 0 and 1 are both set, the image is rotated 180 degrees; bit 0 alone mirrors
        // each row; any other non-zero flip turns the image upside down.
        if (flip != 0) {
            if ((flip & 3) == 3) {
                // rotate by 180 degrees
                int front = 0;
                int total =  scaleDimension(width, scale) *  scaleDimension(rows, scale);
                int half = total >> 1;
                int back = total - 1;
                // Swaps from both ends toward the middle; for 5 pixels this swaps 0 with 4, 1 with
                // 3, and 2 with itself.
                while (back >= half) {
                    int tmp = pixels[back];
                    pixels[back--] = pixels[front];
                    pixels[front++] = tmp;
                }
            } else if ((flip & 1) != 0) {
                // mirror each row
                int halfWidth =  scaleDimension(width, scale) >> 1;
                int left = 0;
                int rowsLeft =  scaleDimension(rows, scale);
                while (--rowsLeft >= 0) {
                    int right = left +  scaleDimension(width, scale) - 1;
                    int rowMiddle = left + halfWidth;
                    while (left < rowMiddle) {
                        int tmp = pixels[left];
                        pixels[left++] = pixels[right];
                        pixels[right--] = tmp;
                    }
                    // Steps past the right half to the next row start: with width 5, left goes
                    // from 0 to 2 and then to 5.
                    left +=  scaleDimension(width, scale) - halfWidth;
                }
            } else {
                // flip rows top to bottom
                int lastRow = ( scaleDimension(rows, scale) - 1) *  scaleDimension(width, scale);
                int halfRows = ( scaleDimension(rows, scale) >> 1) *  scaleDimension(width, scale);
                int column =  scaleDimension(width, scale);
                // Swaps each column's top half with its bottom half; with an odd height, the
                // middle row stays in place.
                while (--column >= 0) {
                    int top = column;
                    int bottom = lastRow + column;
                    for (int end = top + halfRows; top < end; bottom -=  scaleDimension(width, scale)) {
                        int tmp = pixels[top];
                        pixels[top] = pixels[bottom];
                        pixels[bottom] = tmp;
                        top +=  scaleDimension(width, scale);
                    }
                }
            }
        }
        // Alpha is processed for every format except 254.
        return Image.createRGBImage(pixels,  scaleDimension(width, scale),  scaleDimension(rows, scale), format != 254);
    }
    /**
     * Size times scale in 1024ths, never below 1: size 10 at scale 512 gives 5, and size 1 at 512
     * gives 1 instead of 0.
     */
    private static int scaleDimension(int size, int scale) { int scaled = (size * scale) >> 10; return scaled > 0 ? scaled : 1; }
    /**
     * Command type 1 keeps an image slot at index 3, and its lock count is clamped at zero.
     * Command type 9 keeps a player slot at index 4; when that count reaches zero, the player is
     * released and the slot emptied for reuse by acquireSlot.
     */
    public static void applySpriteDelta(Sprite sprite, int delta) {
        if (sprite != null) {
            int frame = sprite.frames.length;
            while (--frame >= 0) {
                if (sprite.frameTypes[frame] != 255) {
                    int[][] commands = sprite.frames[frame].commands;
                    int count = commands.length;
                    while (--count >= 0) {
                        int[] command = commands[count];
                        switch (command[0]) {
                            case 1: {
                                int image = command[3];
                                int locks = imageLocks[image] + delta;
                                if (locks < 0) {
                                    locks = 0;
                                }
                                imageLocks[image] = (short) locks;
                                break;
                            }
                            case 9: {
                                int slot = command[4];
                                slotLocks[slot] = (short) (slotLocks[slot] + delta);
                                if (slotLocks[slot] <= 0) {
                                    slotLocks[slot] = 0;
                                    SpritePlayer player;
                                    if ((player = getSlot(slot)) != null) {
                                        player.release();
                                        slots.setElementAt(null, slot);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Searches from the highest slot down; a key of -1 matches any freed slot whatever its mode
     * and scale, and -1 is returned when nothing matches.
     */
    private static int findImage(int key, int mode, int scaleKey) {
        for (int slot = images.size(); --slot >= 0; ) {
            if (imageKeys[slot] == key && (key == -1 || (mode == (imageModes[slot] & 255) && scaleKey == imageScales[slot]))) {
                return slot;
            }
        }
        return -1;
    }
    /**
     * The radius comes from the larger dimension, and the other axis is scaled by a 16.16
     * fixed-point ratio. Width 20 and height 10 give radius 10 and scaleY 32768, which is one
     * half.
     */
    public static void fillEllipse(Graphics g, int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            int radius = width >> 1;
            int scaleX = 65536;
            int scaleY = (height << 16) / width;
            if (height > width) {
                radius = height >> 1;
                scaleX = (width << 16) / height;
                scaleY = 65536;
            }
            int rowCount = height + 1;
            if (rowSpans == null || rowCount > rowSpans.length) {
                // Reallocated with 20 percent headroom only when the buffer is too short.
                rowSpans = new int[rowCount * 12 / 10];
            }
            for (int row = 0; row < rowCount; row++) {
                rowSpans[row] = -1;
            }
            // midpoint circle, stretched to the ellipse by the fixed-point scales
            int error = 1 - radius;
            int stepX = 1;
            int stepY = -radius << 1;
            int dx = 0;
            int dy = radius;
            while (dx < dy) {
                if (error >= 0) {
                    dy--;
                    stepY += 2;
                    error += stepY;
                }
                dx++;
                stepX += 2;
                error += stepX;
                // Each octant point stores its half-width at its scaled row, and later points
                // overwrite earlier ones on the same row.
                rowSpans[((radius - dy) * scaleY) >> 16] = dx;
                rowSpans[((radius + dy) * scaleY) >> 16] = dx;
                rowSpans[((radius - dx) * scaleY) >> 16] = dy;
                rowSpans[((radius + dx) * scaleY) >> 16] = dy;
            }
            // The middle row always spans the full radius.
            rowSpans[(radius * scaleY) >> 16] = radius;
            // An odd width adds one pixel to each row's right edge.
            int odd = width & 1;
            for (int row = 0; row < height; row++) {
                int half;
                // Rows that no point mapped to stay -1 and are not drawn.
                if ((half = rowSpans[row]) != -1) {
                    // For width 20, the middle row has half-width 10, giving left 0 and a fill
                    // width of 20.
                    int left = ((radius - half) * scaleX) >> 16;
                    g.fillRect(x + left, y + row, (((radius + half) * scaleX) >> 16) + odd - left, 1);
                }
            }
        }
    }
    /**
     * Only unlocked slots that hold an image are freed; a queued slot whose image is still null
     * keeps its key.
     */
    public static void releaseUnused() {
        for (int slot = images.size(); --slot >= 0; ) {
            if ((imageLocks[slot] == 0) && (getImage(slot) != null)) {
                images.setElementAt(null, slot);
                imageKeys[slot] = -1;
            }
        }
    }
    /**
     * Returns the slot of a live player with the same key; otherwise it reuses the first empty
     * slot, or appends one, and loads the sprite into a new player. Lock counts are left to
     * applySpriteDelta.
     */
    public static int acquireSlot(int key) {
        if (slotKeys == null) {
            slotKeys = new int[532];
            slotLocks = new short[532];
            slots = new Vector(532);
        }
        int size = slots.size();
        for (int slot = 0; slot < size; slot++) {
            if ((key == slotKeys[slot]) && (getSlot(slot) != null)) {
                return slot;
            }
        }
        int free = 0;
        for (; free < size; free++) {
            if (getSlot(free) == null) {
                break;
            }
        }
        // free never exceeds size, so the arrays double only when the slot count has filled them.
        if (free >= slotKeys.length) {
            short[] locks = new short[slotKeys.length << 1];
            int[] keys = new int[slotKeys.length << 1];
            System.arraycopy(slotLocks, 0, locks, 0, slotLocks.length);
            System.arraycopy(slotKeys, 0, keys, 0, slotKeys.length);
            slotLocks = locks;
            slotKeys = keys;
        }
        if (free == size) {
            slots.addElement(null);
        }
        // A placeholder player marks the slot as taken while the sprite loads, and the key is
        // stored first, so a lookup for the same key during loading finds this slot.
        slots.setElementAt(new SpritePlayer(), free);
        slotKeys[free] = key;
        Sprite sprite = loadSprite(key, false);
        slots.setElementAt(new SpritePlayer(sprite), free);
        return free;
    }
    public static Image getImage(int slot) { return (Image) images.elementAt(slot); }
    public static SpritePlayer getSlot(int slot) { return (SpritePlayer) slots.elementAt(slot); }
    /**
     * Interpolates alpha, red, green and blue separately, with green kept in place by the 0xFF00
     * mask. From 0xFF000000 to 0xFF0000FF at step 1 of 2, the result is 0xFF00007F.
     */
    public static int blendColor(int from, int to, int step, int steps) { return (lerp(from >>> 24, to >>> 24, step, steps) << 24) | (lerp((from >> 16) & 255, (to >> 16) & 255, step, steps) << 16) | (lerp(from & 65280, to & 65280, step, steps) & 65280) | lerp(from & 255, to & 255, step, steps); }
    /**
     * Integer division truncates, so lerp(10, 20, 3, 4) is 10 + 30 / 4 = 17; steps of 0 throws
     * ArithmeticException.
     */
    public static int lerp(int from, int to, int step, int steps) { return from + ((to - from) *  step) / steps; }
}
