package unnamed;

public abstract class ScreenMath extends FixedMath {

    public GameScreen gfx;


    final public int scaleX(int coEff) {
        return (coEff * this.canvasHeight) / 320;
    }

    final public int scaleY(int coEff) {
        return (coEff * this.canvasWidth) / 240;
    }

    /**
     * Only a width equal to maxWidth is replaced, by a scaled sixteenth of it: maxWidth 320 with
     * canvasHeight 640 gives scaleX(20) = 40.
     */
    final public int adjustX(int width, int maxWidth) {
        if (width != maxWidth)
            return width;

        return scaleX(maxWidth / 16);
    }

    final public int adjustY(int height, int maxHeight) {
        if (height != maxHeight)
            return height;

        return scaleY(maxHeight / 16);
    }

    /** A screen-scaled gravity (the same scale as {@code fixedValue}). */
    final public int scaleGravity(int value) {
        return fixedValue(value);
    }

    /** A screen-scaled velocity (the same scale as {@code fixedValueAlt}). */
    final public int scaleVelocity(int value) {
        return fixedValueAlt(value);
    }

    public static int toFixed(int value) {
        return (value * 16) / 16;
    }

    public static int toFixedLong(int value) {
        // Done in long, then cut to int: values of 524288 and above wrap.
        return (int) ((long) value * 4096L);
    }

    final public int fixedValue(int value) {
        return toFixed(value);
    }

    final public int fixedValueAlt(int value) {
        return toFixed(value);
    }

    final public static int identityValue(int value) {
        return value;
    }

    final public static int multiplyFixed(int a, int b) {
        // a*b is formed in int before dividing by 80, so large products overflow.
        return (a * b) / 80;
    }

    final public static int ticksToMillis(int ticks) {
        // 15 ticks give 1200.
        return ticks * 80;
    }

    /** A screen-scaled fixed-point value (the same scale as {@code toFixed}). */
    final public static int scaleFixed(int value) {
        return toFixed(value);
    }

    /** A screen-scaled speed (the same scale as {@code toFixed}). */
    final public static int scaleSpeed(int speed) {
        return toFixed(speed);
    }

    /** A duration given in frames, in milliseconds. */
    final public static int fromFrames(int frames) {
        return ticksToMillis(frames);
    }

    /** The elapsed time of a frame, in milliseconds. */
    final public static int elapsedMillis(int delta) {
        return identityValue(delta);
    }

    /** A level position given in pixels, as a fixed-point world position. */
    final public static int scaleToWorld(int pixels) {
        return toFixedLong(pixels);
    }

    /**
     * helps a slow GC
     */
    final public static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns the text from the '?' right after openTag through the next '?', both included:
     * openTag "id=" in "x id=?abc? y" gives "?abc?". Any miss returns openTag.
     */
    public static String extractTagged(String openTag, String text) {
        if (text == null) {
            return openTag;
        }
        int index = text.indexOf(openTag);
        if (index < 0) {
            return openTag;
        }
        index+= openTag.length();
        if (index >= text.length() || text.charAt(index) != '?') {
            return openTag;
        }
        int end = text.indexOf("?", index + 1);
        if (end < 0) {
            return openTag;
        }
        return text.substring(index, end + 1);
    }
}
