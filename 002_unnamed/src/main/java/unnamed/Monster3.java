package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Monster3 extends Enemy {
    // the boss position before this step and its speed scale (percent, fixed point)
    public int previousX;
    public int previousY;
    public int moveScale;


    // Attack sequences: each row is played in order until -1; 3 picks a random attack
    public final byte[][] walkPatterns = new byte[][]{{3, 0, 2, 0, 1, -1}, {0, 1, 0, 2, 3, -1}, {1, 3, 0, 2, 2, -1}, {3, 2, 1, 2, 0, -1}, {2, 0, 2, 1, 3, -1}};
    public int idleTimer;
    public boolean tracking;
    public int patternRow;
    public int patternCol;
    public int heading;
    public int distanceBand;
    public int stunTimer;
    public int stunDuration;
    public boolean flipped;
    public int floorY;

    public final void reset2() {
        this.idleTimer = 0;
        this.setState2(0, 10);
        this.frameIndex = -1;
        this.stunTimer = 0;
        this.stunDuration = 0;
    }

    public final void setState2(int newCooldown, int value) {
        int newCooldown2 = newCooldown;
        int value2 = value;
        if (this.locked && newCooldown2 != 4) {
            return;
        } else {
            this.cooldown = newCooldown2;
            switch (this.cooldown)
            {
                case 0:
                    this.lastValue = 0;
                    this.spawnY = ScreenMath.toFixed(327680);
                    break;
                case 1:
                case 2:
                    this.lastValue = ScreenMath.ticksToMillis(value2);
                    break;
                case 3:
                    this.stamina = 0;
                    this.lastValue = 0;
                    if (this.patternRow < 0) {
                        // Start a new attack sequence from one of the predefined pattern rows
                        this.patternRow = MathUtil.randomInRange(0, 4);
                        this.patternCol = 0;
                    }

                    // Take the next attack from the sequence; a value of 3 picks one at random
                    value2 = this.walkPatterns[this.patternRow][this.patternCol];
                    if (value2 == 3) {
                        value2 = MathUtil.randomInRange(0, 2);
                    }

                    // Advance the pattern column
                    this.patternCol++;
                    if (this.walkPatterns[this.patternRow][this.patternCol] <= -1) {
                        this.patternRow = MathUtil.randomInRange(0, 4);
                        this.patternCol = 0;
                    }

                    // After a hit whose timer has run out, force attack 2
                    if (this.stunDuration > 0 && this.stunTimer <= 0) {
                        value2 = 2;
                        this.stunTimer = 0;
                        this.stunDuration = 0;
                    }
                    switch (value2)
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
                    this.lastValue = 0;
            }
        }
    }

    public final void setAttackPhase(int phase) {
        this.velocityY = phase;
        super.soundPending = true;
        switch (phase)
        {
            case -1:
                this.frameIndex = -1;
                this.frameCount2 = 0;
                this.animTick = 0;
                this.comboCount2 = 0;
                this.hitCount = 0;
                break;
            case 0:
                this.frameCount2 = 3;
                this.animTick = 0;
                this.comboCount2 = ScreenMath.ticksToMillis(this.getProgress() <= 3 ? 8 : 10);
                this.hitCount = this.comboCount2;
                this.setAnimation(1);
                break;
            case 1:
                this.triggered = false;
                this.frameCount2 = 6;
                this.animTick = 0;
                this.comboCount2 = ScreenMath.ticksToMillis(this.getProgress() <= 3 ? 3 : 4);
                this.hitCount = this.comboCount2;
                this.setAnimation(5);
                break;
            case 2:
                this.triggered = false;
                this.tracking = false;
                this.frameIndex = 0;
                this.frameCount2 = 0;
                this.animTick = 0;
                this.comboCount2 = ScreenMath.ticksToMillis(this.getProgress() <= 2 ? 10 : 14);
                this.hitCount = this.comboCount2;
                this.setAnimation(0);
                break;
        }
    }

    public final void setAnimation(int anim) {
        this.frameSet.playAnimation(anim);
    }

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

    public final void takeDamage2(int amount) {
        this.progress -= amount;

        if (!this.enabled && this.getProgress() <= 4) {
            this.enabled = true;

            this.hitBox = this.secondarySprite.getEntry(57, this.hitBox);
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
            this.setState2(4, 0);
            this.setAttackPhase(-1);
            this.lock();
        }
    }

    public final void update2(int ticks) {
        int speed;
        int ticks2 = ticks;
        if (this.cooldown == -1) {
            return;
        } else {
            if (this.cooldown == 0) {
                // Descend into place
                this.spawnY -= ScreenMath.multiplyFixed(ScreenMath.toFixed(24576), ticks2);
                if (this.spawnY > 0) {
                    return;
                }

                this.spawnY = 0;
                this.setState2(1, 18);
            } else if (this.cooldown == 1) {
                // Stand still
                this.lastValue -= ScreenMath.identityValue(ticks2);
                if (this.lastValue > 0) {
                    return;
                }

                this.triggered = true;
                this.tracking = true;
                this.setState2(2, 10);
            }

            this.previousX = this.scrollX;
            this.previousY = this.scrollY;
            this.moveScale = ScreenMath.toFixedLong(100);
            int heroX = this.gfx.absX();
            if (this.tracking) {
                int angle = FixedMath.atan2(heroX - (this.scrollX + ScreenMath.toFixed(0)),
                        this.floorY - (this.scrollY + ScreenMath.toFixed(-163840)));

                if (angle < 4020) {
                    this.distanceBand = 4;
                } else if (angle < 5629) {
                    this.distanceBand = 3;
                } else if (angle < 7237) {
                    this.distanceBand = 2;
                } else if (angle < 8846) {
                    this.distanceBand = 1;
                } else {
                    this.distanceBand = 0;
                }

                if (this.heading > this.distanceBand) {
                    this.heading--;
                } else if (this.heading < this.distanceBand) {
                    this.heading++;
                }
            }

            if (this.triggered) {
                if (this.idleTimer <= 0) {
                    // Move horizontally toward the player's x, then pause
                    if (this.scrollX < heroX) {
                        this.scrollX += ScreenMath.multiplyFixed(ScreenMath.toFixed(12288), ticks2);
                        if (this.scrollX > ScreenMath.toFixed(720896)) {
                            this.scrollX = ScreenMath.toFixed(720896);
                        } else if (this.scrollX >= heroX) {
                            this.scrollX = heroX;
                            this.idleTimer = ScreenMath.ticksToMillis(12);
                        }
                    } else if (this.scrollX > heroX) {
                        this.scrollX -= ScreenMath.multiplyFixed(ScreenMath.toFixed(12288), ticks2);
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
                    this.idleTimer -= ScreenMath.identityValue(ticks2);
                }
            }

            // Stun countdown
            if (this.stunTimer > 0) {
                this.stunDuration = this.stunTimer;
                this.stunTimer -= ScreenMath.identityValue(ticks2);
            }

            // Wait, then start the next attack
            if (this.cooldown == 2) {
                this.lastValue -= ScreenMath.identityValue(ticks2);
                if (this.lastValue <= 0) {
                    this.setState2(3, 0);
                    return;
                }
            } else if (this.cooldown == 3) {
                if (this.velocityY == 0) {
                    if (this.frameSet.getAnimation() == 1) {
                        this.hitCount -= ScreenMath.identityValue(ticks2);
                        if (this.hitCount <= 0) {
                            this.hitCount = this.comboCount2;
                            if ((this.animTick & 1) == 0) {
                                this.drawAttackEffect();
                            }

                            this.animTick++;
                            if (this.animTick >= this.frameCount2) {
                                this.setAnimation(2);
                            }

                            this.checkAnimDone();
                        }

                        this.checkAnimDone();
                    } else {
                        this.checkAnimDone();
                    }
                } else if (this.velocityY == 1) {
                    if (this.frameSet.getAnimation() == 3) {
                        this.hitCount -= ScreenMath.identityValue(ticks2);
                        if (this.hitCount <= 0) {
                            this.hitCount = this.comboCount2;
                            this.drawAttackEffect();
                            this.animTick++;
                            if (this.animTick >= this.frameCount2) {
                                this.setAnimation(4);
                            } else {
                                if ((this.animTick & 1) == 0) {
                                    this.checkAnimDone();
                                }
                            }
                        }

                        this.checkAnimDone();
                    } else {
                        this.checkAnimDone();
                    }
                } else if (this.velocityY == 2) {
                    if (this.frameIndex == 0) {
                        this.stamina = this.stamina + 1 & 1;
                        this.hitCount -= ScreenMath.identityValue(ticks2);
                        if (this.hitCount <= 0) {
                            this.hitCount = ScreenMath.ticksToMillis(1);
                            this.animTick = 0;
                            this.frameIndex = 1;
                            return;
                        }
                    } else if (this.frameIndex == 1) {
                        this.runNext();
                        this.hitCount -= ScreenMath.identityValue(ticks2);
                        if (this.hitCount <= 0) {
                            this.hitCount = 0;
                            this.animTick = 0;
                            this.frameIndex = 2;
                            return;
                        }
                    } else if (this.frameIndex == 2) {
                        speed = this.animTick + 5;
                        if (speed > 10) {
                            speed = 10;
                        }

                        this.drawTrail(speed);
                        this.animTick += 5;
                        if (this.animTick >= 10) {
                            this.hitCount = ScreenMath.ticksToMillis(10);
                            this.animTick = 0;
                            this.frameIndex = 3;
                            return;
                        }
                    } else if (this.frameIndex == 3) {
                        this.hitCount -= ScreenMath.identityValue(ticks2);
                        if (this.hitCount <= 0) {
                            this.triggered = true;
                            this.tracking = true;
                            this.setAttackPhase(-1);
                            this.setState2(2, 10);
                            return;
                        }
                    }
                }
            } else if (this.cooldown == 4) {
                if (this.elapsed2 > 0) {
                    this.lastValue -= ScreenMath.identityValue(ticks2);
                    if (this.lastValue <= 0) {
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
                        speed = this.hitBox[2];
                        int height = this.hitBox[3];
                        int randX = MathUtil.randomInRange(centerX - speed, centerX + speed);
                        int randY = MathUtil.randomInRange(centerY - height, centerY + height);

                        this.elapsed2 -= ScreenMath.identityValue(ticks2);
                        if (this.elapsed2 >= ScreenMath.ticksToMillis(6)) {
                            this.lastValue = ScreenMath.ticksToMillis(6);
                            this.gfx.emitSpread(9, centerX, centerY, speed, height, this.lastValue);
                            return;
                        }

                        if (this.elapsed2 >= ScreenMath.ticksToMillis(3)) {
                            this.lastValue = ScreenMath.ticksToMillis(4);
                            this.gfx.emitSpread(9, centerX, centerY, speed, height, this.lastValue);
                            return;
                        }

                        if (this.elapsed2 >= ScreenMath.ticksToMillis(2)) {
                            this.lastValue = ScreenMath.ticksToMillis(3);
                            this.gfx.emitSpread(9, centerX, centerY, speed, height, this.lastValue);
                            return;
                        }

                        if (this.elapsed2 >= ScreenMath.ticksToMillis(1)) {
                            this.lastValue = ScreenMath.ticksToMillis(12);
                            this.gfx.emitSpread(9, centerX, centerY, speed, height, this.lastValue);
                            this.gfx.fireCannon(FixedMath.fromInt(randX), FixedMath.fromInt(randY));
                            return;
                        }

                        if (this.elapsed2 >= ScreenMath.ticksToMillis(0)) {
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
    }

    private final void drawTrail(int flag) {
        int cycle = flag;
        if (this.frameSet.getFrames().findInto(this.hitBox, 1 + this.heading, 43) != null) {
            int offsetX = this.hitBox[0] + FixedMath.toInt(this.scrollX);
            int offsetY = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
            int frame = -1;

            for (int step = 0; step < cycle; step++) {
                frame = this.frameSet.getFrames().searchFrom(this.hitBox, 40 + this.heading, 45, frame + 1);
                if (frame < 0) {
                    break;
                }

                this.hitBox[0] += offsetX;
                this.hitBox[1] += offsetY;
                if ((step + this.animTick & 1) == 0) {
                    this.gfx.spawnParticle((Rect.centerX(this.hitBox) + Rect.getX(this.hitBox)) / 2, Rect.centerY(this.hitBox), 1);
                    this.gfx.spawnParticle((Rect.centerX(this.hitBox) + Rect.getRight(this.hitBox)) / 2, Rect.centerY(this.hitBox), 1);
                }
            }

        }
    }

    private final void runNext() {
        if (this.frameSet.getFrames().findInto(this.hitBox, 1 + this.heading, 43) != null) {
            int offsetX = this.hitBox[0] + FixedMath.toInt(this.scrollX);
            int offsetY = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
            int frame = -1;

            while ((frame = this.frameSet.getFrames().searchFrom(this.hitBox, 40 + this.heading, 45, frame + 1)) >= 0) {
                this.hitBox[0] += offsetX;
                this.hitBox[1] += offsetY;
                if (!this.gfx.isPowerUp()) {
                    if (super.soundPending && Rect.intersects(this.hitBox, this.gfx.frameBuf)) {
                        this.gfx.hurt(this.getRange(24 + this.difficulty));
                        super.soundPending = false;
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

    // Firing bullet
    public final void drawAttackEffect() {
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
        if (this.velocityY == 0) {

            int secondDir;
            int firstDir;
            if (this.animTick == 0) {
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
            this.gfx.spawnBullet(23, this.scrollX + FixedMath.fromInt(firstX + ScreenMath.toFixed(72) - this.animTick * 16), this.floorY, 0, 0, 0, 0, this.getRange(27 + this.difficulty));
            this.gfx.spawnBullet(23, this.scrollX + FixedMath.fromInt(secondX - ScreenMath.toFixed(72) + this.animTick * 16), this.floorY, 0, 0, 0, 0, this.getRange(27 + this.difficulty));
        }
    }

    /**
     * Chooses what follows when the current animation ends.
     */
    public final void advanceState() {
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

    public final void checkAnimDone() {
        if (this.frameSet.advanceFrame()) {
            this.advanceState();
        }
    }

    public final void render2(Graphics g) {
        int screenX = FixedMath.toInt(this.scrollX) - FixedMath.toInt(this.gfx.scrollPosX);
        int screenY = FixedMath.toInt(this.scrollY + this.spawnY);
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
            this.frameSet.paintFrameAt(g, this.frameSet.getFrame() + 1, partX, partY, 0);
        } else {
            this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 60, 44);
            this.frameSet.paintFrameAt(g, 21, screenX + this.hitBox[0], screenY + this.hitBox[1], 0);
            this.hitBox = this.frameSet.getFrames().findInto(this.hitBox, 61, 44);
            this.frameSet.paintFrameAt(g, 21, screenX + this.hitBox[0], screenY + this.hitBox[1], 0);
        }

        if (this.velocityY == 2 && (this.frameIndex == 1 || this.frameIndex == 2)) {
            int unusedIndex = 0;
            if (this.frameSet.getFrames().findInto(this.hitBox, this.heading + 1, 43) != null) {
                this.frameSet.paintFrameAt(g, 40 + this.heading, screenX + this.hitBox[0], screenY + this.hitBox[1], 0);
            }
        }

        if (!this.locked) {
            this.frameSet.paintFrameAt(g, this.heading + 1, screenX, screenY, 0);
            --this.waitTicks;
            // Blink the hit overlay while the hit timer runs
            if (this.waitTicks >= 0 && this.gfx.frameCounter % 2 * 2 < 2) {
                int overlayBase = this.flipped ? 6 : 7;
                this.frameSet.paintFrameAt(g, overlayBase + 2 * this.heading, screenX, screenY, 0);
            }
        } else {
            this.frameSet.paintFrameAt(g, 0, screenX, screenY, 0);
        }

        if (this.velocityY == 2 && this.frameIndex == 0) {
            int frame = 45 + (this.heading << 1) + (this.stamina & 1);
            this.frameSet.paintFrameAt(g, frame, screenX, screenY, 0);
        }

    }

    public final boolean checkHeroHit(GameCharacter o, int ticks) {
        boolean hit = false;
        int[] parts = new int[]{this.heading + 1, 56, 60, 61, 55};
        int reward = o.getDamage();

        for (int index = 0; index < parts.length; ++index) {
            int hitType = -1;
            if (this.secondarySprite.findInto(this.hitBox, parts[index], 47) != null) {
                this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
                this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
                if (Rect.intersects(this.hitBox, o.getBounds())) {
                    this.flipped = true;
                    hitType = 1;
                }
            }

            if (this.secondarySprite.findInto(this.hitBox, parts[index], 48) != null) {
                if (hitType < 0) {
                    this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
                    this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
                    if (Rect.contains(this.hitBox, FixedMath.toInt(o.indexes[14]), FixedMath.toInt(o.indexes[15]))) {
                        this.flipped = false;
                        hitType = 1;
                    }
                }
            } else if (hitType < 0) {
                this.secondarySprite.getEntry(parts[index], this.hitBox);
                this.hitBox[0] = this.hitBox[0] + FixedMath.toInt(this.scrollX);
                this.hitBox[1] = this.hitBox[1] + FixedMath.toInt(this.scrollY + this.spawnY);
                if (Rect.contains(this.hitBox, FixedMath.toInt(o.indexes[14]), FixedMath.toInt(o.indexes[15]))) {
                    this.flipped = false;
                    hitType = 0;
                }
            }

            if (hitType >= 0) {
                hit = true;
                if (hitType > 0) {
                    o.handleAction(true, 4, 0, 0, ticks);
                    if (this.stunTimer <= 0) {
                        this.stunTimer = ScreenMath.ticksToMillis(20);
                    }

                    if (this.damageBoss(8 * reward / 4, o)) {
                        this.gfx.addBonusScore(600, o.getType());
                    }

                    this.waitTicks = 20;
                } else {
                    o.handleAction(true, 4, o.indexes[26] >> 1, o.indexes[16] >> 1, ticks);
                    if (this.damageBoss(reward / 3, o)) {
                        this.gfx.addBonusScore(100, o.getType());
                    }
                }
                break;
            }
        }

        return hit;
    }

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
            if (this.damageBoss(this.gfx.getDamage(10), (GameCharacter) null)) {
                this.gfx.addScore(100);
            }

            return true;
        } else {
            return false;
        }
    }
}
