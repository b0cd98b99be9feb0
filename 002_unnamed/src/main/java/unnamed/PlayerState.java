/*
 * Keeps the hero's per-level resources (energy, shots, shot timer, weapon slot ammo, bombs and
 * secondary energy), the score and hit counters, and the difficulty tables that size them. Most
 * tables are indexed by difficulty, and upgrades read through gfx.hasUpgrade add one unit or 50
 * percent. startLevel must run before restartLevel, which refills from the maxima startLevel
 * computed. Input is buffered: addFlags collects flags during a frame, commitFlags publishes them
 * to pointerKeys, and pointer events set a point that hitsRegion tests boxes against. A small
 * stack saves and restores Graphics clip rectangles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PlayerState extends MenuController {
	public int[] cooldowns = new int[10];
	/**
	 * Score multipliers in tenths per difficulty: 10, 15 and 20 mean x1, x1.5 and x2 in addScore.
	 */
	public final short[] scoreMultipliers = { 10, 15, 20 };
	public final int[] speedLevels = { 1, 2, 6, 8, 10, 12, 15 };
	public int stage;
	public int lastScore;
	public int stageIndex;
	/**
	 * Base energy units, indexed [modeIndex][difficulty]; startLevel scales them by 256.
	 */
	public final int[][] ammoTable = { { 5, 3, 1 }, { 5, 3, 1 } };
	/**
	 * Maximum shots per difficulty, before upgrade 5.
	 */
	public final int[] reloadTimes = { 7, 5, 3 };
	public int shotTimer;
	public int energy;
	public int maxEnergy;
	public int shots;
	public int maxShots;
	public int spareCount;
	public int burstSize;
	public boolean finished;
	public boolean paused;
	public int selectedSlot;
	public int switchCount = 0;
	/**
	 * Ammo per weapon slot. Zero or less marks a slot as empty, except slot 0, which cycleSlot
	 * always accepts.
	 */
	public int[] slotAmmo = new int[5];
	public int bombs;
	public int score;
	public int totalHits = 0;
	public int usesCount = 0;
	public int mCount = 0;
	public int specialCount = 0;
	public int missCount = 0;
	public int lowMisses = 0;
	public int hitsB = 0;
	public int goodHits = 0;
	public int secondaryEnergy;
	public int phase;
	public int comboCount = 0;
	public boolean flagged = false;
	public int[] hitBox = Rect.create();
	public int[] scratchBox = Rect.create();
	public int[] rectBuf = Rect.create();
	public int[] tempBox = Rect.create();
	public int rounds;
	public int tick;
	public int difficulty;
	public int modeIndex;
	public final short[] startTimers;
	public final short[] burstSizes;
	public int[] levelParams;
	public final short[][] levelOffsets;
	public final short[] damageLimits;
	public final short[] timerLimits;
	public final short[] stepSizes;
	public final short[] initialAmounts;
	public final short[] boostAmounts;
	public final short[] maxAmounts;
	public short[] reserveCosts;
	public final short[] damageTable;
	public final short[] rangeTable;
	public final short[] unlockScores;
	public final short[] speedTable;
	public int regionX;
	public int regionY;
	public boolean regionSet;
	public boolean pending;
	public int frameCount;
	public long flagsBuffer;
	private long lastFlags;
	private int prevFrame;
	/**
	 * Four ints per saved clip, so 40 entries hold ten nested pushes; clipDepth is the next free
	 * index.
	 */
	public int[] clipStack;
	public int clipDepth;

	public PlayerState() {
		this.difficulty = 0;
		this.modeIndex = 0;
		this.startTimers = new short[] { 5, 4, 3 };
		this.burstSizes = new short[] { 3, 3, 3 };
		this.levelParams = new int[17];
		// Per-difficulty additions to setLevelParam values, one per levelParams index.
		this.levelOffsets = new short[][] { { 0, 0, 0, 0, 0, 0, -3, -3, 0, -6, -6, -6, -4, -1, -1, 0, -1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 2, 2, 0, 6, 6, 6, 6, 1, 2, 0, 2 } };
		this.damageLimits = new short[] { 0, 16, 16, 16 };
		this.timerLimits = new short[] { 64, 120, 120, 120 };
		this.stepSizes = new short[] { 120, 170, 220, 160, 160, 200, 240, 200, 200, 240, 280, 240 };
		// Indexes 0 to 4 are weapon slots, 6 is the bomb stock and 7 the secondary energy.
		// boostAmounts replace initialAmounts when gfx.progress2 is 15, and maxAmounts caps each.
		this.initialAmounts = new short[] { 0, 200, 15, 30, 30, 200, 10, 10 };
		this.boostAmounts = new short[] { 0, 200, 5, 5, 5, 20, 5, 5 };
		this.maxAmounts = new short[] { 0, 500, 100, 100, 100, 500, 100, 100 };
		this.reserveCosts = new short[] { 4, 1, 4, 8, 8, 0 };
		this.damageTable = new short[] { 256, 256, 2560, 3840, 512, 384, 3072, 768, 3072, 1280, 3840 };
		this.rangeTable = new short[] { 1536, 512, 256, 768, 768, 1536, 768, 768, 768, 1536, 768, 256, 768, 768, 768, 256, 768, 1536, 512, 1536, 1536, 256, 768, 1536, 512, 1536, 1536, 256, 512, 1536, 256, 512, 1536, 256, 768, 1536, 256, 512, 1536, 512, 768, 1536,
				256, 768, 1536, 256, 256, 1536, 768, 1024, 1536 };
		this.unlockScores = new short[] { 1, 2, 3, 4, 5, 10, 0, 0, 500, 10000, 10, 1000, 1500, 10000, 3000, 15000, 30000, 500, 25000, 50, 200, 1000, 5000, 10000, 15000, 30000 };
		this.speedTable = new short[] { 256, 256, 256, 1280, 2560, 5120, 1280, 2560, 5120, 1280, 2560, 5120, 1280, 2560, 5120 };
		this.clipStack = new int[40];
	}

	// Mode 1 is used when upgrade 4 is owned outside boss mode; a mode change marks the HUD dirty.
	public final int resolveMode() {
		if (this.gfx.hasUpgrade(4) && !this.gfx.trainingMode) {
			if (this.switchCount != 1) {
				this.gfx.hudDirtyFlags = -1;
			}
			// The result is stored in switchCount, which activateSlot also increments, so the next
			// call after a switch marks the HUD dirty too. startLevel and restartLevel use the
			// result as selectedSlot.
			return this.switchCount = 1;
		}
		if (this.switchCount != 0) {
			this.gfx.hudDirtyFlags = -1;
		}
		return this.switchCount = 0;
	}

	/**
	 * Starting ammo for the chosen slot: -1 for slot 0, 60 for slot 1 and 0 otherwise.
	 */
	public static short slotDelay(final int slot) {
		if (slot == 0) {
			return -1;
		}
		if (slot == 1) {
			return 60;
		}
		return 0;
	}

	public final void startLevel() {
		this.gfx.setPowerUp(false);
		this.selectedSlot = this.resolveMode();
		this.resetShotTimer();
		// Example: difficulty 0, mode 0 and no upgrade 1 give (5 + 0) * 256 = 1280 energy; upgrade
		// 1 raises it to 1536.
		this.maxEnergy = (this.ammoTable[this.modeIndex][this.difficulty] + (this.gfx.hasUpgrade(1) ? 1 : 0)) * 256;
		this.energy = this.maxEnergy;
		this.maxShots = this.reloadTimes[this.difficulty] + (this.gfx.hasUpgrade(5) ? 1 : 0);
		this.shots = this.maxShots;
		this.burstSize = this.burstSizes[this.difficulty];
		this.finished = false;
		this.phase = 0;
		// Only the selected slot's ammo is set; the other slots keep what they held.
		this.slotAmmo[this.selectedSlot] = slotDelay(this.selectedSlot);
		this.bombs = this.initialAmounts[6];
		this.secondaryEnergy = this.initialAmounts[7];
	}

	/**
	 * Refills from maxEnergy and maxShots as startLevel last set them. It leaves the shot timer,
	 * the finished flag and the burst size untouched.
	 */
	public final void restartLevel() {
		this.gfx.setPowerUp(false);
		this.selectedSlot = this.resolveMode();
		this.energy = this.maxEnergy;
		this.shots = this.maxShots;
		this.phase = 0;
		this.slotAmmo[this.selectedSlot] = slotDelay(this.selectedSlot);
		this.bombs = this.initialAmounts[6];
		this.secondaryEnergy = this.initialAmounts[7];
	}

	public final int getDamageLimit() {
		// stageIndex must be 0 to 3.
		return ScreenMath.toFixedLong(this.damageLimits[this.stageIndex]);
	}

	public final int getTimerLimit() {
		return ScreenMath.toFixedLong(this.timerLimits[this.stageIndex]);
	}

	public final void setLevelParam(final int index, int value) {
		// Positive values get the difficulty's offset but never drop below 1; zero or negative
		// values are stored unshifted. Example: difficulty 0, index 9 and value 5 give 5 - 6 = -1,
		// which is raised to 1 and stored as 256. Difficulty 2 gives 11, stored as 2816.
		if (value > 0 && ((value += this.levelOffsets[this.difficulty][index]) <= 0)) {
			value = 1;
		}
		this.levelParams[index] = value * 256;
	}

	// number of spawn entries of the loaded map that create creature kind `kind`
	public final int enemyCount(final int kind) {
		// The cast throws ClassCastException if gfx is not a BattleStage.
		BattleStage stage = (BattleStage) this.gfx;
		int count = 0;
		for (int i = 0; i < stage.spawnEventCount; i++) {
			if (stage.spawnEvents[i].indexes[1] == kind) {
				++count;
			}
		}
		return count;
	}

	public final int getSlotValue(final int index) {
		return this.levelParams[index];
	}

	public final void resetScore() {
		this.score = 0;
	}

	public final void addBonusScore(int points, final int weaponType) {
		if (weaponType == 0 && this.gfx.hasUpgrade(2)) {
			// Integer 50 percent bonus: 200 becomes 300, and 7 becomes 10.
			points += points * 5 / 10;
		}
		if ((weaponType == 6 || weaponType == 2) && this.gfx.hasUpgrade(6)) {
			points += points * 5 / 10;
		}
		this.addScore(points);
	}

	public final void addScore(final int points) {
		// Example: 300 points at difficulty 2 add 300 * 20 / 10 = 600, and the total stops at
		// 99999999.
		this.score += points * this.scoreMultipliers[this.difficulty] / 10;
		if (this.score > 99999999) {
			this.score = 99999999;
		}
	}

	public final void countGoodHit(final int code) {
		// Codes 9 to 16 count as hits; every other code counts as a miss.
		if (isHitCode(code)) {
			++this.goodHits;
			if (this.isVibrationEnabled()) {
				SoundManager.vibrate(500);
			}
		} else {
			++this.lowMisses;
		}
	}

	public final void countBadHit(final int code) {
		if (isHitCode(code)) {
			++this.hitsB;
		} else {
			++this.missCount;
		}
	}

	public static boolean isHitCode(final int code) {
		return code >= 9 && code <= 16;
	}

	public static boolean isMoveCode(final int code) {
		return code >= 0 && code <= 4;
	}

	public final void resetCounters() {
		this.resetScore();
		this.totalHits = 0;
		this.usesCount = 0;
		this.mCount = 0;
		this.specialCount = 0;
		this.missCount = 0;
		this.lowMisses = 0;
		this.hitsB = 0;
		this.goodHits = 0;
	}

	// Moves to the next slot that has ammo; slot 0 is always available.
	public final void cycleSlot(final boolean forward) {
		// Forward wraps from 4 to 0; backward stops at 0 and never wraps. The loop ends at the
		// first slot with ammo above zero, or at slot 0, so it terminates even when every slot is
		// empty.
		do {
			if (forward) {
				this.selectedSlot = (this.selectedSlot + 1) % 5;
			} else {
				if (--this.selectedSlot > 0) {
					// In a do-while, continue jumps to the loop condition, so the slot just
					// reached is tested for ammo.
					continue;
				}
				this.selectedSlot = 0;
			}
		} while (this.slotAmmo[this.selectedSlot] <= 0 && this.selectedSlot != 0);
	}

	public final void activateSlot(final int selectedSlot) {
		++this.usesCount;
		// The selection changes only when the target slot is empty; a slot that already has ammo
		// is topped up without being selected.
		if (this.selectedSlot != selectedSlot && this.slotAmmo[selectedSlot] <= 0) {
			this.selectedSlot = selectedSlot;
			++this.switchCount;
		}
		short amount = ((this.gfx.progress2 == 15) ? this.boostAmounts : this.initialAmounts)[selectedSlot];
		if (this.gfx.hasUpgrade(3)) {
			// Upgrade 3 adds 50 percent, so slot 2's 15 becomes 22.
			amount += amount * 5 / 10;
		}
		// An empty slot is set to the amount rather than added to, which discards any negative
		// value left there.
		if (this.slotAmmo[selectedSlot] <= 0) {
			this.slotAmmo[selectedSlot] = amount;
			this.gfx.onSlotFilled();
		} else {
			this.slotAmmo[selectedSlot] += amount;
			if (this.slotAmmo[selectedSlot] > this.maxAmounts[selectedSlot]) {
				this.slotAmmo[selectedSlot] = this.maxAmounts[selectedSlot];
			}
		}
		// Any selected slot other than 1 clears gfx.burstShots.
		if (this.selectedSlot != 1) {
			this.gfx.burstShots = 0;
		}
	}

	public final void addReserve(int amount) {
		if (this.gfx.hasUpgrade(3)) {
			amount += amount * 5 / 10;
		}
		// Power-up mode feeds the secondary energy and otherwise the bombs; maxAmounts caps both
		// at 100.
		if (this.gfx.isPowerUp()) {
			this.secondaryEnergy += amount;
			if (this.secondaryEnergy > this.maxAmounts[7]) {
				this.secondaryEnergy = this.maxAmounts[7];
			}
		} else {
			this.bombs += amount;
			if (this.bombs > this.maxAmounts[6]) {
				this.bombs = this.maxAmounts[6];
			}
		}
	}

	public final void boostSlot() {
		// Adds half the slot's initial amount, so slot 0 gains nothing; the result is capped at
		// maxAmounts.
		this.slotAmmo[this.selectedSlot] += this.initialAmounts[this.selectedSlot] * 5 / 10;
		if (this.slotAmmo[this.selectedSlot] > this.maxAmounts[this.selectedSlot]) {
			this.slotAmmo[this.selectedSlot] = this.maxAmounts[this.selectedSlot];
		}
	}

	/**
	 * Outside a power-up this returns false and changes nothing.
	 */
	public final boolean tryReload() {
		if (!this.gfx.isPowerUp()) {
			return false;
		}
		++this.shots;
		if (this.shots > this.maxShots) {
			this.shots = this.maxShots;
		}
		return true;
	}

	public final boolean consumeShot() {
		// Returns true when this shot emptied the stock or it was already empty; shots never goes
		// negative.
		if (--this.shots <= 0) {
			this.shots = 0;
			return true;
		}
		return false;
	}

	public final void resetShotTimer() {
		// Example: difficulty 0 with upgrade 0 gives 5 + 1 = 6 calls of tickShotTimer before
		// finished is set.
		this.shotTimer = this.startTimers[this.difficulty] + (this.gfx.hasUpgrade(0) ? 1 : 0);
	}

	public final void tickShotTimer() {
		if (--this.shotTimer <= 0) {
			this.shotTimer = 0;
			this.finished = true;
		}
	}

	public final void reduceEnergy(final int amount) {
		this.energy -= amount;
		if (this.energy < 0) {
			this.energy = 0;
		}
	}

	public final boolean hasEnergy() {
		return this.energy > 0;
	}

	// leaving the vehicle is only allowed while the hero still has energy
	public final boolean canFinish() {
		return this.hasEnergy();
	}

	public final void restoreEnergy() {
		this.energy = this.maxEnergy;
	}

	public final void countSpecial() {
		++this.specialCount;
	}

	public final int getAmmoCost() {
		// reserveCosts has six entries for the five slots, indexed by selectedSlot.
		return this.reserveCosts[this.selectedSlot];
	}

	public final int getDamage(final int weaponType) {
		int damage = this.damageTable[weaponType];
		if (weaponType == 0 && this.gfx.hasUpgrade(2)) {
			damage += damage * 5 / 10;
		}
		if ((weaponType == 6 || weaponType == 2) && this.gfx.hasUpgrade(6)) {
			damage += damage * 5 / 10;
		}
		// Example: weapon 6 with upgrade 6 on a half-damage stage goes from 3072 to 4608, then
		// 2304.
		if (this.gfx.isHalfDamageStage(this.gfx.progress2) && (weaponType == 6 || weaponType == 8)) {
			damage /= 2;
		}
		return damage;
	}

	public final int getRange(final int index) {
		return this.rangeTable[index];
	}

	public final int getSpeed(final int index) {
		// Three entries per index, one per difficulty: index 1 at difficulty 2 reads entry 5,
		// which is 5120.
		return this.speedTable[index * 3 + this.difficulty];
	}

	public final int getUnlockScore(final int index) {
		return this.unlockScores[index];
	}

	public final int getOffsetAngle(final int x) {
		// Converts the distance from x to the map width, times 16, into fixed point.
		return FixedMath.fromInt((this.gfx.mapWidth - x) * 16);
	}

	public static int toTileIndex(final int value) {
		// Divides by 4, then shifts out 12 bits: 65536 and 81919 both give 4. value * 4 is
		// computed first, so it wraps for values beyond a quarter of the int range.
		return value * 4 / 16 >> 12;
	}

	public static int toTileCoord(final int value) {
		// Same arithmetic as toTileIndex.
		return value * 4 / 16 >> 12;
	}

	public static int tileToFixed(final int value) {
		// Multiplies by 16384 in effect: 4 gives 65536, the inverse of toTileIndex for multiples
		// of 16384.
		return value * 16 / 4 << 12;
	}

	public static int tileCoordToFixed(final int value) {
		return value * 16 / 4 << 12;
	}

	public static int distanceBucket(final int dx, final int dy) {
		// The larger axis distance picks the bucket, counted from 1 in steps of 16384: dx 40000
		// and dy -10000 give 40000 / 16384 + 1 = 3.
		final int max = Math.max(Math.abs(dx), Math.abs(dy));
		return max / 16384 + 1;
	}

	public final int getStepSize(final int index) {
		// Four entries per difficulty, picked by index 0 to 3; the value is scaled by 256.
		return this.stepSizes[this.difficulty * 4 + index] * 256;
	}

	public final boolean checkNewFrame(final boolean check) {
		// A true result leaves prevFrame unchanged, so the answer stays true until a false call
		// records the current frame.
		if (check && this.prevFrame != this.frameCount) {
			return true;
		}
		this.prevFrame = this.frameCount;
		return false;
	}

	public final void addFlags(final long flags) {
		this.addFlagsCore(flags, false);
	}

	// The same flags sent again within one frame clear the pending flags unless repeats are allowed.
	public final void addFlagsCore(final long newFlags, final boolean allowRepeat) {
		// Flags are dropped entirely while gfx reports input locked.
		if (this.gfx.isInputLocked()) {
			return;
		}
		if (newFlags == this.lastFlags) {
			// lastFlags persists across frames, so a repeat is cleared only within its own frame
			// and is accepted again once frameCount has moved on. Clearing wipes pointerKeys as
			// well as the buffer.
			if (!allowRepeat && this.prevFrame == this.frameCount) {
				this.flagsBuffer = 0L;
				this.pointerKeys = 0L;
				return;
			}
		} else {
			this.lastFlags = newFlags;
		}
		// Flags go to pointerKeys for immediate reads and to flagsBuffer, which commitFlags
		// publishes.
		this.flagsBuffer |= newFlags;
		this.pointerKeys |= newFlags;
		this.prevFrame = this.frameCount;
	}

	public final void commitFlags() {
		// A release marked by markPending clears the region only here, so the point stays readable
		// for the rest of that frame.
		if (this.pending) {
			this.regionSet = false;
		}
		this.pending = false;
		// pointerKeys becomes exactly what was buffered since the last commit, and the buffer
		// starts empty again.
		this.pointerKeys = this.flagsBuffer;
		this.flagsBuffer = 0L;
	}

	public final void onPointerEvent(final int x, final int y, final short action) {
		// Actions 0 and 2 both set the region point; action 1 marks it for clearing at the next
		// commitFlags; other actions are ignored.
		if (action == 0) {
			this.setRegion(x, y);
		} else if (action == 1) {
			this.markPending();
		} else if (action == 2) {
			this.setRegionBox(x, y);
		}
	}

	public final void setRegion(final int regionX, final int regionY) {
		this.regionSet = true;
		this.regionX = regionX;
		this.regionY = regionY;
	}

	public final void markPending() {
		this.pending = true;
		// Advancing frameCount lets addFlagsCore and checkNewFrame tell frames apart.
		++this.frameCount;
	}

	public final void setRegionBox(final int regionX, final int regionY) {
		this.regionSet = true;
		this.regionX = regionX;
		this.regionY = regionY;
	}

	public final boolean hitsRegion(final int[] box) {
		// A null box matches any region that is set.
		if (this.regionSet) {
			if (box != null) {
				return this.regionHit(box[0], box[1], box[2], box[3]);
			}
			return true;
		}
		return false;
	}

	public final boolean regionHit(final int x, final int y, final int width, final int height) {
		// The box is passed to Rect.containsPoint as corners (x, y) and (x + width, y + height).
		return this.regionSet && Rect.containsPoint(x, y, x + width, y + height, this.regionX, this.regionY);
	}

	// Saves the current clip rectangle on the clip stack.
	public final void pushClip(final Graphics graphics) {
		// There is no bounds check, so an eleventh nested push throws
		// ArrayIndexOutOfBoundsException.
		this.clipStack[this.clipDepth + 0] = graphics.getClipX();
		this.clipStack[this.clipDepth + 1] = graphics.getClipY();
		this.clipStack[this.clipDepth + 2] = graphics.getClipWidth();
		this.clipStack[this.clipDepth + 3] = graphics.getClipHeight();
		this.clipDepth += 4;
	}

	// Restores the clip rectangle saved last by pushClip.
	public final void popClip(final Graphics graphics) {
		// Calls must pair with pushClip; a pop with nothing pushed makes clipDepth negative and
		// throws.
		this.clipDepth -= 4;
		graphics.setClip(this.clipStack[this.clipDepth + 0], this.clipStack[this.clipDepth + 1], this.clipStack[this.clipDepth + 2], this.clipStack[this.clipDepth + 3]);
	}
}
