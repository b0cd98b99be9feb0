/*
 * Runs one level of the game on top of BattleStage and keeps the results that outlive it.
 * loadStageStep loads the level piece by piece: the map file, stage and unit sprite sheets, then
 * HUD layout and hints. After that, the integer stageState drives play, the result panels, rank
 * promotion, the completion screen and the continue prompt: updateLogic advances the current state
 * with an elapsed time, paintScreen draws it, and setStageState stores a state and runs its entry
 * actions, which often chain into another state. Per-level counters flow through accumulateStats
 * into campaign totals, which computeRank, computeRoundScore and the result screens read. The HUD
 * is repainted from a cache of shown values and a dirty bit mask, and its touch buttons feed input
 * flags back into the same update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class StageScreen extends BattleStage {
	/**
	 * Current state, written only through setStageState so that entry actions run; updateLogic
	 * handles states 1, 5, 6, 7, 8 and 9, and enterStageState handles 0 to 13.
	 */
	public int stageState;

	/**
	 * Sheets held at fixed slots, for example 30 for the HUD and touch buttons, 32 for result
	 * icons, 34 for the tutorial and 29 for map objects; many loaders fill a slot only while it is
	 * null, so releaseSprites makes them load again.
	 */
	public TileSet[] spriteSheets = new TileSet[35];

	/**
	 * Cleared by prepareHints when a training run starts and set by finishIntro once the intro is
	 * skipped or over.
	 */
	public boolean tutorialFinished = false;

	/**
	 * One best campaign score for each of the four stages, indexed by getStage();
	 * computeRoundScore sums them.
	 */
	private int[] stageBestScores = new int[4];

	/**
	 * Campaign score: accumulateStats adds each finished level's score, and tickRankBars adds
	 * result bonuses during the campaign result screen.
	 */
	public int scoreTotal;

	/**
	 * -1 means there is nothing to submit; otherwise this is the value computeRoundScore chose and
	 * state 13 hands on.
	 */
	private int roundScore;

	/**
	 * -1 while no cursor is active; otherwise a stop index from 0 to 15, moved by advanceStop and
	 * advanceCursor.
	 */
	public int cursorIndex = -1;

	/**
	 * The highest cursorIndex reached; nothing in this class lowers it.
	 */
	public int maxCursorIndex = 0;

	public int savedMode = 0;

	/**
	 * Makes the completion screen (state 8) appear only once after progress2 reaches the last
	 * stop.
	 */
	public boolean finalStageShown;

	/**
	 * The eight fields from here to bonusGained are campaign totals in pairs of a total and an
	 * achieved count; accumulateStats fills them, and computeRank turns each pair into one
	 * percentage.
	 */
	public int hitsTotal = 0;

	public int hitsOnTarget = 0;

	public int shotsTotal = 0;

	public int shotsHit = 0;

	public int damageTotal = 0;

	public int damageDealt = 0;

	public int bonusTotal = 0;

	public int bonusGained = 0;

	/**
	 * The best grade (1 to 5) reached in each of the four stages; their sum is compared with
	 * speedLevels to decide promotion.
	 */
	public short[] rankCounts = new short[4];

	/**
	 * The grade from the last computeRank call, 1 to 5.
	 */
	public short rankGrade;

	/**
	 * -1 before any promotion; promoteRank raises it to at most 6, and hasUpgrade(n) is true for
	 * every n up to it.
	 */
	public int rankLevel = -1;

	public int spareCounter = 0;

	/**
	 * Goes up by one on each play update; the HUD uses blinkTicks % 16 to blink the low energy
	 * warning.
	 */
	public int blinkTicks;

	public int frameTime;

	/**
	 * -1 while undecided, 1 for continue and 0 for give up; state 9 acts on it only after the
	 * slide timer has stopped.
	 */
	private int continueChoice = -1;

	public int panelMargin;

	public int spacing;

	public int panelPadding;

	public int lineSpacing;

	public boolean specialModeActive = false;

	public boolean specialModeArmed = false;

	private int[] frameBuffer;

	/**
	 * 0 means no message; 1 while characters are still scrolling in; after all have settled it
	 * counts up on each tickMessage call and the message ends once it passes 24.
	 */
	public int messageTimer;

	/**
	 * Fixed-point x position of the leading character still in flight.
	 */
	public int messageScrollX;

	/**
	 * Number of characters that have already settled into their final place.
	 */
	public int charIndex;

	public char[] messageText;

	/**
	 * What tickMessage returns when the message ends; with exitingLevel set, a true value ends the
	 * level.
	 */
	public boolean messageWait;

	public BitmapFont activeCanvasView;

	/**
	 * Sum of elapsed time since initRankBars; compared with rankTickMark to pace the count-up of
	 * the result bars.
	 */
	public long rankTicks = 0L;

	public long rankTickMark = 0L;

	/**
	 * rankDisplay counts up towards rankTargets, one bar at a time, in the order set by
	 * initRankBars.
	 */
	public int[] rankDisplay;

	public int[] rankTargets;

	/**
	 * Follows the inherited flagged value once the large result bonus has been paid, so the bonus
	 * is paid only while the two differ.
	 */
	public boolean rankLocked = false;

	/**
	 * Runs between 0 and 500; lerpTimer maps it onto a slide distance on the continue screen.
	 */
	public long timerMs = 0L;

	/**
	 * -1 idle, 0 counting down from 500, 1 counting up from 0.
	 */
	public int timerMode = -1;

	/**
	 * Bit i marks HUD slot i as changed; -1 sets every bit and also makes paintWithHud repaint
	 * both bar backgrounds.
	 */
	public int hudDirtyFlags;

	/**
	 * The value last shown in each HUD slot; layoutHud sets all to -1 so that the next comparison
	 * marks changed slots dirty.
	 */
	public int[] hudCache = new int[14];

	/**
	 * Sixteen rectangles of seven ints: x, y, width and height, then the anchor x and y they were
	 * offset by; index 6 holds the group (0 for the top bar, 1 for the bottom bar) passed to
	 * findInto.
	 */
	public int[][] hudRects = new int[16][];

	/**
	 * Frame looked up in sheet 30 for each HUD slot, in slot order; slot 12 has -1.
	 */
	public short[] hudFrames = {33, 27, 29, 25, 30, 26, 31, 24, 36, 37, 32, 41, -1, 34, 28, 35};

	/**
	 * Index 0 is the top bar height inside the play area, 1 the full top bar height, 6 and 7 the
	 * top anchor, 8 and 9 the bottom anchor.
	 */
	public int[] hudLayout = new int[11];

	public char[] hudText;

	/**
	 * -1 turns the idle hint off; resetIdleTicks starts it at 0, and paintBadges shows the hint
	 * animation until the count reaches 2000.
	 */
	public int idleTicks2 = -1;

	/**
	 * Index into soundUrls of the music playing, or -1.
	 */
	public int stageMusic = -1;

	/**
	 * activeSound is the last effect started, which stopEffect can stop; lastSoundTime keeps
	 * effects at least 300 ms apart.
	 */
	public int activeSound = -1;

	public long lastSoundTime = 0L;

	/**
	 * While true, stop 0 runs as a training level and stop 1 shows hints; once false, entering
	 * stop 0 skips the intro at once.
	 */
	public boolean introPending = true;

	public boolean trainingMode;

	/**
	 * Time left before pendingHint is shown for pendingHintDuration; input stays suspended during
	 * the wait.
	 */
	private int hintDelay;

	private int pendingHint;

	private int pendingHintDuration;

	/**
	 * Time left for each of the 13 hints; allocated only on stops 0 and 1.
	 */
	private int[] hintTimers;

	/**
	 * Bit i set while hint i is on screen.
	 */
	private int hintMask;

	/**
	 * Hints outside training mode; prepareHints turns this on only on stop 1 while the intro is
	 * pending.
	 */
	public boolean hintsEnabled;
	// the two options of settings record "b" (GameScreen loads and saves them): auto-aim, and the hint
	// line ListPainter shows under the start-up pictures
	public boolean autoFire;
	public boolean tipsEnabled;
	// layout values MenuScreen computes for the screen size
	public int maxLineCount;
	public boolean stageLocked;

	/**
	 * Thirteen players on stops 0 and 1; on other stops a single player that paintBadges uses for
	 * the idle hint.
	 */
	public AnimationPlayer[] hintAnimations;

	/**
	 * One flag per hint: 1 after setTutorialDone, 0 otherwise.
	 */
	public int[] hintStates;

	/**
	 * Object slots highlighted one after another by advanceSweep, taken from index 0 upwards.
	 */
	private int[] sweepOrder = {15, 14, 13, 12, 11, 10};

	/**
	 * -1 before the first highlight; sweepForward flips on every advanceSweep call, so only every
	 * second call moves the highlight.
	 */
	private int sweepIndex = -1;

	private boolean sweepForward = true;

	/**
	 * Eight fixed-point angle thresholds from initTouchZones that split touch directions into
	 * sectors.
	 */
	private int[] angleBounds;

	private int touchAngle;

	/**
	 * The play area below the top HUD bar; updateTouchDirection ignores touches outside it.
	 */
	private int[] viewRect;

	/**
	 * The level ends in the play state once atEdge is set and no particle system reports work
	 * left.
	 */
	public final void completeStage() {
		this.atEdge = true;
	}

	/**
	 * When isBlocked() is false the result is simply n + 1 (3 gives 4); while it stays true the
	 * index keeps rising and -1 is returned once it has reached 15.
	 */
	public final int nextStopIndex(int n) {
		++n;
		while (BattleStage.isBlocked()) {
			if (n >= 15) {
				return -1;
			}
			++n;
		}
		return n;
	}

	/**
	 * True when the next stop belongs to a different stage from stop n, meaning n was the last
	 * stop of its stage.
	 */
	public final boolean checkLevelCleared(int n) {
		return BattleStage.stageOf(n) != BattleStage.stageOf(this.nextStopIndex(n));
	}

	/**
	 * Moves progress2 on to the next stop; running out of stops pins it at 15, and with mode2
	 * equal to 1 the cursor follows the new stop.
	 */
	public final void advanceStop() {
		if (this.progress2 >= 15) {
			return;
		}
		this.progress2 = this.nextStopIndex(this.progress2);
		if (this.progress2 == -1) {
			this.progress2 = 15;
			return;
		}
		if (this.mode2 == 1) {
			this.cursorIndex = this.progress2;
			if (this.progress2 > this.maxCursorIndex) {
				this.maxCursorIndex = this.progress2;
			}
		}
	}

	/**
	 * At the last stop the cursor is switched off with -1; otherwise it moves to the next stop and
	 * keeps -1 when there is none.
	 */
	public final void advanceCursor() {
		if (this.cursorIndex >= 15) {
			this.cursorIndex = -1;
			return;
		}
		this.cursorIndex = this.nextStopIndex(this.cursorIndex);
		if (this.cursorIndex == -1) {
			return;
		}
		if (this.cursorIndex > this.maxCursorIndex) {
			this.maxCursorIndex = this.cursorIndex;
		}
	}

	/**
	 * Keeps savedMode equal to modeIndex; loadStageSprites picks the player sheet from modeIndex.
	 */
	public final void setModeIndex(int n) {
		this.modeIndex = n;
		this.savedMode = n;
	}

	/**
	 * stage runs from 0 to 3; other values throw an array index exception.
	 */
	public final void setStageBestScore(int stage, int score) {
		this.stageBestScores[stage] = score;
	}

	public final int getStageBestScore(int stage) {
		return this.stageBestScores[stage];
	}

	/**
	 * Adds one finished level's counters into the campaign totals; state 4 calls it once per
	 * level, before computeRank and the campaign results read the totals.
	 */
	public final void accumulateStats() {
		this.scoreTotal += this.score;
		this.hitsTotal += this.totalHits;
		this.hitsOnTarget += this.usesCount;
		this.shotsTotal += this.mCount;
		this.shotsHit += this.specialCount;
		this.damageTotal += this.missCount;
		this.damageDealt += this.lowMisses;
		this.bonusTotal += this.hitsB;
		this.bonusGained += this.goodHits;
	}

	/**
	 * Clears the loadout and every campaign total; state 0 or 2 calls it at sub-stage 0, so each
	 * stage starts from zero while the best scores stay.
	 */
	public final void resetStats() {
		this.resetLoadout();
		this.scoreTotal = this.hitsTotal = this.hitsOnTarget = this.shotsTotal = this.shotsHit = 0;
		this.damageTotal = this.damageDealt = 0;
		this.bonusTotal = this.bonusGained = 0;
		this.flagged = false;
	}

	/**
	 * Runs one load step; steps 19 to 37 cover freeing memory, text, the map, the back buffer,
	 * stage sheets, unit sheets and final setup, and other step numbers do nothing. The result is
	 * false only when a sheet loader or loadMap returns false.
	 */
	public final boolean loadStageStep(int step) {
		switch (step) {
			case 19: {
				TiledLayer.clearCache();
				this.gfx.logoImage = null;
				this.releaseSprites();
				ScreenMath.collectGarbage();
				break;
			}
			// Loads text bank 2, which startFinalize unloads again.
			case 20: {
				ScreenMath.collectGarbage();
				DialogHelper.loadText(2);
				break;
			}
			// The map has to be read before the unit sheets, because loadUnitSprites asks
			// enemyCount which kinds appear.
			case 22: {
				this.resetLevel();
				return this.loadMap(this.progress2);
			}
			case 23: {
				this.createBuffer();
				return true;
			}
			// Steps 24 to 30 each load one group of stage sheets; 31 reaches loadStageSprites but
			// matches no group.
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31: {
				return this.loadStageSprites(this.progress2, step);
			}
			case 32:
			case 33:
			case 34:
			case 35:
			case 36: {
				return this.loadUnitSprites(step);
			}
			// Final setup: HUD layout and hints need sheets 30 and 34 from the earlier steps, and
			// beginScoreDrain with the current score leaves no drain pending.
			case 37: {
				this.renderBuffer(true);
				this.prepareHints(this.progress2);
				this.resetBits();
				this.beginScoreDrain(this.score);
				TiledLayer.clearCache();
				this.layoutHud();
				this.initTouchZones();
				this.stopFlash();
				this.frameBuffer = this.frameBuffer == null ? new int[102400] : null;
				System.gc();
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Picks the score to submit, or -1. A new best for this stage is stored, saved and replaced by
	 * the sum of all four stage bests; otherwise a pending requestId is reused. Without
	 * shouldUpgrade, the sum of the other stages' bests plus this scoreTotal is used, and it stays
	 * only if it reaches at least one entry of getHighScores. Example: bests {1000, 2000, 0, 0},
	 * stage 1 and scoreTotal 2500 store 2500 and give 3500.
	 */
	private void computeRoundScore() {
		this.roundScore = -1;
		if (this.scoreTotal > this.getStageBestScore(this.getStage())) {
			// Starts the sum at 0 because roundScore was just set to -1.
			this.roundScore = 0;
			this.setStageBestScore(this.getStage(), this.scoreTotal);
			this.saveProgress(-1);
			for (int i = 0; i < 4; ++i) {
				this.roundScore += this.getStageBestScore(i);
			}
		} else if (this.requestId != -1) {
			this.roundScore = this.requestId;
		}
		if (!this.shouldUpgrade()) {
			this.roundScore = 0;
			for (int i = 0; i < 4; ++i) {
				this.roundScore += i != this.getStage() ? this.getStageBestScore(i) : this.scoreTotal;
			}
			boolean qualifies = false;
			int[] highScores = this.getHighScores();
			// Stops at the first high score that the total equals or beats; an empty table leaves
			// qualifies false.
			for (int i = 0; i < highScores.length && !qualifies; ++i) {
				if (this.roundScore < highScores[i]) continue;
				qualifies = true;
			}
			if (!qualifies) {
				this.roundScore = -1;
			}
		}
	}

	/**
	 * -1 is the "nothing to submit" value.
	 */
	public final boolean hasRoundScore() {
		return this.roundScore != -1;
	}

	/**
	 * Weighted mean of four percentages with weights 30, 20, 30 and 20, where a zero total counts
	 * as 100. Example: 8 of 10, 5 of 10, total 0, and 20 of 20 give (2400 + 1000 + 3000 + 2000) /
	 * 100 = 84, which is grade 4.
	 */
	public final void computeRank() {
		int percent = ((this.shotsTotal == 0 ? 100 : this.shotsHit * 100 / this.shotsTotal) * 30
				+ (this.hitsTotal == 0 ? 100 : this.hitsOnTarget * 100 / this.hitsTotal) * 20
				+ (this.damageTotal == 0 ? 100 : this.damageDealt * 100 / this.damageTotal) * 30
				+ (this.bonusTotal == 0 ? 100 : this.bonusGained * 100 / this.bonusTotal) * 20) / 100;
		// A percent above 100 matches none of these branches and leaves rankGrade as it was.
		if (percent <= 60) {
			this.rankGrade = 1;
		} else if (percent <= 70) {
			this.rankGrade = 2;
		} else if (percent <= 80) {
			this.rankGrade = 3;
		} else if (percent <= 90) {
			this.rankGrade = 4;
		} else if (percent <= 100) {
			this.rankGrade = 5;
		}
		// Keeps only the best grade per stage, so replaying a stage with a worse result does not
		// lower promotion progress.
		if (this.rankGrade > this.rankCounts[this.getStage()]) {
			this.rankCounts[this.getStage()] = this.rankGrade;
		}
	}

	// a weapon slot that was empty got ammo: redraw the HUD
	public final void onSlotFilled() {
		this.hudDirtyFlags = -1;
	}

	// grenades and the vehicle cannon do half damage against the bosses
	public final boolean isHalfDamageStage(int n) {
		return this.isBossStage(n);
	}

	/**
	 * True for every level from 0 to rankLevel, so -1 gives false for every n from 0 up.
	 */
	public final boolean hasUpgrade(int n) {
		return n <= this.rankLevel;
	}

	/**
	 * Sums the best grade of each stage and checks it against the threshold of the next rank;
	 * rankLevel 6 is the top. Example: rankCounts {5, 4, 0, 0} sum to 9, so promotion needs
	 * speedLevels[rankLevel + 1] <= 9.
	 */
	public final boolean canPromote() {
		int i;
		int n = 0;
		for (i = 0; i < 4; ++i) {
			n += this.rankCounts[i];
		}
		return this.rankLevel < 6 && this.speedLevels[this.rankLevel + 1] <= n;
	}

	/**
	 * Uses the same sum as canPromote but may climb several ranks in one call, stopping at the
	 * first threshold above the sum or at rank 6; paintResultScreen lists the same range of ranks.
	 */
	public final void promoteRank() {
		int i;
		int n = 0;
		for (i = 0; i < 4; ++i) {
			n += this.rankCounts[i];
		}
		for (i = this.rankLevel + 1; i < 7 && this.speedLevels[i] <= n; ++i) {
			this.rankLevel = i;
		}
	}

	/**
	 * Empties all five slots, gives slot 0 the value -1, then gives the slot picked by resolveMode
	 * the amount from PlayerState.slotDelay and leaves power-up off.
	 */
	public final void resetLoadout() {
		int i;
		for (i = 0; i < 5; ++i) {
			this.slotAmmo[i] = 0;
		}
		this.slotAmmo[0] = -1;
		this.selectedSlot = this.resolveMode();
		// Runs after the slot 0 assignment, so when resolveMode returns 0 slot 0 ends up with the
		// slotDelay amount.
		this.slotAmmo[this.selectedSlot] = PlayerState.slotDelay(this.selectedSlot);
		this.setPowerUp(false);
	}

	/**
	 * Packs the loadout into cooldowns: indices 0 to 4 slot ammo, 5 shotTimer (only when bl is
	 * true), 6 selected slot, 7 power-up flag, 8 bombs, 9 secondaryEnergy. restoreLoadout reads
	 * the same layout at the start of the next sub-stage.
	 */
	public final void saveLoadout(boolean bl) {
		int i;
		this.cooldowns[7] = this.isPowerUp() ? 1 : 0;
		if (bl) {
			this.cooldowns[5] = this.shotTimer;
		}
		this.cooldowns[6] = this.selectedSlot;
		this.cooldowns[8] = this.bombs;
		this.cooldowns[9] = this.secondaryEnergy;
		for (i = 0; i < 5; ++i) {
			this.cooldowns[i] = this.slotAmmo[i];
		}
	}

	/**
	 * Reverses saveLoadout; secondaryEnergy comes back only while power-up is on.
	 */
	public final void restoreLoadout() {
		int i;
		this.setPowerUp(this.cooldowns[7] != 0);
		this.shotTimer = this.cooldowns[5];
		this.selectedSlot = this.cooldowns[6];
		this.bombs = this.cooldowns[8];
		if (this.isPowerUp()) {
			this.secondaryEnergy = this.cooldowns[9];
		}
		for (i = 0; i < 5; ++i) {
			this.slotAmmo[i] = this.cooldowns[i];
			// Slot 0 and empty slots are skipped; switchCount goes up once for every other slot
			// holding ammo.
			if (i == 0 || this.slotAmmo[i] <= 0) continue;
			++this.switchCount;
		}
	}

	/**
	 * drainDelta is what is still to move, drainRate the whole difference at the start, drainBase
	 * the score at the start.
	 */
	private int drainDelta;

	private int drainRate;

	private int drainBase;

	/**
	 * Sets up drainScore to carry the score to n, with n clamped at 0. After a continue,
	 * beginScoreDrain(0) with a score of 5000 gives drainDelta and drainRate 5000 and drainBase
	 * 5000.
	 */
	private void beginScoreDrain(int n) {
		if (n < 0) {
			n = 0;
		}
		this.drainDelta = this.score - n;
		this.drainRate = this.drainDelta;
		this.drainBase = this.score;
	}

	/**
	 * Moves the score by n * drainRate / 1000 per call, so the full change takes about 1000 time
	 * units whatever its size. With drainRate 5000 and n 50 each call takes off 250. An overshoot
	 * snaps the score to drainBase - drainRate, the target.
	 */
	private void drainScore(int n) {
		int n2 = n * this.drainRate / 1000;
		if (this.drainDelta > 0) {
			this.drainDelta -= n2;
			this.score -= n2;
			if (this.drainDelta < 0) {
				this.drainDelta = 0;
				this.score = this.drainBase - this.drainRate;
			}
		}
		// Runs when the target lies above the score, where drainDelta is negative.
		if (this.drainDelta < 0) {
			this.drainDelta += n2;
			this.score += n2;
			if (this.drainDelta > 0) {
				this.drainDelta = 0;
				this.score = this.drainBase - this.drainRate;
			}
		}
	}

	/**
	 * Advances the current state by the elapsed time n. State 1 is play, 5 and 6 the level and
	 * campaign results, 7 promotion and score, 8 the completion screen, 9 the continue prompt.
	 */
	public final void updateLogic(int n) {
		switch (this.stageState) {
			case 1: {
				this.frameTime += this.getFrameDelay();
				this.updateTouchDirection();
				// In training this key skips the intro; source is cleared and the HUD redrawn so
				// the hint text goes away.
				if (this.gfx.trainingMode && this.isKeyHit(2097152)) {
					this.finishIntro();
					this.gfx.introPending = false;
					this.source = null;
					this.hudDirtyFlags = -1;
				}
				// This key, only when the other one is not hit in the same frame, opens screen 8
				// through refreshHud.
				if (this.isKeyHit(4194304) && !this.isKeyHit(2097152)) {
					this.refreshHud(false);
				}
				if (this.isKeyHit(2097152)) {
					this.cycleSlot(true);
				}
				this.drainScore(n);
				++this.blinkTicks;
				this.updateSprites();
				// Power-up switches the scroll source from tick to step, and normal motion runs
				// only without it.
				if (!this.isPowerUp()) {
					this.scrollBy(this.tick(n, false));
					this.updateMotion(n);
				} else {
					this.scrollBy(this.step(n, false));
				}
				if (!this.gfx.isPowerUp()) {
					this.refreshFrame();
				} else {
					this.updateRect();
					this.computeBounds();
				}
				if (this.canBoard()) {
					this.boardVehicle();
				} else if (!this.isPowerUp()) {
					this.updateBoardHint();
				}
				this.updateEvent(n);
				this.updateSpawns();
				if (this.isBossStage(this.progress2)) {
					this.updateBoss(n);
				}
				this.updateMissiles(n);
				this.updateCoins(n);
				this.updateEnemies(n);
				this.checkCollisions(n, n);
				this.movePlayerBullets(n, n);
				this.trimBullets();
				// ParticleSystem.tickAll reports pending work; the level may end only after it
				// returns false.
				boolean busy = ParticleSystem.tickAll(n);
				this.updateParticles(n);
				// A message shown with wait set ends the level when it finishes while exitingLevel
				// is set.
				if (this.tickMessage(n) && this.exitingLevel) {
					this.atEdge = true;
				}
				this.advanceIdle(n);
				this.tickHints(n);
				// Respawn handling that reports true sends play to the continue prompt and skips
				// the rest of this update.
				if (this.tickRespawn(n)) {
					this.setStageState(9);
					return;
				}
				if (!this.atEdge || busy) {
					return;
				}
				// Leaving a stop in power-up when the next stop is a boss stop and isBlocked() is
				// true turns power-up off first; without finishing set, mode2 becomes 1 and
				// flagged is set.
				if (this.gfx.isPowerUp() && this.isBossStage(this.progress2 + 1) && BattleStage.isBlocked()) {
					if (!this.gfx.finishing) {
						this.gfx.setMode2(1);
						this.gfx.flagged = true;
					}
					this.gfx.setPowerUp(false);
				}
				// Saves the loadout, shotTimer included, before state 4 so that the next sub-stage
				// can restore it; atEdge is cleared so state 4 runs once.
				this.saveLoadout(true);
				this.atEdge = false;
				this.setStageState(4);
				return;
			}
			// Results after a level outside the campaign: the bars count up, and the key leaves to
			// screen 4.
			case 5: {
				this.tickRankBars(false, n);
				if (this.isKeyHit(2113568)) {
					ScreenMath.collectGarbage();
					this.gfx.setScreen(4);
				}
				return;
			}
			// Campaign results: the key goes to screen 2 when isUpgradeBlocked, to state 7 when
			// there is a score or a promotion, to the completion screen once after the last stop,
			// and otherwise to screen 5.
			case 6: {
				this.tickRankBars(true, n);
				if (this.isKeyHit(2113568)) {
					ScreenMath.collectGarbage();
					if (this.isUpgradeBlocked()) {
						this.gfx.setScreen(2);
						return;
					}
					this.computeRoundScore();
					if (this.hasRoundScore() || this.canPromote()) {
						this.setStageState(7);
						return;
					}
					if (this.progress2 == 15 && !this.finalStageShown) {
						this.setStageState(8);
						this.finalStageShown = true;
						return;
					}
					this.gfx.setScreen(5);
				}
				return;
			}
			// Promotion is applied only when leaving this screen, so paintResultScreen still lists
			// the ranks about to be gained.
			case 7: {
				if (this.isKeyHit(2113568)) {
					this.promoteRank();
					if (this.progress2 == 15 && !this.finalStageShown) {
						this.setStageState(8);
						this.finalStageShown = true;
						return;
					}
					this.setStageState(13);
				}
				return;
			}
			case 8: {
				if (this.isKeyHit(2113568)) {
					this.setStageState(13);
				}
				return;
			}
			// Entering state 9 starts a 500 countdown; choices are acted on only once setTimerTick
			// reports the timer idle. Continue increments tick, resets the shot timer, drains the
			// score to 0 and resumes play; giving up goes to screen 2.
			case 9: {
				if (!this.setTimerTick(n)) {
					if (this.continueChoice == 1) {
						this.tick++;
						this.continueChoice = -1;
						this.finished = false;
						this.resetShotTimer();
						this.beginScoreDrain(0);
						this.setStageState(1);
					}
					if (this.continueChoice == 0) {
						this.continueChoice = -1;
						this.gfx.setScreen(2);
					}
				}
				// A choice is taken only while none is pending and starts the timer counting up,
				// which slides the HUD back before the choice applies.
				if (this.isKeyHit(2097152) && this.continueChoice == -1) {
					this.setTimerMode(1);
					this.continueChoice = 1;
				}
				if (this.isKeyHit(4194304) && this.continueChoice == -1) {
					this.setTimerMode(1);
					this.continueChoice = 0;
				}
				return;
			}
			default:
				return;
		}
	}

	/**
	 * States 0, 2, 3 and 4 only pass through, and 10 to 13 draw nothing here.
	 */
	public final void paintScreen(Graphics graphics) {
		switch (this.stageState) {
			case 1: {
				this.paintStage(graphics, true);
				return;
			}
			case 5: {
				this.paintResults(graphics, false);
				return;
			}
			case 6: {
				this.paintResults(graphics, true);
				return;
			}
			case 7: {
				this.paintResultScreen(graphics);
				break;
			}
			case 8: {
				this.paintCompletionScreen(graphics);
				return;
			}
			case 9: {
				this.paintContinueScreen(graphics);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Play area drawing: the context is shifted by (rounds, comboCount) and clipped to the 240 by
	 * 224 view below the top HUD bar, then layers go back to front. After shifting back, black
	 * bars fill the canvas left and right of the view. bl is false on the continue screen, which
	 * leaves out the touch controls and the hint panel.
	 */
	private final void paintStage(Graphics graphics, boolean bl) {
		graphics.setColor(0);
		graphics.translate(this.rounds, this.comboCount);
		graphics.setClip(0, this.hudLayout[0], 240, 224 - this.hudLayout[0]);
		this.drawBackground(graphics);
		this.drawSprites(graphics, 2);
		this.drawMissiles(graphics);
		if (this.isBossStage(this.progress2)) {
			this.renderMode(graphics);
		}
		this.drawEnemies(graphics);
		this.paintSelf(graphics);
		// Runs only without power-up.
		if (!this.isPowerUp()) {
			this.draw(graphics);
		}
		this.drawCoins(graphics);
		this.drawBullets(graphics);
		ParticleSystem.drawAll(graphics);
		this.paintEffects(graphics);
		this.renderOverlay(graphics);
		this.drawParticles(graphics);
		this.drawSprites(graphics, 3);
		if (this.isFlashing()) {
			this.drawFlash(graphics);
		}
		this.paintMessage(graphics);
		// The HUD and hints are drawn in canvas coordinates, so the shift has to be undone first.
		graphics.translate(-this.rounds, -this.comboCount);
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		graphics.setColor(0);
		int n = this.rounds + 240;
		graphics.fillRect(n, 0, this.canvasWidth - n, this.canvasHeight);
		graphics.fillRect(0, 0, this.rounds, this.canvasHeight);
		this.paintWithHud(graphics, bl);
		if (bl) {
			this.drawHud(graphics, this.source, this.wrapped);
		}
		this.paintHints(graphics);
	}

	/**
	 * A new message is ignored while one is showing; it starts with messageTimer at 1 and all
	 * characters still to scroll in.
	 */
	public final void showText(char[] text, boolean wait) {
		if (!this.isMessageActive()) {
			this.messageTimer = 1;
			this.messageText = text;
			this.messageWait = wait;
			this.messageScrollX = 0;
			this.charIndex = 0;
		}
	}

	/**
	 * Scrolls the message in one character at a time. The leading character moves right; when it
	 * reaches the end of the settled text at startX + shownWidth it settles, and the scroll
	 * position moves back by the width of "M ". Example: a 100 px message starts at 120 - 50 = 70,
	 * centred in the 240 px view.
	 */
	private final boolean tickMessage(int n) {
		if (!this.isMessageActive()) {
			return false;
		}
		int charStep = TextBuffer.measureWidth("M ".toCharArray());
		int textWidth = TextBuffer.measureWidth(this.messageText);
		int shownWidth = TextBuffer.measureWidth(this.messageText, 0, this.charIndex);
		int startX = 120 - textWidth / 2;
		this.messageScrollX += ScreenMath.multiplyFixed(ScreenMath.toFixed(65536), n);
		int scrollPx = FixedMath.toInt(this.messageScrollX);
		if (this.charIndex < this.messageText.length) {
			if (scrollPx >= startX + shownWidth) {
				++this.charIndex;
				this.messageScrollX -= FixedMath.fromInt(charStep);
			}
		} else {
			// Counts only after every character has settled; the message lasts until this exceeds
			// 24.
			++this.messageTimer;
		}
		if (this.messageTimer > 24) {
			this.messageTimer = 0;
			return this.messageWait;
		}
		return false;
	}

	public final void clearMessage() {
		this.messageTimer = 0;
	}

	public final boolean isMessageActive() {
		return this.messageTimer > 0;
	}

	/**
	 * Settled characters are drawn from startX; each remaining character i trails the leader by i
	 * * charStep, so the unsettled text slides in as a line from the left.
	 */
	private final void paintMessage(Graphics graphics) {
		if (!this.isMessageActive()) {
			return;
		}
		int charStep = TextBuffer.measureWidth("M ".toCharArray());
		int startX = 120 - TextBuffer.measureWidth(this.messageText) / 2;
		int scrollPx = FixedMath.toInt(this.messageScrollX);
		// Once all characters have settled the message blinks, hidden whenever messageTimer % 8 is
		// below 4.
		if (this.messageTimer > 1 && this.messageTimer % 8 < 4) {
			return;
		}
		TextBuffer.drawCharsAligned(graphics, this.messageText, 0, this.charIndex, startX, 112, 0);
		for (int i = 0; this.charIndex + i < this.messageText.length; ++i) {
			int charPos = this.charIndex + i;
			TextBuffer.drawCharsAligned(graphics, this.messageText, charPos, 1, scrollPx - i * charStep, 112, 0);
		}
	}

	/**
	 * bl true fills the bars from the campaign totals with the grade stars as bar 4; false uses
	 * the counters of the level just played and leaves bar 4 at 0. Bar order: 0 damageDealt or
	 * lowMisses, 1 bonusGained or goodHits, 2 shotsHit or specialCount, 3 hitsOnTarget or
	 * usesCount.
	 */
	public final void initRankBars(boolean bl) {
		this.rankTicks = 0L;
		this.rankDisplay = new int[5];
		this.rankTargets = new int[5];
		this.rankDisplay[0] = 0;
		this.rankTargets[0] = bl ? this.damageDealt : this.lowMisses;
		this.rankDisplay[1] = 0;
		this.rankTargets[1] = bl ? this.bonusGained : this.goodHits;
		this.rankDisplay[2] = 0;
		this.rankTargets[2] = bl ? this.shotsHit : this.specialCount;
		this.rankDisplay[3] = 0;
		this.rankTargets[3] = bl ? this.hitsOnTarget : this.usesCount;
		this.rankDisplay[4] = 0;
		this.rankTargets[4] = bl ? (int) this.rankGrade : 0;
		this.rankLocked = false;
		this.rankTickMark = 0L;
	}

	/**
	 * Counts up the first unfinished bar only, one step every 1000 / target time units, so each
	 * bar takes about 1000 units. Example: target 20 gives 50 per step; with n 100 the bar jumps
	 * by 100 / 50 + 1 = 3, capped at the target. A bar whose target is 0 is never entered.
	 */
	public final void tickRankBars(boolean bl, int n) {
		this.rankTicks += n;
		for (int i = 0; i < 5; ++i) {
			if (this.rankDisplay[i] < this.rankTargets[i]) {
				int n2 = 1000 / this.rankTargets[i];
				if (this.rankTicks - this.rankTickMark >= n2) {
					this.rankTickMark = this.rankTicks;
					// On the stars bar of the campaign screen, the first due step pays the 100000
					// bonus instead of adding a star whenever flagged differs from rankLocked.
					if (bl && i == 4 && this.rankLocked != this.flagged) {
						this.rankLocked = this.flagged;
						this.scoreTotal += 100000;
						return;
					}
					if (n2 < n) {
						this.rankDisplay[i] += n / n2 + 1;
						this.rankDisplay[i] = this.rankDisplay[i] > this.rankTargets[i] ? this.rankTargets[i] : this.rankDisplay[i];
					} else {
						++this.rankDisplay[i];
					}
					// Every step of bar 2 adds 10000 to the campaign score (bl true) or to the
					// level score.
					if (i == 2) {
						if (bl) {
							this.scoreTotal += 10000;
						} else {
							this.score += 10000;
						}
					}
					if (this.soundUrls[8] != "") {
						this.playSound(8, 1);
					}
				}
				return;
			}
		}
		// When all bars are full and the bonus is still unpaid, it is paid after a pause of more
		// than 1000 units.
		if (bl && this.rankLocked != this.flagged && this.rankTicks - this.rankTickMark > 1000L) {
			this.rankTickMark = this.rankTicks;
			this.rankLocked = this.flagged;
			this.scoreTotal += 100000;
		}
	}

	/**
	 * Draws the result panel: two rows of two icon counters, the rank row with its badge, the
	 * grade stars (campaign only) and the score. Row heights come from icon entries in sheets 32
	 * and 30, falling back to text height plus line spacing when a sheet is missing.
	 */
	public final void paintResults(Graphics graphics, boolean bl) {
		int textHeight = this.textFont().getLineHeight();
		int valueHeight = this.valueFont().getLineHeight();
		int height = this.canvasHeight;
		int width = this.canvasWidth;
		this.gfx.paintBackground(graphics);
		char[][] hintText = new char[1][];
		hintText[0] = DialogHelper.getText(bl ? 131251 : 131252);
		int top = 0 + this.gfx.paintLabelLines(graphics, 0, hintText, 0, false, false);
		// drawHud returns the height it used at the bottom, which is taken from the room left for
		// the panel.
		int available = height - top - this.drawHud(graphics, this.source, this.wrapped);
		int panelY = top + this.spacing;
		int panelHeight = available - 2 * this.spacing;
		int badgeHeight = 0;
		int scoreRow = valueHeight + this.lineSpacing;
		int rankRow = bl ? scoreRow : 0;
		int[] icon3 = Rect.create();
		int[] icon1 = Rect.create();
		int[] icon0 = Rect.create();
		int[] icon2 = Rect.create();
		int[] icon5 = Rect.create();
		int[] hudIcon = Rect.create();
		int icon3Height;
		if (this.spriteSheets[32] != null) {
			this.spriteSheets[32].getEntry(3, icon3);
			icon3Height = icon3[3] + this.spacing;
		} else {
			icon3Height = textHeight + this.lineSpacing;
		}
		int icon1Height;
		if (this.spriteSheets[32] != null) {
			this.spriteSheets[32].getEntry(1, icon1);
			icon1Height = icon1[3] + this.spacing;
		} else {
			icon1Height = textHeight + this.lineSpacing;
		}
		int icon0Height;
		if (this.spriteSheets[32] != null) {
			this.spriteSheets[32].getEntry(0, icon0);
			icon0Height = icon0[3] + this.spacing;
		} else {
			icon0Height = textHeight + this.lineSpacing;
		}
		int rankHeight = 0;
		if (bl) {
			if (this.spriteSheets[32] != null) {
				this.spriteSheets[32].getEntry(2, icon2);
				rankHeight = icon2[3] + this.spacing;
				this.spriteSheets[32].getEntry(5, icon5);
				badgeHeight = icon5[3] + this.spacing;
			} else {
				rankHeight = textHeight + this.lineSpacing;
			}
		}
		int hudIconHeight;
		if (this.spriteSheets[30] != null) {
			this.spriteSheets[30].getEntry(15, hudIcon);
			hudIconHeight = hudIcon[3] + this.spacing;
		} else {
			hudIconHeight = textHeight + this.lineSpacing;
		}
		// Each icon row takes the taller of its two icons; 4 more px allow for the frame border.
		int total = scoreRow + rankRow + (icon1Height > icon0Height ? icon1Height : icon0Height)
				+ (icon3Height > hudIconHeight ? icon3Height : hudIconHeight) + rankHeight;
		total += 4;
		boolean fits = true;
		if (total > panelHeight) {
			// not enough room: the rank row shows only the wrapped text
			fits = false;
			int withoutRank = total - rankHeight;
			// The rank text is wrapped next to the badge, and the row takes the taller of the text
			// lines and the badge.
			int textWidth = width - 2 * this.panelMargin - icon5[2];
			char[][] lines = DialogHelper.buildLines(this.valueFont(), DialogHelper.getText(89), textWidth, null);
			rankHeight = lines.length * valueHeight > badgeHeight ? lines.length * valueHeight : badgeHeight;
			total = withoutRank + rankHeight;
		}
		int panelX = 0 + this.panelMargin;
		int panelWidth = width - 2 * this.panelMargin;
		int rows = 0;
		if (icon1Height != 0 || icon3Height != 0) {
			++rows;
		}
		if (icon0Height != 0 || hudIconHeight != 0) {
			++rows;
		}
		if (rankHeight != 0) {
			++rows;
		}
		// Spare height is shared among the rows, at most 2 * spacing each, and any rest centres
		// the panel. Example: panelHeight 200, total 140, 3 rows and spacing 6 cap the gap at 12,
		// move panelY down by (200 - 140 - 36) / 2 = 12 and give panelHeight 176.
		int gap = total > panelHeight ? 0 : (panelHeight - total) / rows;
		if (gap > 2 * this.spacing) {
			gap = 2 * this.spacing;
			panelY += (panelHeight - total - rows * gap) / 2;
			panelHeight = total + rows * gap;
		}
		int lineX = panelX;
		int lineY = panelY;
		// Lines sit 2 px inside the frame, and the inner width and height shrink by 4 to match.
		lineX += 2;
		lineY += 2;
		panelWidth -= 4;
		panelHeight -= 4;
		graphics.setColor(11976694);
		int row0Height = icon0Height + gap;
		int row1Height = icon1Height + gap;
		int firstRow = row0Height > row1Height ? row0Height : row1Height;
		// The horizontal line closes the first row and the vertical line splits it into two cells.
		graphics.drawLine(lineX, lineY + firstRow, lineX + panelWidth, lineY + firstRow);
		graphics.drawLine(lineX + panelWidth / 2, lineY, lineX + panelWidth / 2, lineY + firstRow);
		int secondTop = lineY + firstRow;
		int row3Height = icon3Height + gap;
		int hudRowHeight = hudIconHeight + gap;
		int secondRow = row3Height > hudRowHeight ? row3Height : hudRowHeight;
		graphics.drawLine(lineX, secondTop + secondRow, lineX + panelWidth, secondTop + secondRow);
		if (this.spriteSheets[30] != null) {
			graphics.drawLine(lineX + panelWidth / 2, secondTop, lineX + panelWidth / 2, secondTop + secondRow);
		}
		int lineBottom = secondTop + secondRow;
		this.gfx.paintRoundedFrame(graphics, panelX, panelY, panelWidth + 4, panelHeight + 4);
		if (bl) {
			rankHeight += gap;
			graphics.drawLine(lineX, lineBottom + rankHeight, lineX + panelWidth, lineBottom + rankHeight);
			lineBottom += rankHeight;
		}
		graphics.drawLine(lineX, lineBottom + rankRow, lineX + panelWidth, lineBottom + rankRow);
		int contentX = panelX + 2;
		int contentY = panelY + 2;
		String timesPrefix = "x ";
		// Each counter is the icon at the left of its half and a two-digit count right-aligned at
		// the half's right edge, with "x " right-aligned just before it; zeroPad turns 7 into
		// "07".
		int icon0X = contentX + icon0[0] + this.panelMargin;
		int icon0Y = contentY + icon0[1] + (firstRow - icon0[3]) / 2;
		this.spriteSheets[32].paint(graphics, 0, -1, icon0X, icon0Y, 0);
		int count0X = contentX + panelWidth / 2 - this.panelMargin;
		int count0Y = contentY + firstRow / 2;
		String countText = zeroPad("", this.rankDisplay[0], 2);
		this.valueFont().drawString(graphics, countText, count0X, count0Y, Graphics.RIGHT | Graphics.VCENTER);
		int prefix0X = count0X - this.valueFont().measureWidth(countText.toCharArray());
		this.textFont().drawString(graphics, timesPrefix, prefix0X, count0Y, Graphics.RIGHT | Graphics.VCENTER);
		int icon1X = contentX + icon1[0] + panelWidth / 2 + this.panelMargin;
		int icon1Y = contentY + icon1[1] + (firstRow - icon1[3]) / 2;
		this.spriteSheets[32].paint(graphics, 1, -1, icon1X, icon1Y, 0);
		int count1X = contentX + panelWidth - this.panelMargin;
		int count1Y = contentY + firstRow / 2;
		countText = zeroPad("", this.rankDisplay[1], 2);
		this.valueFont().drawString(graphics, countText, count1X, count1Y, Graphics.RIGHT | Graphics.VCENTER);
		int labelX = count1X - this.valueFont().measureWidth(countText.toCharArray());
		this.textFont().drawString(graphics, timesPrefix, labelX, count1Y, Graphics.RIGHT | Graphics.VCENTER);
		int rowY = contentY + firstRow;
		// The second row appears only when the HUD sheet is loaded, because its right icon comes
		// from sheet 30.
		if (this.spriteSheets[30] != null) {
			int icon3X = contentX + icon3[0] + this.panelMargin;
			int icon3Y = rowY + icon3[1] + (secondRow - icon3[3]) / 2;
			this.spriteSheets[32].paint(graphics, 3, -1, icon3X, icon3Y, 0);
			int count2X = contentX + panelWidth / 2 - this.panelMargin;
			int count2Y = rowY + secondRow / 2;
			countText = zeroPad("", this.rankDisplay[2], 2);
			this.valueFont().drawString(graphics, countText, count2X, count2Y, Graphics.RIGHT | Graphics.VCENTER);
			int prefix2X = count2X - this.valueFont().measureWidth(countText.toCharArray());
			this.textFont().drawString(graphics, timesPrefix, prefix2X, count2Y, Graphics.RIGHT | Graphics.VCENTER);
			int hudIconX = contentX + panelWidth / 2 + this.panelMargin;
			int hudIconY = rowY + (secondRow - hudIcon[3]) / 2;
			this.spriteSheets[30].paint(graphics, 15, -1, hudIconX, hudIconY, 0);
			int count3X = contentX + panelWidth - this.panelMargin;
			int count3Y = rowY + secondRow / 2;
			countText = zeroPad("", this.rankDisplay[3], 2);
			this.valueFont().drawString(graphics, countText, count3X, count3Y, Graphics.RIGHT | Graphics.VCENTER);
			labelX = count3X - this.valueFont().measureWidth(countText.toCharArray());
			this.textFont().drawString(graphics, timesPrefix, labelX, count3Y, Graphics.RIGHT | Graphics.VCENTER);
			rowY += secondRow;
		}
		if (bl) {
			int rowHeight = rankHeight;
			if (fits) {
				labelX = contentX + icon2[0] + this.panelMargin;
				int iconY = rowY + icon2[1] + (rowHeight - icon2[3]) / 2;
				this.spriteSheets[32].paint(graphics, 2, -1, labelX, iconY, 0);
			}
			int centerY = rowY + rowHeight / 2;
			// The rank text leaves room for the badge at the right and, when the row fits, the
			// rank icon at the left; its lines are stacked around the row centre.
			int textWidth = panelWidth - 2 * this.panelMargin - (fits ? icon2[2] : 0) - icon5[2];
			char[][] rankLines = DialogHelper.buildLines(this.valueFont(), DialogHelper.getText(89), textWidth, null);
			int textX = fits ? labelX + (icon2[2] + textWidth / 2) : contentX + this.panelMargin + textWidth / 2;
			int textY = centerY - (rankLines.length - 1) * valueHeight / 2;
			for (int i = 0; i < rankLines.length; ++i) {
				if (i > 0) {
					textY += valueHeight;
				}
				this.valueFont().drawChars(graphics, rankLines[i], textX, textY, Graphics.HCENTER | Graphics.VCENTER);
			}
			int badgeX = contentX + panelWidth - this.panelMargin - icon5[2];
			int badgeY = rowY + rowHeight / 2 - icon5[3] / 2 + 0;
			// Badge frame 5 once the bonus has been paid, frame 4 before.
			if (this.rankLocked) {
				this.spriteSheets[32].paint(graphics, 5, -1, badgeX, badgeY, 0);
			} else {
				this.spriteSheets[32].paint(graphics, 4, -1, badgeX, badgeY, 0);
			}
			rowY += rowHeight;
		}
		int scoreTop;
		if (bl) {
			int gradeLabelX = contentX + this.panelMargin;
			int gradeLabelY = rowY + rankRow / 2;
			this.titleFont().drawChars(graphics, DialogHelper.getText(131262), gradeLabelX, gradeLabelY, Graphics.LEFT | Graphics.VCENTER);
			int starsX = contentX + panelWidth - this.panelMargin;
			int starsY = rowY + rankRow / 2;
			this.gfx.paintStars(graphics, this.rankDisplay[4], starsX, starsY, Graphics.RIGHT | Graphics.VCENTER);
			scoreTop = rowY + (rankRow + this.lineSpacing);
		} else {
			scoreTop = rowY + this.lineSpacing;
		}
		int scoreLabelX = contentX + this.panelMargin;
		int scoreLabelY = scoreTop + scoreRow / 2;
		this.titleFont().drawChars(graphics, DialogHelper.getText(131261), scoreLabelX, scoreLabelY, Graphics.LEFT | Graphics.VCENTER);
		int scoreX = contentX + panelWidth - this.panelMargin;
		int scoreY = scoreTop + scoreRow / 2;
		// The campaign screen shows the campaign total, the level screen the level score.
		int shownScore = bl ? this.scoreTotal : this.score;
		this.valueFont().drawChars(graphics, new StringBuffer().append("").append(shownScore).toString().toCharArray(), scoreX, scoreY, Graphics.RIGHT | Graphics.VCENTER);
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
	}

	/**
	 * Prepends zeros until the digits reach width; longer numbers stay as they are, and a minus
	 * sign counts toward the width. Example: zeroPad("", 7, 3) gives "007".
	 */
	public static String zeroPad(String prefix, int value, int width) {
		String digits = new StringBuffer().append("").append(value).toString();
		for (int length = digits.length(); length < width; ++length) {
			digits = new StringBuffer().append('0').append(digits).toString();
		}
		return new StringBuffer().append(prefix).append(digits).toString();
	}

	/**
	 * Mode 0 starts at 500 to count down and mode 1 at 0 to count up; any other value keeps
	 * timerMs.
	 */
	public final void setTimerMode(int n) {
		this.timerMode = n;
		if (n == 0) {
			this.timerMs = 500L;
		}
		if (n == 1) {
			this.timerMs = 0L;
		}
	}

	/**
	 * True on every call where a timer was running, including the call that finishes it; false
	 * when idle. Example: mode 1 at 450 with n 80 clamps to 500, goes idle and still returns true.
	 */
	public final boolean setTimerTick(int n) {
		if (this.timerMode == 1) {
			if (this.timerMs + n < 500L) {
				this.timerMs += n;
			} else {
				this.timerMs = 500L;
				this.timerMode = -1;
			}
			return true;
		}
		if (this.timerMode == 0) {
			if (this.timerMs - n > 0L) {
				this.timerMs -= n;
			} else {
				this.timerMs = 0L;
				this.timerMode = -1;
			}
			return true;
		}
		return false;
	}

	/**
	 * Scales n2 by timerMs / 500. With n2 45 this gives 45 at 500 and 0 at 0, so the HUD on the
	 * continue screen slides up while the timer counts down and back while it counts up.
	 */
	public final int lerpTimer(int n, int n2) {
		return n + (int) (n2 * this.timerMs) / 500;
	}

	/**
	 * Shows the frozen play area without touch controls, shades the area below the view, and puts
	 * the continue prompt in a frame from imageSets[0] or in a drawn rounded frame when that set
	 * is missing.
	 */
	public final void paintContinueScreen(Graphics graphics) {
		this.paintStage(graphics, false);
		int shadeTop = this.comboCount + 224;
		graphics.setColor(1578249);
		graphics.fillRect(0, shadeTop, this.canvasWidth, this.canvasHeight - shadeTop);
		this.gfx.paintLabelLines(graphics, 0, null, 0, false, false);
		this.drawHudAt(graphics, 0, this.lerpTimer(0, 45), this.source, this.wrapped);
		int textWidth = this.canvasWidth - 2 * this.panelMargin;
		char[][] lines = DialogHelper.buildLines(this.textFont(), DialogHelper.getText(131257), textWidth, null);
		int headerHeight = ScreenMath.toFixed(24);
		if (this.gfx.imageSets[0] != null) {
			int[] frameRect = Rect.create();
			TiledLayer layer = this.gfx.imageSets[0];
			layer.getEntry(9, frameRect);
			layer.paint(graphics, 9, -1, this.canvasWidth / 2 - frameRect[2] / 2, this.canvasHeight / 2 - frameRect[3] / 2, 0);
		} else {
			int frameX = this.gfx.rounds + this.panelMargin;
			int frameWidth = 240 - 2 * this.panelMargin;
			int frameY = this.gfx.comboCount + headerHeight + this.spacing + 0;
			int frameHeight = 224 - headerHeight - 2 * this.spacing - this.gfx.getSoftKeyBarHeight() - 0;
			this.gfx.paintRoundedFrame(graphics, frameX, frameY, frameWidth, frameHeight);
		}
		for (int i = 0; i < lines.length; ++i) {
			this.valueFont().drawChars(graphics, lines[i], this.canvasWidth / 2, this.canvasHeight / 2 + 0, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Puts a title block and a body block in one frame, centred in the height left between the
	 * header and the bottom HUD.
	 */
	public final void paintCompletionScreen(Graphics graphics) {
		int height = this.canvasHeight;
		int lineHeight = this.textFont().getLineHeight();
		this.gfx.paintBackground(graphics);
		char[][] hintText = new char[1][];
		hintText[0] = DialogHelper.getText(131258);
		int top = 0 + this.gfx.paintLabelLines(graphics, 0, hintText, 0, false, false);
		int areaTop = top + this.spacing;
		int areaHeight = height - areaTop;
		int available = areaHeight - this.drawHud(graphics, this.source, this.wrapped);
		int panelWidth = this.canvasWidth - 2 * this.panelMargin;
		// Text is wrapped 4 px narrower than the frame to leave room for its border.
		char[][] titleLines = DialogHelper.buildLines(this.textFont(), DialogHelper.getText(131259), panelWidth - 4, null);
		int titleBlockHeight = titleLines.length * lineHeight + 2 + 2 * this.spacing;
		char[][] bodyLines = DialogHelper.buildLines(this.textFont(), DialogHelper.getText(131260), panelWidth - 4, null);
		int panelHeight = titleBlockHeight + (bodyLines.length * lineHeight + 2 * this.spacing);
		int y = areaTop + (available - panelHeight) / 2;
		this.gfx.paintRoundedFrame(graphics, this.panelMargin, y, panelWidth, panelHeight);
		y += 1 + this.lineSpacing;
		for (int i = 0; i < titleLines.length; ++i) {
			this.titleFont().drawChars(graphics, titleLines[i], this.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
		y += 2 * this.spacing;
		for (int i = 0; i < bodyLines.length; ++i) {
			this.textFont().drawChars(graphics, bodyLines[i], this.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
	}

	/**
	 * Draws the promotion panel, listing each rank the current grade sum reaches (name text 65 +
	 * i, description text 72 + i), and the score panel under it. The loop runs at most two passes:
	 * the first measures with descriptions, the second without; a pass that fits draws and ends.
	 */
	public final void paintResultScreen(Graphics graphics) {
		this.gfx.paintBackground(graphics);
		int height = this.canvasHeight;
		char[][] hintText = new char[1][];
		hintText[0] = DialogHelper.getText(131254);
		int top = 0 + this.gfx.paintLabelLines(graphics, 0, hintText, 0, false, false);
		int areaTop = top + this.spacing;
		int areaHeight = height - areaTop;
		int available = areaHeight - this.drawHud(graphics, this.source, this.wrapped);
		boolean details = true;
		int panelWidth = this.canvasWidth - 2 * this.panelMargin;
		int panelX = this.panelMargin;
		TextResources.getLanguageCode(DialogHelper.getLanguage());
		char[][] promoteHeader = DialogHelper.buildLines(this.textFont(), DialogHelper.getText(131255), panelWidth, null);
		char[][] scoreHeader = DialogHelper.buildLines(this.textFont(), DialogHelper.getText(131256), panelWidth, null);
		int pass = 0;
		// the second pass drops the rank descriptions when everything does not fit
		while (pass <= 1) {
			int promoteHeight = 0;
			int scoreHeight = 0;
			int rankSum = 0;
			if (this.canPromote()) {
				// The panel height is the border, spacing, the header, then for each rank reached
				// its name, its description when shown, and one spacing.
				int promoteTotal = 4 + 2 * this.spacing + measureTextHeight(this.textFont(), promoteHeader, 0) + this.spacing;
				for (int i = 0; i < 4; ++i) {
					rankSum += this.rankCounts[i];
				}
				for (int i = this.rankLevel + 1; i < 7 && this.speedLevels[i] <= rankSum; ++i) {
					char[][] rankName = DialogHelper.buildLines(this.titleFont(), DialogHelper.getText(65 + i), panelWidth, null);
					int rowBottom = promoteTotal + measureTextHeight(this.titleFont(), rankName, 0);
					if (details) {
						char[][] rankInfo = DialogHelper.buildLines(this.textFont(), DialogHelper.getText(72 + i), panelWidth + 0, null);
						rowBottom += measureTextHeight(this.textFont(), rankInfo, 0);
					}
					promoteTotal = rowBottom + this.spacing;
				}
				promoteHeight = promoteTotal;
			}
			if (this.hasRoundScore()) {
				scoreHeight = 4 + 2 * this.spacing + measureTextHeight(this.textFont(), scoreHeader, 0) + this.spacing + this.valueFont().getLineHeight();
			}
			if (promoteHeight + this.spacing + scoreHeight > available) {
				details = false;
				++pass;
				continue;
			}
			// Spare height is split in three: above the promotion panel, between the panels and
			// below.
			int margin = (available - (promoteHeight + this.spacing + scoreHeight)) / 3;
			int y = areaTop + margin;
			int promoteBottom = y;
			if (this.canPromote()) {
				int frameTop = y + this.gfx.paintRoundedFrame(graphics, panelX, y, panelWidth, promoteHeight);
				promoteBottom += promoteHeight;
				int textTop = frameTop + this.spacing;
				y = drawTextBlock(graphics, this.textFont(), promoteHeader, 0, this.canvasWidth / 2, textTop, Graphics.TOP | Graphics.HCENTER) + this.spacing;
				for (int i = this.rankLevel + 1; i < 7 && this.speedLevels[i] <= rankSum; ++i) {
					char[][] rankName = DialogHelper.buildLines(this.titleFont(), DialogHelper.getText(65 + i), panelWidth, null);
					int rowBottom = drawTextBlock(graphics, this.titleFont(), rankName, 0, this.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
					if (details) {
						char[][] rankInfo = DialogHelper.buildLines(this.textFont(), DialogHelper.getText(72 + i), panelWidth + 0, null);
						rowBottom = drawTextBlock(graphics, this.textFont(), rankInfo, 0, this.canvasWidth / 2, rowBottom, Graphics.TOP | Graphics.HCENTER);
					}
					y = rowBottom + this.spacing;
				}
			}
			int scoreTop = y + margin;
			// The score panel starts at least scaleY(4) below the promotion panel.
			if (scoreTop < promoteBottom + this.scaleY(4)) {
				scoreTop = promoteBottom + this.scaleY(4);
			}
			if (this.hasRoundScore()) {
				this.gfx.paintRoundedFrame(graphics, panelX, scoreTop, panelWidth, scoreHeight);
				++scoreTop;
				int scoreTextTop = scoreTop + this.spacing;
				int valueY = drawTextBlock(graphics, this.textFont(), scoreHeader, 0, this.canvasWidth / 2, scoreTextTop, Graphics.TOP | Graphics.HCENTER);
				this.valueFont().drawString(graphics, new StringBuffer().append("").append(this.roundScore).toString(), this.canvasWidth / 2, valueY, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			break;
		}
	}

	/**
	 * Sizes the HUD from sheet 30. Slots 0 to 7 and 14 belong to the top bar, slots 8 to 13 and 15
	 * to the bottom bar. Each rectangle comes from findInto and is then moved by its group's
	 * anchor, which also goes into indices 4 and 5.
	 */
	public final void layoutHud() {
		int slot;
		for (int i = 0; i < this.hudRects.length; ++i) {
			this.hudRects[i] = new int[7];
		}
		int headerHeight = ScreenMath.toFixed(24);
		int[] rect = this.hitBox;
		for (slot = 0; slot <= 14; ++slot) {
			this.hudRects[slot][6] = 0;
		}
		for (slot = 8; slot <= 13; ++slot) {
			this.hudRects[slot][6] = 1;
		}
		this.hudRects[14][6] = 0;
		this.hudRects[15][6] = 1;
		this.spriteSheets[30].getEntry(0, rect);
		// The top bar is at least as tall as frame 0; the toFixed(24) header height plus
		// comboCount is used when larger.
		int topHeight = Math.max(headerHeight + this.comboCount, rect[3]);
		int topBarHeight = Math.max(topHeight, rect[3]);
		int centerX = this.canvasWidth / 2;
		int topY = Math.max((this.comboCount + headerHeight) / 2 - rect[3] / 2, 0);
		this.spriteSheets[30].getEntry(1, rect);
		int playBottom = this.comboCount + 224;
		int fontHeight = this.gfx.fontWhiteBig.getLineHeight();
		int bottomCenterY = Math.min(this.canvasHeight, (playBottom + (this.canvasHeight - fontHeight)) / 2 + rect[3] / 2);
		int bottomY = playBottom + rect[3];
		this.hudLayout[6] = centerX;
		this.hudLayout[7] = topY;
		this.hudLayout[8] = centerX;
		this.hudLayout[9] = bottomCenterY;
		this.hudLayout[1] = topBarHeight;
		this.hudLayout[0] = topHeight - this.comboCount;
		// Index 9 ends as the bottom of the play area plus the height of frame 1, so bottom bar
		// slots are placed from there.
		this.hudLayout[9] = bottomY;
		for (slot = 0; slot < 16; ++slot) {
			this.spriteSheets[30].findInto(this.hudRects[slot], this.hudRects[slot][6], this.hudFrames[slot]);
			if (this.hudRects[slot][6] == 0) {
				this.hudRects[slot][0] += this.hudLayout[6];
				this.hudRects[slot][1] += this.hudLayout[7];
				this.hudRects[slot][4] = this.hudLayout[6];
				this.hudRects[slot][5] = this.hudLayout[7];
			} else {
				this.hudRects[slot][0] += this.hudLayout[8];
				this.hudRects[slot][1] += this.hudLayout[9];
				this.hudRects[slot][4] = this.hudLayout[8];
				this.hudRects[slot][5] = this.hudLayout[9];
			}
		}
		// Every cache entry becomes -1 so that the next computeHudDirty marks changed slots; a
		// slot whose value is itself -1, such as the bar that is not in use, stays clean.
		for (slot = 0; slot < this.hudCache.length; ++slot) {
			this.hudCache[slot] = -1;
		}
	}

	/**
	 * Compares what each HUD slot would show now with hudCache and returns a mask with bit i set
	 * for each changed slot i. Bars use a 0 to 128 scale; energy 30 of 60 gives 64.
	 */
	public final int computeHudDirty() {
		// With mode2 equal to 1 the HUD shows the campaign total plus the running level score.
		int score = this.mode2 == 1 ? this.scoreTotal + this.score : this.score;
		int scrollPercent = -1;
		int bossPercent = -1;
		// Boss stops fill the boss bar (slot 13) and set the scroll bar to -1; other stops do the
		// reverse, with 128 once the level is being left.
		if (this.isBossStage(this.progress2)) {
			bossPercent = 128 * this.progress / this.progressMax;
		} else {
			scrollPercent = this.exitingLevel ? 128 : 128 * FixedMath.toInt(this.scrollPosX) / (this.mapWidth * 16 - this.canvasWidth);
		}
		int slot;
		int vehicle;
		int bombCount;
		int energy;
		int ammo;
		// In power-up the slots show the vehicle: slot 0, bombs replaced by secondaryEnergy,
		// energy from shots, and ammo -1.
		if (!this.isPowerUp()) {
			slot = this.selectedSlot;
			vehicle = 0;
			bombCount = this.bombs;
			energy = 128 * this.energy / this.maxEnergy;
			ammo = this.slotAmmo[this.selectedSlot];
		} else {
			slot = 0;
			vehicle = 1;
			bombCount = this.secondaryEnergy;
			energy = 128 * this.shots / this.maxShots;
			ammo = -1;
		}
		int dirty = 0;
		// Lives shown are shotTimer - 1, never below 0.
		int lives = Math.max(0, this.gfx.shotTimer - 1);
		if (this.hudCache[0] != lives) {
			this.hudCache[0] = lives;
			dirty = 1;
		}
		if (this.hudCache[1] != energy) {
			this.hudCache[1] = energy;
			dirty |= 2;
		}
		if (this.hudCache[2] != score) {
			this.hudCache[2] = score;
			dirty |= 4;
		}
		if (this.hudCache[3] != slot) {
			this.hudCache[3] = slot;
			dirty |= 8;
		}
		if (this.hudCache[4] != ammo) {
			this.hudCache[4] = ammo;
			dirty |= 0x10;
		}
		if (this.hudCache[5] != vehicle) {
			this.hudCache[5] = vehicle;
			dirty |= 0x20;
		}
		if (this.hudCache[6] != bombCount) {
			this.hudCache[6] = bombCount;
			dirty |= 0x40;
		}
		if (this.hudCache[9] != this.specialCount) {
			this.hudCache[9] = this.specialCount;
			dirty |= 0x200;
		}
		if (this.hudCache[10] != scrollPercent) {
			this.hudCache[10] = scrollPercent;
			dirty |= 0x400;
		}
		if (this.hudCache[13] != bossPercent) {
			this.hudCache[13] = bossPercent;
			dirty |= 0x2000;
		}
		return dirty;
	}

	/**
	 * Draws HUD slots 0 to 13 except 11 and 12. On a partial redraw a slot is skipped unless its
	 * dirty bit is set or energy is low; the slots drawn are first cleared to the bar colour and
	 * get their background frame again. After the slots, the touch regions 42 and 43 of sheet 30
	 * are hit-tested.
	 */
	public final void paintHudLayer(Graphics graphics, TileSet tileSet) {
		for (int slot = 0; slot < 14; ++slot) {
			int[] rect = this.hudRects[slot];
			int value = this.hudCache[slot];
			boolean low = false;
			// Energy below 50 on the 128 scale keeps slot 1 redrawing every frame so that the
			// warning can blink.
			if (slot == 1) {
				low = value < 50;
			}
			if (slot == 11 || slot == 12) continue;
			if (this.hudDirtyFlags != -1) {
				if ((this.hudDirtyFlags & 1 << slot) == 0 && !low) continue;
				this.pushClip(graphics);
				graphics.clipRect(rect[0], rect[1], rect[2], rect[3]);
				graphics.setColor(1578249);
				graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
				if (rect[6] >= 0) {
					tileSet.paint(graphics, rect[6], -1, rect[4], rect[5], 0);
				}
				this.popClip(graphics);
			}
			String valueText = new StringBuffer().append("").append(value).toString();
			int textLength = valueText.length();
			this.hudText = valueText.toCharArray();
			switch (slot) {
				case 1: {
					tileSet.paint(graphics, this.isPowerUp() ? 12 : 9, -1, rect[0], rect[1], 0);
					if (value > 0 && low && this.blinkTicks % 16 > 8) {
						tileSet.paint(graphics, 10, -1, rect[0], rect[1], 0);
					}
					int[] barRect = this.hudRects[14];
					graphics.setColor(1578249);
					// The empty part of the bar is painted over from the right: a 64 px bar at 96
					// of 128 covers 16 px.
					if (value < 128) {
						int emptyWidth = barRect[2] * (128 - value) / 128;
						graphics.fillRect(Rect.getRight(barRect) - emptyWidth, barRect[1], emptyWidth, barRect[3]);
					}
					continue;
				}
				case 2:
					this.scoreFont().drawCharsAligned(graphics, this.hudText, 0, textLength, Rect.getRight(rect), rect[1], Graphics.TOP | Graphics.RIGHT);
					break;
				case 3: {
					// Slot 3 shows the weapon icon frame 14 plus the selected slot.
					tileSet.paint(graphics, 14 + value, -1, rect[0], rect[1], 0);
					continue;
				}
				case 4:
					// Ammo -1 is drawn as the infinity sign.
					if (value == -1) {
						textLength = 1;
						this.hudText[0] = '\u221e';
					}
					// falls through
				default:
					this.titleFont().drawCharsAligned(graphics, this.hudText, 0, textLength, Rect.centerX(rect), rect[1], Graphics.TOP | Graphics.HCENTER);
					break;
				case 5: {
					tileSet.paint(graphics, 11 + value, -1, rect[0], rect[1], 0);
					continue;
				}
				case 7: {
					tileSet.paint(graphics, this.modeIndex == 0 ? 6 : 7, -1, rect[0], rect[1], 0);
					continue;
				}
				case 8:
					continue;
				// One icon per special count, drawn side by side from the slot's rectangle.
				case 9: {
					tileSet.findInto(rect, 1, 36);
					for (int i = 0; i < this.specialCount; ++i) {
						tileSet.paint(graphics, 36, -1, this.hudLayout[8] + rect[0] + i * rect[2], this.hudLayout[9] + rect[1], 0);
					}
					continue;
				}
				// Level progress: frame 37 is the empty bar and frame 38 is clipped to the filled
				// width; the label in slot 11's rectangle is text 83 formatted with the stage and
				// sub-stage counted from 1, or text 131264 in training.
				case 10:
					if (value >= 0 && this.spriteSheets[31] != null) {
						int fillWidth = rect[2] * value / 128;
						tileSet.paint(graphics, 37, -1, rect[0], rect[1], 0);
						this.pushClip(graphics);
						graphics.clipRect(rect[0], rect[1], fillWidth, rect[3]);
						tileSet.paint(graphics, 38, -1, rect[0], rect[1], 0);
						this.popClip(graphics);
						int[] stageLabelRect = this.hudRects[11];
						char[][] stageArgs = new char[2][];
						stageArgs[0] = Integer.toString(this.getStage() + 1).toCharArray();
						stageArgs[1] = Integer.toString(this.getSubStage() + 1).toCharArray();
						this.hudText = DialogHelper.buildLines(this.titleFont(), DialogHelper.getText(83), this.canvasWidth, stageArgs)[0];
						int labelLength = this.hudText.length;
						if (!this.trainingMode) {
							this.titleFont().drawCharsAligned(graphics, this.hudText, 0, labelLength, Rect.centerX(stageLabelRect), Rect.centerY(stageLabelRect), Graphics.HCENTER | Graphics.VCENTER);
							continue;
						}
						this.titleFont().drawChars(graphics, DialogHelper.getText(131264), Rect.centerX(stageLabelRect), Rect.centerY(stageLabelRect), Graphics.HCENTER | Graphics.VCENTER);
					}
					continue;
				// Boss bar: the empty part is covered from the right as for energy, and the label
				// is drawn only when narrower than the bar.
				case 13:
					if (value >= 0) {
						int labelWidth = this.titleFont().measureWidth(DialogHelper.getText(131248));
						tileSet.paint(graphics, 19, -1, rect[0], rect[1], 0);
						int[] timerBarRect = this.hudRects[15];
						int timerEmptyWidth = timerBarRect[2] * (128 - value) / 128;
						graphics.fillRect(Rect.getRight(timerBarRect) - timerEmptyWidth, timerBarRect[1], timerEmptyWidth, timerBarRect[3]);
						if (labelWidth < timerBarRect[2]) {
							this.titleFont().drawChars(graphics, DialogHelper.getText(131248), Rect.centerX(rect), Rect.centerY(rect), Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					continue;
			}
		}
		int[] scratch = new int[4];
		int[] origin = tileSet.getEntry(0, new int[4]);
		// Touch regions are taken relative to frame 0's offset and moved down 5 px.
		origin[1] += 5;
		int[] switchRegion = tileSet.findInto(scratch, 0, 42);
		switchRegion[0] -= origin[0];
		switchRegion[1] -= origin[1];
		// Adds the flag that updateLogic uses to cycle the weapon slot, except in training.
		if (this.hitsRegion(switchRegion) && !this.gfx.trainingMode) {
			this.addFlags(2097152L);
		}
		int[] fireRegion = tileSet.findInto(switchRegion, 0, 43);
		fireRegion[0] -= origin[0];
		fireRegion[1] -= origin[1];
		if (this.hitsRegion(fireRegion)) {
			this.addFlags(1L);
		}
		int[] stageLabelRect = this.hudRects[11];
		// In training, touching the stage label adds the flag that updateLogic uses to skip the
		// intro.
		if (this.gfx.trainingMode && this.hitsRegion(stageLabelRect) && this.hitsRegion(this.hudRects[11])) {
			this.addFlags(2097152L);
		}
	}

	/**
	 * The corner button's entry offsets are taken from the bottom-right canvas corner; a touch
	 * adds the flag updateLogic uses to open screen 8 and shows pressed frame 22.
	 */
	private final void paintCorners(Graphics graphics, TileSet tileSet) {
		int[] hitBox = this.hitBox;
		tileSet.getEntry(21, hitBox);
		hitBox[0] += this.canvasWidth;
		hitBox[1] += this.canvasHeight;
		if (this.hitsRegion(hitBox)) {
			this.addFlags(4194304L);
			tileSet.paint(graphics, 22, -1, this.canvasWidth, this.canvasHeight, 0);
			return;
		}
		tileSet.paint(graphics, 21, -1, this.canvasWidth, this.canvasHeight, 0);
	}

	public final void resetIdleTicks() {
		this.idleTicks2 = 0;
	}

	/**
	 * Stops counting once past 2000, and never counts while switched off at -1.
	 */
	public final void advanceIdle(int n) {
		if (this.idleTicks2 <= 2000 && this.idleTicks2 != -1) {
			this.idleTicks2 += n;
		}
	}

	/**
	 * Merges new changes into hudDirtyFlags; with -1 both bar backgrounds and base frames 0 and 1
	 * are repainted. Corner frames 2 to 5 at the play area corners are drawn every time. Flags go
	 * back to 0 afterwards, but badge and hint drawing may set -1 again, forcing a full redraw on
	 * the next frame.
	 */
	public final void paintWithHud(Graphics graphics, boolean bl) {
		int n;
		int[] nArray = this.hitBox;
		TileSet tileSet = this.spriteSheets[30];
		this.hudDirtyFlags |= this.computeHudDirty();
		tileSet.getEntry(0, nArray);
		if (this.hudDirtyFlags == -1) {
			graphics.setColor(1578249);
			graphics.fillRect(0, 0, this.canvasWidth, this.hudLayout[1]);
			n = this.comboCount + 224;
			graphics.fillRect(0, n, this.canvasWidth, this.canvasHeight - n);
		}
		if (this.hudDirtyFlags == -1) {
			tileSet.paint(graphics, 0, -1, this.hudLayout[6], this.hudLayout[7], 0);
			graphics.setColor(1578249);
			graphics.fillRect(0, this.hudLayout[9], this.canvasWidth, this.canvasHeight - this.hudLayout[9]);
			tileSet.paint(graphics, 1, -1, this.hudLayout[8], this.hudLayout[9], 0);
		}
		tileSet.paint(graphics, 2, -1, 0, this.hudLayout[0] + this.comboCount, 0);
		tileSet.paint(graphics, 3, -1, this.canvasWidth, this.hudLayout[0] + this.comboCount, 0);
		tileSet.paint(graphics, 4, -1, 0, this.comboCount + 224 - 0, 0);
		tileSet.paint(graphics, 5, -1, this.canvasWidth, this.comboCount + 224 - 0, 0);
		this.paintHudLayer(graphics, tileSet);
		this.hudDirtyFlags = 0;
		if (bl) {
			this.paintBadges(graphics, tileSet);
			this.paintCorners(graphics, tileSet);
		}
	}

	/**
	 * Four bottom touch buttons, each looked up in group 1 and drawn in a pressed or plain frame
	 * pair; a touch adds that button's input flags. While idleTicks2 is from 0 to 1999, the idle
	 * hint plays centred on touch region 42 and keeps the HUD fully redrawn.
	 */
	public final void paintBadges(Graphics graphics, TileSet tileSet) {
		int n = this.hudLayout[8];
		int n2 = this.hudLayout[9];
		int[] hitBox = this.hitBox;
		tileSet.findInto(hitBox, 1, 62);
		hitBox[0] += n;
		hitBox[1] += n2;
		if (this.hitsRegion(hitBox)) {
			this.addFlags(32772L);
			tileSet.paint(graphics, 29, -1, hitBox[0], hitBox[1], 0);
		} else {
			tileSet.paint(graphics, 28, -1, hitBox[0], hitBox[1], 0);
		}
		tileSet.findInto(hitBox, 1, 64);
		hitBox[0] += n;
		hitBox[1] += n2;
		if (this.hitsRegion(hitBox)) {
			this.addFlagsCore(65792L, true);
			tileSet.paint(graphics, 31, -1, hitBox[0], hitBox[1], 0);
		} else {
			tileSet.paint(graphics, 30, -1, hitBox[0], hitBox[1], 0);
		}
		tileSet.findInto(hitBox, 1, 63);
		hitBox[0] += n;
		hitBox[1] += n2;
		if (this.hitsRegion(hitBox)) {
			this.addFlags(1L);
			tileSet.paint(graphics, 33, -1, hitBox[0], hitBox[1], 0);
		} else {
			tileSet.paint(graphics, 32, -1, hitBox[0], hitBox[1], 0);
		}
		tileSet.findInto(hitBox, 1, 61);
		hitBox[0] += n;
		hitBox[1] += n2;
		if (this.hitsRegion(hitBox)) {
			this.addFlags(16416L);
			tileSet.paint(graphics, 35, -1, hitBox[0], hitBox[1], 0);
		} else {
			tileSet.paint(graphics, 34, -1, hitBox[0], hitBox[1], 0);
		}
		if (this.idleTicks2 != -1 && this.idleTicks2 < 2000) {
			tileSet.findInto(hitBox, 0, 42);
			hitBox[0] += hitBox[2] / 2;
			hitBox[1] += hitBox[3] / 2;
			hitBox[0] += this.hudLayout[6];
			hitBox[1] += this.hudLayout[7];
			this.hintAnimations[0].advanceFrame();
			this.hintAnimations[0].paintFrame(graphics, hitBox[0], hitBox[1], 0);
			this.hudDirtyFlags = -1;
		}
	}

	/**
	 * Unloads the text bank loaded in step 20 and frees all level data and sheets.
	 */
	public final void startFinalize() {
		DialogHelper.unloadText(2);
		this.releaseResources(true);
		this.clearHints();
	}

	/**
	 * Clears each element, then empties its place; the array itself stays usable, which is how
	 * spriteSheets gets refilled.
	 */
	public static void dispose(Object[] array) {
		SlotArray[] slots = (SlotArray[]) array;
		if (slots != null) {
			for (int i = 0; i < slots.length; ++i) {
				if (slots[i] != null) {
					slots[i].clear();
				}
				slots[i] = null;
			}
		}
	}

	/**
	 * Clears a single object; null is ignored.
	 */
	public static void dispose(Object object) {
		if (object != null) {
			((SlotArray) object).clear();
		}
	}

	/**
	 * Frees per-level data and empties the fields. bl false keeps the sprite sheets, as state 4
	 * does when moving to the next sub-stage of the same stage.
	 */
	private final void releaseResources(boolean bl) {
		TiledLayer.clearCache();
		dispose(super.spawnEvents);
		super.spawnEvents = null;
		dispose(super.enemies);
		super.enemies = null;
		super.tileData = null;
		super.slotData = null;
		super.eventScript = null;
		dispose(super.projectiles);
		super.projectiles = null;
		dispose(super.particles);
		super.particles = null;
		dispose(super.hazards);
		super.hazards = null;
		dispose(super.coins);
		super.coins = null;
		dispose(this.frameSet);
		this.frameSet = null;
		dispose(this.primarySprite);
		this.primarySprite = null;
		dispose(this.secondarySprite);
		this.secondarySprite = null;
		dispose(this.frameSets);
		this.frameSets = null;
		if (this.effect != null) {
			this.effect.dispose();
		}
		this.effect = null;
		dispose(this.animator);
		this.animator = null;
		dispose(this.sprite);
		this.sprite = null;
		if (bl) {
			this.releaseSprites();
		}
		this.clearHints();
	}

	// the next enterStageState(0) starts the selected level with startLevel() instead of restartLevel()
	public final void prepareLevel() {
		this.paused = false;
	}

	// "restart mission" from the pause menu
	public final void resetStage() {
		this.resetCounters();
		this.prepareLevel();
	}

	public final boolean isCursorActive() {
		return this.cursorIndex != -1;
	}

	/**
	 * Empties every sheet slot; loaders that check for null will then load them again.
	 */
	public final void releaseSprites() {
		dispose(this.spriteSheets);
	}

	/**
	 * true goes to state 2, which restarts a paused level, false to state 0; both pass through 3
	 * into play.
	 */
	public final void refreshState(boolean bl) {
		this.resetCounters();
		this.setStageState(bl ? 2 : 0);
	}

	/**
	 * Runs the current state's entry actions again.
	 */
	public final void reapplyState() {
		this.setStageState(this.stageState);
	}

	/**
	 * Entry actions can call this again, so stageState holds the last state of the chain when the
	 * call returns; 0 passes through 3 to 1.
	 */
	private void setStageState(int state) {
		this.stageState = state;
		this.enterStageState(this.stageState);
	}

	private void enterStageState(int state) {
		switch (state) {
			case 0:
			case 2: {
				this.clearMessage();
				// Message font: yellow when the white font is the big font, white otherwise.
				this.activeCanvasView = this.gfx.fontWhite == this.gfx.fontWhiteBig ? this.gfx.fontYellow : this.gfx.fontWhite;
				if (BattleStage.subStageOf(this.progress2) == 0) {
					if (this.gfx.trainingMode) {
						this.showText(DialogHelper.getText(131263), false);
					} else if (this.mode2 == 1) {
						this.showStageTitle();
					}
				}
				// State 2 with a paused level calls restartLevel; anything else starts afresh and
				// sets paused, clearing stats and loadout at sub-stage 0.
				if (this.paused && state == 2) {
					this.restartLevel();
				} else {
					this.paused = true;
					if (this.getSubStage() == 0) {
						this.resetStats();
						this.resetLoadout();
					}
					this.startLevel();
				}
				// Later sub-stages with mode2 equal to 1 get back the loadout saved when the
				// previous one ended.
				if (this.mode2 == 1 && this.getSubStage() != 0) {
					this.restoreLoadout();
				}
				this.beginStage(this.getStage(), this.getSubStage(), false);
				this.spawn3();
				if (this.isPowerUp()) {
					this.init(4, this.x, this.y, true);
				} else {
					this.init(0, 0, 0, false);
				}
				// Once the intro has been seen, stop 0 skips it at once.
				if (!this.introPending && this.progress2 == 0) {
					this.finishIntro();
				}
				this.setStageState(3);
				return;
			}
			// Play starts with a full HUD redraw and no hint panel text.
			case 1: {
				this.hudDirtyFlags = -1;
				this.wrapped = null;
				this.source = null;
				return;
			}
			case 3: {
				this.setStageState(1);
				return;
			}
			// Ends a level. With mode2 equal to 1 the totals grow; the last level of a stage goes
			// to the campaign results, others move to the next stop, save, free the level but keep
			// sheets, and go to screen 10 for a boss stop or 11 otherwise. Otherwise the level
			// results (state 5) follow.
			case 4: {
				if (this.mode2 == 1) {
					this.accumulateStats();
					if (this.checkLevelCleared(this.progress2)) {
						this.advanceCursor();
						this.computeRank();
						this.saveProgress(-1);
						this.bufferImage = null;
						this.bufferGraphics = null;
						this.setStageState(6);
						return;
					}
					this.advanceStop();
					this.saveProgress(-1);
					this.releaseResources(false);
					if (this.isBossStage(this.progress2)) {
						this.bufferImage = null;
						this.bufferGraphics = null;
						this.gfx.setScreen(10);
						return;
					}
					this.gfx.setScreen(11);
					return;
				}
				this.bufferImage = null;
				this.bufferGraphics = null;
				this.setStageState(5);
				return;
			}
			// Results screens load the icon sheet and sound 8 if needed, stop playback and reset
			// the bars.
			case 5: {
				if (this.spriteSheets[32] == null) {
					this.spriteSheets[32] = TiledLayer.loadLevel("/results.uspac", "/results01icons.png");
				}
				if (this.soundUrls[8] != "") {
					this.loadUrl(this.soundUrls[8], getMime(8), 8);
				}
				this.stopAllPlayers();
				this.initRankBars(false);
				this.source = this.getHintText();
				this.wrapped = null;
				return;
			}
			case 6: {
				if (this.spriteSheets[32] == null) {
					this.spriteSheets[32] = TiledLayer.loadLevel("/results.uspac", "/results01icons.png");
				}
				if (this.soundUrls[8] != "") {
					this.loadUrl(this.soundUrls[8], getMime(8), 8);
				}
				this.stopAllPlayers();
				this.initRankBars(true);
				this.source = this.getHintText();
				this.wrapped = null;
				return;
			}
			case 7: {
				this.source = this.getHintText();
				this.wrapped = null;
				return;
			}
			case 8: {
				this.source = this.getHintText();
				this.wrapped = null;
				return;
			}
			// The countdown started here slides the HUD in on the continue screen.
			case 9: {
				this.setTimerMode(0);
				this.source = this.getHintText();
				this.wrapped = this.getSubItems();
				return;
			}
			case 10:
			case 12: {
				this.source = this.getHintText();
				this.wrapped = null;
				return;
			}
			case 11: {
				this.computeRoundScore();
				this.source = this.getHintText();
				this.wrapped = null;
				return;
			}
			// Routes the round score: screen 2 when isUpgradeBlocked; a score with shouldUpgrade
			// and deferSubmit is kept in requestId, saved, and leads to screen 5; without
			// deferSubmit, showRoundResult and screen 3; without shouldUpgrade, setPendingScore
			// and screen 3; no score gives screen 5.
			case 13: {
				if (this.isUpgradeBlocked()) {
					this.gfx.setScreen(2);
					return;
				}
				if (this.hasRoundScore()) {
					if (this.shouldUpgrade()) {
						if (this.deferSubmit) {
							this.requestId = this.roundScore;
							this.saveProgress(-1);
							this.gfx.setScreen(5);
						} else {
							this.showRoundResult(this.getPlayerName(), this.roundScore);
							this.gfx.setScreen(3);
						}
					} else {
						this.setPendingScore(this.roundScore);
						this.gfx.setScreen(3);
					}
				} else {
					this.gfx.setScreen(5);
				}
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Opens screen 8 over play, except in the result and score states listed; the full redraw
	 * restores the HUD afterwards.
	 */
	public final void refreshHud(boolean bl) {
		if (this.stageState != 5 && this.stageState != 6 && this.stageState != 7 && this.stageState != 13 && this.stageState != 10 && this.stageState != 11 && this.stageState != 12) {
			this.hudDirtyFlags = -1;
			this.gfx.pushScreen(8);
		}
	}

	/**
	 * Four maps per stage, named by stage digit then sub-stage digit: 6 gives "/map12"; values
	 * outside 0 to 15 give null.
	 */
	private static String mapPath(int n) {
		return n == 0 ? "/map00"
				: n == 1 ? "/map01"
				: n == 2 ? "/map02"
				: n == 3 ? "/map03"
				: n == 4 ? "/map10"
				: n == 5 ? "/map11"
				: n == 6 ? "/map12"
				: n == 7 ? "/map13"
				: n == 8 ? "/map20"
				: n == 9 ? "/map21"
				: n == 10 ? "/map22"
				: n == 11 ? "/map23"
				: n == 12 ? "/map30" : n == 13 ? "/map31" : n == 14 ? "/map32" : n == 15 ? "/map33" : null;
	}

	// little-endian signed 16-bit value
	private static int readShortLE(DataInputStream stream) throws IOException {
		// Low byte first, and the cast to short keeps the sign: bytes 0x34 0x12 give 0x1234, bytes
		// 0xFF 0xFF give -1. read() returns -1 at end of stream, so OR-ing the two bytes detects
		// it.
		int low = stream.read();
		int high = stream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (short) (((high & 0xff) << 8) + (low << 0));
	}

	// little-endian 32-bit value
	private static int readIntLE(DataInputStream stream) throws IOException {
		// Little-endian: bytes 01 00 00 00 give 1; any -1 from read() means the stream ended.
		int b0 = stream.read();
		int b1 = stream.read();
		int b2 = stream.read();
		int b3 = stream.read();
		if ((b0 | b1 | b2 | b3) < 0) {
			throw new EOFException();
		}
		return ((b3 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b1 & 0xff) << 8) + ((b0 & 0xff) << 0);
	}

	// map sections present in the file (1 = section absent)
	public int noObjects;
	/**
	 * objectTypeCount is the number of eight-short type records in the objects section, all of
	 * which loadMap reads past.
	 */
	public int noEnemies;
	public int noEvents;
	public int objectTypeCount;

	// white screen flash while BattleStage.isFlashing()
	public final void drawFlash(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
	}

	/**
	 * Reads a map in this order: five header bytes, width and height, optional tile metadata, a
	 * length-prefixed run-length block, a row-start table, optional column heights, objects, spawn
	 * events, events and level parameters. A section flag of 1 leaves its section out. Any
	 * exception is swallowed and true is returned either way, so loading goes on with what was
	 * read.
	 */
	private final boolean loadMap(int index) {
		String path = mapPath(index);
		this.slotBounds = null;
		try {
			byte[] heights = null;
			DataInputStream stream = ResourceLoader.openStream(path);
			try {
				this.frontLayerMode = stream.read();
				this.backLayerMode = stream.read();
				this.noObjects = stream.read();
				this.noEnemies = stream.read();
				this.noEvents = stream.read();
				this.mapWidth = readIntLE(stream);
				this.mapHeight = readIntLE(stream);
				// Tiles are 16 px and the view 240 px wide: a map 100 tiles wide can scroll to
				// 1600 - 240 = 1360 px.
				this.scrollMaxX = FixedMath.fromInt(this.mapWidth * 16 - 240);
				if (this.frontLayerMode != 1) {
					byte[] raw = new byte[this.mapWidth * this.mapHeight * 4];
					stream.readFully(raw);
					this.tileMeta = new int[this.mapWidth * this.mapHeight];
					int offset = 0;
					int i = 0;
					while (i < this.tileMeta.length) {
						// Four bytes per cell become two little-endian 16-bit halves of one int:
						// bytes 01 00 02 00 give 0x00020001.
						this.tileMeta[i] = (raw[offset + 0] & 0xff) + ((raw[offset + 1] & 0xff) << 8);
						this.tileMeta[i] |= (raw[offset + 2] & 0xff) + ((raw[offset + 3] & 0xff) << 8) << 16;
						i++;
						offset += 4;
					}
				}
				int length = readIntLE(stream);
				this.runLengthData = null;
				this.runLengthData = new byte[length];
				stream.readFully(this.runLengthData, 0, length);
				int idCount = readIntLE(stream);
				this.rowStarts = new short[idCount];
				for (int i = 0; i < idCount; i++) {
					this.rowStarts[i] = (short) readShortLE(stream);
				}
				// The collision window holds 100 bytes per row and four rows per map row;
				// loadCollisionWindow fills it from column 0.
				this.windowColumn = 0;
				this.rowBytes = 100;
				this.rowCount = this.mapHeight * 4;
				this.rowBuffer = new byte[this.rowCount * this.rowBytes];
				this.loadCollisionWindow(0, true);
				if (this.backLayerMode != 1) {
					// Two bytes per column; they are turned into tileData only after the stream is
					// closed.
					heights = new byte[this.mapWidth * 2];
					stream.readFully(heights);
				}
				if (this.noObjects != 1) {
					this.objectTypeCount = readShortLE(stream);
					for (int i = 0; i < this.objectTypeCount; i++) {
						readShortLE(stream);
						readShortLE(stream);
						readShortLE(stream);
						readShortLE(stream);
						readShortLE(stream);
						readShortLE(stream);
						readShortLE(stream);
						readShortLE(stream);
					}
					this.slotCount = readShortLE(stream);
					this.sprites = new AnimationPlayer[this.slotCount];
					this.slotData = new int[this.slotCount * 8];
					int typeLimit = 0;
					// Each slot takes eight ints: 0 and 1 fixed at 1 and 0, 2 the type, 3 and 4
					// fixed-point position, 5 a raw value, 6 a value times 256; stage 3 maps hold
					// one more short per slot, which is skipped.
					for (int i = 0; i < this.slotCount; i++) {
						int base = i * 8;
						this.slotData[base + 0] = 1;
						this.slotData[base + 1] = 0;
						this.slotData[base + 2] = readShortLE(stream);
						this.slotData[base + 3] = ScreenMath.toFixed(readShortLE(stream));
						this.slotData[base + 4] = ScreenMath.toFixed(readShortLE(stream));
						this.slotData[base + 5] = readShortLE(stream);
						this.slotData[base + 6] = readShortLE(stream) * 256;
						if (BattleStage.stageOf(index) == 3) {
							readShortLE(stream);
						}
						typeLimit = Math.max(typeLimit, this.slotData[base + 2] + 1);
					}
					// slotBounds holds four ints per object type up to the highest type seen, plus
					// two more types on stop 0.
					if (this.progress2 == 0) {
						this.slotBounds = new int[4 * (typeLimit + 2)];
					} else {
						this.slotBounds = new int[4 * typeLimit];
					}
					if (this.spriteSheets[29] != null) {
						this.updateTileBounds();
					}
				}
				if (this.noEnemies != 1) {
					this.spawnEventCount = readIntLE(stream);
					this.spawnEvents = new EffectTimer[this.spawnEventCount];
					// Each record: three little-endian ints, six unsigned bytes, then partCount
					// parts of six unsigned bytes.
					for (int i = 0; i < this.spawnEventCount; i++) {
						int id = readIntLE(stream);
						int posX = readIntLE(stream);
						int posY = readIntLE(stream);
						int kind = stream.readUnsignedByte();
						int arg1 = stream.readUnsignedByte();
						int arg2 = stream.readUnsignedByte();
						int arg3 = stream.readUnsignedByte();
						int arg4 = stream.readUnsignedByte();
						int partCount = stream.readUnsignedByte();
						// Stage 2 maps use a larger x offset than the other stages before the
						// position is scaled to fixed point.
						int offset = this.getStage() == 2 ? 8192 : 4096;
						int fixedX = (int) (4096L * ScreenMath.toFixed(posX + offset) / 256L);
						int fixedY = ScreenMath.toFixed(4096 * posY);
						this.spawnEvents[i] = new EffectTimer(partCount);
						this.spawnEvents[i].init(id, fixedX, fixedY, kind, arg1, arg2, arg3, arg4, partCount);
						for (int part = 0; part < partCount; part++) {
							short s1 = (short) stream.readUnsignedByte();
							short s2 = (short) stream.readUnsignedByte();
							short s3 = (short) stream.readUnsignedByte();
							short s4 = (short) stream.readUnsignedByte();
							short s5 = (short) stream.readUnsignedByte();
							short s6 = (short) stream.readUnsignedByte();
							this.spawnEvents[i].setPart((byte) part, s1, s2, s3, s4, s5, s6);
						}
					}
					if (this.noEvents != 1) {
						this.eventIndex = 0;
						this.clearEvent();
						this.eventCount = readShortLE(stream);
						this.eventScript = new int[this.eventCount * 5];
						for (int i = 0; i < this.eventCount; i++) {
							int base = i * 5;
							// Event records are five ints; the first short read goes to index 1
							// with 32 added on stage 2 or 16 otherwise, the second to index 0.
							this.eventScript[base + 1] = (this.getStage() == 2 ? 32 : 16) + readShortLE(stream);
							this.eventScript[base + 0] = readShortLE(stream);
							this.eventScript[base + 2] = readShortLE(stream);
							this.eventScript[base + 3] = readShortLE(stream);
							this.eventScript[base + 4] = readShortLE(stream);
						}
					}
					// Parameters 0 to 13 come straight from the file, 14 is stored plus one and 16
					// is always 5; they are read only when spawn events are present.
					this.setLevelParam(0, readShortLE(stream));
					this.setLevelParam(1, readShortLE(stream));
					this.setLevelParam(2, readShortLE(stream));
					this.setLevelParam(3, readShortLE(stream));
					this.setLevelParam(4, readShortLE(stream));
					this.setLevelParam(5, readShortLE(stream));
					this.setLevelParam(6, readShortLE(stream));
					this.setLevelParam(7, readShortLE(stream));
					this.setLevelParam(8, readShortLE(stream));
					this.setLevelParam(9, readShortLE(stream));
					this.setLevelParam(10, readShortLE(stream));
					this.setLevelParam(11, readShortLE(stream));
					this.setLevelParam(12, readShortLE(stream));
					this.setLevelParam(13, readShortLE(stream));
					this.setLevelParam(14, readShortLE(stream) + 1);
					this.setLevelParam(16, 5);
				}
			} finally {
				stream.close();
			}
			if (this.tileData != null) {
				this.tileData = null;
			}
			if (this.backLayerMode != 1) {
				this.tileData = new short[this.mapWidth];
				int i = 0;
				int offset = 0;
				while (i < this.mapWidth) {
					this.tileData[i] = (short) (heights[offset + 0] & 0xff);
					this.tileData[i] |= (short) (heights[offset + 1] & 0xff) << 8;
					i++;
					offset += 2;
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Sub-stage 3, the last of each stage, is the boss stop.
	 */
	public final boolean isBossStage(int n) {
		return BattleStage.subStageOf(n) == 3;
	}

	/**
	 * Reads a big-endian count and that many big-endian ints for loadVerified; any error gives
	 * null.
	 */
	private static int[] readIntTable(String path) {
		DataInputStream stream = ResourceLoader.openStream(path);
		try {
			int count = stream.readInt();
			int[] table = new int[count];
			for (int i = 0; i < count; i++) {
				table[i] = stream.readInt();
			}
			return table;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Chooses resource names by stage and by boss stop, then loads the one group picked by
	 * command: 24 background and objects, 25 HUD once plus the stage's frame icons, 26 the player
	 * by modeIndex, 27 the vehicle, 28 the boss on boss stops, 29 bullets and effects, 30
	 * prisoners, items and tutorial graphics.
	 */
	public final boolean loadStageSprites(int stop, int command) {
		int stage = BattleStage.stageOf(stop);
		String bgLayout = "";
		String bgImages = "";
		String objLayout = "";
		String objImages = "";
		String bossLayout = "";
		String bossImages = "";
		String bossCrc = "";
		if (!this.isBossStage(stop)) {
			if (stage == 0) {
				bgLayout = "?218?";
				bgImages = "/stage1bg00.png,/stage1bg01.png,/stage1chip.png";
				objLayout = "?226?";
				objImages = "/stage1obj02.png,/highlite.png";
			} else if (stage == 1) {
				bgLayout = "?220?";
				bgImages = "/stage2bg00.png,/stage2bg01.png,/stage2chip.png";
				objLayout = "?227?";
				objImages = "/stage2obj02.png";
			} else if (stage == 2) {
				bgLayout = "?222?";
				bgImages = "/stage3bg00.png,/stage3chip.png";
				objLayout = "?228?";
				objImages = "/stage3obj02.png";
			} else if (stage == 3) {
				bgLayout = "?224?";
				bgImages = "/stage4bg00.png,/stage4chip00.png,/stage4chip01.png";
				objLayout = "?229?";
				objImages = "/stage4obj02.png";
			}
		} else {
			if (stage == 0) {
				bgLayout = "?219?";
				bgImages = "/stage1bossbg00.png,/stage1bossbg01.png";
				objLayout = "?236?";
				objImages = "/stage01bossobj02.png";
				bossLayout = "?235?";
				bossImages = "/stage01boss.png";
				bossCrc = "";
			} else if (stage == 1) {
				bgLayout = "?221?";
				bgImages = "/stage2bossbg00.png,/stage2bossbg01.png";
				objLayout = "?227?";
				objImages = "/stage2obj02.png";
				bossLayout = "?237?";
				bossImages = "/stage02boss0.png,/stage02boss1.png,/stage02bossred.png";
				bossCrc = "";
			} else if (stage == 2) {
				bgLayout = "?223?";
				bgImages = "/stage3bossbg00.png,/stage3bossbg01.png";
				objLayout = "?228?";
				objImages = "/stage3obj02.png";
				bossLayout = "?238?";
				bossImages = "/stage03boss0.png,/stage03bossred.png";
				bossCrc = "";
			} else if (stage == 3) {
				bgLayout = "?225?";
				bgImages = "/stage4bossbg00.png,/stage4bossbg01.png";
				objLayout = "?229?";
				objImages = "/stage4obj02.png";
				bossLayout = "?239?";
				bossImages = "/stage04boss1.png,/stage04boss2.png,/stage4bossbg00.png,/stage4bossbg01.png";
				bossCrc = "";
			}
		}
		if (command == 24) {
			this.spriteSheets[27] = TiledLayer.loadLevel(bgLayout, bgImages);
			if (objLayout.length() > 0) {
				this.spriteSheets[29] = TiledLayer.loadLevel(objLayout, objImages);
				// Object bounds depend on sheet 29, so they are refreshed as soon as it loads;
				// loadMap does the same when the sheet is already there.
				this.updateTileBounds();
			}
		}
		if (command == 25) {
			if (this.spriteSheets[30] == null) {
				this.spriteSheets[30] = TiledLayer.loadLevel("?230?", "/hud.png,/touchbottons.png");
			}
			String frameLayout = "?231?";
			String frameImages = "/stageselectionframe.png,/stage01icon.png,/stage01icongrey.png";
			if (stage == 1) {
				frameLayout = "?232?";
				frameImages = "/stageselectionframe.png,/stage02icon.png,/stage02icongrey.png";
			} else if (stage == 2) {
				frameLayout = "?233?";
				frameImages = "/stageselectionframe.png,/stage03icon.png,/stage03icongrey.png";
			} else if (stage == 3) {
				frameLayout = "?234?";
				frameImages = "/stageselectionframe.png,/stage04icon.png,/stage04icongrey.png";
			}
			this.spriteSheets[31] = TiledLayer.loadLevel(frameLayout, frameImages);
		}
		if (command == 26) {
			if (this.modeIndex == 1) {
				int[] table = readIntTable("/player2.crc");
				this.spriteSheets[23] = TiledLayer.loadVerified("?22?", "/player2.png", 0, -1, table);
			} else {
				int[] table = readIntTable("/player1.crc");
				this.spriteSheets[23] = TiledLayer.loadVerified("?21?", "/player1.png", 0, -1, table);
			}
		}
		if (command == 27) {
			int[] table = readIntTable("/metalslug.crc");
			this.spriteSheets[20] = TiledLayer.loadVerified("?23?", "/metalslug00vehicle.png,/metalslug00bullet.png", 0, -1, table);
		}
		if (command == 28 && this.isBossStage(stop) && bossLayout.length() > 0) {
			// An empty bossCrc means no table, so the sheet is loaded without verification.
			if (bossCrc != "") {
				int[] table = readIntTable(bossCrc);
				this.spriteSheets[33] = TiledLayer.loadVerified(bossLayout, bossImages, 0, -1, table);
			} else {
				this.spriteSheets[33] = TiledLayer.loadLevel(bossLayout, bossImages);
			}
		}
		if (command == 29) {
			this.spriteSheets[24] = TiledLayer.loadLevel("?216?",
					"/playerbullet00shootgun.png,/playerbullet00wepons.png,/playerbullet00flameflower.png");
			this.spriteSheets[25] = TiledLayer.loadLevel("?217?", "/effects.png,/effects00fire.png");
		}
		if (command == 30) {
			int[] table = readIntTable("/prisoner.crc");
			this.spriteSheets[21] = TiledLayer.loadVerified("?214?", "/prisoner.png,/item.png", 0, -1, table);
			this.spriteSheets[26] = TiledLayer.loadLevel("?215?", "/item.png");
			this.spriteSheets[34] = TiledLayer.loadLevel("?240?", "/tutorialtouch.png,/tutorialbuttons.png");
		}
		return true;
	}

	/**
	 * For each object type, takes the frame of animation i in sheet 29 and copies its rectangle
	 * into slotBounds, four ints per type.
	 */
	public final void updateTileBounds() {
		if (this.slotBounds != null && this.spriteSheets[29] != null) {
			int[] hitBox = this.hitBox;
			BattleStage stage = this.gfx;
			for (int i = 0; i < stage.slotBounds.length / 4; i++) {
				int frame = this.gfx.spriteSheets[29].getFrameIndex(0 + i, 0);
				this.spriteSheets[29].getEntry(frame, hitBox);
				stage.slotBounds[i * 4 + 0] = hitBox[0];
				stage.slotBounds[i * 4 + 1] = hitBox[1];
				stage.slotBounds[i * 4 + 2] = hitBox[2];
				stage.slotBounds[i * 4 + 3] = hitBox[3];
			}
		}
	}

	/**
	 * Loads an enemy sheet only when the loaded map has at least one enemy of that kind and the
	 * sheet is not loaded; soldier kinds 0 to 7 share sheet 0, and the car sheet is loaded from
	 * stop 12 on.
	 */
	public final boolean loadUnitSprites(int command) {
		if (command == 32 && (this.enemyCount(0) > 0 || this.enemyCount(1) > 0 || this.enemyCount(2) > 0 || this.enemyCount(3) > 0
				|| this.enemyCount(4) > 0 || this.enemyCount(5) > 0 || this.enemyCount(6) > 0 || this.enemyCount(7) > 0)) {
			if (this.spriteSheets[0] == null) {
				int[] table = readIntTable("/soldier.crc");
				this.spriteSheets[0] = TiledLayer.loadVerified("?20?", "/soldier00mine.png,/soldier00shield.png,/soldier00normal.png,/soldier00rocket.png",
						0, -1, table);
			}
			if (this.enemyCount(3) > 0 && this.spriteSheets[3] == null) {
				this.spriteSheets[3] = TiledLayer.loadLevel("?25?", "/trenchmortar.png");
			}
			if (this.enemyCount(5) > 0 && this.spriteSheets[5] == null) {
				int[] table = readIntTable("/bazooka.crc");
				this.spriteSheets[5] = TiledLayer.loadVerified("?24?", "/bazooka.png", 0, -1, table);
			}
		}
		if (command == 33) {
			if (this.enemyCount(8) > 0 && this.spriteSheets[8] == null) {
				this.spriteSheets[8] = TiledLayer.loadLevel("?29?", "/bat.png");
			}
			if (this.enemyCount(9) > 0 && this.spriteSheets[9] == null) {
				this.spriteSheets[9] = TiledLayer.loadLevel("?26?", "/tank01.png");
			}
		}
		if (command == 34) {
			if (this.enemyCount(10) > 0 && this.spriteSheets[10] == null) {
				this.spriteSheets[10] = TiledLayer.loadLevel("?27?", "/tank02.png");
			}
			if (this.enemyCount(11) > 0 && this.spriteSheets[11] == null) {
				this.spriteSheets[11] = TiledLayer.loadLevel("?28?", "/tank03.png");
			}
		}
		if (command == 35) {
			if (this.enemyCount(12) > 0 && this.spriteSheets[12] == null) {
				this.spriteSheets[12] = TiledLayer.loadLevel("?210?", "/helicopter00.png,/helicopter01.png");
			}
			if (this.enemyCount(13) > 0 && this.spriteSheets[13] == null) {
				this.spriteSheets[13] = TiledLayer.loadLevel("?213?", "/motorbike.png");
			}
		}
		if (command == 36) {
			if (this.enemyCount(14) > 0 && this.spriteSheets[14] == null) {
				this.spriteSheets[14] = TiledLayer.loadLevel("?211?", "/fighter.png");
			}
			if (this.progress2 >= 12 && this.spriteSheets[16] == null) {
				this.spriteSheets[16] = TiledLayer.loadLevel("?212?", "/car.png");
			}
		}
		return true;
	}

	/**
	 * Sounds 0 to 8 are MIDI, 9 and above WAV, negative indices give null.
	 */
	public static String getMime(int n) {
		if (n >= 0 && n < 1) {
			return "audio/midi";
		}
		if (n >= 1 && n < 2) {
			return "audio/midi";
		}
		if (n >= 2 && n < 9) {
			return "audio/midi";
		}
		if (n >= 9) {
			return "audio/x-wav";
		}
		return null;
	}

	/**
	 * Music 2 by default; a boss stop uses 6, and stages 1 to 3 use 3 to 5, each only when its URL
	 * is not empty. It starts only when the data is already loaded.
	 */
	public final void playStageMusic() {
		this.stageMusic = -1;
		if (this.soundUrls[2] != "") {
			this.stageMusic = 2;
		}
		if (this.isBossStage(this.progress2) && this.soundUrls[6] != "") {
			this.stageMusic = 6;
		} else if (this.getStage() == 1 && this.soundUrls[3] != "") {
			this.stageMusic = 3;
		} else if (this.getStage() == 2 && this.soundUrls[4] != "") {
			this.stageMusic = 4;
		} else if (this.getStage() == 3 && this.soundUrls[5] != "") {
			this.stageMusic = 5;
		}
		if (this.stageMusic != -1 && this.hasData(this.stageMusic)) {
			this.stopAllPlayers();
			this.playSound(this.stageMusic, 0);
		}
	}

	public final void stopStageMusic() {
		if (this.stageMusic >= 0) {
			this.stop(this.stageMusic);
		}
		this.stageMusic = -1;
	}

	/**
	 * Sound 7 is skipped without a URL. For languages other than English, sound 19 is dropped and
	 * 20 to 24 become 9. Missing sounds fall back to a related one. An effect within 300 ms of the
	 * last is loaded and noted as active but not played, and sound 7 stops every player first.
	 */
	public final void playSound(int sound) {
		if (this.soundUrls[7] != "" || sound != 7) {
			char[] language = TextResources.getLanguageCode(DialogHelper.getLanguage());
			String code = language != null ? new String(language) : "en";
			// The language counts as English for "EN", "en" or "En", or when no code is available.
			boolean english = !(code.compareTo("EN") != 0 && code.compareTo("en") != 0 && code.compareTo("En") != 0);
			if (!english && sound == 19) {
				return;
			}
			// fall back to a related sound when the requested one is missing
			if (this.soundUrls[sound] == "" || !english && sound >= 20 && sound <= 24) {
				if ((sound == 16 || sound == 15 || sound == 17) && this.soundUrls[14] != "") {
					sound = 14;
				} else if (sound >= 20 && sound <= 24 && this.soundUrls[9] != "") {
					sound = 9;
				} else if ((sound == 11 || sound == 12) && this.soundUrls[10] != "") {
					sound = 10;
				} else if (sound == 28 && this.soundUrls[28] == "") {
					sound = 27;
				}
			}
			if (this.soundUrls[sound] != "") {
				this.activeSound = sound;
				if (!this.hasData(sound)) {
					this.loadUrl(this.soundUrls[sound], getMime(sound), sound);
				}
				if (System.currentTimeMillis() - this.lastSoundTime < 300L) {
					return;
				}
				if (sound == 7) {
					this.stopAllPlayers();
				}
				this.lastSoundTime = System.currentTimeMillis();
				this.playSound(sound, 1);
			}
		}
	}

	/**
	 * Stops the last effect started, if any.
	 */
	public final void stopEffect() {
		if (this.activeSound >= 0) {
			this.stop(this.activeSound);
			this.activeSound = -1;
		}
	}

	/**
	 * The effect is stopped only when it is sound 7; music always stops.
	 */
	public final void stopAllSounds() {
		if (this.soundUrls[7] != "" && this.activeSound == 7) {
			this.stopEffect();
		}
		this.stopStageMusic();
	}

	public final boolean isTutorialDone(int n) {
		return this.hintStates[n] == 1;
	}

	public final void setTutorialDone(int n) {
		this.hintStates[n] = 1;
	}

	public final void clearTutorialDone(int n) {
		this.hintStates[n] = 0;
	}

	/**
	 * Stop 0 becomes a training level while the intro is pending; stop 1 only shows hints then;
	 * other stops get neither and keep the single idle hint animation. Hints 1, 9 and 12 animate
	 * from the HUD sheet and the rest from the tutorial sheet.
	 */
	public final void prepareHints(int n) {
		this.hintsEnabled = false;
		if (n != 0 && n != 1) {
			this.trainingMode = false;
			this.hintsEnabled = false;
		} else {
			if (this.introPending) {
				this.trainingMode = true;
				this.tutorialFinished = false;
			} else {
				this.trainingMode = false;
			}
			this.hintAnimations = new AnimationPlayer[13];
			for (int i = 0; i < 13; i++) {
				if (i == 9) {
					this.hintAnimations[i] = new AnimationPlayer(this.spriteSheets[30], 1, true);
				} else if (i == 1) {
					this.hintAnimations[i] = new AnimationPlayer(this.spriteSheets[30], 0, true);
				} else if (i == 12) {
					this.hintAnimations[i] = new AnimationPlayer(this.spriteSheets[30], 2, true);
				} else {
					this.hintAnimations[i] = new AnimationPlayer(this.spriteSheets[34], 0 + i, true);
				}
			}
			this.hintStates = new int[13];
			this.hintTimers = new int[13];
			if (n == 1) {
				this.trainingMode = false;
				this.hintsEnabled = this.introPending;
			}
		}
		// releaseResources clears the hint players, so stops other than 0 and 1 always reach this
		// branch.
		if (this.hintAnimations == null) {
			this.hintAnimations = new AnimationPlayer[1];
			this.hintAnimations[0] = new AnimationPlayer(this.spriteSheets[34], 0, true);
		}
		this.hintMask = 0;
		this.pendingHint = -1;
		this.hintDelay = 0;
		this.sweepIndex = -1;
		this.sweepForward = true;
	}

	public final void clearHints() {
		this.hintAnimations = null;
		this.hintStates = null;
		this.hintTimers = null;
	}

	/**
	 * Shows hint index for duration time units. A negative duration waits 1000 units with input
	 * suspended first: showHint(3, -2000) shows hint 3 for 2000 after the wait. Index -1 ends
	 * every running timer, and tickHints then hides those hints.
	 */
	public final void showHint(int index, int duration) {
		if (this.trainingMode || this.hintsEnabled) {
			if (index != -1) {
				int bit = 1 << index;
				if (duration >= 0) {
					this.hintMask |= bit;
					this.hintAnimations[index].startAnimation(this.hintAnimations[index].getAnimation(), 1, 0, true);
					this.hintTimers[index] = duration;
					return;
				}
				// a negative duration shows the hint after a delay
				this.pendingHint = index;
				this.pendingHintDuration = -duration;
				this.hintDelay = 1000;
				this.allowOnlyKeys(-1L);
				this.suspendInput();
				return;
			}
			for (int i = 0; i < 13; i++) {
				if (this.hintTimers[i] > 0) {
					this.hintTimers[i] = 0;
				}
			}
		}
	}

	// the next training target is highlighted once the step's delayed hint shows (tickHints)
	public final void refreshHint() {
		this.advanceSweep();
	}

	/**
	 * -1 asks whether no hint at all is shown.
	 */
	public final boolean isHintShown(int n) {
		if (n == -1) {
			return this.hintMask == 0;
		}
		return (this.hintMask & 1 << n) != 0;
	}

	/**
	 * Acts only on every second call. An acting call lowers the type of the object highlighted
	 * before by 2, then moves to the next entry of sweepOrder and raises that object's type by 2;
	 * the first acting call raises object 15.
	 */
	public final void advanceSweep() {
		if (this.sweepForward) {
			if (this.sweepIndex >= 0) {
				int object = this.sweepOrder[this.sweepIndex];
				this.setSlotType(object, this.slotData[object * 8 + 2] - 2);
			}
			if (this.sweepIndex < 5) {
				this.sweepIndex++;
				try {
					int object = this.sweepOrder[this.sweepIndex];
					this.setSlotType(object, this.slotData[object * 8 + 2] + 2);
				} catch (Exception e) {
				}
			}
			this.sweepForward = false;
		} else {
			this.sweepForward = true;
		}
	}

	/**
	 * Runs timers and animations of visible hints; a hint whose timer has run out loses its bit on
	 * the next call. When the delay ends, the pending hint is shown, input resumes and the sweep
	 * moves on.
	 */
	public final void tickHints(int n) {
		if (this.trainingMode || this.hintsEnabled) {
			for (int i = 0; i < 13; i++) {
				if (this.hintTimers[i] > 0) {
					this.hintTimers[i] -= n;
					if ((this.hintMask & 1 << i) != 0) {
						this.hintAnimations[i].advanceFrame();
					}
				} else {
					this.hintMask &= ~(1 << i);
				}
			}
			if (this.hintDelay > 0) {
				this.hintDelay -= n;
				return;
			}
			if (this.pendingHint != -1) {
				this.showHint(this.pendingHint, this.pendingHintDuration);
				this.pendingHint = -1;
				this.resumeInput();
				if (this.sweepForward) {
					this.advanceSweep();
				}
			}
		}
	}

	/**
	 * Hints are placed at the player's screen position, bottom-centred on the tutorial sheet
	 * frame; button hints are drawn over their HUD button instead. Any visible hint forces a full
	 * HUD redraw.
	 */
	public final void paintHints(Graphics graphics) {
		if ((this.trainingMode || this.hintsEnabled) && this.hintMask != 0) {
			int[] hitBox = this.hitBox;
			int x = FixedMath.toInt(this.absX() - this.gfx.scrollPosX) + this.rounds;
			int y = FixedMath.toInt(this.absY()) + this.comboCount;
			for (int i = 0; i < 13; i++) {
				if ((this.hintMask & 1 << i) != 0) {
					this.spriteSheets[34].searchFrom(hitBox, 0, 0, i);
					hitBox[0] += x;
					hitBox[1] += y;
					hitBox[0] += hitBox[2] / 2;
					hitBox[1] += hitBox[3];
					if (i != 9 && i != 7 && i != 1 && i != 12) {
						this.hintAnimations[i].paintFrame(graphics, hitBox[0], hitBox[1], 0);
					} else {
						this.paintHintButton(graphics, i);
					}
					this.hudDirtyFlags = -1;
				}
			}
		}
	}

	/**
	 * Hint 9 sits on touch button 63, hint 1 on 62 and hint 12 on 61, the buttons paintBadges
	 * draws.
	 */
	private final void paintHintButton(Graphics graphics, int n) {
		int[] hitBox = this.hitBox;
		TiledLayer layer = this.spriteSheets[30];
		if (n == 9) {
			layer.findInto(hitBox, 1, 63);
		} else if (n == 1) {
			layer.findInto(hitBox, 1, 62);
		} else if (n == 12) {
			layer.findInto(hitBox, 1, 61);
		}
		hitBox[0] += this.hudLayout[8];
		hitBox[1] += this.hudLayout[9];
		this.hintAnimations[n].paintFrame(graphics, hitBox[0], hitBox[1], 0);
	}

	/**
	 * Skips the rest of the tutorial. The stage is started again, the event index jumps to the
	 * first event beyond the current scroll, and the scroll is split into 16 px columns: 40 px
	 * gives column 2 and remainder 8. Collisions reload from 24 columns behind, and the buffer and
	 * spawns are rebuilt.
	 */
	public final void finishIntro() {
		this.trainingMode = false;
		this.clearMessage();
		this.beginStage(this.getStage(), this.getSubStage(), true);
		BattleStage stage = this.gfx;
		for (int i = 0; i < stage.eventScript.length; i += 5) {
			if (this.scrollPosX < ScreenMath.scaleToWorld(stage.eventScript[i + 1])) {
				stage.eventIndex = i;
				break;
			}
		}
		this.scrollRemainder = this.scrollPosX % FixedMath.fromInt(16);
		this.scrollColumn = this.scrollPosX / FixedMath.fromInt(16);
		int column = PlayerState.toTileIndex(this.scrollPosX) - 24;
		if (column < 0) {
			column = 0;
		}
		this.loadCollisionWindow(column, true);
		this.renderBuffer(false);
		this.spawn3();
		this.resetBits();
		if (this.mode2 == 1 && BattleStage.subStageOf(this.progress2) == 0) {
			this.showStageTitle();
		}
		this.tutorialFinished = true;
	}

	/**
	 * Shows text 131249 with the stage number counted from 1, wrapped to 240 px, first line only.
	 */
	public final void showStageTitle() {
		char[][] args = new char[1][];
		args[0] = Integer.toString(this.gfx.getStage() + 1).toCharArray();
		char[][] lines = DialogHelper.buildLines(this.gfx.fontWhite, DialogHelper.getText(131249), 240, args);
		this.gfx.showText(lines[0], false);
	}

	/**
	 * Three lines of a 12 px font with spacing 0 give 36.
	 */
	public static int measureTextHeight(BitmapFont font, char[][] lines, int spacing) {
		return lines.length * (font.getLineHeight() + spacing);
	}

	/**
	 * Returns the y just below the block, so blocks can be chained. Example: VCENTER at y 100 with
	 * 36 px of lines starts at 82 and returns 118.
	 */
	public static int drawTextBlock(Graphics graphics, BitmapFont font, char[][] lines, int spacing, int x, int y, int anchor) {
		int height = lines.length * (font.getLineHeight() + spacing);
		// vertical centre and bottom anchors are converted to a top anchor
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y = y - height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
			y = y - height;
		}
		for (int i = 0; i < lines.length; i++) {
			font.drawChars(graphics, lines[i], x, y, anchor);
			y += font.getLineHeight() + spacing;
		}
		return y;
	}

	/**
	 * Sets the eight sector thresholds that updateTouchDirection uses; viewRect covers the play
	 * area below the top HUD bar.
	 */
	private void initTouchZones() {
		this.angleBounds = new int[8];
		this.angleBounds[0] = 10722;
		this.angleBounds[1] = 7505;
		this.angleBounds[2] = 5361;
		this.angleBounds[3] = 2144;
		this.angleBounds[4] = 15011;
		this.angleBounds[5] = 18228;
		this.angleBounds[6] = 20372;
		this.angleBounds[7] = 23589;
		this.viewRect = new int[4];
		this.viewRect[0] = 0;
		this.viewRect[1] = this.hudLayout[0] + this.comboCount;
		this.viewRect[2] = this.canvasWidth;
		this.viewRect[3] = 224 - this.hudLayout[0];
	}

	/**
	 * Measures the angle from the player, 10 units below its origin and relative to the camera, to
	 * the touch point, and turns its sector into one direction flag. Touches outside viewRect
	 * leave touchAngle unchanged, and flags are added only while regionSet is true.
	 */
	private void updateTouchDirection() {
		int x = this.x - this.cameraX();
		int y = this.y + FixedMath.fromInt(10);
		int touchX = FixedMath.fromInt(this.regionX);
		int touchY = FixedMath.fromInt(this.regionY);
		int dx = touchX - x;
		int dy = touchY - y;
		if (!this.hitsRegion(this.viewRect)) {
			return;
		}
		this.touchAngle = FixedMath.atan2(dx, dy);
		if (this.regionSet) {
			long flags;
			// map the touch direction to one of eight direction flags
			if (this.touchAngle < 0 || this.touchAngle >= this.angleBounds[3]) {
				if (this.touchAngle >= this.angleBounds[3] && this.touchAngle < this.angleBounds[2]) {
					flags = 8L;
				} else if (this.touchAngle >= this.angleBounds[2] && this.touchAngle < this.angleBounds[1]) {
					flags = 8388608L;
				} else if (this.touchAngle >= this.angleBounds[1] && this.touchAngle < this.angleBounds[0]) {
					flags = 2L;
				} else if (this.touchAngle >= this.angleBounds[0] && this.touchAngle < this.angleBounds[4]) {
					flags = 131088L;
				} else if (this.touchAngle >= this.angleBounds[4] && this.touchAngle < this.angleBounds[5]) {
					flags = 128L;
				} else if (this.touchAngle >= this.angleBounds[5] && this.touchAngle < this.angleBounds[6]) {
					flags = 16777216L;
				} else if (this.touchAngle >= this.angleBounds[6] && this.touchAngle < this.angleBounds[7]) {
					flags = 512L;
				} else {
					if (this.touchAngle < this.angleBounds[7] || this.touchAngle >= 25735) {
						return;
					}
					flags = 262208L;
				}
			} else {
				flags = 262208L;
			}
			this.addFlagsCore(flags, true);
		}
	}

	public abstract void showRoundResult(char[] name, int score);

	public abstract void setPendingScore(int score);

	/**
	 * computeRoundScore keeps a total only when it reaches one of these scores.
	 */
	public abstract int[] getHighScores();

	/**
	 * Returns the height it used at the bottom of the screen; the result and completion layouts
	 * subtract it from the room left.
	 */
	public abstract int drawHud(Graphics graphics, char[] source, char[] wrapped);

	public abstract int drawHudAt(Graphics graphics, int x, int y, char[] source, char[] wrapped);

	public abstract BitmapFont textFont();

	public abstract BitmapFont titleFont();

	public abstract BitmapFont valueFont();

	public abstract BitmapFont scoreFont();

	public abstract char[] getPlayerName();
}
