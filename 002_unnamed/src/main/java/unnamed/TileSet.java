/*
 * Declares a final TiledLayer subtype whose constructor only passes its arguments through.
 */
package unnamed;

public final class TileSet extends TiledLayer {
   public TileSet(short[] data, int[] values, ImageSprite[] sprites) {
      super(data, values, sprites);
   }
}
