/*
 * Fixed-point math helpers with 12 fractional bits, where 4096 stands for 1. init must run before
 * the table-based calls. It fills a per-degree sine table by incremental rotation, a 128-entry
 * table of arcsine values given as fractions of a full turn, and a 256-entry integer square root
 * table. sin, cos and the rotations read the sine table, angleTo combines distance with the
 * arcsine table, and distance uses the square root table. Interpolation, the length estimate and
 * random numbers need no tables.
 */
import java.util.Random;

public final class FixedMath2
{
	private static final int    ONE         = 4096;
	/**
	 * 2π scaled by 4096, since 6.2832 * 4096 is about 25735.
	 */
	private static final int    TWO_PI      = 25735;
	public static final int     PI          = FixedMath.divide(314159, 100000);
	/**
	 * √½ scaled by 4096; the arcsine table covers inputs from 0 up to this value.
	 */
	private static final int    SQRT_HALF   = 2896;
	private static final int    ATAN_TABLE_SIZE = 128;

	private static final Random random = new Random();
	private static short[] SIN_TABLE;
	private static int[] ATAN_TABLE;
	private static short[] SQRT_TABLE;
	
	private static int angleSteps;
	
    /**
     * 360 in the 12-bit format; angleTo multiplies a turn fraction by it to get degrees.
     */
    private static int scale = 360 << 12;
	
	public static final void init()
	{
        angleSteps = 360;

        SIN_TABLE = new short[angleSteps];

        // rotation step per table entry
        final int d = (62830 << 12) / (angleSteps * 10000);

        int vx      = 0;
        int vy      = ONE;

        // Rotating (vx, vy) from (0, 1) by d each step makes vx trace the sine from 0 to 90
        // degrees; the loop writes entries 0 through 90.
        for (int i = 0; i <= (angleSteps / 4); i++ )
        {
            SIN_TABLE[ i ] = (short) vx;
            vy -= (vx * d >> 12);
            vx += (vy * d >> 12);
        }

        {
            // Entries 90 to 179 mirror entry 180 - i, and 180 to 359 negate entry i - 180; entry
            // 90 is rewritten with its own value.
            for (int i = (angleSteps / 4); i < angleSteps; i++ )
            {
                if (i < (angleSteps / 2))
                {
                    SIN_TABLE[ i ] = SIN_TABLE[ (angleSteps / 4) - (i - (angleSteps / 4)) ];
                }
                else
                {
                    SIN_TABLE[ i ] = (short) (-SIN_TABLE[ i - (angleSteps / 2) ] );
                }
            }

        }
        {
            ATAN_TABLE = new int[ ATAN_TABLE_SIZE ];
            final int rsize = SQRT_HALF;

            for (int i = 0; i < ATAN_TABLE_SIZE; i++ )
            {
                final int tan   = (i << 12);
                // Works out to i * 2896 / 128, so the inputs run from 0 to just under √½ in 4.12.
                final int atan  = (int) (((long) (int) ((long) rsize * tan >> 12) << 12) / (ATAN_TABLE_SIZE << 12));

                final int val2 = (int) ((long) atan * atan >> 12);
                final int val3 = (int) ((long) val2 * atan >> 12);
                final int val5 = (int) ((long) val3 * val2 >> 12);
                final int val7 = (int) ((long) val5 * val2 >> 12);

                // x + x³/6 + 3x⁵/40 + 15x⁷/336 is the start of the arcsine series; dividing the
                // scaled result by TWO_PI turns the angle into a fraction of a full turn.
                final int cur = atan
                        + (int) (((long) FixedMath.divide(1, 6) * val3) >> 12)
                        + (int) (((long) FixedMath.divide(3, 40) * val5) >> 12)
                        + (int) (((long) FixedMath.divide(15, 336) * val7) >> 12);

                ATAN_TABLE[ i ] = (int) (((long) cur << 12) / TWO_PI);
            }

        }

        {
            // integer square roots of (i << 8), built bit by bit
            SQRT_TABLE = new short[256];

            final int start = 256;
            int res;
            final int num = 256;
            int bit;
            
            // Each entry is floor(sqrt(i << 8)), built from bit 256 down and keeping a bit only
            // while the square stays within n; i = 100 gives n = 25600 and 160, and i = 255 gives
            // 255.
            for (int i = 0; i < num; i++ )
            {
                final int n = (i << 8);

                bit = start;
                res = 0;

                while (bit != 0)
                {
                    final int test = res ^ bit;
                    if (test * test <= n)
                    {
                        res = test;
                    }
                    bit >>= 1;
                }

                SQRT_TABLE[i] = (short) res;  
                                        
            }

        }
	}

	/**
	 * The remainder lies strictly between -max and max, so abs gives 0 to max - 1; max of 0 or
	 * less returns 0.
	 */
	public static final int nextRandom (int max)
	{
		if (max <= 0)
		{
			return 0;
		}
		
		return Math.abs (random.nextInt () % max);
	}
	
	public static final int angleTo (int x, int y, boolean looping, boolean useScale)
	{
        // Normalizing to unit length lets one component index the arcsine table directly; a zero
        // vector returns 0.
        final int len = distance (x, y);

        if (len == 0)
        {
            return 0;
        }
        else
        {
            final int normalizedX  = (int) (((long) x << 12) / len);
            final int normalizedY  = (int) (((long) y << 12) / len);

            final int octant;
            final int absx;
            final int absy;

            // Each quadrant gets a base offset and has its components rotated into the first
            // quadrant, so the table only needs angles up to a quarter turn.
            if (normalizedX >= 0)
            {
                if (normalizedY >= 0)
                {
                    octant  = 0;
                    absx    = normalizedX;
                    absy    = normalizedY;
                }
                else
                {
                    octant  = FixedMath.divide(25, 100);
                    absx    = -normalizedY;
                    absy    = normalizedX;
                }
            }
            else
            {
                if (normalizedY < 0)
                {
                    octant  = FixedMath.divide(5, 10);
                    absx    = -normalizedX;
                    absy    = -normalizedY;
                }
                else
                {
                    octant  = FixedMath.divide(75, 100);
                    absx    = normalizedY;
                    absy    = -normalizedX;
                }
            }

            final int angle;

            // The table only reaches √½, so past that the angle comes from absy and is subtracted
            // from the quarter-turn offset.
            if (absx > SQRT_HALF)
            {
                // (128 << 12) / 2896 = 181, so comp = abs * 181 >> 12 maps 0..2896 to 0..127; abs
                // 1448 gives 63. The clamps keep end rounding inside the table.
                final int reciprocal    = (int) (((long) ATAN_TABLE_SIZE << 12) / SQRT_HALF);
                int comp                = (int) ((long) absy * reciprocal >> 12);

                if (comp < 0)
                {
                    comp = 0;
                }

                if (comp >= ATAN_TABLE_SIZE)
                {
                    comp = (ATAN_TABLE_SIZE - 1);
                }

                angle = FixedMath.divide(25, 100) - ATAN_TABLE[ comp ];
            }
            else
            {
                final int reciprocal    = (int) (((long) ATAN_TABLE_SIZE << 12) / SQRT_HALF);
                int comp = (int) ((long) absx * reciprocal >> 12);

                if (comp < 0)
                {
                    comp = 0;
                }

                if (comp >= ATAN_TABLE_SIZE)
                {
                    comp = (ATAN_TABLE_SIZE - 1);
                }

                angle = ATAN_TABLE[ comp ];
            }

            if (useScale)
            {
            	return (int) (((long) (octant + angle) * scale) >> 12);
            }
            
            return octant + angle;
        }
		
	}
	
	/**
	 * Takes whole degrees wrapped into 0..359 and returns the 4.12 sine; with angleSteps 360 the
	 * index equals the angle.
	 */
	public static final int sin (int angle)
	{
		angle %= 360;

        if (angle < 0)
        {
            angle += 360;
        }

        final int index = (angle * angleSteps) / 360;

        return SIN_TABLE[ Math.abs( index ) ];
        
	}
	
	public static final int cos (int angle)
	{
		// angleSteps >> 2 is 90, so cos(0) reads SIN_TABLE[90], about 4096.
		return sin (angle + (angleSteps >> 2));
	}

	/**
	 * The squared sum i is 4.12, so its integer root has 6 fractional bits and the final << 6
	 * restores 12. For (3, 4) in 4.12, i = 102400, SQRT_TABLE[100] << 1 = 320, the Newton step
	 * keeps 320, and 320 << 6 = 20480, which is 5.0. A negative sum returns 0.
	 */
	public static final int distance (int x, int y)
	{
		final int i = (int) ((long) x * x >> 12) + (int) ((long) y * y >> 12);
		
		int result;
		
		if (i >= 0) 
		{
			if (i < 65536)
			{
				// Here the table is read at a shifted index and the root shifted to match; the +1
				// rounds the truncated value up and the check below steps back one if it
				// overshoots.
				if (i >= 256) 
				{
					if (i >= 4096)
					{
						if (i >= 16384)
						{
							result = 1 + SQRT_TABLE [i >> 8];
						}
						else
						{
							result = 1 + (SQRT_TABLE [i >> 6] >> 1);
						}
					}
					else
					{
						if (i >= 1024)
						{
							result = 1 + (SQRT_TABLE [i >> 4] >> 2);
						}
						else
						{
							result = 1 + (SQRT_TABLE [i >> 2] >> 3);
						}
					}
					
					if (result * result > i)
					{
						result--;
					}
				}
				else
				{
					// Below 256 the table holds 16 * sqrt(i), so >> 4 gives the integer root.
					result = SQRT_TABLE [i] >> 4;
				}
				
			}
			else
			{
				if (i < 16777216)
				{
					if (i < 1048576)
					{
						if (i < 262144)
						{
							result = (SQRT_TABLE [i >> 10]) << 1;
						}
						else
						{
							result = (SQRT_TABLE [i >> 12]) << 2;
						}
					}
					else
					{
						if (i < 4194304)
						{
							result = (SQRT_TABLE [i >> 14]) << 3;
						}
						else
						{
							result = (SQRT_TABLE [i >> 16]) << 4;
						}
					}
					
					// The table estimate loses low bits at this size, so one Newton step refines
					// it and the result drops by one if its square overshoots.
					final int second = (result + 1 + (i / result)) >> 1;
					
					if (second * second > i)
					{
						result = second - 1;
					}
					else
					{
						result = second;
					}
				}
				else
				{
					if (i < 268435456)
					{
						
						if (i < 67108864)
						{
							result = (SQRT_TABLE [i >> 18]) << 5;
						}
						else
						{
							result = (SQRT_TABLE [i >> 20]) << 6;
						}						
					}
					else
					{
						if (i < 1073741824)
						{
							result = (SQRT_TABLE [i >> 22]) << 7;
						}
						else
						{
							result = (SQRT_TABLE [i >> 24]) << 8;
						}						
					}
					
					// Above 2^24 the estimate is coarser, so two Newton steps are taken.
					final int second = (result + 1 + (i / result)) >> 1;
					final int third= (second + 1 + (i / second)) >> 1;
					
					if (third * third > i)
					{
						result = third - 1;
					}
					else
					{
						result = third;
					}
				}
			}
		}
		else
		{
			result = 0;
		}
		
		return result << 6;
	}

	/**
	 * Larger magnitude plus half the smaller: (3, 4) gives 4 + 1 = 5, (10, 0) gives 10.
	 */
	public static final int approxHypot (int x, int y)
	{
		if (y < 0)
		{
			y = -y;
		}
	
		if (x < 0)
		{
			x = -x;
		}
	
		return ((y < x)? x : y) + ((x < y)? (x >> 1) : (y >> 1));
	}

	/**
	 * Between min and max it interpolates with integer truncation: a 0, b 100, n 5 over 0..10
	 * gives 50.
	 */
	public static final int lerp (int a, int b, int n, int min, int max)
	{
		if (n >= max)
		{
			return b;
		}
	
		if (n <= min)
		{
			return a;
		}
	
		return a + (((n - min) * (b - a)) / (max - min));
	}

	/**
	 * Cubic Hermite curve from valA to valB, with alpha = step / maxSteps in 4.12. velB acts as
	 * the starting slope and velA, half the difference, as the ending slope; curveType 1 halves
	 * velB and 2 doubles it. At alpha 1 the terms sum to valB, apart from rounding.
	 */
	public static final int smoothInterpolate (int valA, int valB, int step, int unused, int maxSteps, int curveType, int pad)
	{
		if (step >= maxSteps)
		{
			return valB;
		}
	
		if (step <= 0)
		{
			return valA;
		}
	
		final int diff = valB - valA;
		int velB = valB - valA;
	
		if (curveType == 1)
		{
			velB >>= 1;
		}
	
		final int velA = (diff >> 1);
	
		if (curveType == 2)
		{
			velB <<= 1;
		}
	
		final int alpha = (int) (((long) step << 12) / maxSteps);
		final int alpha2 = (int) ((long) alpha * alpha >> 12);
		
		final int t1 = (int) ((long) ((2 * valA) - (2 * valB) + velB + velA) * (int) ((long) alpha2 * alpha >> 12) >> 12); // (2 * valA - 2 * valB + velB + velA) * (alpha * alpha * alpha);
		final int t2 = (int) (((long) ((-3 * valA) + (3 * valB) - (2 * velB) - velA) * alpha2) >> 12); // (-3 * valA + 3 * valB - 2 * velB - velA) * (alpha * alpha);
		final int t3 = (int) (((long) velB * alpha) >> 12); // velB * alpha;
		final int t4 = valA; // valA
	
		return t1 + t2 + t3 + t4;
	}


	
	public static final int lerpColor (int start, int end, int value, int min, int max)
	{
		// The unsigned shift keeps alpha in 0..255 even when its top bit is set.
		final int a1 =  (start & 0xff000000) >>> 24;
		final int r1 = (start >> 16) & 0x000000ff;
		final int g1 = (start >> 8) & 0x000000ff;
		final int b1 = (start) & 0x000000ff;
	
		final int a2 =  (end & 0xff000000) >>> 24;
		final int r2 = (end >> 16) & 0x000000ff;
		final int g2 = (end >> 8) & 0x000000ff;
		final int b2 = (end) & 0x000000ff;
	
		final int a3 = lerp (a1, a2, value, min, max);
		final int r3 = lerp (r1, r2, value, min, max);
		final int g3 = lerp (g1, g2, value, min, max);
		final int b3 = lerp (b1, b2, value, min, max);
	
		return a3 << 24 | r3 << 16 | g3 << 8 | b3;
	}

	/**
	 * Standard 2D rotation by angle degrees using the 4.12 sine table; rotateY returns the
	 * matching y.
	 */
	public static final int rotateX (int x, int y, int angle)
	{
		return (int) ((long) cos (angle) * x >> 12) - (int) ((long) sin (angle) * y >> 12);
	}


	public static final int rotateY (int x, int y, int angle)
	{
		return (int) ((long) sin (angle) * x >> 12) + (int) ((long) cos (angle) * y >> 12);
	}

}
