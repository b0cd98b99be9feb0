/*
 * Drives one enemy creature through the int slots in the inherited indexes array. updateAI runs
 * each frame: it counts down timers, picks movement from the state in indexes[68], and rolls
 * random decisions that feed setDecision and requestMove. updateAction and onStateChange react to
 * state changes. onDamage takes health from indexes[18] and, on death, respawns, bursts and plays
 * a sound chosen by damage kind. postUpdate pushes the creature back when it overlaps a strip
 * along the bottom of the engine's box. When indexes[0] is 7 the creature is a gunner, with its
 * own ranges and attacks.
 */
package unnamed;

public final class Monster extends CreatureController {
  public Monster() {
  }

  public Monster(boolean flag) {
    super(0, 0, 0);
    init();
  }

  /**
   * Health in indexes[18] starts at 1, so any hit of 1 or more kills it in onDamage; the
   * no-argument constructor skips this setup entirely.
   */
  private void init() {
    indexes[24] = 0;
    indexes[52] = MovingSprite.engine.getSlotValue(0);
    indexes[18] = 1;
    requestMove(22, 1, 0);
  }

  /**
   * Type code 7 selects the ranged variant used by updateStance and updateAI.
   */
  private boolean isGunner() {
    return indexes[0] == 7;
  }

  /**
   * State 1 resumes move 22 facing indexes[29]. State 3 stores a positive indexes[72], negated and
   * made fixed, in indexes[41], then resets 72 to 1, so a later pass negates 1. State 6 copies
   * speed 74 into 50 before move 19. State 7 bursts and respawns. Other states do nothing.
   */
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
        MovingSprite.engine.spawnParticle(FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]), 10);
        respawn();
        loadFrames(false, Creature2.frameTable[1], 3);
        break;
      default:
        break;
    }
  }

  /**
   * At zero or below, the death move and sound depend on kind. For kind 2, a rollChance(5) picks
   * move 10, otherwise move 11 with indexes[57] set; the sound is 14 plus randomInRange(0, 1).
   * Every other kind gets move 12 and sound 16.
   */
  public final void onDamage(int damage, int kind) {
    indexes[18] -= damage;
    if (indexes[18] <= 0) {
      respawn();
      MovingSprite.engine.spawnParticle(FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]), 10);
      if (kind == 2) {
        if (Creature2.rollChance(5)) {
          requestMove(10, 0, 0);
        } else {
          indexes[57] = 1;
          requestMove(11, 0, 0);
        }
        int offset = MathUtil.randomInRange(0, 1);
        MovingSprite.engine.playSound(14 + offset);
      } else {
        requestMove(12, 0, 0);
        MovingSprite.engine.playSound(16);
      }
      // Flag 55 makes updateAI and tryAction return early from now on.
      indexes[55] = 1;
      indexes[19] = 1;
    }
  }

  /**
   * Seeds both indexes[16] and indexes[17] from the value updateAction left in indexes[41].
   */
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

  /**
   * Skipped while indexes[63] is 1, which updateAI sets when a melee lunge starts.
   */
  public final void postUpdate() {
    if (indexes[63] == 0) {
      clampToBounds();
    }
  }

  /**
   * Builds in tempBox a strip toFixed(14) tall along the bottom of the engine's box: vehicleBounds
   * while isPowerUp, else frameBuf. A box {x, y, w, h} gives the strip {x, y + h - toFixed(14), w,
   * toFixed(14)}. On overlap, x in indexes[14] moves back by indexes[28] scaled by 60.
   */
  private void clampToBounds() {
    if (MovingSprite.engine.dead) {
      return;
    }
    int height = ScreenMath.toFixed(14);
    int[] box = !MovingSprite.engine.isPowerUp() ? MovingSprite.engine.frameBuf : MovingSprite.engine.vehicleBounds;
    MovingSprite.engine.tempBox[0] = box[0];
    MovingSprite.engine.tempBox[1] = box[1] + box[3] - height;
    MovingSprite.engine.tempBox[2] = box[2];
    MovingSprite.engine.tempBox[3] = height;
    if (Rect.intersects(MovingSprite.engine.tempBox, getBounds())) {
      indexes[14] = indexes[14] - ScreenMath.multiplyFixed(indexes[28], 60);
    }
  }

  /**
   * A gunner queues a pending attack in slot 8, with 12867 when facing indexes[48] is 0 and 0
   * otherwise, then takes move 23; other creatures take move 24.
   */
  public final void updateStance() {
    if (isGunner()) {
      setPendingAttack(8, indexes[48] == 0 ? 12867 : 0, 24576, 105);
      requestMove(23, 0, 0);
    } else {
      requestMove(24, 0, 0);
    }
  }

  /**
   * Returns 0 on every path. The order of checks matters: death (55) bails out; an active lunge
   * (63) only tests contact damage; positive timers 53 or 70 use up delta and idle; tickFrame may
   * end the frame; only then does state 68 choose movement or a new decision.
   */
  public final int updateAI(int cellId, int delta) {
    int attackFlags = 0;
    if (this.indexes[55] == 1) {
      return 0;
    }
    // During a lunge, a non-gunner outside power-up mode hurts the engine when rect 106 of its
    // current frame, offset to its position, intersects frameBuf.
    if (this.indexes[63] == 1) {
      this.indexes[64] = 0;
      if (!MovingSprite.engine.isPowerUp() && !isGunner() && getFrames().findInto(MovingSprite.sharedRect, getFrame(), 106) != null) {
        offsetBounds(MovingSprite.sharedRect);
        if (Rect.intersects(MovingSprite.engine.frameBuf, MovingSprite.sharedRect)) {
          MovingSprite.engine.hurt(MovingSprite.engine.getRange(0));
        }
      }
      return 0;
    }
    this.indexes[64] = 1;
    // While timer 53 runs, the creature holds move 22; a gunner in state 4 also drains timer 70
    // while it is above 1.
    if (this.indexes[53] > 0) {
      this.indexes[53] -= ScreenMath.identityValue(delta);
      requestMove(22, 1, 0);
      if (isGunner() && this.indexes[68] == 4 && this.indexes[70] > 1) {
        this.indexes[70] -= ScreenMath.identityValue(delta);
      }
      return 0;
    }
    // When timer 70 runs out in state 4, a gunner fires through triggerAction(8); in every other
    // case it keeps idling.
    if (this.indexes[70] > 0) {
      this.indexes[70] -= ScreenMath.identityValue(delta);
      if (isGunner() && this.indexes[70] <= 0 && this.indexes[68] == 4) {
        triggerAction(8);
      } else {
        requestMove(22, 1, 0);
      }
      return 0;
    }
    // The attackFlags bits are set only when 61 is 0. Bit 64 is set when indexes[43] is 0 or 1.
    // Bit 4 is set on cell 10. Bit 32 is set on cell 13, with a spawn present and 34 equal to
    // facing 29.
    if (this.indexes[61] == 0) {
      if (this.indexes[43] != 0 && this.indexes[43] != 1) {
        if (cellId == 10) {
          attackFlags = 4;
        } else if (cellId == 13 && MovingSprite.engine.lastSpawnIndex >= 0 && this.indexes[34] == this.indexes[29]) {
          attackFlags = 32;
        }
      } else {
        attackFlags = 64;
      }
    }
    // A true result from tickFrame ends this frame's AI; its second argument is false for types 6
    // and 7.
    if (tickFrame(this.indexes[61] == 0, this.indexes[0] != 6 && this.indexes[0] != 7, delta)) {
      return 0;
    }
    if (this.indexes[68] == 1) {
      updateDirection(this.indexes[29]);
      requestMove(22, 1, 0);
    } else if (this.indexes[68] == 2) {
      // Horizontal speed 28 is cos(angle 71) times speed 74, and the sine part is taken from 16.
      this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[71]) * this.indexes[74]);
      this.indexes[16] += -ScreenMath.toFixed(FixedMath.sin(this.indexes[71]) * this.indexes[74]);
      updateSide(this.indexes[71]);
      requestMove(19, 1, 0);
    } else {
      if (this.indexes[68] == 3) {
        this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[71]) * this.indexes[74]);
      } else {
        if (this.indexes[68] != 6) {
          return 0;
        }
        // Range bits need cooldown 35 clear. A gunner within toFixed(140) sets bit 2; a melee
        // creature within toFixed(48), with |indexes[39] - indexes[32]| <= 4, sets bit 1.
        if (isGunner()) {
          if (this.indexes[35] == 0 && this.indexes[31] <= ScreenMath.toFixed(140) && this.indexes[61] == 0) {
            attackFlags |= 2;
          }
        } else if (this.indexes[35] == 0 && this.indexes[31] <= ScreenMath.toFixed(48) && Math.abs(this.indexes[39] - this.indexes[32]) <= 4 && this.indexes[61] == 0) {
          attackFlags |= 1;
        }
        if (this.indexes[38] <= 0 && this.indexes[61] == 0) {
          // Each successful roll sets a decision and breaks out, so at most one decision is made
          // per frame; if no roll succeeds, control reaches the fallback setDecision at the end.
          decide: {
            if (isGunner()) {
              if ((attackFlags & 2) != 0 && Creature2.rollChance(5)) {
                this.indexes[35] = ScreenMath.ticksToMillis(32);
                triggerAction(8);
                setDecision(1, 0);
                break decide;
              }
            } else if ((attackFlags & 1) != 0 && Creature2.rollChance(8)) {
              // Lunge: flag 63 sends later updateAI calls to the contact branch and turns off
              // clampToBounds, while cooldown 35 blocks another attempt.
              this.indexes[63] = 1;
              this.indexes[35] = ScreenMath.ticksToMillis(14);
              requestMove(24, 0, 1);
              setDecision(0, 0);
              break decide;
            }
            // Bits 32 and 4 share one setup: activate, face 29, put a value in 51 for the cos/sin
            // motion and a speed in 40, then decision 2. Bit 4 also needs 33 clear and 39 - 32 of
            // at least 2, and a target within 28 gets value 6433 with speed 0.
            if ((attackFlags & 0x20) != 0 && this.indexes[37] != 2) {
              if (Creature2.rollChance(5)) {
                onActivate();
                updateDirection(this.indexes[29]);
                if (this.indexes[29] == 1) {
                  this.indexes[51] = 0;
                } else {
                  this.indexes[51] = 12867;
                }
                this.indexes[40] = MovingSprite.engine.fixedValueAlt(4);
                setDecision(2, 0);
                break decide;
              }
            } else if ((attackFlags & 4) != 0 && this.indexes[37] != 2) {
              if (this.indexes[33] == 0 && this.indexes[39] - this.indexes[32] >= 2 && Creature2.rollChance(5)) {
                onActivate();
                updateDirection(this.indexes[29]);
                if (this.indexes[31] <= 28) {
                  this.indexes[51] = 6433;
                  this.indexes[40] = 0;
                } else {
                  if (this.indexes[29] == 1) {
                    this.indexes[51] = 0;
                  } else {
                    this.indexes[51] = 12867;
                  }
                  this.indexes[40] = MovingSprite.engine.fixedValueAlt(4);
                }
                setDecision(2, 0);
                break decide;
              }
            } else if ((attackFlags & 0x40) != 0 && Creature2.rollChance(8)) {
              onActivate();
              this.indexes[40] = MovingSprite.engine.fixedValueAlt(4);
              this.indexes[51] = 0;
              if (this.indexes[43] == 0) {
                this.indexes[51] = 12867;
              }
              setDecision(2, 0);
              break decide;
            }
            // Fallback: when 43 is -1 and distance 31 exceeds a random threshold (70 to 130 for
            // gunners, 30 to 46 for others), a rollChance(8) gives decision 4; otherwise the
            // decision is 7.
            if (isGunner()) {
              if (this.indexes[43] == -1 && this.indexes[31] > ScreenMath.toFixed(MathUtil.randomInRange(70, 130)) && Creature2.rollChance(8)) {
                setDecision(4, 6);
              } else {
                setDecision(7, 4);
              }
            } else {
              if (this.indexes[43] == -1 && this.indexes[31] > ScreenMath.toFixed(MathUtil.randomInRange(30, 46)) && Creature2.rollChance(8)) {
                setDecision(4, 4);
              } else {
                setDecision(7, 4);
              }
            }
          }
        }
        // Decision 36 then drives motion. Decision 4 faces 29 and moves along 0 or 12867 at speed
        // 50. Decision 6 reuses 51 at speed 50. Decision 7 idles facing 29. Decision 2 sets speed
        // 28 from 51 and 40. Any other decision stops here.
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
        this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[51]) * this.indexes[40]);
      }
    }
    return 0;
  }

}
