/**
 * Fixed-point helpers used by the map renderer.
 */
public final class MathUtil {

    public static int blendColor(int from, int to, int value, int min, int max) {
        return FixedMath2.lerpColor(from, to, value, min, max);
    }

    public static int distance(int x, int y) {
        return FixedMath2.distance(x, y);
    }
}
