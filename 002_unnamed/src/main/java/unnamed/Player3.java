/*
 * Runs a vehicle that the hero can board, drive and fire from, or send off on its own. The class
 * keeps the vehicle's position, sprite, turret heading and timers next to the hero state inherited
 * from Hero. setMode2 and advanceVehicleAnim form a small state machine: when advanceFrame returns
 * true the current animation chains to the next, and animations 12 and 13 switch mode after
 * boarding and leaving. While isPowerUp is true, step reads keys, moves the shared body through
 * move and copies the result into posX/posY. After setMode2(3), updateMotion instead moves the
 * vehicle itself by swapping its position into the shared physics fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Player3 extends Hero {
    /**
     * Passed to every findFrame call that maps between cannon and drive animations.
     */
    public short[] frameIds = { 83, 84, 85, 87, 87, 88, 89 };
    /**
     * Countdown of the finishing sequence, set to 60 by hitVehicle and onHit. While it is positive
     * and the body is grounded, paintSelf blinks the sprite and draws overlay 28.
     */
    private int timer;

    private boolean downKeyHeld;
    public int vehicleVelocityY;
    public boolean finishing;
    public int posX;
    public int posY;
    /**
     * -1 when nothing is queued; 4 means a cannon shell waits for a frame carrying attachment 85.
     */
    public int pendingAction;
    public boolean attacking;
    private boolean crouched;
    public boolean active;
    private int flashTimer;
    /**
     * 0 while driving normally, 2 from boardVehicle until animation 12 ends, and 1 from startExit
     * until animation 13 ends; most driver input in step needs 0.
     */
    public int phase2;
    public int cooldown3;
    /**
     * Mode from setMode2: 0 stops step and animation updates, 2 follows boarding, 1 follows
     * leaving, and 3 is the self-driving attack run.
     */
    private int state3;
    /**
     * Turret heading in 4.12 fixed point over 16 headings, kept within 0..65535; its whole part
     * selects sprite frame 58 + heading.
     */
    private int turretDir;
    /**
     * Whole heading from before the latest rotateTurret call; it is read only when the target is
     * exactly opposite.
     */
    private int lastHeading;
    /**
     * Turret shots left in the current burst; stepDelay paces them together with flashTimer.
     */
    public int stepCounter;
    /**
     * Turret mount point, which becomes the muzzle once fireTurretShot adds attachment 83;
     * paintEffects draws the flash there.
     */
    private int[] drawOffset;
    public int[] vehicleBounds;
    public int stepDelay;
    public int hitCount2;
    public int[] vehicleRect;
    public boolean actionQueued;
    public AnimationPlayer sprite;

    // camera limits used by Hero.move (fixed point, -1 = no limit); scrollMaxX is set by StageScreen.loadMap
    public int scrollAnchorX = FixedMath.fromInt(120);
    public int scrollMinX = -1;
    public int scrollMaxX = -1;
    public int introWalkEnd;
    // tiles 40/41 are solid only while platformLayer >= 0
    public int platformLayer = -1;

    // boss kind (ModeController mode) of a stage, -1 when the stage has no boss
    public static int getBossKind(int stage) {
        if (BattleStage.subStageOf(stage) == 3) {
            return BattleStage.stageOf(stage);
        }
        return -1;
    }

    // moving platforms: none in these maps, so the hero never stands on one
    public final int findPlatform(int x, int y, int dx, int dy) {
        return -858993460;
    }

    // rammed by a tank: one hit of the vehicle's armour; the last one starts the countdown to its explosion
    public final void onHit() {
        if (this.consumeShot() && this.timer <= 0) {
            this.timer = 60;
        }
    }

    // collision cell of the loaded map (4x4-pixel cells, BattleStage.cellAt)
    public final int getTile(int col, int row) {
        return ((BattleStage) this).cellAt(col, row);
    }

    // how far the camera may scroll now: stops at the next event position of the map
    public final int scroll(int step) {
        return ((BattleStage) this).tryTriggerEvent(step);
    }

    /**
     * The Rect arrays are reallocated on every call, but the sprite is built only once. setMode2
     * runs last, so a mode 2 start sees downKeyHeld already cleared and plays animation 5.
     */
    public final void init(int mode, int spawnX, int spawnY, boolean active) {
        this.downKeyHeld = false;

        if (this.sprite == null) {
            this.sprite = new AnimationPlayer(this.gfx.spriteSheets[20], 0, true);
        }

        this.active = active;
        this.finishing = false;
        this.timer = 0;
        this.crouched = false;
        super.inAir = false;
        this.pendingAction = -1;
        this.cooldown3 = 0;

        this.attacking = false;
        this.actionQueued = false;
        this.hitCount2 = 0;
        this.drawOffset = Rect.create();
        this.vehicleBounds = Rect.create();
        this.vehicleRect = Rect.create();
        this.flashTimer = 0;
        this.phase2 = 0;
        this.posX = spawnX;
        this.posY = spawnY;
        this.turretDir = FixedMath.fromInt(0);
        this.lastHeading = 1;

        this.clearCounters();
        this.setMode2(mode);
    }

    public final void clearCounters() {
        this.stepCounter = 0;
        this.stepDelay = 0;
    }

    /**
     * Arms a burst of six turret shots; stepDelay 0 lets the first one fire in the same step once
     * flashTimer has run out.
     */
    public final void setCounters() {
        this.stepCounter = 6;
        this.stepDelay = 0;
    }

    public final void setMode2(int mode) {
        this.state3 = mode;
        switch (this.state3) {
            case 1:
                this.gfx.setPowerUp(false);
                this.phase2 = 0;
                playVehicleAnim(1);
                break;
            case 2:
                this.phase2 = 0;
                this.cooldown3 = 16;
                if (this.downKeyHeld) {
                    this.startCrouch(6, true);
                } else {
                    playVehicleAnim(5);
                }
                break;
            case 3:
                // attacking hands control to updateMotion and makes step skip driver input.
                this.attacking = true;
                playVehicleAnim(2);
                this.gfx.setPowerUp(false);
                this.bounceBack();
                break;
            default:
                break;
        }
    }

    private final boolean playVehicleAnim(int seq) {
        // Refuses to restart the running animation or to interrupt a cannon animation. The return
        // value lets startExit apply its state only when animation 13 really started.
        if (this.sprite.getAnimation() != seq && !isCannonAnimPlaying()) {
            this.sprite.startAnimation(seq, 1, 0, true);
            return true;
        }
        return false;
    }

    private final void advanceVehicleAnim() {
        if (this.state3 == 0) {
            return;
        }
        if (!this.sprite.advanceFrame()) {
            return;
        }

        int anim = this.sprite.getAnimation();

        // Cannon animations resume driving animation 2 (or 3) at the frame findFrame picks; its
        // result is packed as animation << 16 | frame.
        if (anim == 16 || anim == 17 || anim == 18 || anim == 19) {
            int next = this.findFrame(this.sprite, 2, -1, true, frameIds, 1);
            this.sprite.startAnimation(next >> 16, 1, next & 0xFFFF, true);
        } else if (anim == 20 || anim == 21 || anim == 22 || anim == 23) {
            int next = this.findFrame(this.sprite, 3, -1, true, frameIds, 1);
            this.sprite.startAnimation(next >> 16, 1, next & 0xFFFF, true);
        } else if (anim == 15) {
            this.sprite.startAnimation(0, 1, 0, true);
        } else if (anim == 12) {
            setMode2(2);
        } else if (anim == 13) {
            this.bounceBack();
            setMode2(1);
        } else if (anim == 5) {
            playVehicleAnim(0);
        } else if (anim == 4) {
            playVehicleAnim(6);
        } else if (anim == 11) {
            playVehicleAnim(0);
        }
    }

    public final void startCrouch(int anim, boolean pulse) {
        // Also drops any queued cannon shell; the animation may still be refused while a cannon
        // animation runs.
        this.crouched = true;
        super.inAir = false;
        this.pendingAction = -1;
        playVehicleAnim(anim);
    }

    public final void hitVehicle() {
        // Ignored while inactive, finishing, attacking, cooling down, boarding or leaving, or when
        // the stage is locked. Otherwise gfx.canFinish chooses between the 60-step finishing
        // countdown and a 28-step cooldown with animation 11.
        if (!this.active || this.finishing || this.attacking
                || this.cooldown3 > 0 || this.phase2 != 0
                || this.gfx.stageLocked) {
            return;
        }
        if (this.gfx.canFinish()) {
            this.finishing = true;
            this.timer = 60;
            playVehicleAnim(0);
            this.gfx.playSound(26);
        } else {
            this.cooldown3 = 28;
            playVehicleAnim(11);
        }
    }

    public final void updateRect() {
        if (this.sprite.getFrames().findInto(this.vehicleRect, this.sprite.getFrame(), 88) != null) {
            // When facing left, x becomes minus the right edge, mirroring the box about the
            // origin: x 4 with width 10 becomes x -14.
            if (!this.facingRight) {
                this.vehicleRect[0] = -Rect.getRight(this.vehicleRect);
            }
            this.vehicleRect[0] += FixedMath.toInt(this.posX);
            this.vehicleRect[1] += FixedMath.toInt(this.posY);
        } else {
            // With no attachment 88 the box collapses to zero size at the vehicle position.
            this.vehicleRect[0] = FixedMath.toInt(this.posX);
            this.vehicleRect[1] = FixedMath.toInt(this.posY);
            this.vehicleRect[2] = 0;
            this.vehicleRect[3] = 0;
        }
    }

    public final int[] computeBounds() {
        // Returns the shared vehicleBounds array, which the next computeBounds, updateMotion or
        // step overwrites; flag 0 or 2 is chosen by facing.
        this.sprite.getFrameRect(this.vehicleBounds, this.facingRight ? 0 : 2);
        this.vehicleBounds[0] += FixedMath.toInt(this.posX);
        this.vehicleBounds[1] += FixedMath.toInt(this.posY);
        return this.vehicleBounds;
    }

    public final void explode() {
        this.active = false;
        // Mode 0 stops step and animation updates. Particles fill the bounds only when
        // gfx.fireCannon at the body's vertical centre returns false.
        setMode2(0);
        int[] bb = computeBounds();
        if (!this.gfx.fireCannon(this.posX, this.posY + FixedMath.fromInt(Rect.centerY(bb)))) {
            this.gfx.emitParticles(FixedMath.toInt(this.posX), FixedMath.toInt(this.posY) - bb[3], bb[2], bb[3], 10, 4, 3);
        }
        this.gfx.spawnExplosion(this.sprite.getFrames(), 109, 90, this.posX, this.posY);
        this.gfx.createShockwave(false, this.posX, this.posY);
        this.gfx.playSound(10);
        if (this.isVibrationEnabled()) {
            SoundManager.vibrate(500);
        }
    }

    public final void updateMotion(int dt) {
        if (!this.active) return;

        // Outside boss stages the vehicle is dropped once its right edge falls behind scrollPosX.
        if (!this.gfx.isBossStage(this.gfx.progress2)) {
            this.sprite.getFrameRect(this.vehicleBounds, this.facingRight ? 0 : 2);
            if (this.posX + FixedMath.fromInt(Rect.getRight(this.vehicleBounds)) < this.gfx.scrollPosX) {
                this.active = false;
            }
        }

        // The finishing countdown is decremented here as well as in step; reaching 0 explodes the
        // vehicle.
        if (this.finishing && this.timer > 0 && --this.timer <= 0) {
            explode();
            this.active = false;
        }

        if (!this.attacking) return;

        advanceVehicleAnim();

        int[] bb = computeBounds();

        if (this.hitTestBoss(bb)) {
            explode();
            return;
        }

        Creature2 enemy;
        // Only the first overlapping enemy, skipping those with indexes[55] == 1, is hit per
        // update. An enemy with indexes[60] == 0 also ends the run.
        for (int i = 0; i < this.gfx.enemySlotCount; i++) {
            enemy = this.gfx.enemies[i];
            if (enemy == null || !enemy.isActive() || enemy.indexes[55] == 1) continue;
            if (!Rect.intersects(bb, enemy.getBounds())) continue;

            enemy.performAction(this.getDamage(10), 2);

            this.addScore(100);
            if (enemy.indexes[60] == 0) {
                explode();
                return;
            }
            break;
        }

        // Forward displacement for this update, scaled by dt; the bounds passed to move are taken
        // at the position after it.
        int accel = ScreenMath.multiplyFixed(ScreenMath.toFixed(65536), dt);
        this.sprite.getFrameRect(this.vehicleBounds, this.facingRight ? 0 : 2);
        this.vehicleBounds[0] += FixedMath.toInt(this.posX + accel + Hero.xOffset());
        this.vehicleBounds[1] += FixedMath.toInt(this.posY);

        // Run the shared physics on this body's own position, then restore the shared state
        int sx = super.x;
        int sy = super.y;
        int ss = super.velocityY;
        int ps = super.prevVelocityY;
        super.x = this.posX;
        super.y = this.posY;
        super.prevVelocityY = this.vehicleVelocityY;
        super.velocityY = this.vehicleVelocityY;
        this.move(accel, dt, false, this.vehicleBounds, false);
        this.posX = super.x;
        this.posY = super.y;
        this.vehicleVelocityY = super.velocityY;
        super.x = sx;
        super.y = sy;
        super.velocityY = ss;
        super.prevVelocityY = ps;

        // Reaching 240 pixels right of scrollPosX clamps the position and explodes the vehicle.
        if (this.attacking && this.posX >= FixedMath.fromInt(240) + this.gfx.scrollPosX) {
            this.posX = FixedMath.fromInt(240) + this.gfx.scrollPosX;
            explode();
        }
    }

    public final int step(int dt, boolean clampRight) {
        if (this.state3 == 0) return 0;

        // Refreshed before advanceVehicleAnim, so a switch to mode 2 there already sees the
        // current down key.
        this.downKeyHeld = this.isKeyDown(65792);
        this.advanceVehicleAnim();

        // Without isPowerUp only the animation advances and nothing is driven.
        if (!this.isPowerUp()) return 0;

        // A shell queued by startCannonShot leaves on the first frame that carries attachment 85.
        this.spawnCannonShell();

        if (this.cooldown3 > 0) this.cooldown3--;
        if (this.flashTimer > 0) this.flashTimer--;

        int moveX = 0;

        // Key 1024 is remembered only outside mode 1, with phase2 0 and not attacking. An exit
        // pressed in the air or during the countdown is then acted on after landing.
        if ((this.state3 != 1 || this.phase2 != 0) && !this.attacking
                && this.phase2 == 0 && this.isKeyDown(1024)) {
            this.actionQueued = true;
        }

        boolean locked = this.locked;

        // The finishing countdown runs only on the ground. At zero, a driver still aboard is set
        // down and hurt by gfx.getRange(1), and the vehicle explodes. Key 1024 in mode 2 leaves
        // earlier through bounceBack without calling hurt.
        if (this.finishing || this.attacking) {
            if (this.finishing) {
                if (!super.inAir && this.actionQueued) {
                    startExit();
                    this.gfx.playSound(25);
                    return 0;
                }

                if (this.timer > 0 && !super.inAir) {
                    if (--this.timer <= 0) {
                        if (this.isPowerUp()) {
                            this.setPowerUp(false);
                            this.posX = super.x;
                            this.posY = super.y;
                            this.hurt(this.gfx.getRange(1));
                        }
                        explode();
                        this.active = false;
                        return 0;
                    }
                    if (this.isPowerUp() && this.state3 == 2
                            && this.isKeyDown(1024)) {
                        this.setPowerUp(false);
                        this.bounceBack();
                        return 0;
                    }
                }
            }
        } else {
            boolean autoTarget = false;
            if (this.gfx.autoFire) {
                autoTarget = this.findTarget(true);
            }

            // Driver input applies except in mode 1 with phase2 0 and during animation 11.
            if ((this.state3 != 1 || this.phase2 != 0)
                    && this.sprite.getAnimation() != 11) {
                // While busy, or exiting without an active cursor, the else branch drives right
                // automatically on the ground.
                if (!super.busy && (!super.exitingLevel
                        || this.gfx.isCursorActive())) {
                    // Key 2048 starts the attack run; attacking is then true, so the rest of this
                    // block is skipped.
                    if (!locked && this.isKeyDown(2048)
                            && !super.inAir && this.phase2 == 0) {
                        this.setMode2(3);
                    }

                    if (!this.attacking) {
                        if (this.phase2 == 0 && !super.inAir) {
                            if (this.isKeyDown(1024)
                                    || this.actionQueued) {
                                this.startExit();
                                this.gfx.playSound(25);
                            } else if (!locked
                                    && this.isKeyDown(32772)) {
                                this.startVehicleJump();
                            }
                            this.actionQueued = false;
                        }

                        if (this.phase2 == 0 && !locked
                                && this.isKeyDown(1)) {
                            this.startCannonShot();
                        }

                        if (this.phase2 == 0) {
                            if (!locked && (autoTarget
                                    || this.isKeyDown(16416)
                                    || this.isKeyDown(10)
                                    || this.isKeyDown(640))) {
                                this.setCounters();
                            }

                            // After setCounters with flashTimer 0, the first shot fires at once.
                            // flashTimer 4 then blocks four steps and stepDelay 2 one more, so an
                            // untouched burst fires every fifth step. Holding a fire key resets
                            // stepDelay to 0 and shortens that to every fourth step.
                            if (this.flashTimer <= 0 && this.stepCounter > 0
                                    && --this.stepDelay <= 0) {
                                this.stepDelay = 2;
                                this.flashTimer = 4;
                                this.fireTurretShot();
                                this.stepCounter--;
                            }
                        }

                        if (this.phase2 == 0) {
                            // The first down press crouches with animation 4, which chains to 6.
                            // While crouched, left and right creep with animations 8 and 7;
                            // releasing stands up through animation 5.
                            if (!locked && !super.inAir && !this.isCannonAnimPlaying()
                                    && this.isKeyDown(65792)) {
                                if (!this.crouched) {
                                    this.startCrouch(4, false);
                                } else if (this.isKeyDown(131088)) {
                                    moveX = ScreenMath.multiplyFixed(ScreenMath.toFixedLong(-6), dt);
                                    playVehicleAnim(8);
                                } else if (this.isKeyDown(262208)) {
                                    moveX = ScreenMath.multiplyFixed(ScreenMath.toFixedLong(6), dt);
                                    playVehicleAnim(7);
                                } else {
                                    playVehicleAnim(6);
                                }
                            } else if (this.crouched) {
                                this.crouched = false;
                                playVehicleAnim(5);
                            } else if (!locked
                                    && this.isKeyDown(131088)) {
                                moveX = ScreenMath.multiplyFixed(ScreenMath.toFixedLong(-6), dt);
                                if (!super.inAir) playVehicleAnim(3);
                            } else if (!locked
                                    && this.isKeyDown(262208)) {
                                moveX = ScreenMath.multiplyFixed(ScreenMath.toFixedLong(6), dt);
                                if (!super.inAir) playVehicleAnim(2);
                            } else if (!this.isCannonAnimPlaying() && !super.inAir) {
                                playVehicleAnim(0);
                            }
                        }

                        if (this.phase2 == 0) {
                            // Aiming runs after the shot check, so a new heading affects the next
                            // shot.
                            this.aimTurret();
                        }
                    }
                } else if (!super.inAir) {
                    moveX = ScreenMath.multiplyFixed(ScreenMath.toFixedLong(6), dt);
                    playVehicleAnim(2);
                }
            }

            int anim = this.sprite.getAnimation();
            // Ramming happens only while moving in animations 2, 3, 7, 8 or 10. The first
            // overlapping enemy per step is hit, skipping those with indexes[60] == 0, which end
            // an attack run in updateMotion.
            if (moveX != 0 && (anim == 2 || anim == 3 || anim == 7
                    || anim == 8 || anim == 10)) {
                int[] bb = computeBounds();
                for (int i = 0; i < this.gfx.enemySlotCount; i++) {
                    Creature2 enemy = this.gfx.enemies[i];
                    if (enemy == null || !enemy.isActive()
                            || enemy.indexes[55] == 1
                            || enemy.indexes[60] == 0) continue;
                    if (!Rect.intersects(bb, enemy.getBounds())) continue;

                    enemy.performAction(this.getDamage(9), 2);

                    this.gfx.addScore(500);
                    if (this.isVibrationEnabled()) {
                        SoundManager.vibrate(300);
                    }
                    break;
                }
            }
        }

        this.sprite.getFrameRect(this.vehicleBounds, this.facingRight ? 0 : 2);
        // Bounds are tested at the body's next x, matching the offset handed to move.
        this.vehicleBounds[0] += FixedMath.toInt(super.x + moveX + Hero.xOffset());
        this.vehicleBounds[1] += FixedMath.toInt(super.y);

        int moved = this.move(moveX, dt, true, this.vehicleBounds, clampRight);

        // Animation 10 is forced whenever groundState is 1, except during animation 11, in mode 1
        // or while finishing.
        if (this.sprite.getAnimation() != 11
                && super.groundState == 1
                && this.state3 != 1 && !this.finishing) {
            playVehicleAnim(10);
        }

        // While driven, the vehicle follows the shared body, so its position and vertical speed
        // are copied back every step.
        this.posX = super.x;
        this.posY = super.y;
        this.vehicleVelocityY = super.velocityY;

        return moved;
    }

    private final void rotateTurret(int heading, boolean fast) {
        int next = FixedMath.toInt(this.turretDir);
        // Stops once the whole part matches, so a fraction such as 4.5 can remain.
        if (next == heading) return;

        int delta = heading - next;
        int abs = Math.abs(delta);
        int baseStep = fast ? 6144 : 2048;
        int adjusted;

        // Under half a turn away the turret steps directly, capped at the remaining distance; over
        // half a turn it goes the other way round through +65536 and the modulo. Example: from
        // 14.0 (57344) aiming at 2, delta is -12, so it adds 6144 to reach 15.5. The next call
        // from 15 adds 6144 to get 69632, and % 65536 leaves 4096, heading 1.
        if (abs < 8) {
            adjusted = baseStep;
            if (adjusted > FixedMath.fromInt(abs)) adjusted = FixedMath.fromInt(abs);
            if (delta >= 0) {
                this.turretDir += adjusted;
            } else {
                this.turretDir += 65536;
                this.turretDir -= adjusted;
            }
        } else if (abs > 8) {
            adjusted = baseStep;
            if (adjusted > FixedMath.fromInt(16 - abs)) adjusted = FixedMath.fromInt(16 - abs);
            if (delta >= 0) {
                this.turretDir += 65536;
                this.turretDir -= adjusted;
            } else {
                this.turretDir += adjusted;
            }
        } else {
            // Exactly opposite: lastHeading decides the side.
            adjusted = this.lastHeading;
            if (adjusted == 15) {
                this.turretDir += 65536;
                this.turretDir -= baseStep;
            } else if (adjusted == 1) {
                adjusted = baseStep;
                this.turretDir += adjusted;
            } else if (next < adjusted) {
                adjusted = baseStep;
                this.turretDir += adjusted;
            } else {
                this.turretDir += 65536;
                this.turretDir -= baseStep;
            }
        }

        this.turretDir %= 65536;
        this.lastHeading = next;
    }

    private final void aimTurret() {
        // Earlier keys win when several are held. Key 262208 aims heading 0 and key 131088 heading
        // 8, the same keys that move right and left in step. Any aim key also re-arms the burst,
        // so aiming fires.
        if (this.isKeyDown(8388608)) {
            this.rotateTurret(4, true);
        } else if (this.isKeyDown(16777216)) {
            this.rotateTurret(12, true);
        } else if (this.isKeyDown(2)) {
            this.rotateTurret(6, true);
        } else if (this.isKeyDown(8)) {
            this.rotateTurret(2, true);
        } else if (this.isKeyDown(128)) {
            this.rotateTurret(10, true);
        } else if (this.isKeyDown(512)) {
            this.rotateTurret(14, true);
        } else if (this.isKeyDown(131088)) {
            this.rotateTurret(8, true);
        } else if (this.isKeyDown(262208)) {
            this.rotateTurret(0, true);
        } else {
            return;
        }

        this.setCounters();
    }

    public final void startVehicleJump() {
        // Ignored in the air; also clears the crouch and any queued shell.
        if (super.inAir) return;
        super.inAir = true;
        this.crouched = false;
        this.pendingAction = -1;
        super.velocityY = ScreenMath.toFixed(-65536);
        playVehicleAnim(9);
    }

    // True while one of the animations 15..23 is playing
    private final boolean isCannonAnimPlaying() {
        int anim = this.sprite.getAnimation();
        return (1L << anim & 16744448L) != 0;
    }

    private final void startCannonShot() {
        if (this.isCannonAnimPlaying()) return;
        // Needs secondaryEnergy and hitCount2 == 0. pendingAction is set even when the current
        // animation has no cannon variant.
        if (this.secondaryEnergy > 0 && this.hitCount2 == 0) {
            int next;
            if (this.sprite.getAnimation() == 2) {
                next = this.findFrame(this.sprite, 16, 19, true, frameIds, 1);
                this.sprite.startAnimation(next >> 16, 0, next & 0xFFFF, true);
            } else if (this.sprite.getAnimation() == 3) {
                next = this.findFrame(this.sprite, 20, 23, true, frameIds, 1);
                this.sprite.startAnimation(next >> 16, 0, next & 0xFFFF, true);
            } else if (this.sprite.getAnimation() == 0) {
                this.sprite.startAnimation(15, 0, 0, true);
            }
            this.pendingAction = 4;
        }
    }

    private final void spawnCannonShell() {
        if (this.pendingAction != 4) return;
        if (this.sprite.getFrames().findInto(this.hitBox, this.sprite.getFrame(), 85) != null) {
            // The pending shot is cleared before spawnBullet, so if it returns a negative index no
            // energy is spent and no shell flies.
            this.pendingAction = -1;
            int idx = this.spawnBullet(7, this.posX + FixedMath.fromInt(super.facingRight ? this.hitBox[0] : -this.hitBox[0]), this.posY + FixedMath.fromInt(this.hitBox[1]), 0, this.getDamage(6));
            if (idx >= 0) {
                this.hitCount2 = 1;
                this.secondaryEnergy--;
            }
        }
    }

    private final void fireTurretShot() {
        if (this.sprite.getFrames().findInto(this.drawOffset, this.sprite.getFrame(), 87) == null) {
            return;
        }
        // The vector between attachments 83 and 84 of the turret frame gives the angle. It is
        // mirrored by 12867 - angle when facing left, then jittered by up to ±321 and wrapped to
        // 0..25734.
        int frame = 58 + FixedMath.toInt(this.turretDir);

        if (this.sprite.getFrames().findInto(this.hitBox, frame, 83) == null) return;
        if (this.sprite.getFrames().findInto(this.tempBox, frame, 84) == null) return;

        int dx = this.hitBox[0] - this.tempBox[0];
        int dy = this.hitBox[1] - this.tempBox[1];
        int angle = FixedMath.atan2(dx, dy);

        if (!super.facingRight) {
            angle = 12867 - angle;
        }

        angle = (angle + 25735 + MathUtil.randomInRange(-321, 321)) % 25735;

        // drawOffset becomes mount plus muzzle, which paintEffects reuses for the flash.
        this.drawOffset[0] += this.hitBox[0];
        this.drawOffset[1] += this.hitBox[1];

        int wx = this.posX + FixedMath.fromInt(super.facingRight ? this.drawOffset[0] : -this.drawOffset[0]);
        int wy = this.posY + FixedMath.fromInt(this.drawOffset[1]);
        this.gfx.spawnBullet(20, wx, wy, angle, 256);
    }

    public final void paintSelf(Graphics g) {
        if (!this.active) return;

        // During the grounded countdown the body is skipped on two of every four timer values,
        // making it blink.
        if (this.timer > 0 && !super.inAir && this.timer % 4 < 2) return;

        // Only x is made camera-relative; y is used as is.
        int sx = FixedMath.toInt(this.posX) - FixedMath.toInt(this.cameraX());
        int sy = FixedMath.toInt(this.posY);

        this.sprite.paintFrame(g, sx, sy, 0);

        this.sprite.getFrames().getEntry(this.sprite.getFrame(), this.hitBox);
        this.hitBox[0] += sx;
        this.hitBox[1] += sy;

        // The translated frame entry is tested with hitsRegion, which sets flag 1024.
        if (this.hitsRegion(this.hitBox)) {
            this.addFlags(1024L);
        }

        // Overlay 28 shows during the countdown; otherwise overlay 27 bobs one pixel every two
        // ticks while the vehicle is empty and not attacking.
        if (this.timer > 0) {
            this.sprite.getFrames().paint(g, 28, -1, sx, sy, 0);
        } else if (!this.attacking && !this.isPowerUp()) {
            int bob = this.gfx.tick % 4 < 2 ? 1 : 0;
            this.sprite.getFrames().paint(g, 27, -1, sx, sy + bob, 0);
        }

        if (this.sprite.getFrames().findInto(this.hitBox, this.sprite.getFrame(), 87) == null) {
            return;
        }
        this.sprite.getFrames().paint(g, 58 + FixedMath.toInt(this.turretDir), -1,
                sx + this.hitBox[0], sy + this.hitBox[1], 0);
    }

    public final void paintEffects(Graphics g) {
        if (!this.isPowerUp()) return;

        int sx = FixedMath.toInt(this.posX - this.cameraX()) + this.drawOffset[0];
        int sy = FixedMath.toInt(this.posY) + this.drawOffset[1];

        if (this.flashTimer > 0) {
            // flashTimer 4, 3, 2, 1 gives frames 74, 75, 75, 74.
            int alt = this.flashTimer / 2 % 2;
            this.sprite.getFrames().paint(g, 74 + alt, -1, sx, sy, 0);
        }
    }

    public final boolean canBoard() {
        // Attachment 89 is the boarding zone. The hero's x must lie strictly inside it and its y
        // between the zone top and posY. The hero must also be grounded at some point, alive and
        // unlocked, and either falling onto the zone or pressing key 1024.
        if (!this.active) return false;

        if (this.sprite.getFrames().findInto(this.hitBox, this.sprite.getFrame(), 89) == null) {
            return false;
        }

        this.hitBox[0] += FixedMath.toInt(this.posX);
        this.hitBox[1] += FixedMath.toInt(this.posY);

        int sx = FixedMath.toInt(super.x + Hero.xOffset());
        int sy = FixedMath.toInt(super.y);

        return sx > Rect.getX(this.hitBox)
                && sx < Rect.getRight(this.hitBox)
                && sy > Rect.getY(this.hitBox)
                && sy <= FixedMath.toInt(this.posY)
                && super.touchedGround && !super.dead
                && !this.locked
                && ((super.velocityY > 0 && super.inAir)
                || this.isKeyHit(1024));
    }

    public final void updateBoardHint() {
        if (!this.active) return;

        if (this.sprite.getFrames().findInto(this.hitBox, this.sprite.getFrame(), 89) == null) return;

        // Only the horizontal range matters for the hint.
        this.hitBox[0] += FixedMath.toInt(this.posX);

        int sx = FixedMath.toInt(super.x + Hero.xOffset());
        boolean dir = sx > Rect.getX(this.hitBox)
                && sx < Rect.getRight(this.hitBox);

        this.gfx.showHint(dir ? 1 : -1, 0);
    }

    public final void boardVehicle() {
        // phase2 2 blocks driver input until animation 12 finishes and advanceVehicleAnim switches
        // to mode 2.
        this.setPowerUp(true);
        this.clearCounters();
        this.hitCount2 = 0;
        this.setRecoveryMode(0);
        super.facingRight = true;
        super.x = this.gfx.posX;
        super.y = this.gfx.posY;
        super.inAir = false;
        super.crouching = false;
        super.burstShots = 0;
        this.phase2 = 2;
        this.crouched = false;
        playVehicleAnim(12);
        this.gfx.playSound(25);

        // An active special mode is cancelled and its hint cleared.
        if (this.gfx.specialModeActive) {
            this.gfx.showHint(-1, 0);
            this.gfx.specialModeActive = false;
            this.gfx.specialModeArmed = false;
        }
    }

    public final void startExit() {
        // State is reset only if animation 13 actually starts; when it finishes,
        // advanceVehicleAnim calls bounceBack and switches to mode 1.
        if (playVehicleAnim(13)) {
            this.clearCounters();
            this.hitCount2 = 0;
            this.phase2 = 1;
            this.crouched = false;
            super.inAir = false;
            this.cooldown3 = 0;
            this.flashTimer = 0;
        }
    }
}
