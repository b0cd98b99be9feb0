package unnamed;

public final class Flags {
    public static boolean hasFlag(int a, int b) {
        if ((a & b) == a) {
            return true;
        }
        return false;
    }
}
