package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends MovingSprite {
  public Projectile() {
    super(25, 4, 0);
  }

  private void clearState() {
    vars[0] = -1;
    vars[23] = 0;
    vars[22] = 0;
    vars[14] = 0;
    vars[15] = 0;
    vars[20] = 0;
    vars[16] = 0;
    vars[21] = 0;
    setImage(1, ((StageScreen) MovingSprite.engine).sprites2[25]);
  }

  private void enterState(int state) {
    playAnimation(state);
  }

  private void restartIf(boolean finished) {
    if (finished) {
      restart();
    }
  }

  public final void spawn(int x, int y, int type, int delay) {
    clearState();
    vars[0] = type;
    vars[14] = x;
    vars[15] = FixedMath.fromInt(y);
    vars[21] = ScreenMath.identityValue(delay);
    if (getType() < 6) {
      if (getType() == 1) {
        vars[22] = 1;
        enterState(2);
        if (vars[21] == 0) {
          if (((FlaggedObject) MovingSprite.engine).isVisible() && ((StageScreen) MovingSprite.engine).isBossStage(((BattleStage) MovingSprite.engine).progress2) && ((ModeController) MovingSprite.engine).stateId == 2) {
            SoundManager.vibrate2(300);
          }
          ((StageScreen) MovingSprite.engine).playSound(MathUtil.randomUpTo(1) > 0 ? 11 : 12);
          return;
        }
      } else {
        if (getType() == 0) {
          enterState(0);
          return;
        }
        if (getType() == 4) {
          setImage(1, ((StageScreen) MovingSprite.engine).sprites2[3]);
          enterState(3);
          return;
        }
      }
    } else {
      int offsetY = -6;
      int offsetX = 0;
      int special = 0;
      if (getType() == 9) {
        setImage(1, ((StageScreen) MovingSprite.engine).sprites2[5]);
        offsetX = MathUtil.randomInRange(-4, 4);
        enterState(11);
        special = 1;
      }
      if (getType() == 10) {
        offsetX = MathUtil.randomInRange(-4, 4);
        setImage(1, ((StageScreen) MovingSprite.engine).sprites2[0]);
        enterState(33);
        special = 1;
      }
      if (getType() == 11) {
        setImage(1, ((StageScreen) MovingSprite.engine).sprites2[3]);
        offsetX = MathUtil.randomInRange(-4, 4);
        enterState(2);
        special = 1;
      }
      if (special == 0) {
        vars[22] = 1;
        offsetX = MathUtil.randomInRange(-6, 6);
        offsetY = MathUtil.randomInRange(-18, -10);
        enterState(3 + (getType() - 6));
        if (vars[21] == 0) {
          ((StageScreen) MovingSprite.engine).playSound(MathUtil.randomUpTo(1) > 0 ? 10 : 12);
        }
      }
      vars[16] = ScreenMath.toFixedLong(offsetY);
      vars[17] = vars[16];
      vars[20] = offsetX;
    }
  }

  public final void advance(int delta) {
    int timer;
    if ((timer = vars[21]) > 0) {
      int left = timer - ScreenMath.identityValue(delta);
      vars[21] = left;
      if (left > 0) {
        return;
      }
    }
    int prevVel = vars[16];
    if (getType() >= 6) {
      vars[16] += ScreenMath.multiplyFixed(((ScreenMath) MovingSprite.engine).fixedValue(9216), delta);
      if (vars[15] > FixedMath.fromInt(224)) {
        restart();
      }
    }
    vars[14] += ScreenMath.multiplyFixed(vars[20], delta);
    vars[15] += ScreenMath.multiplyFixed((prevVel + vars[16]) / 2, delta);
    restartIf(advanceFrame());
  }

  private void restart() {
    clearState();
  }

  public final void drawSprite(Graphics graphics) {
    if (isActive() && vars[21] <= 0) {
      paintFrame(graphics, vars[14] - FixedMath.toInt(((BattleStage) MovingSprite.engine).elapsed3), FixedMath.toInt(vars[15]), vars[23] != 0 ? 2 : 0);
    }
  }
}
