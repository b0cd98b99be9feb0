/*
 * Declares a Panel subtype that adds no members of its own.
 */
package unnamed;

public class Banner extends Panel {
}
