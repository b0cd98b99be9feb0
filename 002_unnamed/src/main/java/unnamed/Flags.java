/*
 * Returns true only when every bit set in mask is also set in flags.
 */
package unnamed;

public final class Flags {
    public static boolean hasFlag(int mask, int flags) {
        return (mask & flags) == mask;
    }
}
