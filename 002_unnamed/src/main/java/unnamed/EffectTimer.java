/*
 * Keeps one timed effect in a 12-int index array plus six shorts per part, stored in slot 1 of a
 * two-slot SlotArray. init fills the index fields, setPart fills one part's six values, and
 * tickFrame and countdownReached are called each frame to advance two separate counters.
 */
package unnamed;

public final class EffectTimer extends SlotArray {

    public EffectTimer(int partCount) {
        super(2);
        this.indexes = new int[12];
        // At least one part is always allocated, so getKeyframes never returns an empty array.
        if (partCount < 1) {
            partCount = 1;
        }

        this.set(1, new short[partCount * 6]);
        this.indexes[10] = 1;
    }

    public final int tickFrame() {
        // Index 6 holds init's spawnCount. The state becomes 2 once the count reaches zero, or
        // else moves from 0 to 1, so the value returned is 1 or 2.
        this.indexes[6]--;
        if (this.indexes[6] <= 0) {
            this.indexes[0] = 2;
        } else if (this.indexes[0] == 0) {
            this.indexes[0] = 1;
        }

        return this.indexes[0];
    }

    public final boolean countdownReached() {
        this.indexes[8]--;
        if (this.indexes[8] <= 0) {
            // The counter reloads from the period in index 7 and reports true once per period.
            this.indexes[8] = this.indexes[7];
            return true;
        } else {
            return false;
        }
    }

    public final void init(int actorType, int x, int y, int param, int span, int spawnCount, int interval, int targetArg, int partCount) {
        // An interval of 255 selects a 1275 period whose first countdown is half that, 637 after
        // integer division.
        boolean hasCustomDuration = interval == 255;
        this.indexes[0] = 0;
        this.indexes[1] = actorType;
        this.indexes[2] = x;
        this.indexes[3] = y;
        this.indexes[4] = param;
        this.indexes[5] = this.indexes[2] + FixedMath.fromInt(span * 4);
        this.indexes[6] = spawnCount;
        this.indexes[7] = hasCustomDuration ? 1275 : interval;
        this.indexes[8] = hasCustomDuration ? this.indexes[7] / 2 : this.indexes[7];
        this.indexes[9] = targetArg;
        this.indexes[10] = 1;
        this.indexes[11] = partCount;
    }

    public final void setPart(byte particleIndex, short startLeft, short startTop, short startWidth, short startHeight, short velocityX, short velocityY) {
        // Each part takes six shorts starting at particleIndex*6, so the index must be below the
        // partCount given to the constructor.
        getKeyframes()[particleIndex * 6 + 0] = startLeft;
        getKeyframes()[particleIndex * 6 + 1] = startTop;
        getKeyframes()[particleIndex * 6 + 2] = startWidth;
        getKeyframes()[particleIndex * 6 + 3] = startHeight;
        getKeyframes()[particleIndex * 6 + 4] = velocityX;
        getKeyframes()[particleIndex * 6 + 5] = velocityY;
    }

    public final short[] getKeyframes() {
        return (short[]) this.get(1);
    }
}
