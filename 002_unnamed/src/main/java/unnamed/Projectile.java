/*
 * Handles a short-lived sprite. spawn resets it and picks sheet, animation and motion by type.
 * advance waits out an optional delay, then moves it and clears it when its animation ends or it
 * passes y 224. drawSprite paints it relative to the engine's horizontal scroll. Types below 6
 * stay still; types 6 and up drift sideways and fall under gravity. x in indexes[14] is in whole
 * pixels, while y in indexes[15] is fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends MovingSprite {
  public Projectile() {
    super(25, 4, 0);
  }

  /**
   * Type -1 marks the sprite as cleared, and the sheet returns to 25.
   */
  private void clearState() {
    indexes[0] = -1;
    indexes[23] = 0;
    indexes[22] = 0;
    indexes[14] = 0;
    indexes[15] = 0;
    indexes[20] = 0;
    indexes[16] = 0;
    indexes[21] = 0;
    setObject(1, MovingSprite.engine.spriteSheets[25]);
  }

  /**
   * A nonzero delay in indexes[21] postpones movement, drawing and, for type 1 and the plain types
   * from 6 up, the sound.
   */
  public final void spawn(int x, int y, int type, int delay) {
    clearState();
    indexes[0] = type;
    indexes[14] = x;
    indexes[15] = FixedMath.fromInt(y);
    indexes[21] = ScreenMath.identityValue(delay);
    if (getType() < 6) {
      if (getType() == 1) {
        indexes[22] = 1;
        playAnimation(2);
        if (indexes[21] == 0) {
          if (MovingSprite.engine.isVibrationEnabled() && MovingSprite.engine.isBossStage(MovingSprite.engine.progress2) && MovingSprite.engine.stateId == 2) {
            SoundManager.vibrate(300);
          }
          MovingSprite.engine.playSound(MathUtil.randomUpTo(1) > 0 ? 11 : 12);
          return;
        }
      } else {
        if (getType() == 0) {
          playAnimation(0);
          return;
        }
        if (getType() == 4) {
          setObject(1, MovingSprite.engine.spriteSheets[3]);
          playAnimation(3);
          return;
        }
      }
    } else {
      // Types 9 to 11 pick their own sheet and move sideways by randomInRange(-4, 4), starting at
      // offset -6. Other types from 6 up take a randomInRange(-6, 6) drift, a randomInRange(-18,
      // -10) start, and animation 3 + (type - 6).
      int offsetY = -6;
      int offsetX = 0;
      boolean special = false;
      if (getType() == 9) {
        setObject(1, MovingSprite.engine.spriteSheets[5]);
        offsetX = MathUtil.randomInRange(-4, 4);
        playAnimation(11);
        special = true;
      }
      if (getType() == 10) {
        offsetX = MathUtil.randomInRange(-4, 4);
        setObject(1, MovingSprite.engine.spriteSheets[0]);
        playAnimation(33);
        special = true;
      }
      if (getType() == 11) {
        setObject(1, MovingSprite.engine.spriteSheets[3]);
        offsetX = MathUtil.randomInRange(-4, 4);
        playAnimation(2);
        special = true;
      }
      if (!special) {
        indexes[22] = 1;
        offsetX = MathUtil.randomInRange(-6, 6);
        offsetY = MathUtil.randomInRange(-18, -10);
        playAnimation(3 + (getType() - 6));
        if (indexes[21] == 0) {
          MovingSprite.engine.playSound(MathUtil.randomUpTo(1) > 0 ? 10 : 12);
        }
      }
      indexes[16] = ScreenMath.toFixedLong(offsetY);
      indexes[17] = indexes[16];
      indexes[20] = offsetX;
    }
  }

  /**
   * y moves by the average of the old and new velocity in 16. For example, a velocity going from
   * 10 to 14 moves y by 12 scaled by delta.
   */
  public final void advance(int delta) {
    int timer;
    if ((timer = indexes[21]) > 0) {
      int left = timer - ScreenMath.identityValue(delta);
      indexes[21] = left;
      if (left > 0) {
        return;
      }
    }
    int prevVel = indexes[16];
    if (getType() >= 6) {
      indexes[16] += ScreenMath.multiplyFixed(MovingSprite.engine.fixedValue(9216), delta);
      if (indexes[15] > FixedMath.fromInt(224)) {
        clearState();
      }
    }
    indexes[14] += ScreenMath.multiplyFixed(indexes[20], delta);
    indexes[15] += ScreenMath.multiplyFixed((prevVel + indexes[16]) / 2, delta);
    if (advanceFrame()) {
      clearState();
    }
  }

  /**
   * The sprite stays hidden while the delay runs; a nonzero indexes[23] selects transform 2.
   */
  public final void drawSprite(Graphics graphics) {
    if (isActive() && indexes[21] <= 0) {
      paintFrame(graphics, indexes[14] - FixedMath.toInt(MovingSprite.engine.scrollPosX), FixedMath.toInt(indexes[15]), indexes[23] != 0 ? 2 : 0);
    }
  }
}
