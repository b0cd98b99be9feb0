package unnamed;

/**
 * Abstract base for views built on {@code Labels}; adds nothing of its own.
 */
public abstract class ViewBase extends Labels {
}
