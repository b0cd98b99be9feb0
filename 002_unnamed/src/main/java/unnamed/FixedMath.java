/*
 * Fixed-point helpers on ints with 12 fractional bits, where 4096 is 1.0. Alongside the arithmetic
 * there are rounding, a Newton square root, and polynomial sine, cosine and arctangent. The angle
 * scale wraps at 25735, with quarter marks at 6433, 12867 and 19300. Every function is static and
 * stateless.
 */
package unnamed;

public abstract class FixedMath extends TextBuffer {

    public static final int toInt(int fixed) {
        return fixed >> 12;
    }

    public static final int fromInt(int whole) {
        return whole << 12;
    }

    /**
     * The product is formed in int, so it overflows once |a*b| passes 2^31 (about 11.3 x 11.3);
     * mulLong widens first. Example: mul(6144, 8192) = 50331648 >> 12 = 12288, i.e. 1.5 * 2.0 =
     * 3.0.
     */
    public static final int mul(int a, int b) {
        return (a * b) >> 12;
    }

    public static final int mulLong(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    public static final int div(int a, int b) {
        // Shifting a as a long keeps the 12 extra bits from overflowing; b of 0 throws
        // ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    public static int sqrt(int fixed) {
        // Runs 8 Newton passes, or 12 above 409600 (100.0), or 16 above 4096000 (1000.0). Each
        // pass averages the guess a with b = fixed / a and returns early once the two are within 3
        // units.
        int n = 8;
        if (fixed > 409600) n = 12;
        if (fixed > 4096000) n = 16;

        long x = fixed;
        int a = fixed + 4096 >> 1;

        for (int i = 0; i < n; i++) {
            int b = (int) ((x << 12) / a);
            a = a + b >> 1;
            if (a > b) {
                if (a - b <= 3) return a + b >> 1;
            } else {
                if (b - a <= 3) return a + b >> 1;
            }
        }
        return a;
    }

    public static int round(int fixed) {
        // Rounds half away from zero using bit 0x800 (0.5): 6144 (1.5) has it set, so (6144 +
        // 4096) >> 12 << 12 = 8192 (2.0), and -6144 mirrors to -8192. Zero takes the negative path
        // and stays 0.
        if (fixed > 0) {
            return (fixed & 0x800) != 0
                    ? fixed + 4096 >> 12 << 12
                    : fixed >> 12 << 12;
        }
        int abs = -fixed;
        return -((abs & 0x800) != 0
                ? abs + 4096 >> 12 << 12
                : abs >> 12 << 12);
    }

    public static int sin(int angle) {
        // Adding 25735000 keeps the remainder non-negative for angles down to -25735000; the
        // branches then fold the angle into the first quarter and keep the sign separately.
        int a = (angle + 25735000) % 25735;
        int sign = 1;

        if (a > 6433 && a <= 12867) {
            a = 12867 - a;
        } else if (a > 12867 && a <= 19300) {
            a -= 12867;
            sign = -1;
        } else if (a > 19300) {
            a = 25734 - a;
            sign = -1;
        }

        int a2 = mul(a, a);
        int poly = mul(31, a2);
        poly -= 680;
        poly = mul(poly, a2);
        poly += 4096;
        return sign * mul(poly, a);
    }

    public static int cos(int angle) {
        int a = (angle + 25735000) % 25735;
        int sign = 1;

        // Folds like sin, but negates the second and third quarters and returns the even
        // polynomial without multiplying by a.
        if (a > 6433 && a <= 12867) {
            a = 12867 - a;
            sign = -1;
        } else if (a > 6433 && a <= 19300) {
            a -= 12867;
            sign = -1;
        } else if (a > 19300) {
            a = 25734 - a;
        }

        int a2 = mul(a, a);
        int poly = mul(145, a2);
        poly -= 2034;
        poly = mul(poly, a2);
        poly += 4096;
        return poly * sign;
    }

    public static int tanApprox(int a) {
        int a2 = mul(a, a);
        int poly = mul(85, a2);
        poly -= 348;
        poly = mul(poly, a2);
        poly += 737;
        poly = mul(poly, a2);
        poly -= 1352;
        poly = mul(poly, a2);
        poly += 4095;
        return mul(poly, a);
    }

    public static int atan2(int x, int y) {
        // Negates y, then divides the smaller magnitude by the larger so tanApprox gets a ratio
        // within [-1, 1]. The result is offset by quadrant, e.g. x > 0 with y < 0 gives 25735 + r
        // with r negative.
        y = -y;
        if (x == 0 && y == 0) return 0;
        if (Math.abs(x) < Math.abs(y)) {
            int r = tanApprox(div(x, y));
            return y > 0 ? 6433 - r : 19299 - r;
        }
        int r = tanApprox(div(y, x));
        if (x > 0) {
            return y >= 0 ? r : 25735 + r;
        }
        return 12867 + r;
    }
}
