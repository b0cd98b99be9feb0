/**
 * Fixed-point math helper using 12 fractional bits.
 */
public final class FixedMath {
    /** Divides two integers and returns the quotient in fixed point. */
    public static final int divide(int numerator, int denominator) {
        // Shifting twice before dividing keeps 12 fractional bits: divide(3, 4) returns 3072, i.e.
        // 0.75.
        long scaled = (long) numerator << 12 << 12;
        long quotient = scaled / ((long) denominator << 12);
        return (int) quotient;
    }
}
