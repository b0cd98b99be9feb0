package unnamed;

public abstract class ScreenMath extends FixedMath {

    public GameCore gfx;


    final public int scaleX(int coEff) {
        return (coEff * ((Settings) this).canvasHeight) / 320;
    }

    final public int scaleY(int coEff) {
        return (coEff * ((Settings) this).canvasWidth) / 240;
    }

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

    public static int toFixed(int ticks) {
        return (ticks * 16) / 16;
    }

    public static int toFixedLong(int ticks) {
        return (int) ((((long) ticks) * 4096L * 16L) / 16L);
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
        return (a * b) / 80;
    }

    final public static int ticksToMillis(int ticks) {
        return ticks * 80;
    }

    /**
     * helps a slow GC
     */
    final public static void collectGarbage() {
        System.gc();
    }

    public static String extractTagged(String openTag, String text) {
        if (text == null) {
            return openTag;
        }
        int index = text.indexOf(openTag);
        if (index < 0) {
            return openTag;
        }
        index+= openTag.length();
        if (text.charAt(index) != '?') {
            return openTag;
        }
        return text.substring(index, text.indexOf("?", index + 1) + 1);
    }
}
