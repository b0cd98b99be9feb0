/*
 * Static helpers for linear interpolation of integers and packed ARGB colors, and for random
 * integers in inclusive ranges.
 */
package unnamed;

import java.util.Random;

public final class MathUtil
{
    private static Random random;

    private MathUtil() {
    }

    /**
     * Maps current's place between start and end onto the range from..to using integer division;
     * from 0 to 100 over 10..20 gives 50 at 15. Equal start and end return from instead of
     * dividing by zero.
     */
    public static final int interpolate(int from, int to, int start, int current, int end)
    {
        if (end == start)
            return from;

        return from + (to - from) * (current - start) / (end - start);
    }

    /**
     * Splits each color into alpha-green and red-blue pairs, so every 8-bit channel has spare bits
     * above it for the multiply. The factor runs from 0 to 256 across start..end.
     */
    public static int blendColor(int a, int b, int start, int current, int end)
    {
        int agA = a >> 8 & 0xff00ff;
        int rbA = a & 0xff00ff;
        int agB = b >> 8 & 0xff00ff;
        int rbB = b & 0xff00ff;
        int factor = 256 * (current - start) / (end - start);
        int ag = agA + ((agB - agA) * factor >> 8);
        int rb = rbA + ((rbB - rbA) * factor >> 8);
        return (ag & 0xff00ff) << 8 | rb & 0xff00ff;
    }

    /**
     * Both ends are included: (0, 1) returns 0 or 1. The fixed seed 0 repeats the same sequence on
     * every run. Masking to 24 bits keeps the value non-negative before the modulo.
     */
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
