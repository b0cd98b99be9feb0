package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Enemy extends ModeController {
	public boolean soundPending;

	public Enemy() {
		this.soundPending = false;
	}

	public final void resetState() {
		this.setState(0);
	}

	public final void setState(final int cooldown) {
		if (!super.locked || cooldown == 3) {
			super.cooldown = cooldown;
			switch (super.cooldown) {
			case 0: {
				if (this.getProgress() <= 3) {
					super.lastValue = ScreenMath.ticksToMillis(3);
				} else {
					super.lastValue = ScreenMath.ticksToMillis(6);
				}
				break;
			}
			case 1: {
				super.lastValue = 0;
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
				super.elapsed2 = 10;
				super.lastValue = 0;
				break;
			}
			default:
			}
		}
	}

	public final void setSubState(final int velocityY) {
		super.velocityY = velocityY;
		this.soundPending = true;
		switch (velocityY) {
		case 0: {
			super.frameCount2 = 2;
			super.animTick = 0;
			super.comboCount2 = ScreenMath.ticksToMillis(5);
			super.hitCount = super.comboCount2;
			super.score2 = this.gfx.absX() - ScreenMath.toFixed(73728);
			this.setAnim(1);
			break;
		}
		case 1: {
			super.stamina = 0;
			super.frameCount2 = 0;
			super.animTick = 0;
			super.comboCount2 = ScreenMath.ticksToMillis(8);
			super.hitCount = super.comboCount2;
			super.idleTicks = 0;
			super.rank = ScreenMath.toFixed(20);
			super.buffer[0] = 0;
			super.buffer[1] = 0;
			super.buffer[2] = 0;
			super.buffer[3] = 0;
			super.frameIndex = 0;
		}
		}
	}

	public final void setAnim(final int animation) {
		super.frameSet.playAnimation(animation);
	}

	public final void spawn() {
		this.setScrollOffset(ScreenMath.toFixed(239), ScreenMath.toFixed(183));
		super.spawnX = 5;
		super.targetX = ScreenMath.toFixed(24576);
		super.spawnY = 0;
		this.setAnim(0);
		this.setState(-1);
		super.pendingCount = super.scrollX;
		super.lastInput = super.scrollY + super.spawnY;
		super.lastDamage = 0;
	}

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
		final int screenX = FixedMath.toInt(super.scrollX) - FixedMath.toInt(this.gfx.scrollPosX);
		final int screenY = FixedMath.toInt(super.scrollY + super.spawnY);
		super.frameSet.paintFrame(graphics, screenX, screenY, 0);
		// The beam flickers: it is drawn every other frame.
		if (super.cooldown == 1 && super.velocityY == 1 && (super.stamina & 0x1) == 0x0) {
			graphics.setColor((super.stamina == 0) ? 5952255 : 1991935);
			if (super.buffer[3] > 0) {
				graphics.fillRect(super.buffer[0], super.buffer[1], super.buffer[2], super.buffer[3]);
			}
			if (super.frameIndex != 4 && super.rank >= ScreenMath.toFixed(4)) {
				if (super.frameSet.getFrames().findInto(this.hitBox, super.frameSet.getFrame(), 9) != null) {
					final int markerX = this.hitBox[0];
					final int markerY = this.hitBox[1];
					graphics.fillArc(screenX + markerX - (super.rank >> 1), screenY + markerY - (super.rank >> 1), super.rank, super.rank, 0, 360);
				}
			}
		}
		if (!super.locked) {
			super.primarySprite.paint(graphics, 0, -1, screenX, 224, 0);
		} else {
			super.primarySprite.paint(graphics, 1, -1, screenX, 224, 0);
		}
	}

	public final boolean handleTouch(final GameCharacter gameCharacter, final int touchIndex) {
		final int reward = gameCharacter.getDamage();
		boolean hit = false;
		this.hitBox = super.frameSet.getFrameRect(this.hitBox, 0);
		final int screenX = FixedMath.toInt(super.scrollX - this.gfx.scrollPosX);
		final int screenY = FixedMath.toInt(super.scrollY + super.spawnY);
		this.hitBox[0] += screenX;
		this.hitBox[1] += screenY;
		if (Rect.intersects(this.hitBox, gameCharacter.getBounds())) {
			gameCharacter.handleAction(true, 4, gameCharacter.indexes[26] / 2, gameCharacter.indexes[16] / 2, touchIndex);
			hit = true;
		}
		if (!hit) {
			super.primarySprite.getEntry(0, this.hitBox);
			this.hitBox[0] += screenX;
			this.hitBox[1] += screenY;
			if (Rect.intersects(this.hitBox, gameCharacter.getBounds())) {
				gameCharacter.handleAction(true, 4, 0, 0, touchIndex);
				hit = true;
			}
		}
		if (hit) {
			if (this.damageBoss(reward, gameCharacter)) {
				this.gfx.addBonusScore(200, gameCharacter.getType());
			}
			return true;
		}
		return false;
	}

	public final void spawnProjectile() {
		this.hitBox = super.secondarySprite.findInto(this.hitBox, super.frameSet.getFrame(), 8);
		final int markerX = this.hitBox[0];
		final int markerY = this.hitBox[1];
		this.gfx.spawnBullet(21, super.scrollX + FixedMath.fromInt(markerX), super.scrollY + FixedMath.fromInt(markerY) + super.spawnY, 9047, ScreenMath.toFixedLong(12), super.score2 + ScreenMath.toFixedLong(MathUtil.randomUpTo(10)), this.gfx.absY(), this.getRange(15 + this.difficulty));
		super.score2 += ScreenMath.toFixed(73728);
	}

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

	public final void updateHitBox() {
		super.secondarySprite.findInto(this.hitBox, super.frameSet.getFrame(), 9);
		super.buffer[0] = this.hitBox[0];
		super.buffer[1] = FixedMath.toInt(super.scrollY + super.spawnY) - (super.idleTicks >> 1) + this.hitBox[1];
		super.buffer[2] = FixedMath.toInt(super.scrollX - this.gfx.scrollPosX);
		super.buffer[3] = super.idleTicks;
	}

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

	public final void tick(final int delta) {
		if (super.cooldown == 0) {
			super.lastValue -= ScreenMath.identityValue(delta);
			if (super.lastValue <= 0) {
				this.setState(2);
			}
		} else if (super.cooldown == 2) {
			if (super.spawnX == 2) {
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
		} else if (super.cooldown == 1) {
			if (super.velocityY == 0) {
				if (super.frameSet.getAnimation() == 2) {
					super.hitCount -= ScreenMath.identityValue(delta);
					if (super.hitCount <= 0) {
						super.hitCount = super.comboCount2;
						this.spawnProjectile();
						if (++super.animTick >= super.frameCount2) {
							this.setAnim(3);
						}
					}
				}
			} else {
				if (super.frameIndex == 0) {
					super.hitCount -= ScreenMath.identityValue(delta);
					if (super.hitCount <= 0) {
						this.setAnim(5);
						super.idleTicks = ScreenMath.toFixed(10);
						super.hitCount = ScreenMath.ticksToMillis(4);
						super.frameIndex = 2;
					}
				} else if (super.frameIndex == 2) {
					super.hitCount -= ScreenMath.identityValue(delta);
					if (super.hitCount <= 0) {
						super.frameIndex = 3;
					}
				} else if (super.frameIndex == 3) {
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
				super.stamina = (super.stamina + 1 & 0x3);
				if (super.frameIndex == 2) {
					if (!this.gfx.isPowerUp()) {
						if (this.soundPending && Rect.intersects(super.buffer, this.gfx.frameBuf)) {
							this.gfx.hurt(this.getRange(18 + this.difficulty));
							this.soundPending = false;
						}
					} else if (Rect.intersects(super.buffer, this.gfx.vehicleRect) || Rect.intersects(super.buffer, this.gfx.vehicleBounds)) {
						this.gfx.hitVehicle();
					}
				}
			}
		} else if (super.cooldown == 3 && super.elapsed2 > 0) {
			super.lastValue -= ScreenMath.identityValue(delta);
			if (super.lastValue <= 0) {
				final int spreadX = ScreenMath.toFixed(249);
				final int spreadY = ScreenMath.toFixed(144);
				final int spreadWidth = ScreenMath.toFixed(70);
				final int spreadHeight = ScreenMath.toFixed(110);
				switch (--super.elapsed2) {
				case 0: {
					this.setState(3, 1);
					break;
				}
				case 1: {
					super.lastValue = ScreenMath.ticksToMillis(12);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 6);
					break;
				}
				case 2: {
					super.lastValue = ScreenMath.ticksToMillis(3);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 6);
					break;
				}
				case 3:
				case 4:
				case 5: {
					super.lastValue = ScreenMath.ticksToMillis(8);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 8);
					break;
				}
				case 6:
				case 7:
				case 8:
				case 9: {
					super.lastValue = ScreenMath.ticksToMillis(5);
					this.gfx.emitSpread(9, spreadX, spreadY, spreadWidth, spreadHeight, 5);
					break;
				}
				}
			}
		}
		this.checkAnimEnd();
	}
}
