/*
 * Drives a three-part boss that glides between twelve waypoint pairs, moves through waiting,
 * moving, attacking and dying states, and draws and hit-tests itself from secondarySprite.
 * initMonster must run first because it builds the three AnimationPlayer slots that every other
 * method indexes; the boss then sits in state -1, where updateMonster skips all state logic, until
 * resetState2 calls setState3(0, 0). Each tick, updateMonster counts down state timers, calls
 * updateMovement, runs the active attack mode and advances the slots, whose endings call
 * onAnimationEnd and can re-enter setState3. takeShot3 and checkBoxHit pass hits to damageBoss,
 * while takeDamage3 lowers progress; at zero it starts the timed death sequence in state 4 and
 * locks the state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Monster2 extends Monster3 {
   // waypoint pixel coordinates as x, y pairs
   public short[] waypoints = new short[]{345, 68, 166, 111, 177, 84, 143, 97, 164, 131, 193, 110, 235, 98, 223, 133, 117, 84, 240, 84, 123, 121, 143, 145};
   /**
    * Frame of slot 2 recorded before the slots advance, so fireAttack in mode 2 fires only on a
    * tick where that frame changed.
    */
   public int lastGunFrame;
   /**
    * Remaining per-tick steps of the current leg; updateMovement applies one step per call until
    * this reaches zero.
    */
   public int moveFrames;
   /**
    * Indices of waypoint pairs, read as waypoints[index * 2] for x and waypoints[index * 2 + 1]
    * for y, so valid values are 0 to 11.
    */
   public int fromIndex;
   public int toIndex;
   public int startX;
   public int startY;
   public int endX;
   public int endY;
   /**
    * Per-step increments, (end - start) / duration with integer division, so a leg can stop short
    * of its end by up to duration - 1 units.
    */
   public int stepX;
   public int stepY;
   /**
    * Pause after a leg ends before updateMovement decides what comes next.
    */
   public int moveDelay;
   /**
    * Counts chained moves without an attack, capped at 3; updateMovement narrows its random range
    * with it.
    */
   public int retryCount;
   /**
    * Set on entering state 3, so the first decision after an attack always picks another move
    * instead of rolling for a new attack.
    */
   public boolean charging;
   /**
    * Phase and result of a vertical sine bob; bobOffset is added to y when drawing and hit-testing
    * but never stored into scrollY.
    */
   public int bobPhase;
   public int bobOffset;

   public final void resetState2() {
      super.idleTimer = 0;
      this.setState3(0, 0);
   }

   /**
    * Ignored while locked unless the state is 4. State 0 glides from waypoint 0 to 1, state 1
    * waits delay ticks with movement paused, state 2 waits and then re-enables movement, state 3
    * picks an attack mode and state 4 starts the death countdown.
    */
   public final void setState3(int state, int delay) {
      if (!this.locked || state == 4) {
         this.bossState = state;
         switch(state) {
         case 0:
            this.charging = false;
            this.triggered = true;
            this.stateTimer = 0;
            this.startMove(1, 0, 20);
            break;
         case 1:
            this.triggered = false;
            this.stateTimer = ScreenMath.ticksToMillis(delay);
            break;
         case 2:
            this.stateTimer = ScreenMath.ticksToMillis(delay);
            break;
         case 3:
            this.charging = true;
            this.triggered = false;
            this.stateTimer = 0;
            // The roll picks the attack mode; the threshold on absY decides which of modes 1 and 2
            // gets the wider band.
            int roll = MathUtil.randomInRange(0, 9);
            // When absY is at most the threshold, rolls below 5 give mode 0, rolls of 8 and up
            // give mode 2 and the rest give mode 1; otherwise rolls of 5 to 7 give mode 2 and 8
            // and up give mode 1.
            if (super.gfx.absY() <= ScreenMath.toFixed(696320)) {
               if (roll < 5) {
                  this.setAttackMode(0);
               } else if (roll >= 8) {
                  this.setAttackMode(2);
               } else {
                  this.setAttackMode(1);
               }
            } else if (roll < 5) {
               this.setAttackMode(0);
            } else if (roll < 8) {
               this.setAttackMode(2);
            } else {
               this.setAttackMode(1);
            }
            break;
         case 4:
            this.triggered = false;
            // elapsed2 counts the death steps that updateMonster consumes; a zero timer makes the
            // first step run on the next tick.
            this.elapsed2 = 10;
            this.stateTimer = 0;
         }

      }
   }

   /**
    * The stage from getProgress scales each mode: shot count in mode 0, fire interval in mode 1
    * and gun animation in mode 2.
    */
   public final void setAttackMode(int mode) {
      this.attackMode = mode;
      int stage = this.getProgress();
      switch(this.attackMode) {
      // Mode -1 clears every attack counter and is used when the boss dies.
      case -1:
         this.frameIndex = -1;
         this.shotCount = 0;
         this.shotsFired = 0;
         this.attackInterval = 0;
         this.attackTimer = 0;
         break;
      case 0:
         this.attackInterval = ScreenMath.ticksToMillis(3);
         this.attackTimer = this.attackInterval;
         // Mode 0 fires 6 shots at stage 4 or below, otherwise 3; shots start once slot 0 reaches
         // animation 2.
         this.shotCount = stage <= 4 ? 6 : 3;
         this.shotsFired = 0;
         this.playAnimation(0, 1);
         break;
      case 1:
         this.frameIndex = 0;
         this.shotCount = 0;
         this.shotsFired = 0;
         // Stage 2 or below gives 3 ticks between shots, stage 3 or 4 gives 5, and any higher
         // stage gives 8.
         this.attackInterval = ScreenMath.ticksToMillis(stage <= 2 ? 3 : (stage <= 4 ? 5 : 8));
         this.attackTimer = this.attackInterval;
         this.playAnimation(1, 5);
         break;
      case 2:
         // Mode 2 only starts gun animation 8, 9 or 10; firing is driven frame by frame from
         // updateMonster.
         if (stage <= 2) {
            this.playAnimation(2, 8);
         } else if (stage <= 4) {
            this.playAnimation(2, 9);
         } else {
            this.playAnimation(2, 10);
         }
      }

   }

   /**
    * Starts a leg from waypoint origin to waypoint target and snaps the boss onto the origin
    * first. The duration is rescaled by ticksToMillis(1) / 60; for example, if ticksToMillis(1)
    * returned 30, a duration of 20 would become 10 steps.
    */
   public final void startMove(int target, int origin, int duration) {
      this.retryCount = 0;
      duration = duration * ScreenMath.ticksToMillis(1) / 60;
      this.moveFrames = duration;
      this.fromIndex = origin;
      this.toIndex = target;
      this.startX = ScreenMath.toFixed(this.waypoints[this.fromIndex * 2 + 0]);
      this.startY = ScreenMath.toFixed(this.waypoints[this.fromIndex * 2 + 1]);
      // The start pair is applied as toFixed values, then rescaled with fromInt, while the end
      // pair uses toFixedLong; the steps are computed from these rescaled values.
      this.setScrollOffset(this.startX, this.startY);
      this.startX = FixedMath.fromInt(this.startX);
      this.startY = FixedMath.fromInt(this.startY);
      this.endX = ScreenMath.toFixedLong(this.waypoints[this.toIndex * 2 + 0]);
      this.endY = ScreenMath.toFixedLong(this.waypoints[this.toIndex * 2 + 1]);
      this.stepX = (this.endX - this.startX) / duration;
      this.stepY = (this.endY - this.startY) / duration;
      // Arrival is followed by a 4-tick pause, counted down in updateMovement.
      this.moveDelay = ScreenMath.ticksToMillis(4);
   }

   /**
    * Zeroes every leg field, so a triggered updateMovement goes straight to counting down the
    * already-zero moveDelay.
    */
   public final void clearMoveData() {
      this.fromIndex = 0;
      this.toIndex = 0;
      this.moveFrames = 0;
      this.startX = 0;
      this.startY = 0;
      this.endX = 0;
      this.endY = 0;
      this.stepX = 0;
      this.stepY = 0;
      this.moveDelay = 0;
      this.retryCount = 0;
   }

   /**
    * Places the boss on waypoint 0, builds the three slots on secondarySprite, starts their idle
    * animations 0, 4 and 7, and records the floor height that fireAttack uses for mode 2 landing
    * points.
    */
   public final void initMonster() {
      this.setScrollOffset(ScreenMath.toFixed(this.waypoints[0]), ScreenMath.toFixed(this.waypoints[1]));
      this.frameSets = new AnimationPlayer[3];
      this.frameSets[0] = new AnimationPlayer(this.secondarySprite, 1, true);
      this.frameSets[1] = new AnimationPlayer(this.secondarySprite, 5, true);
      this.frameSets[2] = new AnimationPlayer(this.secondarySprite, 7, true);
      this.clearMoveData();
      this.playAnimation(0, 0);
      this.playAnimation(1, 4);
      this.playAnimation(2, 7);
      // State -1 matches no case in setState3, so only bossState changes, and updateMonster then
      // skips all state logic.
      this.setState3(-1, 0);
      super.floorY = super.gfx.findGroundY(0, 0);
   }

   /**
    * Restarts the given slot from the start of the given animation.
    */
   public final void playAnimation(int slot, int anim) {
      this.frameSets[slot].startAnimation(anim, 0, 0, true);
   }

   /**
    * Tests the shot against four sprite markers offset by position and bob. Marker 65 on slot 0
    * frames 25 to 27 is a weak spot: damage becomes 5 * damage / 2 (8 gives 20), a 20-tick flash
    * starts and the score multiplier is 5. Other markers halve the damage (8 gives 4). Returns
    * true only when damageBoss does.
    */
   public final boolean takeShot3(GameCharacter shot, int dt) {
      int x = FixedMath.toInt(this.scrollX);
      int y = FixedMath.toInt(this.scrollY + this.bobOffset);
      int damage = shot.indexes[30];
      int[] markers = new int[]{65, 63, 64, 66};

      for(int i = 0; i < markers.length; ++i) {
         if (this.secondarySprite.findInto(super.hitBox, 0, markers[i]) != null) {
            // findInto fills hitBox relative to the sprite, so the boss position is added to get
            // world coordinates.
            super.hitBox[0] += x;
            super.hitBox[1] += y;
            if (Rect.intersects(super.hitBox, shot.getBounds())) {
               byte multiplier = 1;
               if (markers[i] == 65 && (this.frameSets[0].getFrame() == 25 || this.frameSets[0].getFrame() == 26 || this.frameSets[0].getFrame() == 27)) {
                  multiplier = 5;
                  this.waitTicks = 20;
                  damage = 5 * damage / 2;
               } else {
                  damage /= 2;
               }

               // The shot is notified for every overlapping marker, whether or not damageBoss then
               // reports true.
               shot.handleAction(true, 4, shot.indexes[26] >> 1, shot.indexes[16] >> 1, dt);
               if (this.damageBoss(damage, shot)) {
                  // The bonus is 500 for a weak-spot hit and 100 otherwise.
                  super.gfx.addBonusScore(multiplier * 100, shot.getType());
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Tests box against body entry 36, and against entry 37 only if entry 36 misses. Any overlap
    * returns true, but 100 points are added only when damageBoss reports true.
    */
   public final boolean checkBoxHit(int[] box) {
      int x = FixedMath.toInt(this.scrollX);
      int y = FixedMath.toInt(this.scrollY + this.bobOffset);
      boolean hit = false;
      super.hitBox = this.secondarySprite.getEntry(36, super.hitBox);
      super.hitBox[0] += x;
      super.hitBox[1] += y;
      if (Rect.intersects(super.hitBox, box)) {
         hit = true;
      }

      if (!hit) {
         super.hitBox = this.secondarySprite.getEntry(37, super.hitBox);
         super.hitBox[0] += x;
         super.hitBox[1] += y;
         if (Rect.intersects(super.hitBox, box)) {
            hit = true;
         }
      }

      if (hit) {
         if (this.damageBoss(super.gfx.getDamage(10), null)) {
            super.gfx.addScore(100);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Hits are ignored during the mode 1 dash in state 3. The first time getProgress drops to 4 or
    * below, enabled is set, which switches the painted body entry from 37 to 38 and emits a
    * one-time burst.
    */
   public final void takeDamage3(int amount) {
      if (this.bossState != 3 || this.attackMode != 1) {
         this.progress -= amount;
         if (!this.enabled && this.getProgress() <= 4) {
            this.enabled = true;
            super.gfx.emitSpread(18, FixedMath.toInt(this.scrollX) - 8, FixedMath.toInt(this.scrollY + this.bobOffset) - 36, ScreenMath.toFixed(111), ScreenMath.toFixed(77), 8);
         }

         // The lock taken afterwards makes setState3 ignore every state but 4, so onAnimationEnd
         // can no longer restart the fight during the death sequence.
         if (this.progress <= 0) {
            this.progress = 0;
            this.playAnimation(0, 0);
            this.playAnimation(1, 4);
            this.playAnimation(2, 7);
            this.setState3(4, 0);
            this.setAttackMode(-1);
            this.lock();
         }

      }
   }

   /**
    * x is made screen-relative by subtracting scrollPosX, but y is not. Layers are drawn back to
    * front: two blink-cycled entries, the body, entry 36, slot 0, the hit flash, slots 1 and 2,
    * and finally the gun muzzle.
    */
   public final void paint2(Graphics g) {
      int x = FixedMath.toInt(this.scrollX) - FixedMath.toInt(super.gfx.scrollPosX);
      int y = FixedMath.toInt(this.scrollY + this.bobOffset);
      this.secondarySprite.paint(g, 5 + this.blinkCounter % 4, -1, x, y, 0);
      this.secondarySprite.paint(g, 1 + this.blinkCounter % 4, -1, x, y, 0);
      super.hitBox = this.secondarySprite.getEntry(37, super.hitBox);
      this.secondarySprite.paint(g, this.enabled ? 38 : 37, -1, x, y, 0);
      this.secondarySprite.paint(g, 36, -1, x, y, 0);
      this.frameSets[0].paintFrame(g, x, y, 0);
      // hit flash, blinking every other frame
      if (--this.waitTicks >= 0 && super.gfx.frameCounter % 2 * 2 < 2) {
         int flash = -1;
         if (this.frameSets[0].getFrame() == 25) {
            flash = 28;
         }

         if (this.frameSets[0].getFrame() == 26) {
            flash = 29;
         }

         if (this.frameSets[0].getFrame() == 27) {
            flash = 30;
         }

         this.secondarySprite.paint(g, flash, -1, x, y, 0);
      }

      this.frameSets[1].paintFrame(g, x, y, 0);
      this.frameSets[2].paintFrame(g, x, y, 0);
      // In mode 2, the muzzle marker 56 of the current gun frame gets an overlay that alternates
      // between entries 39 and 40.
      if (this.attackMode == 2) {
         int anim = this.frameSets[2].getAnimation();
         if (anim == 8 || anim == 9 || anim == 10) {
            int frame = this.frameSets[2].getFrame();
            if (this.secondarySprite.findInto(super.hitBox, frame, 56) != null) {
               this.secondarySprite.paint(g, 39 + (this.blinkCounter & 1), -1, x + super.hitBox[0], y + super.hitBox[1], 0);
            }
         }
      }

   }

   /**
    * Runs once per tick. The position before movement is saved into pendingCount and lastInput,
    * and the bob and blink advance even in state -1.
    */
   public final void updateMonster(int dt) {
      ++this.blinkCounter;
      this.pendingCount = this.scrollX;
      this.lastInput = this.scrollY;
      this.lastDamage = ScreenMath.toFixedLong(60);
      this.bobPhase += ScreenMath.multiplyFixed(2144, dt);
      this.bobOffset = FixedMath.sin(this.bobPhase) * 2;
      if (this.bossState != -1) {
         // State 1 waits out its timer and then hands over to state 2 with an 8-tick wait.
         if (this.bossState == 1) {
            this.stateTimer -= ScreenMath.identityValue(dt);
            if (this.stateTimer <= 0) {
               this.setState3(2, 8);
            }
         }

         // Called in every active state, but it only moves while triggered is set.
         this.updateMovement(dt);
         if (this.bossState == 2) {
            // Once the wait ends, triggered lets updateMovement finish the leg and then choose a
            // new move or attack.
            if (this.stateTimer > 0) {
               this.stateTimer -= ScreenMath.identityValue(dt);
               if (this.stateTimer <= 0) {
                  this.triggered = true;
               }
            }
         } else if (this.bossState == 3) {
            // Mode 0 fires only during slot 0 animation 2. After every third shot the next waits
            // 22 ticks; with 6 shots: 3 shots, a pause, 3 shots, then animation 3, whose end
            // returns to state 2.
            if (this.attackMode == 0) {
               if (this.frameSets[0].getAnimation() == 2) {
                  this.attackTimer -= ScreenMath.identityValue(dt);
                  if (this.attackTimer <= 0) {
                     this.fireAttack();
                     ++this.shotsFired;
                     if (this.shotsFired >= this.shotCount) {
                        this.playAnimation(0, 3);
                     } else {
                        this.attackTimer = this.shotsFired % 3 == 0 ? ScreenMath.ticksToMillis(22) : this.attackInterval;
                     }
                  }
               }

               this.updateAnimations();
            } else if (this.attackMode == 1) {
               // Mode 1 runs in phases held in frameIndex. Phase 0 approaches a target at a
               // screen-relative x and an absolute y, with separate speeds and clamping on
               // overshoot. Once slot 1 reaches animation 6 and both axes arrive, it fires and
               // moves to phase 2.
               int targetX = ScreenMath.toFixed(925696);
               int targetY = ScreenMath.toFixed(106496);
               if (this.frameIndex == 0) {
                  int relX = this.scrollX - super.gfx.scrollPosX;
                  int curY = this.scrollY;
                  if (relX < targetX) {
                     relX += ScreenMath.multiplyFixed(this.fixedValueAlt(24576), dt);
                     if (relX > targetX) {
                        this.scrollX = targetX + super.gfx.scrollPosX;
                        relX = targetX;
                     } else {
                        this.scrollX += ScreenMath.multiplyFixed(this.fixedValueAlt(24576), dt);
                     }
                  } else if (relX > targetX) {
                     relX -= ScreenMath.multiplyFixed(this.fixedValueAlt(24576), dt);
                     if (relX < targetX) {
                        this.scrollX = targetX + super.gfx.scrollPosX;
                        relX = targetX;
                     } else {
                        this.scrollX -= ScreenMath.multiplyFixed(this.fixedValueAlt(24576), dt);
                     }
                  }

                  if (curY < targetY) {
                     curY += ScreenMath.multiplyFixed(this.fixedValueAlt(36864), dt);
                     if (curY > targetY) {
                        this.scrollY = targetY;
                     } else {
                        this.scrollY += ScreenMath.multiplyFixed(this.fixedValueAlt(36864), dt);
                     }
                  } else if (curY > targetY) {
                     curY -= ScreenMath.multiplyFixed(this.fixedValueAlt(36864), dt);
                     if (curY < targetY) {
                        this.scrollY = targetY;
                     } else {
                        this.scrollY -= ScreenMath.multiplyFixed(this.fixedValueAlt(36864), dt);
                     }
                  }

                  if (this.frameSets[1].getAnimation() == 6 && relX == targetX && curY == targetY) {
                     this.frameIndex = 2;
                     this.fireAttack();
                  }
               } else if (this.frameIndex == 2) {
                  // Phase 2 slides left at the faster rate and fires every attackInterval while
                  // still right of the screen origin. Past -90 it moves to phase 3, which waits 12
                  // ticks before gliding back from waypoint 0 to 1 and entering state 2.
                  this.scrollX -= ScreenMath.multiplyFixed(this.fixedValueAlt(36864), dt);
                  int relX = this.scrollX - super.gfx.scrollPosX;
                  if (relX <= ScreenMath.toFixedLong(-90)) {
                     this.frameIndex = 3;
                     this.attackTimer = ScreenMath.ticksToMillis(12);
                  } else if (relX > 0) {
                     this.attackTimer -= ScreenMath.identityValue(dt);
                     if (this.attackTimer <= 0) {
                        this.attackTimer = this.attackInterval;
                        this.fireAttack();
                     }
                  }
               } else if (this.frameIndex == 3) {
                  this.attackTimer -= ScreenMath.identityValue(dt);
                  if (this.attackTimer <= 0) {
                     this.playAnimation(1, 4);
                     this.startMove(1, 0, 20);
                     this.setState3(2, 1);
                  }
               }

               this.updateAnimations();
            } else if (this.attackMode == 2) {
               // The frame is saved before the slots advance, so fireAttack sees a difference only
               // on ticks where the gun frame changed.
               this.lastGunFrame = this.frameSets[2].getFrame();
               if (this.frameSets[2].getAnimation() == 8 || this.frameSets[2].getAnimation() == 9 || this.frameSets[2].getAnimation() == 10) {
                  this.updateAnimations();
                  this.fireAttack();
               } else {
                  this.updateAnimations();
               }
            }
         } else if (this.bossState == 4) {
            // Each expiry decrements elapsed2 from 10. Steps 9 to 6 emit small bursts every 6
            // ticks, steps 5 to 3 add random cannon hits in the body box every 4 ticks, step 2
            // does the same after 3 ticks, step 1 spawns the explosion and waits 12 ticks, and
            // step 0 calls setState.
            if (this.elapsed2 > 0) {
               this.stateTimer -= ScreenMath.identityValue(dt);
               if (this.stateTimer <= 0) {
                  this.secondarySprite.getEntry(37, super.hitBox);
                  int left = super.hitBox[0] + FixedMath.toInt(this.scrollX);
                  int top = super.hitBox[1] + FixedMath.toInt(this.scrollY + this.bobOffset);
                  int width = super.hitBox[2];
                  int height = super.hitBox[3];
                  --this.elapsed2;
                  switch(this.elapsed2) {
                  case 0:
                     this.setState(3, this.drawMode);
                     break;
                  case 1:
                     this.drawMode = 0;
                     this.stateTimer = ScreenMath.ticksToMillis(12);
                     super.gfx.emitSpread(36, left, top, width, height, this.stateTimer);
                     int[] colors = new int[]{-1338495960, -1333557845, -1336979649};
                     super.gfx.spawnExplosionColored(this.frameSets[2].getFrames(), 63, 62, this.scrollX, this.scrollY, colors);
                     break;
                  case 2:
                     this.stateTimer = ScreenMath.ticksToMillis(3);
                     super.gfx.emitSpread(36, left, top, width, height, this.stateTimer);
                     super.gfx.fireCannon(FixedMath.fromInt(MathUtil.randomInRange(left, left + width)), FixedMath.fromInt(MathUtil.randomInRange(top, top + height)));
                     break;
                  case 3:
                  case 4:
                  case 5:
                     this.stateTimer = ScreenMath.ticksToMillis(4);
                     super.gfx.emitSpread(18, left, top, width, height, this.stateTimer);
                     super.gfx.fireCannon(FixedMath.fromInt(MathUtil.randomInRange(left, left + width)), FixedMath.fromInt(MathUtil.randomInRange(top, top + height)));
                     break;
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     this.stateTimer = ScreenMath.ticksToMillis(6);
                     super.gfx.emitSpread(9, left, top, width, height, this.stateTimer);
                  }
               }
            }
         }

      }
   }

   /**
    * Applies one step per call regardless of dt, then counts moveDelay down by the raw dt. State 0
    * always hands over to a 10-tick wait in state 1. Otherwise, right after an attack it always
    * moves again, and else a roll of 0 in a range that narrows from (0, 3) to (0, 0) as retryCount
    * grows starts an attack and resets retryCount.
    */
   public final void updateMovement(int dt) {
      if (this.triggered) {
         if (this.moveFrames > 0) {
            this.scrollX += this.stepX;
            this.scrollY += this.stepY;
            --this.moveFrames;
         } else {
            this.moveDelay -= dt;
            if (this.moveDelay <= 0) {
               if (this.bossState != 0) {
                  if (this.charging || 0 != MathUtil.randomInRange(0, 3 - this.retryCount)) {
                     this.chooseNextMove(MathUtil.randomInRange(10, 20));
                  } else {
                     this.retryCount = 0;
                     this.setState3(3, 0);
                  }
               } else {
                  this.setState3(1, 10);
               }
            }

         }
      }
   }

   public final void fireAttack() {
      int frame;
      int marker;
      // Mode 0 fires from marker 58, 59 or 60 of frame 27 in turn, with the value 8041, 6433 or
      // 4825 for shots 0, 1 and 2 of each group of three.
      if (this.attackMode == 0) {
         frame = 27;
         marker = 58 + this.shotsFired % 3;
         if (this.secondarySprite.findInto(super.hitBox, frame, marker) != null) {
            super.gfx.spawnBullet(24, this.scrollX + FixedMath.fromInt(super.hitBox[0]), this.scrollY + FixedMath.fromInt(super.hitBox[1]), 8041 - 1608 * (this.shotsFired % 3), ScreenMath.toFixed(24576), 0, 0, this.getRange(30 + super.difficulty));
         }
      } else if (this.attackMode == 1) {
         frame = 35;
         marker = 55;
         if (this.secondarySprite.findInto(super.hitBox, frame, marker) != null) {
            super.gfx.spawnBullet(25, this.scrollX + FixedMath.fromInt(super.hitBox[0]), this.scrollY + FixedMath.fromInt(super.hitBox[1]), 19300, 0, 0, 0, this.getRange(30 + super.difficulty));
         }
      } else if (this.attackMode == 2) {
         frame = this.frameSets[2].getFrame();
         marker = 56;
         int baseMarker = 57;
         // Fires only when the gun frame changed this tick and both marker 56 and base marker 57
         // exist on that frame.
         if (this.lastGunFrame != frame && this.secondarySprite.findInto(super.hitBox, frame, marker) != null && this.secondarySprite.findInto(super.scratchBox, frame, baseMarker) != null) {
            // extend the line through both markers down to the floor
            int baseY = this.scrollY + FixedMath.fromInt(super.scratchBox[1]);
            // The line from marker 57 to 56 is projected to floorY; for example, a floor 100 below
            // the base with marker offsets dx 4 and dy 8 lands 50 to the right of scrollX.
            int landX = this.scrollX + (super.floorY - baseY) * (super.hitBox[0] - super.scratchBox[0]) / (super.hitBox[1] - super.scratchBox[1]);
            // The landing x is clamped to 0 and getOffsetAngle(1), then placed on the ground found
            // at that x.
            landX = Math.min(Math.max(landX, 0), super.gfx.getOffsetAngle(1));
            int groundY = super.gfx.findGroundY(landX, 0);
            super.gfx.spawnBullet(26, landX, groundY, 0, 0, 0, 0, this.getRange(36 + super.difficulty));
         }
      }

   }

   /**
    * Chains a new leg from the previous end, which is already in the end scale and so needs no
    * fromInt rescale. retryCount rises with each chained move but stays at most 3, and the next
    * decision comes after a 2-tick pause.
    */
   public final void chooseNextMove(int duration) {
      duration = duration * ScreenMath.ticksToMillis(1) / 60;
      this.charging = false;
      ++this.retryCount;
      if (this.retryCount > 3) {
         this.retryCount = 3;
      }

      this.moveFrames = duration;
      this.fromIndex = this.toIndex;
      this.startX = this.endX;
      this.startY = this.endY;
      this.toIndex = Monster2.pickOtherMoveIndex(this.fromIndex);
      this.endX = ScreenMath.toFixedLong(this.waypoints[this.toIndex * 2 + 0]);
      this.endY = ScreenMath.toFixedLong(this.waypoints[this.toIndex * 2 + 1]);
      this.stepX = (this.endX - this.startX) / duration;
      this.stepY = (this.endY - this.startY) / duration;
      this.moveDelay = ScreenMath.ticksToMillis(2);
   }

   /**
    * Collects waypoints 1 to 11 except exclude, so waypoint 0, used only as the entry point, is
    * never picked. For exclude values 1 to 11, the ten candidates fill slots 0 to 9, which is the
    * index range drawn.
    */
   public static int pickOtherMoveIndex(int exclude) {
      int[] candidates = new int[12];
      byte count = 0;

      for(int i = 1; i < 12; ++i) {
         if (i != exclude) {
            candidates[count++] = i;
         }
      }

      return candidates[MathUtil.randomInRange(0, 9)];
   }

   /**
    * Chains animations: slot 0 goes from 1 to the firing loop 2, and from 3 back to idle with
    * state 2; slot 1 goes from 5 to the ready animation 6 that mode 1 waits for; slot 2 goes from
    * 8, 9 or 10 to 11, then back to idle 7 with state 2.
    */
   public final void onAnimationEnd(int slot) {
      int anim = this.frameSets[slot].getAnimation();
      if (slot == 0) {
         if (anim == 1) {
            this.playAnimation(0, 2);
         } else if (anim == 3) {
            this.playAnimation(0, 0);
            this.setState3(2, 4);
         }
      } else if (slot == 1) {
         if (anim == 5) {
            this.playAnimation(1, 6);
         }
      } else if (slot == 2) {
         if (anim == 8 || anim == 9 || anim == 10) {
            this.playAnimation(2, 11);
         } else if (anim == 11) {
            this.playAnimation(2, 7);
            this.setState3(2, 4);
         }
      }

   }

   /**
    * Advances slots 0, 1 and 2 in order, so a state change raised by one slot's ending happens
    * before the later slots advance.
    */
   public final void updateAnimations() {
      for(int i = 0; i < 3; ++i) {
         if (this.frameSets[i].advanceFrame()) {
            this.onAnimationEnd(i);
         }
      }

   }
}
