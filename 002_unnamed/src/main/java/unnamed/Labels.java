package unnamed;

/**
 * Empty root of the {@code ViewBase} chain.
 */
public abstract class Labels {
}
