package unnamed;

/**
 * An abstract Runnable canvas that manages a gameloop thread and its
 * pause/resume interaction with the MIDlet lifecycle and the canvas
 * show/hide notifications.
 */
public abstract class GameLoop extends SaveStore implements Runnable {

    /**
     * Gameloop thread control {@code Object} (synchronization, signaling)
     */
    private byte[] lock = new byte[0];

    /**
     * Gameloop thread
     */
    private Thread thread;

    /**
     * Whether the shutdown was requested by the MIDlet being destroyed
     */
    private boolean destroying;

    /**
     * Time at which the current pause began, or -1 when not paused
     */
    private long pauseStart = -1;

    /**
     * Thread state, one of the state constants below
     */
    private volatile int state = 0;

    /**
     * Whether the gameloop may run; cleared by {@code shutdown()}.
     * The loop thread is only created by {@code start()} while this is set.
     */
    public volatile boolean running;

    /**
     * Create a new GameLoop.
     */
    public GameLoop() {
    }

    /**
     * Pause execution of the thread.
     */
    public final void pause() {
        synchronized (lock) {
            // Keeps the time of the first pause call, so repeated pauses are logged as one span
            // measured from the earliest.
            if (pauseStart == -1) {
                pauseStart = System.currentTimeMillis();
            }

            onPause();

            // A WAITING loop is already blocked and stays so. When not running, only the pause
            // time is recorded.
            if (running && (state != WAITING))
                state = PAUSED;
        }
    }

    /**
     * Stop execution of the thread.
     */
    public final void stop() {
        shutdown(false);
    }

    /**
     * Ends the gameloop thread and waits for it to finish.
     */
    public final void shutdown(boolean destroying) {
        this.destroying = destroying;
        // The signal that follows wakes a loop blocked in resume(), so it can see running is
        // false.
        running = false;
        signal();

        // Don't wait when called from within the gameloop thread itself.
        if (Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
    }

    public final void destroy() {
        onDestroy();
    }


    /**
     * Resumes the gameloop when the canvas becomes visible.
     */
    public final void showNotify() {
        signal();
    }

    /**
     * Pauses the gameloop when the canvas is hidden.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * Ends a pause: a pending pause is marked as cancelled, otherwise
     * the gameloop is set running and woken if it is waiting.
     */
    public final void signal() {
        synchronized (lock) {
            // The loop has not blocked yet; NOTIFY makes its next resume() skip the wait.
            if (state == PAUSED) {
                state = NOTIFY;
            } else if (state != NOTIFY) {
                state = RUNNING;
                // Wakes a loop blocked in resume(). State is already RUNNING, so resume() does not
                // set it again after waking.
                lock.notifyAll();
            }
        }
    }

    public abstract void run();

    public final void start() {
        synchronized (lock) {
            // The thread field is never cleared, so after the first start every later call only
            // signals.
            if (thread == null && running) {
                state = RUNNING;
                thread = new Thread(this);
                thread.start();
            } else
                signal();
        }
    }


    /**
     * Handles a pending pause from the gameloop thread, blocking until
     * signalled if the pause is still in effect.
     */
    public final void resume() {
        // run() must call this at its pause points. Pausing only takes effect here.
        synchronized (lock) {
            if (state == PAUSED) {
                saveState();
                state = WAITING;
                onWaiting();
                try {
                    // wait releases the lock, which lets signal() change the state and notify.
                    lock.wait();
                } catch (Exception e) {
                }
                logPause(pauseStart, System.currentTimeMillis() - pauseStart);
                pauseStart = -1;
                restoreState();
            } else if (state == NOTIFY) {
                saveState();
                onWaiting();
                logPause(pauseStart, System.currentTimeMillis() - pauseStart);
                pauseStart = -1;
                restoreState();
                // The NOTIFY path does the same save, log and restore steps without blocking.
                state = RUNNING;
            }
        }
    }
    
    /**
     * Abstract methods.
     */
    public abstract void onPause();
    public abstract void saveState();
    public abstract void onWaiting();
    public abstract void restoreState();
    public abstract void logPause(long pauseStart, long duration);
    public abstract void onDestroy();

    /**
     * State definitions.
     */
    private static final int PAUSED     = 1;
    /**
     * The state field starts at 0, so a new loop counts as RUNNING.
     */
    private static final int RUNNING    = 0;
    private static final int WAITING    = 2;
    private static final int NOTIFY     = 3;
}
