/*
 * Runs a boss that waits (state 0), slides vertically between two rest positions (state 2),
 * attacks (state 1), and plays a death sequence (state 3) once its progress counter reaches zero.
 * tick is the per-frame driver: it counts timers down by the frame delta, moves spawnY, fires
 * projectiles or steps the beam phases, and always ends with checkAnimEnd, whose onAnimEnd
 * callback closes each attack by returning to state 0. render and the two collision checks turn
 * the fixed-point scrollX, scrollY and spawnY into pixel rectangles, and every method reuses the
 * one hitBox array as scratch. After takeDamage locks the boss, setState accepts only state 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Enemy extends ModeController {
	/**
	 * Every setSubState call sets this, and it is cleared after the beam hurts the hero, so one
	 * beam attack damages the hero at most once.
	 */
	public boolean canHurtHero;

	public Enemy() {
		this.canHurtHero = false;
	}

	/**
	 * tick has no branch for the state -1 that spawn sets, so the boss stays idle until a call
	 * like this one moves it to state 0.
	 */
	public final void resetState() {
		this.setState(0);
	}

	/**
	 * While locked, this ignores every state except 3, so a defeated boss cannot go back to
	 * attacking. Each case prepares the data that the matching branch of tick reads.
	 */
	public final void setState(final int newState) {
		if (!super.locked || newState == 3) {
			super.bossState = newState;
			switch (super.bossState) {
			case 0: {
				// A boss whose progress is at most 3 waits 3 ticks between moves instead of 6.
				if (this.getProgress() <= 3) {
					super.stateTimer = ScreenMath.ticksToMillis(3);
				} else {
					super.stateTimer = ScreenMath.ticksToMillis(6);
				}
				break;
			}
			case 1: {
				super.stateTimer = 0;
				// When the hero's tile coordinate is below the threshold, the beam (mode 1) is
				// chosen only when randomInRange returns 0. Otherwise it is chosen for results 0
				// to 2, so the beam is more likely in that case.
				if (PlayerState.toTileCoord(this.gfx.absY()) < ScreenMath.toFixed(573440)) {
					if (0 == MathUtil.randomInRange(0, 7)) {
						this.setSubState(1);
					} else {
						this.setSubState(0);
					}
				} else if (2 >= MathUtil.randomInRange(0, 7)) {
					this.setSubState(1);
				} else {
					this.setSubState(0);
				}
				break;
			}
			case 2: {
				// spawnX works as a position code: 3 means resting at the top, 5 at the bottom, 2
				// moving up and 4 moving down. A boss at rest always heads for the other end; any
				// other code picks a direction at random.
				if (super.spawnX == 3) {
					super.spawnX = 4;
				} else if (super.spawnX == 5) {
					super.spawnX = 2;
				} else if (0 == MathUtil.randomInRange(0, 1)) {
					super.spawnX = 4;
				} else {
					super.spawnX = 2;
				}
				break;
			}
			case 3: {
				// elapsed2 counts the ten steps of the death sequence in tick, and a zero
				// stateTimer makes the first step run on the next tick.
				super.elapsed2 = 10;
				super.stateTimer = 0;
				break;
			}
			default:
			}
		}
	}

	public final void setSubState(final int mode) {
		super.attackMode = mode;
		this.canHurtHero = true;
		switch (mode) {
		case 0: {
			// shotCount counts only the shots fired from tick. onAnimEnd fires one more when
			// animation 1 ends, so mode 0 launches three projectiles in all.
			super.shotCount = 2;
			super.shotsFired = 0;
			super.attackInterval = ScreenMath.ticksToMillis(5);
			super.attackTimer = super.attackInterval;
			// score2 is the target x of the next projectile and starts one step left of the hero.
			// spawnProjectile moves it one step right per shot, so the three shots aim at the
			// hero's x minus the step, at it, and plus the step, each with a random addition.
			super.score2 = this.gfx.absX() - ScreenMath.toFixed(73728);
			this.setAnim(1);
			break;
		}
		case 1: {
			super.blinkCounter = 0;
			super.shotCount = 0;
			super.shotsFired = 0;
			super.attackInterval = ScreenMath.ticksToMillis(8);
			super.attackTimer = super.attackInterval;
			super.idleTicks = 0;
			// rank is the diameter of the charge circle that render draws; tick shrinks it once
			// the beam fades.
			super.rank = ScreenMath.toFixed(20);
			// buffer holds the beam rectangle as x, y, width and height, filled by updateHitBox. A
			// zero height keeps render from filling it before the first update.
			super.buffer[0] = 0;
			super.buffer[1] = 0;
			super.buffer[2] = 0;
			super.buffer[3] = 0;
			// frameIndex steps the beam through 0 charging, 2 firing, 3 fading and 4 done.
			super.frameIndex = 0;
		}
		}
	}

	public final void setAnim(final int animation) {
		super.frameSet.playAnimation(animation);
	}

	/**
	 * Places the boss at its bottom rest position (spawnX 5, spawnY 0) and parks it in state -1,
	 * which tick does not handle.
	 */
	public final void spawn() {
		this.setScrollOffset(ScreenMath.toFixed(239), ScreenMath.toFixed(183));
		super.spawnX = 5;
		// targetX is the per-tick vertical speed that tick adds to or subtracts from spawnY in
		// state 2.
		super.targetX = ScreenMath.toFixed(24576);
		super.spawnY = 0;
		this.setAnim(0);
		this.setState(-1);
		super.pendingCount = super.scrollX;
		super.lastInput = super.scrollY + super.spawnY;
		super.lastDamage = 0;
	}

	/**
	 * progress serves as remaining health. At zero it is clamped, setState(3) starts the death
	 * sequence (this works even when already locked), and lock then blocks every later state
	 * change except 3.
	 */
	public final void takeDamage(final int amount) {
		super.progress -= amount;
		if (super.progress <= 0) {
			super.progress = 0;
			super.idleTicks = 0;
			this.setAnim(0);
			this.setState(3);
			this.lock();
		}
	}

	public final void render(final Graphics graphics) {
		// Pixel x is the boss's fixed-point scroll position minus the camera's scrollPosX; y adds
		// the vertical slide spawnY.
		final int screenX = FixedMath.toInt(super.scrollX) - FixedMath.toInt(this.gfx.scrollPosX);
		final int screenY = FixedMath.toInt(super.scrollY + super.spawnY);
		super.frameSet.paintFrame(graphics, screenX, screenY, 0);
		// The beam flickers: it is drawn every other frame.
		if (super.bossState == 1 && super.attackMode == 1 && (super.blinkCounter & 0x1) == 0x0) {
			// The two blink phases that get drawn use different colours.
			graphics.setColor((super.blinkCounter == 0) ? 5952255 : 1991935);
			if (super.buffer[3] > 0) {
				graphics.fillRect(super.buffer[0], super.buffer[1], super.buffer[2], super.buffer[3]);
			}
			// The charge circle is centred on marker 9 of the current frame. It disappears once
			// frameIndex reaches 4 or rank falls below 4 in fixed point.
			if (super.frameIndex != 4 && super.rank >= ScreenMath.toFixed(4)) {
				if (super.frameSet.getFrames().findInto(this.hitBox, super.frameSet.getFrame(), 9) != null) {
					final int markerX = this.hitBox[0];
					final int markerY = this.hitBox[1];
					graphics.fillArc(screenX + markerX - (super.rank >> 1), screenY + markerY - (super.rank >> 1), super.rank, super.rank, 0, 360);
				}
			}
		}
		// primarySprite shows frame 1 once the boss is locked after defeat and frame 0 before
		// that. It is drawn at a fixed y of 224, whatever spawnY is.
		if (!super.locked) {
			super.primarySprite.paint(graphics, 0, -1, screenX, 224, 0);
		} else {
			super.primarySprite.paint(graphics, 1, -1, screenX, 224, 0);
		}
	}

	/**
	 * Tests the shot against the frame's box 0 first and, only when that misses, against entry 0
	 * of primarySprite; both boxes are shifted from sprite space into screen space. A hit awards
	 * 200 bonus points, scaled by addBonusScore, but only when damageBoss returns true.
	 */
	public final boolean takeShot(final GameCharacter shot, final int dt) {
		final int damage = shot.getDamage();
		boolean hit = false;
		this.hitBox = super.frameSet.getFrameRect(this.hitBox, 0);
		final int screenX = FixedMath.toInt(super.scrollX - this.gfx.scrollPosX);
		final int screenY = FixedMath.toInt(super.scrollY + super.spawnY);
		this.hitBox[0] += screenX;
		this.hitBox[1] += screenY;
		if (Rect.intersects(this.hitBox, shot.getBounds())) {
			// A body hit passes half of two of the shot's index values to handleAction, while a
			// hit on the second box passes zeros.
			shot.handleAction(true, 4, shot.indexes[26] / 2, shot.indexes[16] / 2, dt);
			hit = true;
		}
		if (!hit) {
			super.primarySprite.getEntry(0, this.hitBox);
			this.hitBox[0] += screenX;
			this.hitBox[1] += screenY;
			if (Rect.intersects(this.hitBox, shot.getBounds())) {
				shot.handleAction(true, 4, 0, 0, dt);
				hit = true;
			}
		}
		if (hit) {
			if (this.damageBoss(damage, shot)) {
				this.gfx.addBonusScore(200, shot.getType());
			}
			return true;
		}
		return false;
	}

	/**
	 * Launches projectile type 21 from marker 8 of the current frame toward (score2 plus a random
	 * offset, the hero's y), with a value from getRange(15 + difficulty). It then steps score2
	 * right for the next shot of the sweep.
	 */
	public final void spawnProjectile() {
		this.hitBox = super.secondarySprite.findInto(this.hitBox, super.frameSet.getFrame(), 8);
		final int markerX = this.hitBox[0];
		final int markerY = this.hitBox[1];
		this.gfx.spawnBullet(21, super.scrollX + FixedMath.fromInt(markerX), super.scrollY + FixedMath.fromInt(markerY) + super.spawnY, 9047, ScreenMath.toFixedLong(12), super.score2 + ScreenMath.toFixedLong(MathUtil.randomUpTo(10)), this.gfx.absY(), this.getRange(15 + this.difficulty));
		super.score2 += ScreenMath.toFixed(73728);
	}

	/**
	 * When animation 1 ends, firing opens with animation 2 plus the first shot. Animations 3 and 4
	 * close the two attack modes and return the boss to waiting. Animations 0, 2 and 5 leave the
	 * work to tick.
	 */
	public final void onAnimEnd() {
		switch (super.frameSet.getAnimation()) {
		case 0:
		case 2:
		case 5: {
			break;
		}
		case 1: {
			this.setAnim(2);
			this.spawnProjectile();
			break;
		}
		case 3:
		case 4: {
			this.setAnim(0);
			this.setState(0);
			break;
		}
		}
	}

	/**
	 * The beam's height is idleTicks, and its top is raised by half of that so it stays centred on
	 * marker 9. render draws this buffer, and tick tests it against the hero.
	 */
	public final void updateHitBox() {
		super.secondarySprite.findInto(this.hitBox, super.frameSet.getFrame(), 9);
		super.buffer[0] = this.hitBox[0];
		super.buffer[1] = FixedMath.toInt(super.scrollY + super.spawnY) - (super.idleTicks >> 1) + this.hitBox[1];
		super.buffer[2] = FixedMath.toInt(super.scrollX - this.gfx.scrollPosX);
		super.buffer[3] = super.idleTicks;
	}

	/**
	 * Unlike takeShot, this compares box in unscrolled world pixels. If the frame's box 0 misses,
	 * it tries a fixed 64 by 108 box that starts 45 left of and 23 above the boss's origin.
	 */
	public final boolean handleCollision(final int[] box) {
		boolean hit = false;
		this.hitBox = super.frameSet.getFrameRect(this.hitBox, 0);
		this.hitBox[0] += FixedMath.toInt(super.scrollX);
		this.hitBox[1] += FixedMath.toInt(super.scrollY + super.spawnY);
		if (Rect.intersects(this.hitBox, box)) {
			hit = true;
		}
		if (!hit) {
			this.hitBox[0] = FixedMath.toInt(super.scrollX) - 45;
			this.hitBox[1] = FixedMath.toInt(super.scrollY + super.spawnY) - 23;
			this.hitBox[2] = 64;
			this.hitBox[3] = 108;
			if (Rect.intersects(this.hitBox, box)) {
				hit = true;
			}
		}
		if (hit) {
			// damageBoss gets a null shot here, with the damage taken from gfx.getDamage(10); a
			// true result adds 100 points.
			if (this.damageBoss(this.gfx.getDamage(10), null)) {
				this.gfx.addScore(100);
			}
			return true;
		}
		return false;
	}

	public final void checkAnimEnd() {
		if (super.frameSet.advanceFrame()) {
			this.onAnimEnd();
		}
	}

	/**
	 * checkAnimEnd runs at the end of every call, whatever the state.
	 */
	public final void tick(final int delta) {
		if (super.bossState == 0) {
			super.stateTimer -= ScreenMath.identityValue(delta);
			if (super.stateTimer <= 0) {
				this.setState(2);
			}
		} else if (super.bossState == 2) {
			if (super.spawnX == 2) {
				// Slides by targetX per tick and clamps any overshoot to the stop. Reaching either
				// stop records the rest code and starts an attack.
				super.spawnY -= super.targetX;
				if (super.spawnY <= ScreenMath.toFixed(-94208)) {
					super.spawnY = ScreenMath.toFixed(-94208);
					super.spawnX = 3;
					this.setState(1);
				}
			} else if (super.spawnX == 4) {
				super.spawnY += super.targetX;
				if (super.spawnY >= ScreenMath.toFixed(0)) {
					super.spawnY = ScreenMath.toFixed(0);
					super.spawnX = 5;
					this.setState(1);
				}
			}
		} else if (super.bossState == 1) {
			if (super.attackMode == 0) {
				// Shots are timed only while animation 2 plays. After the second timed shot,
				// animation 3 plays, and its end returns the boss to waiting.
				if (super.frameSet.getAnimation() == 2) {
					super.attackTimer -= ScreenMath.identityValue(delta);
					if (super.attackTimer <= 0) {
						super.attackTimer = super.attackInterval;
						this.spawnProjectile();
						if (++super.shotsFired >= super.shotCount) {
							this.setAnim(3);
						}
					}
				}
			} else {
				if (super.frameIndex == 0) {
					super.attackTimer -= ScreenMath.identityValue(delta);
					if (super.attackTimer <= 0) {
						// Charging ends here: the beam opens at height toFixed(10) and stays at
						// full strength for 4 ticks.
						this.setAnim(5);
						super.idleTicks = ScreenMath.toFixed(10);
						super.attackTimer = ScreenMath.ticksToMillis(4);
						super.frameIndex = 2;
					}
				} else if (super.frameIndex == 2) {
					super.attackTimer -= ScreenMath.identityValue(delta);
					if (super.attackTimer <= 0) {
						super.frameIndex = 3;
					}
				} else if (super.frameIndex == 3) {
					// While fading, the circle shrinks by toFixed(4) and the beam height by 2 each
					// tick until the height reaches zero. That plays animation 4, whose end
					// returns the boss to waiting.
					if (super.rank > 0) {
						super.rank -= ScreenMath.toFixed(4);
						if (super.rank < 0) {
							super.rank = 0;
						}
					}
					super.idleTicks -= 2;
					if (super.idleTicks <= 0) {
						super.idleTicks = 0;
						this.setAnim(4);
						super.frameIndex = 4;
					}
				}
				this.updateHitBox();
				// blinkCounter cycles 0 to 3, and render reads its low bit.
				super.blinkCounter = (super.blinkCounter + 1 & 0x3);
				// Only the full-strength phase deals damage. Outside a power-up it hurts the hero
				// once per attack, guarded by canHurtHero. During a power-up it calls hitVehicle
				// on every tick that the beam overlaps either vehicle rectangle.
				if (super.frameIndex == 2) {
					if (!this.gfx.isPowerUp()) {
						if (this.canHurtHero && Rect.intersects(super.buffer, this.gfx.frameBuf)) {
							this.gfx.hurt(this.getRange(18 + this.difficulty));
							this.canHurtHero = false;
						}
					} else if (Rect.intersects(super.buffer, this.gfx.vehicleRect) || Rect.intersects(super.buffer, this.gfx.vehicleBounds)) {
						this.gfx.hitVehicle();
					}
				}
			}
		} else if (super.bossState == 3 && super.elapsed2 > 0) {
			super.stateTimer -= ScreenMath.identityValue(delta);
			if (super.stateTimer <= 0) {
				final int spreadX = ScreenMath.toFixed(249);
				final int spreadY = ScreenMath.toFixed(144);
				final int spreadWidth = ScreenMath.toFixed(70);
				final int spreadHeight = ScreenMath.toFixed(110);
				// Trace: elapsed2 starts at 10, so steps 9 to 6 emit four bursts of 5 at 5-tick
				// gaps and steps 5 to 3 emit three bursts of 8 at 8-tick gaps. Steps 2 and 1 emit
				// bursts of 6, and step 0 calls setState(3, 1). elapsed2 then stays 0, so this
				// branch stops running.
				switch (--super.elapsed2) {
				case 0: {
					this.setState(3, 1);
					break;
				}
				case 1: {
					super.stateTimer = ScreenMath.ticksToMillis(12);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 6);
					break;
				}
				case 2: {
					super.stateTimer = ScreenMath.ticksToMillis(3);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 6);
					break;
				}
				case 3:
				case 4:
				case 5: {
					super.stateTimer = ScreenMath.ticksToMillis(8);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 8);
					break;
				}
				case 6:
				case 7:
				case 8:
				case 9: {
					super.stateTimer = ScreenMath.ticksToMillis(5);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 5);
					break;
				}
				}
			}
		}
		this.checkAnimEnd();
	}
}
