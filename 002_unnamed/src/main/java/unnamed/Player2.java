package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Creature2 {
  public Player2() {
  }

  public Player2(boolean flag) {
    super(9, 7, 3);
    initSprites();
  }

  private void initSprites() {
    vars[24] = 1;
    vars[60] = 0;
    requestMove(pickFrame(), 1, 0);
    setObject(3, new AnimationPlayer(((StageScreen) MovingSprite.engine).sprites2[25], 9, true));
    setObject(4, new AnimationPlayer(((StageScreen) MovingSprite.engine).sprites2[25], 9, true));
    setObject(5, new AnimationPlayer(((StageScreen) MovingSprite.engine).sprites2[25], 9, true));
  }

  public final void updateAction() {
    int[] arr;
    int idx;
    int val;
    if (this.vars[23] == 0) {
      arr = this.vars;
      idx = 92;
      val = 0;
    } else {
      arr = this.vars;
      idx = 92;
      val = 8;
    }
    arr[idx] = val;
    this.vars[93] = this.vars[92];
    this.vars[91] = 0;
    requestMove(pickFrame(), 1, 0);
    int[] arr1;
    int idx1;
    int val1;
    if (this.vars[48] == 0) {
      arr1 = this.vars;
      idx1 = 92;
      val1 = 0;
    } else {
      arr1 = this.vars;
      idx1 = 92;
      val1 = 8;
    }
    arr1[idx1] = val1;
    this.vars[91] = 0;
    requestMove(pickFrame(), 1, 0);
  }

  private int pickFrame() {
    int[] arr;
    int idx;
    int val;
    if (this.vars[92] <= 4) {
      arr = this.vars;
      idx = 48;
      val = 0;
    } else {
      arr = this.vars;
      idx = 48;
      val = 1;
    }
    arr[idx] = val;
    return Creature2.columnIndex[this.vars[92]];
  }

  public final void onStateChange() {
    switch (vars[68]) {
      case 4:
        vars[46] = 0;
        vars[90] = 0;
        vars[70] = ScreenMath.ticksToMillis(getFrameValue(vars[75], 1));
        break;
      default:
        break;
    }
  }

  public final void tickMove(int delta) {
    if (this.vars[55] == 1 && this.vars[63] == 1) {
      return;
    }
    if (this.vars[87] == 1) {
      this.vars[88] -= ScreenMath.identityValue(delta);
      if (this.vars[88] < 0) {
        this.vars[87] = 0;
      } else {
        ((AnimationPlayer) getObject(3)).advanceFrame();
        ((AnimationPlayer) getObject(4)).advanceFrame();
        ((AnimationPlayer) getObject(5)).advanceFrame();
        this.vars[89] -= ScreenMath.identityValue(delta);
        if (this.vars[89] < 0) {
          this.vars[89] = ScreenMath.ticksToMillis(10);
          takeDamage(64, 2);
        }
      }
    }
    if (this.vars[90] == 1) {
      int[] arr;
      int idx;
      int val;
      if (this.vars[91] == 1) {
        this.vars[92]--;
        if (this.vars[92] <= 0) {
          arr = this.vars;
          idx = 92;
          val = 0;
          arr[idx] = val;
          this.vars[91] = 0;
          this.vars[90] = 0;
        }
      } else if (this.vars[91] == 2) {
        this.vars[92]++;
        if (this.vars[92] >= 8) {
          arr = this.vars;
          idx = 92;
          val = 8;
          arr[idx] = val;
          this.vars[91] = 0;
          this.vars[90] = 0;
        }
      }
      requestMove(pickFrame(), 1, 0);
      if (this.vars[90] == 1) {
        return;
      }
    }
    if (this.vars[70] >= 0) {
      this.vars[70] -= ScreenMath.identityValue(delta);
      if (this.vars[70] >= 0 || this.vars[68] != 4) {
        if (this.vars[46] == 0 && this.vars[68] == 4 && this.vars[29] != this.vars[48]) {
          int[] arr;
          int idx;
          int val;
          if (this.vars[29] == 0 && this.vars[48] == 1) {
            this.vars[91] = 1;
            arr = this.vars;
            idx = 92;
            val = 8;
            arr[idx] = val;
          } else if (this.vars[29] == 1 && this.vars[48] == 0) {
            this.vars[91] = 2;
            arr = this.vars;
            idx = 92;
            val = 0;
            arr[idx] = val;
          }
          this.vars[90] = 1;
        }
        this.vars[46] = 1;
        return;
      }
      triggerAction(15);
    }
    tickState(true, true, -1, delta);
  }

  public final void tryAction() {
    requestMove(vars[48] == 0 ? 0 : 8, 1, 0);
  }

  public final void postUpdate() {
    setFinished(vars[87] == 1);
  }

  public final void takeDamage(int damage, int shieldOn) {
    vars[18] -= damage;
    if (shieldOn == 1 && vars[87] == 0) {
      vars[87] = 1;
      vars[88] = ScreenMath.ticksToMillis(500);
      ((AnimationPlayer) getObject(3)).startAnimation(9, 1, 0, true);
      ((AnimationPlayer) getObject(4)).startAnimation(9, 1, 1, true);
      ((AnimationPlayer) getObject(5)).startAnimation(9, 1, 2, true);
    }
    if (vars[18] <= 0) {
      getFrames().getRect(0, ((PlayerState) MovingSprite.engine).hitBox);
      ((BattleStage) MovingSprite.engine).spawnExplosion(getFrames(), 21, 11, vars[14], vars[15]);
      if (!((BattleStage) MovingSprite.engine).fireCannon(vars[14], vars[15] + FixedMath.fromInt(Rect.centerY(((PlayerState) MovingSprite.engine).hitBox)))) {
        ((BattleStage) MovingSprite.engine).emitSpread(10, FixedMath.toInt(vars[14]), FixedMath.toInt(vars[15]) + Rect.centerY(((PlayerState) MovingSprite.engine).hitBox), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
      }
      ((BattleStage) MovingSprite.engine).createShockwave(false, vars[14], vars[15]);
      finishAction(1);
      vars[55] = 1;
      vars[19] = 1;
    }
  }

  public final void handleCommand(int command) {
    if (command == 15) {
      Creature2 creature;
      int slot;
      int value;
      if (vars[48] == 0) {
        requestMove(10, 0, 1);
        creature = this;
        slot = 14;
        value = 12867;
      } else {
        requestMove(9, 0, 1);
        creature = this;
        slot = 14;
        value = 0;
      }
      creature.setPendingAttack(slot, value, 24576, 10);
    }
  }

  public final void drawHero(Graphics graphics, int x, int y) {
    if (vars[87] == 1) {
      int[] box = ((PlayerState) MovingSprite.engine).hitBox;
      int part = getFrame();
      getFrames().findRect(box, part, 12);
      ((AnimationPlayer) getObject(3)).paintFrame(graphics, x + box[0], y + box[1], 0);
      getFrames().findRect(box, part, 13);
      ((AnimationPlayer) getObject(4)).paintFrame(graphics, x + box[0], y + box[1], 0);
      getFrames().findRect(box, part, 14);
      ((AnimationPlayer) getObject(5)).paintFrame(graphics, x + box[0], y + box[1], 0);
    }
    paintFrame(graphics, x, y, 0);
    paintHealthBar(graphics, x, y);
  }
}
