/*
 * Abstract GameLoop subclass that adds no members of its own.
 */
package unnamed;

public abstract class ActionScreen extends GameLoop {

	public ActionScreen() {
	}
}
