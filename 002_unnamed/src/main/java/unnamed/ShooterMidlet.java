package unnamed;

/**
 * The concrete MIDlet: creates the game screen and hands it to
 * {@code AppMidlet}, which makes it current and runs its gameloop.
 */
public final class ShooterMidlet extends AppMidlet {

    /** Animation clock in milliseconds, advanced by the game screen each frame. */
    public int tickCount;

    public ShooterMidlet() {
        super(new GameScreen());
    }
}
