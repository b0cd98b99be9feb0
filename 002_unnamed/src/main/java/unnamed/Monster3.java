/*
 * A boss enemy driven by a state machine in `bossState`. State -1 is idle, 0 is the entry offset
 * shrinking to zero, 1 is a hold, 2 is a wait and 3 is an attack. State 4 is a timed death
 * sequence. `update2` runs each update: it steers the turret heading, slides the body toward the
 * hero's x and counts down the stun and state timers. It then drives the active `attackMode`
 * (volley, floor shots or beam). `advanceState` moves attacks forward when animations end.
 * `takeShot2` and `hitTestBox` turn collisions into damage through `damageBoss`, and `takeDamage2`
 * reacts to the remaining progress. The shared `hitBox` array is scratch space that nearly every
 * method refills before use, so no method may rely on its old contents.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Monster3 extends Enemy {

    // Attack sequences: each row is played in order until -1; 3 picks a random attack
    public final byte[][] attackPatterns = new byte[][]{{3, 0, 2, 0, 1, -1}, {0, 1, 0, 2, 3, -1}, {1, 3, 0, 2, 2, -1}, {3, 2, 1, 2, 0, -1}, {2, 0, 2, 1, 3, -1}};
    /**
     * Pause after the body reaches the hero's x; while positive, horizontal movement is skipped
     * and this only counts down.
     */
    public int idleTimer;
    /**
     * When true, `update2` steps `heading` one unit per call toward `targetHeading`.
     */
    public boolean tracking;
    /**
     * Row in `attackPatterns`; -1 means a fresh row is picked at the next attack choice.
     */
    public int patternRow;
    public int patternCol;
    /**
     * Turret direction in the range 0 to 4. It starts at 2 and only moves one step toward a 0 to 4
     * target, and it offsets frame numbers in rendering, beam and hit tests.
     */
    public int heading;
    public int targetHeading;
    /**
     * Counts down after a weak-spot hit; while it runs, `stunDuration` keeps its last positive
     * value so the expiry can be noticed later.
     */
    public int stunTimer;
    public int stunDuration;
    /**
     * Records which weak-spot test hit last: true for the group-47 overlap test, false for the
     * group-48 point test. It picks overlay frame 6 or 7 as the base in `render2`.
     */
    public boolean flipped;
    /**
     * Ground y from `gfx.findGroundY`, used as the aim target for heading and as the y of floor
     * shots.
     */
    public int floorY;

    /**
     * Restarts the entry sequence. Because it goes through `setState2`, nothing changes state once
     * the boss is locked. Clearing both stun fields stops an old hit from forcing a beam on the
     * first attack.
     */
    public final void reset2() {
        this.idleTimer = 0;
        this.setState2(0, 10);
        this.frameIndex = -1;
        this.stunTimer = 0;
        this.stunDuration = 0;
    }

    /**
     * Switches `bossState` and sets up timers for the new state. `delay` is in ticks and is used
     * only by states 1 and 2. Unknown states such as -1 only store the value. After `lock()` every
     * state but 4 is refused, so death cannot be interrupted.
     */
    public final void setState2(int newState, int delay) {
        if (this.locked && newState != 4) {
            return;
        }
        this.bossState = newState;
        switch (this.bossState)
        {
            case 0:
                this.stateTimer = 0;
                // Restores the entry offset that `update2` shrinks back to 0 in state 0.
                this.spawnY = ScreenMath.toFixed(327680);
                break;
            case 1:
            case 2:
                this.stateTimer = ScreenMath.ticksToMillis(delay);
                break;
            case 3:
                this.blinkCounter = 0;
                this.stateTimer = 0;
                // `spawn2` sets the row to -1, so the first attack of a fight always starts on a
                // randomly chosen row.
                if (this.patternRow < 0) {
                    // Start a new attack sequence from one of the predefined pattern rows
                    this.patternRow = MathUtil.randomInRange(0, 4);
                    this.patternCol = 0;
                }

                // Take the next attack from the sequence; a value of 3 picks one at random
                int attack = this.attackPatterns[this.patternRow][this.patternCol];
                if (attack == 3) {
                    attack = MathUtil.randomInRange(0, 2);
                }

                // Advance the pattern column
                this.patternCol++;
                if (this.attackPatterns[this.patternRow][this.patternCol] <= -1) {
                    this.patternRow = MathUtil.randomInRange(0, 4);
                    this.patternCol = 0;
                }

                // After a hit whose timer has run out, force attack 2
                if (this.stunDuration > 0 && this.stunTimer <= 0) {
                    attack = 2;
                    this.stunTimer = 0;
                    this.stunDuration = 0;
                }
                switch (attack)
                {
                    case 0:
                        this.setAttackPhase(0);
                        break;
                    case 1:
                        this.setAttackPhase(1);
                        break;
                    case 2:
                        this.setAttackPhase(2);
                        break;
                }
                break;
            case 4:
                this.triggered = false;
                this.tracking = false;
                this.elapsed2 = ScreenMath.ticksToMillis(10);
                this.stateTimer = 0;
        }
    }

    /**
     * Sets up the counters for one attack and re-arms `canHurtHero`, so the beam can hurt the hero
     * once per attack. Phase -1 clears everything and is used between attacks and on death. Faster
     * intervals are chosen once `getProgress()` drops to the thresholds below.
     */
    public final void setAttackPhase(int phase) {
        this.attackMode = phase;
        super.canHurtHero = true;
        switch (phase)
        {
            case -1:
                this.frameIndex = -1;
                this.shotCount = 0;
                this.shotsFired = 0;
                this.attackInterval = 0;
                this.attackTimer = 0;
                break;
            case 0:
                // The volley runs three timer steps, but `update2` fires only when `shotsFired` is
                // even (0 and 2), so two volleys leave per attack.
                this.shotCount = 3;
                this.shotsFired = 0;
                this.attackInterval = ScreenMath.ticksToMillis(this.getProgress() <= 3 ? 8 : 10);
                this.attackTimer = this.attackInterval;
                this.setAnimation(1);
                break;
            case 1:
                // Floor shots and the beam stop the horizontal chase by clearing `triggered`. The
                // volley leaves it on, so the boss keeps moving while it fires.
                this.triggered = false;
                this.shotCount = 6;
                this.shotsFired = 0;
                this.attackInterval = ScreenMath.ticksToMillis(this.getProgress() <= 3 ? 3 : 4);
                this.attackTimer = this.attackInterval;
                // Animation 5 is an intro. `advanceState` switches it to 3, where the floor shots
                // are timed.
                this.setAnimation(5);
                break;
            case 2:
                this.triggered = false;
                this.tracking = false;
                // `frameIndex` is the beam sub-phase: 0 charge, 1 damaging beam, 2 trail
                // particles, 3 cool-down.
                this.frameIndex = 0;
                this.shotCount = 0;
                this.shotsFired = 0;
                this.attackInterval = ScreenMath.ticksToMillis(this.getProgress() <= 2 ? 10 : 14);
                this.attackTimer = this.attackInterval;
                this.setAnimation(0);
                break;
        }
    }

    public final void setAnimation(int anim) {
        this.frameSet.playAnimation(anim);
    }

    /**
     * Places the boss and parks it in state -1, where `update2` does nothing until `reset2` moves
     * it to state 0. The starting heading of 2 is the middle of the 0 to 4 range. `floorY` is
     * sampled here once and reused for aiming and floor shots.
     */
    public final void spawn2() {
        this.triggered = false;
        this.tracking = true;
        this.patternRow = -1;
        this.patternCol = 0;
        this.heading = 2;
        this.setScrollOffset(ScreenMath.toFixed(144), ScreenMath.toFixed(224));
        this.spawnY = ScreenMath.toFixed(327680);
        this.setAnimation(0);
        this.setState2(-1, 0);
        this.floorY = this.gfx.findGroundY(0, 0);
    }

    /**
     * Lowers `progress` and reacts to two thresholds. The first time `getProgress()` is 4 or less,
     * `enabled` switches the body frame in `render2` and two bursts of effect 17 are emitted. At 0
     * or below the boss enters death.
     */
    public final void takeDamage2(int amount) {
        this.progress -= amount;

        if (!this.enabled && this.getProgress() <= 4) {
            this.enabled = true;

            this.hitBox = this.secondarySprite.getEntry(57, this.hitBox);
            // Converts the rectangle to centre and half-extents. Example: {10,20,40,30} becomes
            // {30,35,20,15}, which then spreads effects around the centre in world coordinates.
            this.hitBox[0] = this.hitBox[0] + (this.hitBox[2] / 2);
            this.hitBox[1] = this.hitBox[1] + (this.hitBox[3] / 2);
            this.hitBox[2] /= 2;
            this.hitBox[3] /= 2;
            this.gfx.emitSpread(17, FixedMath.toInt(this.scrollX) + this.hitBox[0], FixedMath.toInt(this.scrollY + this.spawnY) + this.hitBox[1],
                    this.hitBox[2], this.hitBox[3], 6);

            this.hitBox = this.secondarySprite.getEntry(57, this.hitBox);
            this.hitBox[0] = this.hitBox[0] + (this.hitBox[2] / 2);
            this.hitBox[1] = this.hitBox[1] + (this.hitBox[3] / 2);
            this.hitBox[2] /= 2;
            this.hitBox[3] /= 2;
            this.gfx.emitSpread(17, FixedMath.toInt(this.scrollX) + this.hitBox[0], FixedMath.toInt(this.scrollY + this.spawnY) + this.hitBox[1],
                    this.hitBox[2], this.hitBox[3], 6);
        }

        if (this.progress <= 0) {
            this.progress = 0;
            this.setAnimation(0);
            // State 4 is set before `lock()`. It would also pass afterwards, since `setState2`
            // exempts 4, but the lock then blocks every later state change, including the ones
            // `advanceState` makes.
            this.setState2(4, 0);
            this.setAttackPhase(-1);
            this.lock();
        }
    }

    /**
     * Per-update logic. `ticks` scales movement and is subtracted from the timers. States 0 and 1
     * can fall through to the shared heading, movement and stun code in the same call. The attack
     * and death handling at the end only runs for states 2 to 4.
     */
    public final void update2(int ticks) {
        if (this.bossState == -1) {
            return;
        }
        if (this.bossState == 0) {
            // Descend into place
            this.spawnY -= ScreenMath.multiplyFixed(ScreenMath.toFixed(24576), ticks);
            // While the offset is still positive, the call returns early, so nothing else moves
            // during entry.
            if (this.spawnY > 0) {
                return;
            }

            this.spawnY = 0;
            // No return here, so tracking and movement run in this same call. State 1 is not in
            // the final chain, so its timer is not touched until the next call.
            this.setState2(1, 18);
        } else if (this.bossState == 1) {
            // Stand still
            this.stateTimer -= ScreenMath.identityValue(ticks);
            if (this.stateTimer > 0) {
                return;
            }

            this.triggered = true;
            this.tracking = true;
            // Moving to state 2 turns on the chase and turret tracking. State 2 is in the final
            // chain, so its countdown already starts in this call.
            this.setState2(2, 10);
        }

        int heroX = this.gfx.absX();
        if (this.tracking) {
            // Aim vector from a fixed offset of the boss position to the hero's x on the floor
            // line. The angle decides the target heading.
            int angle = FixedMath.atan2(heroX - (this.scrollX + ScreenMath.toFixed(0)),
                    this.floorY - (this.scrollY + ScreenMath.toFixed(-163840)));

            // Splits the angle into five sectors: a larger angle gives a lower heading, down to 0.
            if (angle < 4020) {
                this.targetHeading = 4;
            } else if (angle < 5629) {
                this.targetHeading = 3;
            } else if (angle < 7237) {
                this.targetHeading = 2;
            } else if (angle < 8846) {
                this.targetHeading = 1;
            } else {
                this.targetHeading = 0;
            }

            // Steps one unit per call, not per tick, so the turret turns gradually whatever the
            // frame length.
            if (this.heading > this.targetHeading) {
                this.heading--;
            } else if (this.heading < this.targetHeading) {
                this.heading++;
            }
        }

        if (this.triggered) {
            if (this.idleTimer <= 0) {
                // Move horizontally toward the player's x, then pause
                if (this.scrollX < heroX) {
                    this.scrollX += ScreenMath.multiplyFixed(ScreenMath.toFixed(12288), ticks);
                    // The body is clamped to a fixed x range. When it stops at a clamp, no pause
                    // is set, so the next call tries to move again.
                    if (this.scrollX > ScreenMath.toFixed(720896)) {
                        this.scrollX = ScreenMath.toFixed(720896);
                    } else if (this.scrollX >= heroX) {
                        this.scrollX = heroX;
                        this.idleTimer = ScreenMath.ticksToMillis(12);
                    }
                } else if (this.scrollX > heroX) {
                    this.scrollX -= ScreenMath.multiplyFixed(ScreenMath.toFixed(12288), ticks);
                    if (this.scrollX < ScreenMath.toFixed(393216)) {
                        this.scrollX = ScreenMath.toFixed(393216);
                    } else if (this.scrollX <= heroX) {
                        this.scrollX = heroX;
                        this.idleTimer = ScreenMath.ticksToMillis(12);
                    }
                } else {
                    this.idleTimer = ScreenMath.ticksToMillis(12);
                }
            } else {
                this.idleTimer -= ScreenMath.identityValue(ticks);
            }
        }

        // Stun countdown
        if (this.stunTimer > 0) {
            // Copy before decrementing. Example: with 1 tick left, `stunDuration` keeps that value
            // while `stunTimer` falls to 0, and that is the signal `setState2` checks.
            this.stunDuration = this.stunTimer;
            this.stunTimer -= ScreenMath.identityValue(ticks);
        }

        // Wait, then start the next attack
        if (this.bossState == 2) {
            this.stateTimer -= ScreenMath.identityValue(ticks);
            if (this.stateTimer <= 0) {
                this.setState2(3, 0);
                return;
            }
        } else if (this.bossState == 3) {
            // Volley attack. The timer only runs while animation 1 plays. After the last step,
            // animation 2 plays out and `advanceState` returns to state 2.
            if (this.attackMode == 0) {
                if (this.frameSet.getAnimation() == 1) {
                    this.attackTimer -= ScreenMath.identityValue(ticks);
                    if (this.attackTimer <= 0) {
                        this.attackTimer = this.attackInterval;
                        // Fires on shots 0 and 2 only. With `shotCount` 3 this gives two volleys
                        // spread over three intervals.
                        if ((this.shotsFired & 1) == 0) {
                            this.fireShots();
                        }

                        this.shotsFired++;
                        if (this.shotsFired >= this.shotCount) {
                            this.setAnimation(2);
                        }

                        // On an update where the timer expires, the animation is advanced here as
                        // well as below, so it moves an extra frame that tick.
                        this.checkAnimDone();
                    }

                    this.checkAnimDone();
                } else {
                    this.checkAnimDone();
                }
            } else if (this.attackMode == 1) {
                // Floor-shot attack. Shots are timed only in animation 3. After six shots,
                // animations 4 and 6 play out, and `advanceState` then re-enables chasing and
                // returns to state 2.
                if (this.frameSet.getAnimation() == 3) {
                    this.attackTimer -= ScreenMath.identityValue(ticks);
                    if (this.attackTimer <= 0) {
                        this.attackTimer = this.attackInterval;
                        this.fireShots();
                        this.shotsFired++;
                        if (this.shotsFired >= this.shotCount) {
                            this.setAnimation(4);
                        } else {
                            // After an even shot count, the animation takes an extra frame step,
                            // on top of the per-update step below.
                            if ((this.shotsFired & 1) == 0) {
                                this.checkAnimDone();
                            }
                        }
                    }

                    this.checkAnimDone();
                } else {
                    this.checkAnimDone();
                }
            } else if (this.attackMode == 2) {
                // Charge phase. `blinkCounter` flips each call and picks the flashing frame in
                // `render2`. When the charge time ends, a one-tick damaging phase follows.
                if (this.frameIndex == 0) {
                    this.blinkCounter = this.blinkCounter + 1 & 1;
                    this.attackTimer -= ScreenMath.identityValue(ticks);
                    if (this.attackTimer <= 0) {
                        this.attackTimer = ScreenMath.ticksToMillis(1);
                        this.shotsFired = 0;
                        this.frameIndex = 1;
                        return;
                    }
                } else if (this.frameIndex == 1) {
                    // `checkBeamHit` runs every call during the beam. `canHurtHero` limits it to
                    // one hit on the hero per attack.
                    this.checkBeamHit();
                    this.attackTimer -= ScreenMath.identityValue(ticks);
                    if (this.attackTimer <= 0) {
                        this.attackTimer = 0;
                        this.shotsFired = 0;
                        this.frameIndex = 2;
                        return;
                    }
                } else if (this.frameIndex == 2) {
                    // The trail runs over two calls. Trace: with `shotsFired` 0, 5 steps are drawn
                    // and it becomes 5; then 10 steps, and it becomes 10. Reaching 10 starts a
                    // 10-tick cool-down.
                    int trailSteps = this.shotsFired + 5;
                    if (trailSteps > 10) {
                        trailSteps = 10;
                    }

                    this.spawnTrail(trailSteps);
                    this.shotsFired += 5;
                    if (this.shotsFired >= 10) {
                        this.attackTimer = ScreenMath.ticksToMillis(10);
                        this.shotsFired = 0;
                        this.frameIndex = 3;
                        return;
                    }
                } else if (this.frameIndex == 3) {
                    this.attackTimer -= ScreenMath.identityValue(ticks);
                    if (this.attackTimer <= 0) {
                        // When the cool-down ends, chasing is re-enabled and the attack is cleared
                        // before the next wait, so `setState2(3)` later picks a fresh attack.
                        this.triggered = true;
                        this.tracking = true;
                        this.setAttackPhase(-1);
                        this.setState2(2, 10);
                        return;
                    }
                }
            }
        } else if (this.bossState == 4) {
            // Death sequence. `elapsed2` starts at 10 ticks in `setState2(4)` and only drops on
            // calls where `stateTimer` runs out. Each step emits effects around rectangle 59 and
            // sets a shorter wait as `elapsed2` falls. A value below `ticksToMillis(0)` matches no
            // branch, and the outer check then stops further steps.
            if (this.elapsed2 > 0) {
                this.stateTimer -= ScreenMath.identityValue(ticks);
                if (this.stateTimer <= 0) {
                    /*
                    Death sequence: effects at a shrinking pace, then a final explosion
                     */
                    this.hitBox = this.secondarySprite.getEntry(59, this.hitBox);
                    this.hitBox[0] = this.hitBox[0] + (this.hitBox[2] / 2);
                    this.hitBox[1] = this.hitBox[1] + (this.hitBox[3] / 2);
                    this.hitBox[2] /= 2;
                    this.hitBox[3] /= 2;

                    int centerX = FixedMath.toInt(this.scrollX) + this.hitBox[0];
                    int centerY = FixedMath.toInt(this.scrollY + this.spawnY) + this.hitBox[1];
                    int halfWidth = this.hitBox[2];
                    int halfHeight = this.hitBox[3];
                    int randX = MathUtil.randomInRange(centerX - halfWidth, centerX + halfWidth);
                    int randY = MathUtil.randomInRange(centerY - halfHeight, centerY + halfHeight);

                    this.elapsed2 -= ScreenMath.identityValue(ticks);
                    if (this.elapsed2 >= ScreenMath.ticksToMillis(6)) {
                        this.stateTimer = ScreenMath.ticksToMillis(6);
                        this.gfx.emitSpread(9, centerX, centerY, halfWidth, halfHeight, this.stateTimer);
                        return;
                    }

                    if (this.elapsed2 >= ScreenMath.ticksToMillis(3)) {
                        this.stateTimer = ScreenMath.ticksToMillis(4);
                        this.gfx.emitSpread(9, centerX, centerY, halfWidth, halfHeight, this.stateTimer);
                        return;
                    }

                    if (this.elapsed2 >= ScreenMath.ticksToMillis(2)) {
                        this.stateTimer = ScreenMath.ticksToMillis(3);
                        this.gfx.emitSpread(9, centerX, centerY, halfWidth, halfHeight, this.stateTimer);
                        return;
                    }

                    if (this.elapsed2 >= ScreenMath.ticksToMillis(1)) {
                        // The last step before the end waits longer (12 ticks) and also fires a
                        // cannon effect at the random point.
                        this.stateTimer = ScreenMath.ticksToMillis(12);
                        this.gfx.emitSpread(9, centerX, centerY, halfWidth, halfHeight, this.stateTimer);
                        this.gfx.fireCannon(FixedMath.fromInt(randX), FixedMath.fromInt(randY));
                        return;
                    }

                    if (this.elapsed2 >= ScreenMath.ticksToMillis(0)) {
                        // The final explosion and cannon are skipped when `stateId` is already 3.
                        // `setState(3, 0)` runs either way.
                        if (this.stateId != 3) {
                            int[] explodeColors = {-1334681011, -1336844996, -2143067298, -1339016164};
                            this.gfx.spawnExplosionColored(this.frameSet.getFrames(), 76, 46, this.scrollX, this.scrollY, explodeColors);
                            this.gfx.fireCannon(FixedMath.fromInt(randX), FixedMath.fromInt(randY));
                        }

                        this.setState(3, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws particles along the beam for up to `steps` beam segments. The origin is read from the
     * heading's group-43 entry before the loop. This order matters, because `searchFrom` then
     * overwrites `hitBox` with each segment of frame 40+heading.
     */
    private final void spawnTrail(int steps) {
        if (this.frameSet.getFrames().findInto(this.hitBox, 1 + this.heading, 43) != null) {
            int offsetX = this.hitBox[0] + FixedMath.toInt(this.scrollX);
            int offsetY = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
            int frame = -1;

            for (int step = 0; step < steps; step++) {
                frame = this.frameSet.getFrames().searchFrom(this.hitBox, 40 + this.heading, 45, frame + 1);
                // A negative index means no further segments, so fewer than `steps` may be drawn.
                if (frame < 0) {
                    break;
                }

                // Segment rectangles are relative to the beam origin. Adding the world offset
                // moves them into world coordinates for the particles.
                this.hitBox[0] += offsetX;
                this.hitBox[1] += offsetY;
                // Mixing in `shotsFired` (0 on the first call, 5 on the second) shifts which
                // segments emit. Each emitting segment spawns two particles, at the midpoints
                // between its centre and its left and right edges.
                if ((step + this.shotsFired & 1) == 0) {
                    this.gfx.spawnParticle((Rect.centerX(this.hitBox) + Rect.getX(this.hitBox)) / 2, Rect.centerY(this.hitBox), 1);
                    this.gfx.spawnParticle((Rect.centerX(this.hitBox) + Rect.getRight(this.hitBox)) / 2, Rect.centerY(this.hitBox), 1);
                }
            }

        }
    }

    /**
     * Tests every beam segment of the current heading against the hero. When `gfx.isPowerUp()` is
     * false, the hero's `frameBuf` is hit at most once per attack through the `canHurtHero` flag.
     * Otherwise either vehicle rectangle triggers `hitVehicle`, with no such gate. The search
     * stops at the first hit.
     */
    private final void checkBeamHit() {
        if (this.frameSet.getFrames().findInto(this.hitBox, 1 + this.heading, 43) != null) {
            int offsetX = this.hitBox[0] + FixedMath.toInt(this.scrollX);
            int offsetY = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
            int frame = -1;

            while ((frame = this.frameSet.getFrames().searchFrom(this.hitBox, 40 + this.heading, 45, frame + 1)) >= 0) {
                this.hitBox[0] += offsetX;
                this.hitBox[1] += offsetY;
                if (!this.gfx.isPowerUp()) {
                    if (super.canHurtHero && Rect.intersects(this.hitBox, this.gfx.frameBuf)) {
                        this.gfx.hurt(this.getRange(24 + this.difficulty));
                        super.canHurtHero = false;
                        return;
                    }
                } else {
                    if (Rect.intersects(this.hitBox, this.gfx.vehicleRect)) {
                        this.gfx.hitVehicle();
                        return;
                    }

                    if (Rect.intersects(this.hitBox, this.gfx.vehicleBounds)) {
                        this.gfx.hitVehicle();
                        return;
                    }
                }
            }

        }
    }

    /**
     * Spawns one pair of shots from two points read from frame data. Each point is shifted by a
     * shared third lookup and then placed relative to the boss position. The volley uses type 22
     * with fixed directions; the other mode uses type 23 on the floor line.
     */
    public final void fireShots() {
        this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 61, 44);
        int firstX = this.hitBox[0];
        int firstY = this.hitBox[1];
        this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 60, 44);
        int secondX = this.hitBox[0];
        int secondY = this.hitBox[1];
        this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 32, 41);
        firstX += this.hitBox[0];
        firstY += this.hitBox[1];
        secondX += this.hitBox[0];
        secondY += this.hitBox[1];
        if (this.attackMode == 0) {

            int secondDir;
            int firstDir;
            // `shotsFired` is 0 on the first volley and 2 on the second, so the two volleys use
            // different direction pairs.
            if (this.shotsFired == 0) {
                firstDir = 6232;
                secondDir = 6634;
            } else {
                firstDir = 6835;
                secondDir = 6031;
            }

            this.gfx.spawnBullet(22, this.scrollX + FixedMath.fromInt(firstX), this.scrollY + FixedMath.fromInt(firstY), firstDir, ScreenMath.toFixed(49152), 0, 0, this.getRange(21 + this.difficulty));
            this.gfx.spawnBullet(22, this.scrollX + FixedMath.fromInt(secondX), this.scrollY + FixedMath.fromInt(secondY), secondDir, ScreenMath.toFixed(49152), 0, 0, this.getRange(21 + this.difficulty));
        } else {
            // Shots along the floor
            this.gfx.spawnBullet(23, this.scrollX + FixedMath.fromInt(firstX + ScreenMath.toFixed(72) - this.shotsFired * 16), this.floorY, 0, 0, 0, 0, this.getRange(27 + this.difficulty));
            this.gfx.spawnBullet(23, this.scrollX + FixedMath.fromInt(secondX - ScreenMath.toFixed(72) + this.shotsFired * 16), this.floorY, 0, 0, 0, 0, this.getRange(27 + this.difficulty));
        }
    }

    /**
     * Chooses what follows when the current animation ends.
     */
    public final void advanceState() {
        // Called when an animation finishes. Animation 0 loops; 1 and 3 are left unchanged because
        // their length is set by the shot timers in `update2`. The 5→3 and 4→6 links chain the
        // floor-shot animations, and the endings of 2 and 6 return to state 2.
        int animation = this.frameSet.getAnimation();
        switch (animation)
        {
            case 0:
                this.frameSet.playAnimation(this.frameSet.getAnimation());
                return;
            case 1:
                return;
            case 2:
                this.setAnimation(0);
                this.setState2(2, 10);
                return;
            case 3:
                return;
            case 4:
                this.setAnimation(6);
                return;
            case 5:
                this.setAnimation(3);
                return;
            case 6:
                this.triggered = true;
                this.tracking = true;
                this.setAnimation(0);
                this.setState2(2, 10);
        }
    }

    /**
     * Advances the current animation one frame and, if it reports the end, lets `advanceState`
     * pick what follows.
     */
    public final void checkAnimDone() {
        if (this.frameSet.advanceFrame()) {
            this.advanceState();
        }
    }

    /**
     * Draws the body, side parts, beam, turret and overlays in that order, so later parts cover
     * earlier ones. Screen x subtracts the camera's `scrollPosX`, and y adds the entry offset
     * `spawnY`.
     */
    public final void render2(Graphics g) {
        int screenX = FixedMath.toInt(this.scrollX) - FixedMath.toInt(this.gfx.scrollPosX);
        int screenY = FixedMath.toInt(this.scrollY + this.spawnY);
        // `enabled` is set once `takeDamage2` sees progress at 4 or less, which switches the body
        // frame from 55 to 64.
        if (this.enabled) {
            this.frameSet.paintFrameAt(g, 64, screenX, screenY, 0);
        } else {
            this.frameSet.paintFrameAt(g, 55, screenX, screenY, 0);
        }


        if (!this.locked) {
            this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 60, 44);
            int partX = screenX + this.hitBox[0];
            int partY = screenY + this.hitBox[1];
            this.frameSet.paintFrame(g, partX, partY, 0);
            this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 61, 44);
            partX = screenX + this.hitBox[0];
            partY = screenY + this.hitBox[1];
            // The second side part draws one frame past the animation's current frame.
            this.frameSet.paintFrameAt(g, this.frameSet.getFrame() + 1, partX, partY, 0);
        } else {
            this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 60, 44);
            this.frameSet.paintFrameAt(g, 21, screenX + this.hitBox[0], screenY + this.hitBox[1], 0);
            this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 61, 44);
            this.frameSet.paintFrameAt(g, 21, screenX + this.hitBox[0], screenY + this.hitBox[1], 0);
        }

        // The beam is drawn only in the damaging and trail phases.
        if (this.attackMode == 2 && (this.frameIndex == 1 || this.frameIndex == 2)) {
            if (this.frameSet.getFrames().findInto(this.hitBox, this.heading + 1, 43) != null) {
                this.frameSet.paintFrameAt(g, 40 + this.heading, screenX + this.hitBox[0], screenY + this.hitBox[1], 0);
            }
        }

        if (!this.locked) {
            this.frameSet.paintFrameAt(g, this.heading + 1, screenX, screenY, 0);
            // `waitTicks` counts down once per render, not per tick. It is set to 20 on a
            // weak-spot hit, so the overlay lasts about 20 renders.
            --this.waitTicks;
            // Blink the hit overlay while the hit timer runs
            if (this.waitTicks >= 0 && this.gfx.frameCounter % 2 * 2 < 2) {
                int overlayBase = this.flipped ? 6 : 7;
                this.frameSet.paintFrameAt(g, overlayBase + 2 * this.heading, screenX, screenY, 0);
            }
        } else {
            this.frameSet.paintFrameAt(g, 0, screenX, screenY, 0);
        }

        if (this.attackMode == 2 && this.frameIndex == 0) {
            // Charge frames come in pairs per heading. `blinkCounter` picks which frame of the
            // pair shows, so the charge flashes. Example: heading 3 alternates frames 51 and 52.
            int frame = 45 + (this.heading << 1) + (this.blinkCounter & 1);
            this.frameSet.paintFrameAt(g, frame, screenX, screenY, 0);
        }

    }

    /**
     * Tests a player shot against the turret part for the current heading, then parts 56, 60, 61
     * and 55 in that order, and stops at the first part hit. A weak-spot hit (type 1) deals
     * 8*damage/4, with integer division, starts a stun if none is running and starts the overlay
     * blink. Any other hit (type 0) deals damage/3, so a damage of 2 deals 0. The shot is passed
     * to `handleAction` in both cases.
     */
    public final boolean takeShot2(GameCharacter shot, int dt) {
        boolean hit = false;
        int[] parts = new int[]{this.heading + 1, 56, 60, 61, 55};
        int damage = shot.getDamage();

        for (int index = 0; index < parts.length; ++index) {
            int hitType = -1;
            // The first weak-spot test is a rectangle overlap with the shot's bounds. It sets
            // `flipped` to true.
            if (this.secondarySprite.findInto(this.hitBox, parts[index], 47) != null) {
                this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
                this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
                if (Rect.intersects(this.hitBox, shot.getBounds())) {
                    this.flipped = true;
                    hitType = 1;
                }
            }

            // The second weak-spot test checks whether the shot's point (`indexes` 14 and 15) lies
            // inside the part's group-48 rectangle. It runs only when the first test missed.
            if (this.secondarySprite.findInto(this.hitBox, parts[index], 48) != null) {
                if (hitType < 0) {
                    this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
                    this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
                    if (Rect.contains(this.hitBox, FixedMath.toInt(shot.indexes[14]), FixedMath.toInt(shot.indexes[15]))) {
                        this.flipped = false;
                        hitType = 1;
                    }
                }
            } else if (hitType < 0) {
                this.secondarySprite.getEntry(parts[index], this.hitBox);
                this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
                this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
                if (Rect.contains(this.hitBox, FixedMath.toInt(shot.indexes[14]), FixedMath.toInt(shot.indexes[15]))) {
                    this.flipped = false;
                    hitType = 0;
                }
            }

            if (hitType >= 0) {
                hit = true;
                if (hitType > 0) {
                    shot.handleAction(true, 4, 0, 0, dt);
                    // A stun already running is not restarted, so repeated hits cannot keep
                    // delaying the forced beam.
                    if (this.stunTimer <= 0) {
                        this.stunTimer = ScreenMath.ticksToMillis(20);
                    }

                    if (this.damageBoss(8 * damage / 4, shot)) {
                        this.gfx.addBonusScore(600, shot.getType());
                    }

                    this.waitTicks = 20;
                } else {
                    // A plain hit passes halved `indexes[26]` and `indexes[16]` to the shot's
                    // `handleAction`, unlike the zeros used for a weak-spot hit.
                    shot.handleAction(true, 4, shot.indexes[26] >> 1, shot.indexes[16] >> 1, dt);
                    if (this.damageBoss(damage / 3, shot)) {
                        this.gfx.addBonusScore(100, shot.getType());
                    }
                }
                break;
            }
        }

        return hit;
    }

    /**
     * Tests a box against parts 56, 60, 61 and 55, but not the turret, and stops at the first
     * overlap. A hit deals `gfx.getDamage(10)` with no shot, adds 100 points when `damageBoss`
     * returns true, and returns true even if no damage landed.
     */
    public final boolean hitTestBox(int[] box) {
        boolean hit = false;
        this.hitBox = this.secondarySprite.getEntry(56, this.hitBox);
        this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
        this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
        if (Rect.intersects(this.hitBox, box)) {
            hit = true;
        }

        if (!hit) {
            this.hitBox = this.secondarySprite.getEntry(60, this.hitBox);
            this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
            this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
            if (Rect.intersects(this.hitBox, box)) {
                hit = true;
            }
        }

        if (!hit) {
            this.hitBox = this.secondarySprite.getEntry(61, this.hitBox);
            this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
            this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
            if (Rect.intersects(this.hitBox, box)) {
                hit = true;
            }
        }

        if (!hit) {
            this.hitBox = this.secondarySprite.getEntry(55, this.hitBox);
            this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
            this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
            if (Rect.intersects(this.hitBox, box)) {
                hit = true;
            }
        }

        if (hit) {
            if (this.damageBoss(this.gfx.getDamage(10), null)) {
                this.gfx.addScore(100);
            }

            return true;
        } else {
            return false;
        }
    }
}
