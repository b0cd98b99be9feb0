package unnamed;

import java.util.Random;

public final class MathUtil
{
    private static Random random;

    private MathUtil() {
    }

    public static final int interpolate(int from, int to, int start, int end, int current)
    {
        if (current == start)
            return from;

        return from + (to - from) * (end - start) / (current - start);
    }

    public static int blendColor(int a, int b, int start, int end, int current)
    {
        int rbA = a >> 8 & 0xff00ff;
        int gA = a & 0xff00ff;
        int rbB = b >> 8 & 0xff00ff;
        int gB = b & 0xff00ff;
        int factor = 256 * (end - start) / (current - start);
        int rb = rbA + ((rbB - rbA) * factor >> 8);
        int g = gA + ((gB - gA) * factor >> 8);
        return (rb & 0xff00ff) << 8 | g & 0xff00ff;
    }

    public static int randomInRange(int min, int max)
    {
        if (random == null)
            random = new Random(0L);

        int range = max + 1 - min;

        if (range == 0)
            return min;

        return (random.nextInt() & 0xffffff) % range + min;
    }

    public static final int randomUpTo(int max) {
        return randomInRange(0, max);
    }
}
