/*
 * Holds one MIDP Image in slot 0 of the inherited items array, decoded either from whole image
 * bytes or from the PNG that PngWriter.cropPng builds for a rectangle; drawing goes through
 * Graphics.drawRegion anchored at the top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends SlotArray {

   public ImageSprite(byte[] data) throws Exception {
      this.setImage(Image.createImage(data, 0, data.length));
   }

   public ImageSprite(byte[] data, int x, int y, int width, int height, int headerCrc, int dataAdler, int dataCrc) {
      byte[] png = PngWriter.cropPng(data, x, y, width, height, headerCrc, dataAdler, dataCrc);
      this.setImage(Image.createImage(png, 0, png.length));
   }

   private void setImage(Image image) {
      this.items = new Object[1];
      this.set(0, image);
   }

   private Image getImage() {
      return (Image)this.items[0];
   }

   public final void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
      try {
         // Exceptions such as an out-of-bounds region are dropped, so that draw is simply skipped.
         g.drawRegion(this.getImage(), srcX, srcY, width, height, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {
         ;
      }

   }

   public static final void drawRgb(Graphics g, Object rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      // rgb must be an int array, or the cast throws.
      g.drawRGB((int[])rgb, offset, scanLength, x, y, width, height, processAlpha);
   }
}
