package unnamed;

public final class Monster extends CreatureController {
  public Monster() {
  }

  public Monster(boolean flag) {
    super(0, 0, 0);
    init();
  }

  private void init() {
    indexes[24] = 0;
    indexes[52] = ((PlayerState) MovingSprite.engine).getSlotValue(0);
    indexes[18] = 1;
    requestMove(22, 1, 0);
  }

  private boolean isDead() {
    if (indexes[0] == 7) {
      return true;
    }
    return false;
  }

  public final void updateAction() {
    switch (indexes[68]) {
      case 1:
        updateDirection(indexes[29]);
        requestMove(22, 1, 0);
        return;
      case 3:
        if (indexes[72] > 0) {
          indexes[41] = ScreenMath.toFixedLong(-indexes[72]);
        }
        indexes[72] = 1;
        updateSide(indexes[71]);
        onActivate();
        return;
      case 6:
        indexes[50] = indexes[74];
        requestMove(19, 1, 0);
        return;
      case 7:
        ((BattleStage) MovingSprite.engine).spawnParticle(FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]), 10);
        respawn();
        loadFrames(false, Creature2.frameTable[1], 3);
        break;
      default:
        break;
    }
  }

  public final void onDamage(int damage, int kind) {
    indexes[18] -= damage;
    if (indexes[18] <= 0) {
      respawn();
      ((BattleStage) MovingSprite.engine).spawnParticle(FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]), 10);
      StageScreen screen;
      int playIndex;
      if (kind == 2) {
        Creature2 creature;
        int stance;
        if (Creature2.rollChance(5)) {
          creature = this;
          stance = 10;
        } else {
          indexes[57] = 1;
          creature = this;
          stance = 11;
        }
        creature.requestMove(stance, 0, 0);
        int offset = MathUtil.randomInRange(0, 1);
        screen = MovingSprite.engine;
        playIndex = 14 + offset;
      } else {
        requestMove(12, 0, 0);
        screen = MovingSprite.engine;
        playIndex = 16;
      }
      screen.playSound(playIndex);
      indexes[55] = 1;
      indexes[19] = 1;
    }
  }

  public final void onStateChange() {
    indexes[16] = indexes[41];
    indexes[17] = indexes[16];
    requestMove(20, 0, 0);
  }

  public final void tryAction() {
    if (indexes[55] == 1) {
      return;
    }
    requestMove(21, 0, 0);
  }

  public final void postUpdate() {
    if (indexes[63] == 0) {
      clampToBounds();
    }
  }

  private void clampToBounds() {
    if (((Hero) MovingSprite.engine).dead) {
      return;
    }
    int height = ScreenMath.toFixed(14);
    int[] box = !((Hero) MovingSprite.engine).isPowerUp() ? ((Hero) MovingSprite.engine).frameBuf : ((Player3) MovingSprite.engine).vehicleBounds;
    ((PlayerState) MovingSprite.engine).tempBox[0] = box[0];
    ((PlayerState) MovingSprite.engine).tempBox[1] = box[1] + box[3] - height;
    ((PlayerState) MovingSprite.engine).tempBox[2] = box[2];
    ((PlayerState) MovingSprite.engine).tempBox[3] = height;
    if (Rect.intersects(((PlayerState) MovingSprite.engine).tempBox, getBounds())) {
      indexes[14] = indexes[14] - ScreenMath.multiplyFixed(indexes[28], 60);
    }
  }

  public final void updateStance() {
    Creature2 creature;
    int stance;
    if (isDead()) {
      setPendingAttack(8, indexes[48] == 0 ? 12867 : 0, 24576, 105);
      creature = this;
      stance = 23;
    } else {
      creature = this;
      stance = 24;
    }
    creature.requestMove(stance, 0, 0);
  }

  public final int updateAI(int command, int delta) {
    int attackFlags = 0;
    if (this.indexes[55] == 1) {
      return 0;
    }
    if (this.indexes[63] == 1) {
      this.indexes[64] = 0;
      if (!((Hero) MovingSprite.engine).isPowerUp() && !isDead() && getFrames().findInto(MovingSprite.frameOffsets, getFrame(), 106) != null) {
        offsetBounds(MovingSprite.frameOffsets);
        if (Rect.intersects(((Hero) MovingSprite.engine).frameBuf, MovingSprite.frameOffsets)) {
          ((Hero) MovingSprite.engine).hurt(((PlayerState) MovingSprite.engine).getRange(0));
        }
      }
      return 0;
    }
    this.indexes[64] = 1;
    if (this.indexes[53] > 0) {
      this.indexes[53] -= ScreenMath.identityValue(delta);
      requestMove(22, 1, 0);
      if (isDead() && this.indexes[68] == 4 && this.indexes[70] > 1) {
        this.indexes[70] -= ScreenMath.identityValue(delta);
      }
      return 0;
    }
    if (this.indexes[70] > 0) {
      this.indexes[70] -= ScreenMath.identityValue(delta);
      if (isDead() && this.indexes[70] <= 0 && this.indexes[68] == 4) {
        triggerAction(8);
      } else {
        requestMove(22, 1, 0);
      }
      return 0;
    }
    if (this.indexes[61] == 0) {
      int bit;
      if (this.indexes[43] != 0 && this.indexes[43] != 1) {
        if (command == 10) {
          bit = 4;
          attackFlags = bit;
        } else if (command == 13 && ((BattleStage) MovingSprite.engine).lastSpawnIndex >= 0 && this.indexes[34] == this.indexes[29]) {
          bit = 32;
          attackFlags = bit;
        }
      } else {
        bit = 64;
        attackFlags = bit;
      }
    }
    if (tickFrame(this.indexes[61] == 0, this.indexes[0] != 6 && this.indexes[0] != 7, delta)) {
      return 0;
    }
    if (this.indexes[68] == 1) {
      updateDirection(this.indexes[29]);
      requestMove(22, 1, 0);
    } else if (this.indexes[68] == 2) {
      this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[71]) * this.indexes[74]);
      this.indexes[16] += -ScreenMath.toFixed(FixedMath.sin(this.indexes[71]) * this.indexes[74]);
      updateSide(this.indexes[71]);
      requestMove(19, 1, 0);
    } else {
      int[] arr;
      int idx;
      int bw;
      int[] arr1;
      int idx1;
      if (this.indexes[68] == 3) {
        arr = this.indexes;
        idx = 28;
        bw = FixedMath.cos(this.indexes[71]);
        arr1 = this.indexes;
        idx1 = 74;
      } else {
        if (this.indexes[68] != 6) {
          return 0;
        }
        int saved;
        int mask;
        if (isDead()) {
          if (this.indexes[35] == 0 && this.indexes[31] <= ScreenMath.toFixed(140) && this.indexes[61] == 0) {
            saved = attackFlags;
            mask = 2;
            attackFlags = saved | mask;
          }
        } else if (this.indexes[35] == 0 && this.indexes[31] <= ScreenMath.toFixed(48) && Math.abs(this.indexes[39] - this.indexes[32]) <= 4 && this.indexes[61] == 0) {
          saved = attackFlags;
          mask = 1;
          attackFlags = saved | mask;
        }
        if (this.indexes[38] <= 0 && this.indexes[61] == 0) {
          Creature2 creature;
          int nextState;
          int nextSub;
          l1: {
            if (isDead()) {
              if ((attackFlags & 2) != 0 && Creature2.rollChance(5)) {
                this.indexes[35] = ScreenMath.ticksToMillis(32);
                triggerAction(8);
                creature = this;
                nextState = 1;
                nextSub = 0;
                break l1;
              }
            } else if ((attackFlags & 1) != 0 && Creature2.rollChance(8)) {
              this.indexes[63] = 1;
              this.indexes[35] = ScreenMath.ticksToMillis(14);
              requestMove(24, 0, 1);
              creature = this;
              nextState = 0;
              nextSub = 0;
              break l1;
            }
            if ((attackFlags & 0x20) != 0 && this.indexes[37] != 2) {
              if (Creature2.rollChance(5)) {
                onActivate();
                updateDirection(this.indexes[29]);
                int[] arr2;
                int target;
                int value;
                if (this.indexes[29] == 1) {
                  arr2 = this.indexes;
                  target = 51;
                  value = 0;
                } else {
                  arr2 = this.indexes;
                  target = 51;
                  value = 12867;
                }
                arr2[target] = value;
                this.indexes[40] = ((ScreenMath) MovingSprite.engine).fixedValueAlt(4);
                creature = this;
                nextState = 2;
                nextSub = 0;
                break l1;
              }
            } else if ((attackFlags & 4) != 0 && this.indexes[37] != 2) {
              if (this.indexes[33] == 0 && this.indexes[39] - this.indexes[32] >= 2 && Creature2.rollChance(5)) {
                onActivate();
                updateDirection(this.indexes[29]);
                int[] arr2;
                int target;
                int value;
                if (this.indexes[31] <= 28) {
                  this.indexes[51] = 6433;
                  arr2 = this.indexes;
                  target = 40;
                  value = 0;
                } else {
                  int[] arr3;
                  int index3;
                  int value3;
                  if (this.indexes[29] == 1) {
                    arr3 = this.indexes;
                    index3 = 51;
                    value3 = 0;
                  } else {
                    arr3 = this.indexes;
                    index3 = 51;
                    value3 = 12867;
                  }
                  arr3[index3] = value3;
                  arr2 = this.indexes;
                  target = 40;
                  value = ((ScreenMath) MovingSprite.engine).fixedValueAlt(4);
                }
                arr2[target] = value;
                creature = this;
                nextState = 2;
                nextSub = 0;
                break l1;
              }
            } else if ((attackFlags & 0x40) != 0 && Creature2.rollChance(8)) {
              onActivate();
              this.indexes[40] = ((ScreenMath) MovingSprite.engine).fixedValueAlt(4);
              this.indexes[51] = 0;
              if (this.indexes[43] == 0) {
                this.indexes[51] = 12867;
              }
              creature = this;
              nextState = 2;
              nextSub = 0;
              break l1;
            }
            if (isDead()) {
              if (this.indexes[43] == -1 && this.indexes[31] > ScreenMath.toFixed(MathUtil.randomInRange(70, 130)) && Creature2.rollChance(8)) {
                creature = this;
                nextState = 4;
                nextSub = 6;
              } else {
                creature = this;
                nextState = 7;
                nextSub = 4;
              }
            } else {
              if (this.indexes[43] == -1 && this.indexes[31] > ScreenMath.toFixed(MathUtil.randomInRange(30, 46)) && Creature2.rollChance(8)) {
                creature = this;
                nextState = 4;
              } else {
                creature = this;
                nextState = 7;
              }
              nextSub = 4;
            }
          }
          creature.setLastHit(nextState, nextSub);
        }
        if (this.indexes[36] == 4) {
          this.indexes[51] = 0;
          updateDirection(this.indexes[29]);
          if (this.indexes[29] == 0) {
            this.indexes[51] = 12867;
          }
          this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[51]) * this.indexes[50]);
          this.indexes[16] -= ScreenMath.toFixed(FixedMath.sin(this.indexes[51]) * this.indexes[50]);
          requestMove(19, 1, 0);
          return 0;
        }
        if (this.indexes[36] == 6) {
          this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[51]) * this.indexes[50]);
          this.indexes[16] -= ScreenMath.toFixed(FixedMath.sin(this.indexes[51]) * this.indexes[50]);
          requestMove(19, 1, 0);
          return 0;
        }
        if (this.indexes[36] == 7) {
          updateDirection(this.indexes[29]);
          requestMove(22, 1, 0);
          return 0;
        }
        if (this.indexes[36] != 2) {
          return 0;
        }
        arr = this.indexes;
        idx = 28;
        bw = FixedMath.cos(this.indexes[51]);
        arr1 = this.indexes;
        idx1 = 40;
      }
      arr[idx] = ScreenMath.toFixed(bw * arr1[idx1]);
    }
    return 0;
  }

}
