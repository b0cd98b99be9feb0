/*
 * A GameCanvas that keeps key events, fills the screen and can repaint synchronously through
 * flushScreen.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullScreenCanvas extends GameCanvas {

	public FullScreenCanvas() {
		super(false);
		setFullScreenMode(true);
	}

	public final void flushScreen() {
		repaint();
		serviceRepaints();
	}
}
