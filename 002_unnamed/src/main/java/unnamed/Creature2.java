/*
 * Shared behaviour for many creature kinds: all per-instance state lives in the inherited indexes
 * array, and kind-specific steps are reached by casting this to a subclass chosen by getType(). A
 * tick refreshes timers and hero-relative fields and runs the kind's think step. It then moves the
 * creature with slot and collision checks, retires it if it leaves the play area, runs the action
 * countdown, fires any pending attack and recaches the hit box. Movement and timing come from
 * frame scripts of six-short rows: loadFrames copies a script into object slot 2, loadFrame
 * decodes one row into indexes 68 to 74, and tickFrame and advanceFrame2 step through the rows as
 * timers and repeat counts run out. Shots reach a creature through tryAttack, which calls
 * performAction and then the kind's damage handler. initTables must run before getBounds,
 * updateBounds or tryAttack, which use its static tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Creature2 extends MovingSprite
{

	public static final void initTables()
	{
		aimAnims = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
		// Nine ascending values, paired by position with the nine entries of aimAnims.
		aimAngles = new short[]{804, 1608, 3216, 4825, 6433, 8041, 9650, 11258, 12062};
		MovingSprite.sharedRect = Rect.create();
		boundsBuffer = Rect.create();
		// Each row holds 18 shorts, which is three six-column frame rows; tryAttack loads
		// frameTable[0] with a count of 3, so exactly 3 * 6 = 18 shorts are copied.
		frameTable = new short[][] {
			{0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 6, 6, 0, 0, 60, 3},
			{0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 7, 0, 0, 0, 20, 6}};
		
	}

	public Creature2() {}

	public Creature2(int spriteIndex, int extraIndexes, int extraItems)
	{
		super(spriteIndex, 67 + extraIndexes, extraItems + 1);
		// Runs after super so the indexes array already exists; a subclass that skips this
		// constructor must call resetState itself.
		resetState();
	}

	public final void resetState()
	{
		// A value of -1 in indexes[77] means no pending attack, so fireAttack returns at once; -1
		// in indexes[56] keeps updateAction out of its removal countdown.
		indexes[77] = -1;
		indexes[19] = 1;
		indexes[24] = 0;
		indexes[40] = 0;
		indexes[41] = ScreenMath.toFixedLong(-16);
		indexes[60] = 1;
		indexes[56] = -1;
		indexes[43] = -1;
	}

	public final void requestMove(int anim, int loop, int restart)
	{
		// Requests are ignored while indexes[55] is 1, the same flag that makes performAction a
		// no-op, and when the animation is already playing and no restart is asked.
		if (anim < 0) {
			return;
		}
		if (indexes[55] == 1) {
			return;
		}
		if (anim == getAnimation() && restart == 0) {
			return;
		}
		// The animation is remembered so tick can replay it with looping after moveWithCollision
		// returns 1.
		indexes[67] = anim;
		startAnimation(anim, loop != 0 ? 1 : 0, 0, true);
	}

	public final void setTarget(int kind, int dropItem, int eventIndex)
	{
		indexes[0] = kind;
		indexes[22] = dropItem;
		// indexes[18] starts at the engine slot value for kind; paintHealthBar later draws it as a
		// fraction of the slot value for getType().
		indexes[18] = MovingSprite.engine.getSlotValue(kind);
		indexes[21] = eventIndex;
	}

	public final void spawnAt(int x, int y, int side, short[] script, int scriptLength)
	{
		indexes[14] = x;
		indexes[15] = y;
		// Side 0 puts the creature to the left by its frame's right edge, and side 1 puts it 240
		// past x plus the frame's left-edge distance (240 is the width tick uses for its
		// off-screen test); any other side keeps x.
		if (side == 0) {
			indexes[14] = x - FixedMath.fromInt(getMoveDistance(1));
		} else if (side == 1) {
			indexes[14] = x + FixedMath.fromInt(240 + getMoveDistance(0));
		}
		indexes[29] = 0;
		if (indexes[14] < MovingSprite.engine.absX()) {
			indexes[29] = 1;
		}
		// indexes[30] keeps the starting side, while tick rewrites indexes[29] every frame.
		indexes[30] = indexes[29];
		loadFrames(true, script, scriptLength);
		angleToHero(0, 0);
	}

	public final void setDecision(int decision, int holdTicks)
	{
		// The previous decision moves to indexes[37], and the hold time goes to indexes[38], which
		// tick counts down in milliseconds.
		indexes[37] = indexes[36];
		indexes[36] = decision;
		indexes[38] = ScreenMath.ticksToMillis(holdTicks);
	}

	public final void updateDirection(int newDir)
	{
		// indexes[48] is the facing; 0 selects draw transform 0 and any other value transform 2 in
		// paint and updateBounds.
		indexes[49] = indexes[48];
		indexes[48] = newDir;
	}

	public final void updateSide(int angle)
	{
		int dir = 0;
		// Both limits are exclusive: angle 0 or 20000 gives 1, while 6433, 10000 and 19299 give 0.
		if (angle < 6433 || angle > 19299) {
			dir = 1;
		}
		updateDirection(dir);
	}

	public final int angleToHero(int dx, int dy)
	{
		// The hero's Y is shifted by Hero.getTopOffset(), and the result is cached in indexes[59]
		// as well as returned.
		indexes[59] = FixedMath.atan2(MovingSprite.engine.absX() - (indexes[14] + dx), MovingSprite.engine.absY() - (indexes[15] + dy) + Hero.getTopOffset());
		return indexes[59];
	}

	public final int[] getBounds()
	{
		// The cached world rect in indexes 82 to 85 is copied into the shared static buffer, so
		// every caller gets the same array, and the next call on any creature overwrites it.
		System.arraycopy(indexes, 82, boundsBuffer, 0, 4);
		return boundsBuffer;
	}

	public final void updateBounds()
	{
		// The frame rect is taken in the transform matching the facing, then shifted from
		// sprite-local to world pixels before being cached for getBounds.
		getFrameRect(boundsBuffer, indexes[48] == 0 ? 0 : 2);
		boundsBuffer[0] += FixedMath.toInt(indexes[14]);
		boundsBuffer[1] += FixedMath.toInt(indexes[15]);
		indexes[82] = boundsBuffer[0];
		indexes[83] = boundsBuffer[1];
		indexes[84] = boundsBuffer[2];
		indexes[85] = boundsBuffer[3];
	}

	public final void offsetBounds(int[] target)
	{
		if (indexes[48] == 0) {
			// Facing 0 adds the rect's X; otherwise the rect is mirrored. With X 4, right edge 14
			// and position 100, facing 0 gives 104 and any other facing gives 86.
			target[0] = FixedMath.toInt(indexes[14]) + Rect.getX(target);
		} else {
			target[0] = FixedMath.toInt(indexes[14]) - Rect.getRight(target);
		}
		target[1] += FixedMath.toInt(indexes[15]);
	}

	public final int getMoveDistance(int side)
	{
		// The frame rect is written into the engine's shared hitBox, so any hitBox contents from
		// before are lost.
		getFrameRect(MovingSprite.engine.hitBox, 0);
		if (side == 1) {
			// Side 1 returns the right edge; any other side, including the 48 passed by tick,
			// returns the negated left edge.
			return Rect.getRight(MovingSprite.engine.hitBox);
		}
		return -Rect.getX(MovingSprite.engine.hitBox);
	}

	public final boolean tryAttack(GameCharacter shot, int dt, int creatureIndex)
	{
		int shotType = shot.getType();
		// Mask 0x7000 has bits 12 to 14 set, so the extra flag passed to tryHit is true for kinds
		// 12, 13 and 14, or when indexes[24] is 1.
		if (shot.tryHit(getBounds(), dt, indexes[24] == 1 || (1 << getType() & 0x7000) != 0))
		{
			int damage = shot.getDamage();
			if (shotType == 4) {
				// Damage only applies when toggleFlag with false returns true; if the hit leaves
				// indexes[55] at 1, the flag is toggled again with true.
				if (shot.toggleFlag(creatureIndex, false))
				{
					if (MovingSprite.engine.stateId == 0) {
						MovingSprite.engine.addBonusScore(100, shotType);
					}
					performAction(damage, 1);
					if (indexes[55] == 1) {
						shot.toggleFlag(creatureIndex, true);
					}
				}
				return true;
			}
			if (shotType == 6 || shotType == 7) {
				if (shot.toggleFlag(creatureIndex, false))
				{
					if (MovingSprite.engine.stateId == 0) {
						MovingSprite.engine.addBonusScore(100, shotType);
					}
					performAction(damage, 0);
					if (indexes[55] == 1) {
						shot.toggleFlag(creatureIndex, true);
					}
				}
				return true;
			}
			if (shotType == 3) {
				if (shot.toggleFlag(creatureIndex, false))
				{
					if (MovingSprite.engine.stateId == 0) {
						MovingSprite.engine.addBonusScore(100, shotType);
					}
					performAction(damage, 2);
					if (indexes[55] == 1) {
						shot.toggleFlag(creatureIndex, true);
					}
					// The shot's indexes[26] becomes this creature's horizontal speed, which
					// tick's move step then uses.
					indexes[28] = shot.indexes[26];
				}
				return true;
			}
			// Unlike types 3, 4, 6 and 7, type 2 has no toggleFlag gate, so the same shot can hit
			// on every call.
			if (shotType == 2)
			{
				if (MovingSprite.engine.stateId == 0) {
					MovingSprite.engine.addBonusScore(100, shotType);
				}
				performAction(damage, 2);
				indexes[28] = shot.indexes[26];
				return true;
			}
			// The shield absorbs a hit only when the facing differs from the shot's indexes[28];
			// otherwise the code falls through to normal damage.
			if (indexes[64] == 1) {
				if (indexes[48] != shot.indexes[28])
				{
					if (MovingSprite.engine.stateId == 0) {
						MovingSprite.engine.addBonusScore(100, shotType);
					}
					indexes[52] -= damage;
					// With 3 shield points, a 2-damage hit leaves 1 and starts a one-tick timer in
					// indexes[53]; a second such hit takes it to -1, which breaks the shield and
					// loads the first frameTable script.
					if (indexes[52] <= 0)
					{
						indexes[64] = 0;
						respawn();
						MovingSprite.engine.spawnParticle(FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]), 10);
						loadFrames(true, frameTable[0], 3);
					}
					else
					{
						indexes[53] = ScreenMath.ticksToMillis(1);
					}
					return true;
				}
			}
			if (MovingSprite.engine.stateId == 0) {
				MovingSprite.engine.addBonusScore(100, shotType);
			}
			performAction(damage, 2);
			indexes[28] = shot.indexes[26];
			return true;
		}
		return false;
	}

	public final void tick(int cameraX, int deltaMs)
	{
		// The position is captured before any movement, so the hero-relative fields describe where
		// the creature began this tick.
		int startX = indexes[14];

		if (indexes[35] > 0) {
			indexes[35] -= ScreenMath.identityValue(deltaMs);
		}
		if (indexes[38] > 0) {
			indexes[38] -= ScreenMath.identityValue(deltaMs);
		}
		indexes[29] = 0;
		if (startX < MovingSprite.engine.absX()) {
			indexes[29] = 1;
		}
		// indexes[31] holds the horizontal pixel distance to the hero.
		indexes[31] = Math.abs(FixedMath.toInt(startX - MovingSprite.engine.absX()));
		indexes[32] = PlayerState.toTileCoord(MovingSprite.engine.absY());
		indexes[33] = MovingSprite.engine.inAir ? 1 : 0;
		indexes[39] = PlayerState.toTileCoord(indexes[15]);
		// indexes[34] stays -1 when there is no last spawn or the X values are equal.
		indexes[34] = -1;
		if (MovingSprite.engine.lastSpawnIndex >= 0)
		{
			int lastEnemyX = FixedMath.fromInt(MovingSprite.engine.hazards[MovingSprite.engine.lastSpawnIndex].indexes[14]);
			if (indexes[14] < lastEnemyX) {
				indexes[34] = 1;
			} else if (indexes[14] > lastEnemyX) {
				indexes[34] = 0;
			}
		}

		int x = indexes[14];
		int y = indexes[15];
		// Horizontal speed is cleared every tick, so the kind's think step must set it again to
		// keep moving; vertical speed is cleared only when indexes[19] is 0.
		indexes[28] = 0;
		if (indexes[19] == 0) {
			indexes[16] = 0;
		}

		int cellId = MovingSprite.engine.cellAt(PlayerState.toTileIndex(x), PlayerState.toTileCoord(y));
		switch (getType())
		{
			case 0:
				((CreatureController) this).think(cellId, deltaMs);
				break;
			case 16:
				// A result of -1 from the Tank or PatrolMonster step ends the tick before any
				// movement.
				if (-1 == ((Tank) this).update(deltaMs)) {
					return;
				}
				break;
			case 13:
				if (-1 == ((PatrolMonster) this).think(deltaMs)) {
					return;
				}
				break;
			case 8:
				((Drone) this).update(deltaMs);
				break;
			case 11:
				((Bomb) this).update(deltaMs);
				break;
			case 9:
				((Player2) this).tickMove(deltaMs);
				break;
			case 14:
				((Explosion) this).update(cameraX, deltaMs);
				break;
			case 10:
				((PetGame) this).update(deltaMs);
				break;
			case 12:
				((Shooter) this).updateMotion(deltaMs);
				break;
			case 3:
				((TimedAttacker) this).runCooldown(deltaMs);
				break;
			case 6:
			case 7:
				((Monster) this).updateAI(cellId, deltaMs);
				break;
			case 5:
				((ActorState) this).onTick(cellId, deltaMs);
				break;
		}

		// The speed is averaged with last tick's value, which is saved in indexes[27] after the
		// move. For example, 4 now and 2 before gives 3, which is then scaled by deltaMs.
		int moveSpeed = ((indexes[28] + indexes[27]) / 2);
		moveSpeed = ScreenMath.multiplyFixed(moveSpeed, deltaMs);
		int rawDir = -1;

		int vy = ((indexes[16] + indexes[17]) / 2);
		vy = ScreenMath.multiplyFixed(vy, deltaMs);
		int slot = MovingSprite.engine.findSlotHit(x, y, moveSpeed, vy);

		// -858993460 means no slot was hit
		if (slot != -858993460) {
			y = slot;
			vy = 0;
			indexes[16] = 0;
			indexes[17] = 0;
			rawDir = 0;
			indexes[61] = 0;
		}

		indexes[43] = -1;
		// indexes[43] is cleared just before the move so that only this tick's collision can set
		// it.
		int res = moveWithCollision(true, x, y, rawDir, moveSpeed, vy, deltaMs);

		indexes[27] = indexes[28];
		indexes[17] = indexes[16];

		// A result of 1 while indexes[61] is set makes CreatureController attack, or replays the
		// remembered animation for other kinds, and then clears the flag.
		if (res == 1)
		{
			if (indexes[61] == 1) {
				if (getType() == 0) {
					((CreatureController)this).attack();
				} else {
					requestMove(indexes[67], 1, 0);
				}
				indexes[61] = 0;
			}
		}
		else if (res == 0)
		{
			// On result 0 the flag is set. Kinds 3 and 13 keep it without a reaction, and the
			// default case clears it again.
			indexes[61] = 1;
			indexes[43] = -1;

			switch (getType())
			{
				case 0:
					((CreatureController) this).rest();
					break;
				case 6:
				case 7:
					((Monster) this).tryAction();
					break;
				case 5:
					((ActorState) this).requestAction();
					break;
				case 3:
				case 13:
					break;
				default:
					indexes[61] = 0;
					break;
			}
		}

		// The off-screen test applies only to command 7, to a finished script (indexes[42]) or to
		// kind 16, and removal here gives no reward.
		if ((indexes[68] == 7 || indexes[42] == 1) || (indexes[0]) == 16)
		{
			int dx = indexes[14] - cameraX;
			int offset = FixedMath.fromInt(getMoveDistance(48));
			if (indexes[14]  <= 0 || dx <= 0 - offset - ScreenMath.toFixed(32768) || dx >= FixedMath.fromInt(240) + offset + ScreenMath.toFixed(32768))
			{
				finishAction(0);
				return;
			}
		}

		// Falling below the bottom limit also retires the creature without a reward.
		if ((indexes[15]) >= FixedMath.fromInt(224 + ScreenMath.toFixed(60))) {
			finishAction(0);
			return;
		}

		// Bounds are recached last, so hit tests after this tick use the final position.
		updateAction();
		fireAttack();
		updateBounds();

		// finishAction sets indexes[0] to -1, so a creature retired earlier in this tick skips its
		// post-update.
		if (indexes[0] >= 0 && indexes[55] == 0)
		{
			switch (getType())
			{
				case 0:
					break;
				case 3:
					break;
				case 5:
					break;
				case 12:
					break;
				case 8:
					break;
				case 14:
					break;
				case 6:
				case 7:
					((Monster) this).postUpdate();
					break;
				case 10:
					((PetGame) this).postUpdate();
					break;
				case 11:
					break;
				case 16:
					((Tank) this).deactivate();
					break;
				case 9:
					((Player2) this).postUpdate();
					break;
				case 4:
				case 15:
				case 1:
				case 2:
				default:
					break;
			}
		}
	}

	public final void measureRun(int col, int row, boolean right)
	{
		int run = 1;
		int step = right ? 1 : -1;
		// The scan moves up from the row above the start, checking the neighbouring column, and
		// stops at row 0 or the first empty cell; the starting count of 1 includes the first cell.
		while (row - 1 >= 0)
		{
			row--;
			if (MovingSprite.engine.cellAt(col + step, row) == 0) break;
			run++;
		}
		indexes[43] = right ? 1 : 0;
		// A run of 15 or more marks the tall case (3 or 2 instead of 1 or 0) and sets indexes[44].
		if (run >= 15) {
			indexes[43] = right ? 3 : 2;
			indexes[44] = 1;
		}
	}

	private void updateAction()
	{
		// A positive indexes[56] is a removal countdown in ticks; reaching 0 retires the creature
		// with a reward.
		if (indexes[56] > 0)
		{
			indexes[56]--;
			if (indexes[56] <= 0) {
				finishAction(1);
				return;
			}
		}
		else if (isFinished())
		{
			indexes[57] = 0;

			if (getPlayMode() == 1) {
				return;
			}

			if (getType() == 16) {
				((Tank) this).reverseFacing();
				return;
			}

			// When the animation ends with indexes[55] at 1, a 12-tick countdown starts; paint
			// blinks in its last seven ticks. Kind 8 on animation 1 is retired at once.
			if (indexes[55] == 1)
			{
				if (getType() == 8 && getAnimation() == 1) {
					finishAction(1);
					return;
				}
				indexes[56] = 12;
			}
			else if (indexes[63] == 1)
			{
				// The trigger flag set by triggerAction is used up here, and only indexes[0] equal
				// to 9 reacts.
				indexes[63] = 0;
				if (indexes[0] == 9) {
					((Player2) this).tryAction();
				}
			}
		}
	}

	public final void finishAction(int reward)
	{
		indexes[0] = -1;
		// liveCount drops by one on every call, so calling this twice for one creature counts it
		// twice.
		MovingSprite.engine.liveCount--;

		// Drop item 1 spawns coin 0; a drop item of 0 or less spawns nothing.
		if (reward == 1 && indexes[22] > 0) {
			MovingSprite.engine.spawnCoin(indexes[14], indexes[15], indexes[22] - 1);
		}
		// A negative indexes[21] means no linked spawn event, so none is notified.
		if (indexes[21] >= 0 && MovingSprite.engine.spawnEvents[indexes[21]].indexes[0] == 1) {
			MovingSprite.engine.spawnEvents[indexes[21]].indexes[10] = 1;
		}
	}

	public final void performAction(int dmg, int type)
	{
		if (indexes[55] == 1) {
			return;
		}

		boolean countsAsHit = true;
		// Type 3 is handled as type 0 but never counted as a good hit.
		if (type == 3) {
			type = 0;
			countsAsHit = false;
		}

		int kind = getType();
		switch (kind)
		{
			case 0:
				((CreatureController) this).takeDamage(dmg, type);
				break;
			case 16:
				((Tank) this).takeDamage(dmg, type);
				break;
			case 13:
				((PatrolMonster) this).takeDamage(dmg);
				break;
			case 11:
				((Bomb) this).takeDamage(dmg);
				break;
			case 8:
				((Drone) this).takeDamage(dmg);
				break;
			case 14:
				((Explosion) this).takeDamage(dmg);
				break;
			case 12:
				((Shooter) this).onHit(dmg);
				break;
			case 9:
				((Player2) this).takeDamage(dmg, type);
				break;
			case 10:
				((PetGame) this).takeDamage(dmg, type);
				break;
			case 3:
				((TimedAttacker) this).takeHit(dmg, type);
				break;
			case 6:
			case 7:
				((Monster) this).onDamage(dmg, type);
				break;
			case 5:
				((ActorState) this).onDamage(dmg, type);
				break;
		}

		// Because of the early return, a good hit is counted only when this call moved indexes[55]
		// from 0 to 1.
		if (countsAsHit && indexes[55] == 1) {
			MovingSprite.engine.countGoodHit(kind);
		}
	}

	// BattleStage drops a dead creature with this: its tables are let go
	public final void release()
	{
		clear();
	}

	public final void triggerAction(int param1)
	{
		// The flag lets updateAction react once the current animation finishes.
		indexes[63] = 1;

		switch (getType())
		{
			case 12:
				((Shooter) this).activate();
				break;
			case 16:
				((Tank) this).launch();
				break;
			case 11:
				((Bomb) this).updateAction();
				break;
			case 8:
				((Drone) this).updateAction();
				break;
			case 14:
				((Explosion) this).updateAction();
				break;
			case 9:
				((Player2) this).handleCommand(param1);
				break;
			case 10:
				((PetGame) this).onAction(param1);
				break;
			case 0:
				((CreatureController) this).performSkill(param1);
				break;
			case 5:
				((ActorState) this).chooseMove(param1);
				break;
			case 6:
			case 7:
				((Monster) this).updateStance();
				break;
			default:
				break;
		}
	}

	public final void onActivate()
	{
		// indexes[61] guards this so the kind's hook runs once until tick clears the flag.
		if (indexes[61] == 1) {
			return;
		}

		indexes[61] = 1;
		indexes[62] = 0;

		switch (getType())
		{
			case 0:
				((CreatureController) this).resetPosition();
				break;
			case 6:
			case 7:
				((Monster) this).onStateChange();
				break;
			case 13:
				((PatrolMonster) this).copyState();
				break;
			case 5:
				((ActorState) this).storePosition();
				break;
		}
	}

	public final void paint(Graphics g, int camX)
	{
		// During countdown values 1 to 7 the sprite is hidden when the value mod 4 is below 2, so
		// 1, 4 and 5 are hidden and 2, 3, 6 and 7 are drawn.
		if (indexes[56] > 0 && indexes[56] < 8) {
			if ((indexes[56]) % 4 < 2) {
				return;
			}
		}

		int x = FixedMath.toInt(indexes[14]) - FixedMath.toInt(camX);
		int y = FixedMath.toInt(indexes[15]);

		switch (getType())
		{
			case 8:
				((Drone) this).paint(g, x, y);
				break;
			case 16:
				((Tank) this).paint(g, x, y);
				break;
			case 12:
				((Shooter) this).draw(g, x, y);
				break;
			case 9:
				((Player2) this).paint(g, x, y);
				break;
			case 10:
				((PetGame) this).paintCreature(g, x, y);
				break;
			case 11:
				((Bomb) this).paint(g, x, y);
				break;
			case 14:
				((Explosion) this).paint(g, x, y);
				break;
			default:
				drawAt(g, x, y, indexes[48] == 0 ? 0 : 2);
				break;
		}
	}

	public final void setPendingAttack(int bulletType, int angle, int speed, int marker)
	{
		indexes[77] = bulletType;
		indexes[78] = angle;
		// The speed is converted to fixed point here; the attack stays pending until fireAttack
		// finds the marker in the current frame.
		indexes[79] = ScreenMath.toFixed(speed);
		indexes[80] = marker;
	}

	public final void fireAttack()
	{
		if (indexes[77] < 0) {
			return;
		}

		int frame = getFrame();
		// findInto fills engine.hitBox with the marker's offset in this frame; a null result
		// leaves the attack pending for a later frame.
		if (getFrames().findInto(MovingSprite.engine.hitBox, frame, indexes[80]) != null) {

			int damage = MovingSprite.engine.getRange(1);
			if (indexes[77] == 12) {
				damage = MovingSprite.engine.getRange(11);
			} else if (indexes[77] == 15) {
				damage = MovingSprite.engine.getRange(12);
			} else if (indexes[77] == 11) {
				damage = MovingSprite.engine.getRange(2);
			} else if (indexes[77] == 9) {
				damage = MovingSprite.engine.getRange(3);
			} else if (indexes[77] == 18) {
				damage = MovingSprite.engine.getRange(5);
			} else if (indexes[77] == 17) {
				damage = MovingSprite.engine.getRange(7);
			} else if (indexes[77] == 13) {
				damage = MovingSprite.engine.getRange(8);
			} else if (indexes[77] == 14) {
				damage = MovingSprite.engine.getRange(9);
			} else if (indexes[77] == 19) {
				damage = MovingSprite.engine.getRange(10);
			} else if (indexes[77] == 27) {
				damage = MovingSprite.engine.getRange(12);
			}

			// The X offset is mirrored for a nonzero facing, except for kinds 9 and 10.
			boolean facingRight = indexes[48] != 0 && getType() != 10 && getType() != 9;
			int offsetX = FixedMath.fromInt(facingRight ? -MovingSprite.engine.hitBox[0] : MovingSprite.engine.hitBox[0]);
			int offsetY = FixedMath.fromInt(MovingSprite.engine.hitBox[1]);
			int px = indexes[14];
			int py = indexes[15];
			px += offsetX;
			py += offsetY;
			if (getType() == 12) {
				px += ScreenMath.toFixedLong(MathUtil.randomInRange(-12, 12));
			}

			// Kinds 3 and 5 take their damage from their own engine ranges and ignore the
			// bullet-type table above.
			if (getType() == 3) {
				MovingSprite.engine.spawnBullet(indexes[77], px, py, indexes[78], indexes[79], indexes[25], indexes[26], MovingSprite.engine.getRange(4));
				MovingSprite.engine.spawnParticle(FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]), 4);
			} else if (getType() == 5) {
				MovingSprite.engine.spawnBullet(indexes[77], px, py, indexes[45], indexes[79], 0, 0, MovingSprite.engine.getRange(6));
			} else {
				MovingSprite.engine.spawnBullet(indexes[77], px, py, indexes[78], indexes[79], 0, 0, damage);
			}

			// Clearing the type makes each setPendingAttack fire at most one bullet.
			indexes[77] = -1;
		}
	}

	public final short getFrameValue(int frameId, int column)
	{
		// Rows are six shorts, so frame 2, column 4 is index 16; an index past the table returns
		// 0.
		int index = frameId * 6 + column;
		short[] table = (short[]) getObject(2);
		if (index < table.length) {
			return table[index];
		}
		return 0;
	}

	public final void resetFrames(int count)
	{
		indexes[75] = 0;
		indexes[76] = 0;
		indexes[68] = 0;
		indexes[69] = 0;
		indexes[70] = 0;
		indexes[71] = 0;
		indexes[72] = 0;
		indexes[73] = 0;
		indexes[74] = 0;
		// A new table is allocated on each call, and the cursor and every decoded field are
		// zeroed.
		setObject(2, new short[count * 6]);
	}

	public final void loadFrames(boolean applyTime, short[] source, int count)
	{
		resetFrames(count);
		indexes[76] = count;
		// The source must hold at least count * 6 shorts.
		System.arraycopy(source, 0, (short[]) getObject(2), 0, count * 6);

		int type = loadFrame(indexes[75], 1);
		// Command 0 in the first row is a setup row: its angle sets the facing, its values are
		// kept in indexes 51 and 50, and the script then moves on to the next row.
		if (type == 0)
		{
			updateSide(indexes[71]);
			indexes[51] = indexes[71];
			indexes[50] = indexes[74];
			if (getType() == 9) {
				((Player2) this).updateAction();
			}
			if (getType() == 10) {
				((PetGame) this).updateAction();
			}
			if (getType() == 16) {
				((Tank) this).updateAction();
			}
			advanceFrame2();
		}
		else if (applyTime) {
			// loadFrame leaves the raw tick count in indexes[72], so it is converted to
			// milliseconds here.
			indexes[72] = ScreenMath.ticksToMillis(indexes[72]);
		}
	}

	public final int loadFrame(int frameId, int flag)
	{
		indexes[69] = indexes[68];
		indexes[68] = getFrameValue(frameId, 0);

		if (flag == 1) {
			indexes[70] = ScreenMath.ticksToMillis(getFrameValue(frameId, 1));
		}

		// The column-2 value is scaled by 12867 / 128, so 64 gives 6433 and 128 gives 12867.
		indexes[71] = getFrameValue(frameId, 2) * 12867 / 128;
		indexes[73] = getFrameValue(frameId, 3);
		// The timer is stored as raw ticks; callers convert it after loading.
		indexes[72] = getFrameValue(frameId, 4);
		indexes[74] = getFrameValue(frameId, 5);
		return indexes[68];
	}

	public final void advanceFrame2()
	{
		// Past the last row, kinds 9, 10, 11 and 16 loop back to row 2, and others reload the last
		// row. A script that ends with indexes[24] at 0 also sets indexes[42], which tick's
		// off-screen test checks.
		if (indexes[75] + 1 < indexes[76]) {
			indexes[75] = indexes[75] + 1;
		} else {
			if (indexes[24] == 0) {
				indexes[42] = 1;
			}
			if (getType() == 9 || getType() == 10 || getType() == 11 || getType() == 16) {
				indexes[75] = 2;
			}
		}

		loadFrame(indexes[75], 1);

		switch (getType())
		{
			case 0:
				((CreatureController) this).updateState();
				break;
			case 3:
				((TimedAttacker) this).updateAction();
				break;
			case 6:
			case 7:
				((Monster) this).updateAction();
				break;
			case 13:
				((PatrolMonster) this).updateAction();
				break;
			case 16:
				((Tank) this).handleState();
				break;
			case 10:
				((PetGame) this).tickMode();
				break;
			case 5:
				((ActorState) this).updateAction();
				break;
			case 12:
				((Shooter) this).updateAction();
				break;
			case 9:
				((Player2) this).onStateChange();
				break;
			case 1:
				break;
			case 2:
				break;
			case 4:
				break;
			default:
				break;
		}

		// This conversion runs after the kind's hook, so the hook sees the raw tick count.
		indexes[72] = ScreenMath.ticksToMillis(indexes[72]);
	}

	public final void respawn()
	{
		indexes[0] = 0;
		// Resets the kind field to 0 and swaps in the first engine sprite sheet.
		setObject(1, MovingSprite.engine.spriteSheets[0]);
	}

	public final void checkHeroContact(boolean hurtOnStomp)
	{
		if (MovingSprite.engine.isPowerUp()) {
			return;
		}
		if (MovingSprite.engine.dead) {
			return;
		}
		// Nothing happens while the hero is powered up or dead, or when the boxes don't overlap.
		if (!Rect.intersects(MovingSprite.engine.frameBuf, getBounds())) {
			return;
		}

		// An airborne hero that is falling is bounced; it is hurt by 64 only when hurtOnStomp is
		// set. An airborne hero that is still rising is ignored.
		if (MovingSprite.engine.inAir) {
			if (MovingSprite.engine.velocityY <= 0) {
				return;
			}
			MovingSprite.engine.startJump(true,ScreenMath.toFixed(-65536));
			if (!hurtOnStomp) {
				return;
			}
			MovingSprite.engine.hurt(64);
		} else {
			// A hero on the ground is hurt only when the creature moves toward it: the hero is on
			// the left with negative speed, or on the right with positive speed.
			if (MovingSprite.engine.absX() < indexes[14] && (indexes[28]) < 0 || MovingSprite.engine.absX() > indexes[14] && (indexes[28]) > 0) {
				MovingSprite.engine.hurt(MovingSprite.engine.getRange(0));
			}
		}
	}

	public final boolean tickFrame(boolean applyTime, boolean returnOnAdvance, int deltaTime)
	{
		if (applyTime) {
			indexes[72] -= ScreenMath.identityValue(deltaTime);
		}

		// When the timer runs out, one repeat is used up. The last repeat advances to the next
		// row; otherwise the timer reloads from column 4, and command 4 also reloads its column-1
		// duration.
		if (indexes[72] <= 0)
		{
			indexes[73]--;
			if (indexes[73] <= 0)
			{
				advanceFrame2();
				if (returnOnAdvance) {
					return true;
				}
			}
			else
			{
				indexes[72] = ScreenMath.ticksToMillis(getFrameValue(indexes[75], 4));
				if (indexes[68] == 4) {
					indexes[70] = ScreenMath.ticksToMillis(getFrameValue(indexes[75], 1));
				}
			}
		}
		return false;
	}

	public final boolean tickState(boolean applyTime, boolean stopVertical, int moveKind, int deltaTime)
	{
		// Only command 2 stops the tick on an advance, so the speed below comes from the row that
		// was current before.
		if (tickFrame(applyTime, indexes[68] == 2, deltaTime)) {
			return true;
		}

		if (indexes[68] != 1)
		{
			if (indexes[68] == 2 || indexes[68] == moveKind)
			{
				// Speed comes from column 5 and is negated when the decoded angle is 12867, which
				// is a column-2 value of 128.
				indexes[28] = ScreenMath.toFixed(FixedMath.fromInt(indexes[74]));
				if (indexes[71] == 12867) {
					indexes[28] *= -1;
				}
				if (stopVertical) {
					indexes[16] = 0;
				}
			}
		}
		return false;
	}

	public final void paintHealthBar(Graphics g, int screenX, int screenY)
	{
		int[] bounds = getBounds();

		int width = ScreenMath.toFixed(25);
		int height = ScreenMath.toFixed(3);
		int offset = ScreenMath.toFixed(6);
		int padding = ScreenMath.toFixed(1);

		// Subtracting the world position and adding the screen position moves the shared bounds
		// copy into screen space; the cache in indexes 82 to 85 is untouched.
		bounds[0] = bounds[0] - FixedMath.toInt(indexes[14]) + screenX;
		bounds[1] = bounds[1] - FixedMath.toInt(indexes[15]) + screenY;

		int x = Rect.centerX(bounds) - width / 2;
		int y = Rect.getY(bounds) - offset - height;

		// If the bar would sit above 24, it goes below the creature instead.
		if (y < ScreenMath.toFixed(24)) {
			y = Rect.getBottom(bounds) + offset;
		}

		if (padding > 0) {
			g.setColor(0);
			g.fillRect(x - padding, y - padding, width + 2 * padding, height + 2 * padding);
		}

		g.setColor(8388608);
		g.fillRect(x, y, width, height);

		g.setColor(16711680);
		// The filled width is 25 scaled by the current value over the engine slot value for this
		// kind.
		g.fillRect(x, y, width * indexes[18] / MovingSprite.engine.getSlotValue(getType()), height);
	}

	public final static boolean rollChance(int threshold)
	{
		// With threshold 3, only rolls 0, 1 and 2 return true.
		int roll = MathUtil.randomInRange(0, 9);
		return roll < threshold;
	}

	public static short[] aimAnims;

	public static short[] aimAngles;

	public static short[][] frameTable;

	/**
	 * A single buffer is shared by all creatures, so getBounds results must be used before another
	 * creature's bounds are read.
	 */
	public static int[] boundsBuffer;

}
