/**
 * Set when the saved game data has been changed.
 */
public final class SaveState {
    public static boolean dirty;
}
