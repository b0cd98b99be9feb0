/*
 * Controls a creature whose aim index in indexes[92] runs from 0 to 8. pickFrame maps this index
 * through Creature2.aimAnims and also sets facing in indexes[48]. tickMove runs each frame: a
 * timed effect flagged by 87 drains health while three AnimationPlayers animate; a turn flagged by
 * 90 steps 92 by one per call toward 0 or 8; and timer 70 in state 4 triggers command 15, which
 * handleCommand turns into a pending attack. takeDamage starts the effect and handles the death
 * burst. paint draws the effect players under the body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Creature2 {
  public Player2() {
  }

  public Player2(boolean flag) {
    super(9, 7, 3);
    initSprites();
  }

  /**
   * Creates the three AnimationPlayers on sheet 25 in object slots 3 to 5; tickMove advances them
   * and paint draws them.
   */
  private void initSprites() {
    indexes[24] = 1;
    indexes[60] = 0;
    requestMove(pickFrame(), 1, 0);
    setObject(3, new AnimationPlayer(MovingSprite.engine.spriteSheets[25], 9, true));
    setObject(4, new AnimationPlayer(MovingSprite.engine.spriteSheets[25], 9, true));
    setObject(5, new AnimationPlayer(MovingSprite.engine.spriteSheets[25], 9, true));
  }

  /**
   * Snaps aim 92 to 0 or 8 from indexes[23], keeps a copy in 93, cancels any turn (91) and applies
   * the frame. The second snap reads facing 48, which pickFrame has just set from that same aim,
   * so it yields the same value.
   */
  public final void updateAction() {
    int[] arr;
    int idx;
    int val;
    if (this.indexes[23] == 0) {
      arr = this.indexes;
      idx = 92;
      val = 0;
    } else {
      arr = this.indexes;
      idx = 92;
      val = 8;
    }
    arr[idx] = val;
    this.indexes[93] = this.indexes[92];
    this.indexes[91] = 0;
    requestMove(pickFrame(), 1, 0);
    int[] arr1;
    int idx1;
    int val1;
    if (this.indexes[48] == 0) {
      arr1 = this.indexes;
      idx1 = 92;
      val1 = 0;
    } else {
      arr1 = this.indexes;
      idx1 = 92;
      val1 = 8;
    }
    arr1[idx1] = val1;
    this.indexes[91] = 0;
    requestMove(pickFrame(), 1, 0);
  }

  /**
   * Side effect: facing 48 becomes 0 for aims 0 to 4 and 1 for aims 5 to 8; for example, aim 6
   * gives facing 1 and aimAnims[6]. Aim 92 must stay within aimAnims.
   */
  private int pickFrame() {
    int[] arr;
    int idx;
    int val;
    if (this.indexes[92] <= 4) {
      arr = this.indexes;
      idx = 48;
      val = 0;
    } else {
      arr = this.indexes;
      idx = 48;
      val = 1;
    }
    arr[idx] = val;
    return Creature2.aimAnims[this.indexes[92]];
  }

  /**
   * Entering state 4 clears flags 46 and 90 and loads timer 70 from frame value (75, 1), passed
   * through ticksToMillis.
   */
  public final void onStateChange() {
    switch (indexes[68]) {
      case 4:
        indexes[46] = 0;
        indexes[90] = 0;
        indexes[70] = ScreenMath.ticksToMillis(getFrameValue(indexes[75], 1));
        break;
      default:
        break;
    }
  }

  /**
   * Movement freezes only when both 55 and 63 are set.
   */
  public final void tickMove(int delta) {
    if (this.indexes[55] == 1 && this.indexes[63] == 1) {
      return;
    }
    // Timer 88 counts down the whole effect, set to ticksToMillis(500) by takeDamage. Timer 89
    // spaces the takeDamage(64, 2) hits, resetting to ticksToMillis(10).
    if (this.indexes[87] == 1) {
      this.indexes[88] -= ScreenMath.identityValue(delta);
      if (this.indexes[88] < 0) {
        this.indexes[87] = 0;
      } else {
        ((AnimationPlayer) getObject(3)).advanceFrame();
        ((AnimationPlayer) getObject(4)).advanceFrame();
        ((AnimationPlayer) getObject(5)).advanceFrame();
        this.indexes[89] -= ScreenMath.identityValue(delta);
        if (this.indexes[89] < 0) {
          this.indexes[89] = ScreenMath.ticksToMillis(10);
          takeDamage(64, 2);
        }
      }
    }
    // Turn: direction 1 steps the aim down to 0 and direction 2 steps it up to 8, and reaching the
    // end clamps the aim and clears 90 and 91. From 8, direction 1 takes eight calls. The early
    // return keeps the rest of tickMove from running until the turn ends.
    if (this.indexes[90] == 1) {
      int[] arr;
      int idx;
      int val;
      if (this.indexes[91] == 1) {
        this.indexes[92]--;
        if (this.indexes[92] <= 0) {
          arr = this.indexes;
          idx = 92;
          val = 0;
          arr[idx] = val;
          this.indexes[91] = 0;
          this.indexes[90] = 0;
        }
      } else if (this.indexes[91] == 2) {
        this.indexes[92]++;
        if (this.indexes[92] >= 8) {
          arr = this.indexes;
          idx = 92;
          val = 8;
          arr[idx] = val;
          this.indexes[91] = 0;
          this.indexes[90] = 0;
        }
      }
      requestMove(pickFrame(), 1, 0);
      if (this.indexes[90] == 1) {
        return;
      }
    }
    // While timer 70 runs, or outside state 4, the first pass in state 4 whose facing 29 differs
    // from 48 starts a turn from the opposite end. Flag 46, reset by onStateChange, limits this to
    // once per entry into the state. When the timer expires in state 4, triggerAction(15) fires.
    if (this.indexes[70] >= 0) {
      this.indexes[70] -= ScreenMath.identityValue(delta);
      if (this.indexes[70] >= 0 || this.indexes[68] != 4) {
        if (this.indexes[46] == 0 && this.indexes[68] == 4 && this.indexes[29] != this.indexes[48]) {
          int[] arr;
          int idx;
          int val;
          if (this.indexes[29] == 0 && this.indexes[48] == 1) {
            this.indexes[91] = 1;
            arr = this.indexes;
            idx = 92;
            val = 8;
            arr[idx] = val;
          } else if (this.indexes[29] == 1 && this.indexes[48] == 0) {
            this.indexes[91] = 2;
            arr = this.indexes;
            idx = 92;
            val = 0;
            arr[idx] = val;
          }
          this.indexes[90] = 1;
        }
        this.indexes[46] = 1;
        return;
      }
      triggerAction(15);
    }
    tickState(true, true, -1, delta);
  }

  public final void tryAction() {
    requestMove(indexes[48] == 0 ? 0 : 8, 1, 0);
  }

  public final void postUpdate() {
    checkHeroContact(indexes[87] == 1);
  }

  /**
   * Type 1 starts the effect only when it is not already running, and the effect's own hits use
   * type 2, so they never restart it. At zero health: an explosion; a cannon shot at the hit-box
   * centre, or an emitSpread if fireCannon returns false; a shockwave; then flags 55 and 19.
   */
  public final void takeDamage(int damage, int type) {
    indexes[18] -= damage;
    if (type == 1 && indexes[87] == 0) {
      indexes[87] = 1;
      indexes[88] = ScreenMath.ticksToMillis(500);
      ((AnimationPlayer) getObject(3)).startAnimation(9, 1, 0, true);
      ((AnimationPlayer) getObject(4)).startAnimation(9, 1, 1, true);
      ((AnimationPlayer) getObject(5)).startAnimation(9, 1, 2, true);
    }
    if (indexes[18] <= 0) {
      getFrames().getEntry(0, MovingSprite.engine.hitBox);
      MovingSprite.engine.spawnExplosion(getFrames(), 21, 11, indexes[14], indexes[15]);
      if (!MovingSprite.engine.fireCannon(indexes[14], indexes[15] + FixedMath.fromInt(Rect.centerY(MovingSprite.engine.hitBox)))) {
        MovingSprite.engine.emitSpread(10, FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]) + Rect.centerY(MovingSprite.engine.hitBox), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
      }
      MovingSprite.engine.createShockwave(false, indexes[14], indexes[15]);
      finishAction(1);
      indexes[55] = 1;
      indexes[19] = 1;
    }
  }

  /**
   * Command 15, raised by tickMove, requests move 10 when facing 48 is 0 (with 12867) or move 9
   * otherwise (with 0), then queues a pending attack in slot 14.
   */
  public final void handleCommand(int command) {
    if (command == 15) {
      Creature2 creature;
      int slot;
      int value;
      if (indexes[48] == 0) {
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

  /**
   * Effect players are drawn first, at the anchors of rects 12 to 14 of the current frame, using
   * engine.hitBox as scratch, so the body and health bar paint over them.
   */
  public final void paint(Graphics graphics, int x, int y) {
    if (indexes[87] == 1) {
      int[] box = MovingSprite.engine.hitBox;
      int frame = getFrame();
      getFrames().findInto(box, frame, 12);
      ((AnimationPlayer) getObject(3)).paintFrame(graphics, x + box[0], y + box[1], 0);
      getFrames().findInto(box, frame, 13);
      ((AnimationPlayer) getObject(4)).paintFrame(graphics, x + box[0], y + box[1], 0);
      getFrames().findInto(box, frame, 14);
      ((AnimationPlayer) getObject(5)).paintFrame(graphics, x + box[0], y + box[1], 0);
    }
    paintFrame(graphics, x, y, 0);
    paintHealthBar(graphics, x, y);
  }
}
