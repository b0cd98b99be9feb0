package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract MIDlet base that keeps a single instance and the initial
 * screen, and forwards the MIDlet lifecycle calls to that screen's
 * gameloop.
 *
 * The constructor accepts the initial screen and makes it the display's
 * first current screen.
 */
public abstract class AppMidlet extends MIDlet {
    /** AppMidlet's instance (singleton). */
    private static AppMidlet instance;

    /** The initial screen, set by the constructor and returned by {@code getScreen()}. */
    private static GameLoop screen;

    /**
     * Constructs an AppMidlet, installing the specified screen as
     * the display's first current screen and storing references on the
     * class for later lookup via {@code getInstance()}/{@code getScreen()}.
     * @param screen the initial display screen
     */
    public AppMidlet(GameLoop screen) {
        // Each construction overwrites both statics, so the lookups return whichever AppMidlet was
        // built last.
        instance = this;
        AppMidlet.screen = screen;
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * @return the current MIDlet instance
     */
    public static AppMidlet getInstance() {
        // Null until an AppMidlet has been constructed.
        return instance;
    }

    /**
     * @return the current MIDlet instance (same as {@code getInstance()})
     */
    public static AppMidlet getMidlet() {
        return instance;
    }

    /**
     * @return the initial screen
     */
    public static GameLoop getScreen() {
        return screen;
    }

    /**
     * Start the game loop. Delegates to {@code GameLoop.start()}, which
     * creates and starts the loop thread on first call, or signals an
     * existing loop on subsequent calls.
     */
    public void startApp() {
        // A thread is created only if the screen's public running flag is already set; otherwise
        // this just signals.
        screen.start();
    }

    /**
     * Pause the game loop. Delegates to {@code GameLoop.pause()}.
     */
    public void pauseApp() {
        screen.pause();
    }

    /**
     * Stop the game loop. Delegates to {@code GameLoop.shutdown(true)},
     * which signals the loop to exit and waits for the loop thread to
     * finish unless called from that thread.
     */
    public void destroyApp(boolean unconditional) {
        // The unconditional flag is ignored. If no loop thread was ever started, the join inside
        // shutdown fails and the exception is swallowed there.
        screen.shutdown(true);
    }
}
