/*
 * Abstract view type that declares no members beyond what ViewBase provides.
 */
package unnamed;

public abstract class BaseView extends ViewBase {
}
