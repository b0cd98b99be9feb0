/*
 * Static helpers that pass triangle filling and color setting straight through to the given MIDP
 * Graphics context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Draw {
  public static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
    graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  public static final void setColor(Graphics graphics, int color) {
    graphics.setColor(color);
  }
}
