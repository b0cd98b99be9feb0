package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileSet extends TiledLayer {
   public TileSet(short[] data, int[] values, ImageSprite[] sprites) {
      super(data, values, sprites);
   }

   // The files that use a TileSet call the TiledLayer methods under names of their own;
   // each one below is the same call: findInto (marker box of a frame), getEntry (frame box),
   // searchFrom (next marker from a slot on), paint (draw a frame), getFrameIndex (frame of an animation).

   public final int[] findFrameBox(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] findFrame(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] findMarker(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] getMarker(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] getFrameBounds(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] getAnchor(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] getFrameAnchor(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] setFrameRect(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] setBox(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] findHit(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] findRect(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] contains(int[] out, int frame, int marker) { return findInto(out, frame, marker); }

   public final int[] getFrameBounds(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] copyFrameBox(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] copyFrameBounds(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] fillFrameRect(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] getOrigin(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] getFrameOffset(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] getFrameRect(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] getRect(int frame, int[] out) { return getEntry(frame, out); }

   public final int[] setRect(int frame, int[] out) { return getEntry(frame, out); }

   public final int findFrameFrom(int[] out, int frame, int marker, int startFrom) { return searchFrom(out, frame, marker, startFrom); }

   public final int findPart(int[] out, int frame, int marker, int startFrom) { return searchFrom(out, frame, marker, startFrom); }

   public final int transformBox(int[] out, int frame, int marker, int startFrom) { return searchFrom(out, frame, marker, startFrom); }

   public final int getSlotRect(int[] out, int frame, int marker, int startFrom) { return searchFrom(out, frame, marker, startFrom); }

   public final int findMatch(short[] excludedTypes, int frame, int animation, int[] out, int start, int nth) { return pickFrame(excludedTypes, frame, animation, out, start, nth); }

   public final int paintFrame(Graphics g, int frame, int palette, int x, int y, int flip) { return paint(g, frame, palette, x, y, flip); }

   public final int drawFrame(Graphics g, int frame, int palette, int x, int y, int flip) { return paint(g, frame, palette, x, y, flip); }

   public final int paintSprite(Graphics g, int frame, int palette, int x, int y, int flip) { return paint(g, frame, palette, x, y, flip); }

   public final int frameAt(int animation, int index) { return getFrameIndex(animation, index); }
}
