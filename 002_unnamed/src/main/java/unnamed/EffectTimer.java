package unnamed;

public final class EffectTimer extends SlotArray {

    public EffectTimer(int particleCount) {
        super(2);
        this.indexes = new int[12];
        if (particleCount < 1) {
            particleCount = 1;
        }

        this.set(1, new short[particleCount * 6]);
        this.indexes[10] = 1;
    }

    public final int tickFrame() {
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
            this.indexes[8] = this.indexes[7];
            return true;
        } else {
            return false;
        }
    }

    public final void init(int effectType, int targetHeight, int horizontalSpacing, int verticalSpacing, int count, int height, int maxDuration, int inactiveDuration, int extraControl) {
        boolean hasCustomDuration = maxDuration == 255;
        this.indexes[0] = 0;
        this.indexes[1] = effectType;
        this.indexes[2] = targetHeight;
        this.indexes[3] = horizontalSpacing;
        this.indexes[4] = verticalSpacing;
        this.indexes[5] = this.indexes[2] + FixedMath.fromInt(count * '\u0004');
        this.indexes[6] = height;
        this.indexes[7] = hasCustomDuration ? 1275 : maxDuration;
        this.indexes[8] = hasCustomDuration ? this.indexes[7] / 2 : this.indexes[7];
        this.indexes[9] = inactiveDuration;
        this.indexes[10] = 1;
        this.indexes[11] = extraControl;
    }

    public final void setPart(byte particleIndex, short startLeft, short startTop, short startWidth, short startHeight, short velocityX, short velocityY) {
        getKeyframes()[particleIndex * 6 + 0] = startLeft;
        getKeyframes()[particleIndex * 6 + 1] = startTop;
        getKeyframes()[particleIndex * 6 + 2] = startWidth;
        getKeyframes()[particleIndex * 6 + 3] = startHeight;
        getKeyframes()[particleIndex * 6 + 4] = velocityX;
        getKeyframes()[particleIndex * 6 + 5] = velocityY;
    }

    public final short[] getKeyframes() {
        return (short[])((short[])this.get(1));
    }
}
