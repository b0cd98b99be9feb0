/*
 * Static drawing helpers for sprites and bars. createPlayers turns sprite ids into SpritePlayer
 * objects. The placement methods put one SpritePlayer along a line or around a ring, using
 * FixedMath2 with 12 fractional bits, and skip any copy whose half-size bounds lie fully outside
 * the Device screen. Rounding uses FixedMath.divide(1, 2), which is 2048, or 0.5 in this format.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shared rendering helpers used for drawing simple UI widgets.
 */
public final class Renderer {

	   public static final SpritePlayer[] createPlayers(int[] spriteIds)
	   {
		  SpritePlayer[] entries = new SpritePlayer[spriteIds.length];

		  for (int i = 0; i < spriteIds.length; i++)
		  {
			 // An id of -1 leaves a null entry at that index, so the result always has one slot
			 // per id.
			 if (spriteIds[i] != -1)
			 {
				entries[i] = new SpritePlayer(SpriteCache.loadSprite(spriteIds[i], false));
			}
		  }

		  return entries;
	}



    /**
	   * Paints a small 12x3 progress bar; value is a percentage.
	   */
      public static final void drawProgressBar(Graphics gfx, int drawX, int drawY, int value, int frameColor, int fillColor)
      {
         gfx.setColor(frameColor);
         gfx.drawRect(drawX, drawY, 12, 3);
         gfx.setColor(fillColor);
         // The fill width is value * 12 / 100: 50 gives 6 pixels and 100 gives 12.
         gfx.fillRect(drawX + 1, drawY + 1, ((value * 12) / 100), 2);
      }

      /**
	   * Draws a sprite repeatedly along the line between two points, advancing
	   * its animation with the distance travelled.
	   */
      public static final void drawAlongLine(Graphics gfx, SpritePlayer sprite, int speed, int fromX, int fromY, int toX, int toY)
      {
        int viewportW = Device.getScreenWidth();
        int viewportH = Device.getScreenHeight();
        int spriteHalfWidth = sprite.getBoundsWidth() >> 1;
        int spriteHalfHeight = sprite.getBoundsHeight() >> 1;
        // The length is clamped to at least 1 so the frame stride below never divides into zero.
        int lineLength = Math.max(FixedMath2.distance(toX - fromX << 12, toY - fromY << 12), 1);
        int speedFixed = speed << 12;

        // distance covered per animation frame
        int frameStride = Math.max((int) (((long) lineLength << 12) / (sprite.getFrameCount() << 12)), 1);

        // Shifting by 12 turns the angle into a whole number for sin and cos. Each step then moves
        // speed pixels along the line.
        int angle = FixedMath2.angleTo(toX - fromX << 12, toY - fromY << 12, true, true) >> 12;
        int deltaX = (int) ((long) FixedMath2.sin(angle) * speedFixed >> 12);
        int deltaY = (int) ((long) FixedMath2.cos(angle) * speedFixed >> 12);

        int posXFixed = fromX << 12;
        int posYFixed = fromY << 12;
        int drawX = posXFixed >> 12;
        int drawY = posYFixed >> 12;
        int linePos = 0;

        // speed must be above zero: the loop ends only when the distance travelled from the start
        // reaches the line length.
        do {
           if ((drawX + spriteHalfWidth >= 0) && (drawX - spriteHalfWidth <= viewportW)
              && (drawY + spriteHalfHeight >= 0) && (drawY - spriteHalfHeight <= viewportH))
           {
              // The frame index is distance travelled divided by the stride. For a 100 pixel line
              // and 4 frames the stride is 25 pixels, so at 50 pixels frame 2 is shown.
              sprite.restart((int) (((long) linePos << 12) / frameStride) >> 12);
              sprite.paint(gfx, drawX, drawY);
           }
           posXFixed += deltaX;
           posYFixed += deltaY;
           drawX = posXFixed >> 12;
           drawY = posYFixed >> 12;
        } while ((linePos = FixedMath2.approxHypot((fromX << 12) - posXFixed, (fromY << 12) - posYFixed) - 1) < lineLength);

        // The last frame is always drawn exactly on the end point, whatever the steps reached.
        sprite.restart(sprite.getFrameCount() - 1);
        sprite.paint(gfx, toX, toY);
      }



    		  /**
    		   * Draws sprites in a ring formation around the center point.
    		   */
    		 public static final void drawRing(Graphics gfx, SpritePlayer sprite, int radius, int count, int startAngle, int spriteX, int yCenter)
    		  {
    		     int viewportW = Device.getScreenWidth();
        		 int viewportH = Device.getScreenHeight();
    		    // angular step between sprites in quarter degrees, fixed point
    		    int stride = (int) (((long) (1440 << 12) << 12) / (count << 12));
    		    int r1 = sprite.getBoundsWidth() >> 1;
    		    int r2 = sprite.getBoundsHeight() >> 1;

    		    for (int i = 0; i < count; i++)
    		    {
            	   // count must be above zero, since the stride divides by it. With count 7 the
            	   // stride is about 205.71; for i = 1 it rounds to 206, and the shift by 2 gives
            	   // 51.
            	   int angleFixed = (int) ((long) (i << 12) * stride >> 12);
            	   int half = FixedMath.divide(1, 2);
            	   int angle = (angleFixed + (angleFixed > 0 ? half : -half) >> 12 >> 2) + startAngle;

	             // Each copy is rotateX and rotateY of the point (radius, 0) by the angle, offset
	             // from the given centre.
	             int drawX = spriteX + (FixedMath2.rotateX(radius << 12, 0, angle) >> 12);
	             int drawY = yCenter + (FixedMath2.rotateY(radius << 12, 0, angle) >> 12);

	             if ((drawX + r1 >= 0) && (drawX - r1 <= viewportW) && (drawY + r2 >= 0) && (drawY - r2 <= viewportH))
	             {
	                sprite.paint(gfx, drawX, drawY);
	             }
    		    }
            }





    /**
	   * Returns 2 * PI * value / pivot, rounded to the nearest integer.
	   */
      public static final int scaledRatio(int value, int pivot)
      {
         // value << 1 << 12 is 2 * value in fixed point. The product with PI is shifted back to
         // fixed point, then shifted up once more so that dividing by pivot << 12 leaves a
         // fixed-point quotient.
         int angle = (int)(((long)(int)((long) FixedMath2.PI * (value << 1 << 12) >> 12) << 12) / (pivot << 12));
         int half = FixedMath.divide(1, 2);
         // Adding 2048 (0.5) before the shift rounds positive results: 1.57 becomes 2.07, which
         // gives 2.
         return (angle + (angle > 0 ? half : -half)) >> 12;
      }
 }
