/*
 * Declares an abstract BaseView subtype that adds no members of its own.
 */
package unnamed;

public abstract class Menu extends BaseView {
}
