/*
 * Simulates and draws one projectile or hazard whose behaviour is picked by an action code, with
 * its numeric state in the inherited indexes array and its sprite sheet, bounds rectangle and
 * trail or particle system in object slots 1, 2 and 3. A caller starts it with spawn or spawnAt.
 * Each tick, update integrates velocity and applies per-action behaviour, then move redoes that
 * step with tile collision and an off-screen test, and render draws it. Collisions, landing,
 * timers and leaving the screen all go through handleAction, which plays a final stage and then
 * sets the action to -1 and flags the engine to trim. move and update stay idle until render has
 * run once after a spawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slots of indexes used here: 0 action (-1 when inactive), 14 and 15 position, 26 horizontal and
 * 16 vertical velocity, 17 vertical velocity of the previous step, 19 vertical acceleration, 20
 * sub-state, 22 and 23 position before the last update step, 25 angle, 24 speed, 30 damage, 18 hit
 * points, 21 and 34 timers (34 is also a bounce speed for action 6), 33 a counter, bounce count or
 * trail length, 27 a drawn-once flag, 28 a direction code, 29 which spawn method ran, 31 and 32
 * bit flags.
 */
public final class GameCharacter extends MovingSprite {
    /**
     * Read as hitPoints[base + engine.difficulty] with bases 0, 3, 6 and 9 for actions 12, 15, 19
     * and 25, so each run of three entries belongs to one action.
     */
    public static short[] hitPoints = new short[]{256, 768, 1280, 256, 768, 1280, 256, 512, 768, 512, 768, 1024};
    /**
     * Four columns per action code, 0 to 30, read through getActionValue. When column 2 is 1, move
     * uses stepped tile collision. Column 3 names the sprite sheet that setAnimState loads. For
     * example, action 7 starts at offset 28 with row {0, 0, 1, 20}, so its animations come from
     * sheet 20.
     */
    public static final short[] actionTable = new short[]{0, 1, 1, 24, 0, 1, 1, 24, 0, 1, 1, 24, 0, 1, 0, 24, 0, 1, 1, 24, 0, 0, 1, 24, 0, 1, 1, 24, 0, 0, 1, 20, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 5, 0, 0, 1, 0, 1, 0, 1, 12, 0, 0, 1, 10, 0, 0, 1, 9, 1, 0, 1, 14, 0, 0, 1, 3, 0, 0, 1, 8, 0, 0, 1, 0, 1, 0, 1, 11, 0, 1, 1, 20, 0, 0, 1, 33, 1, 0, 1, 33, 0, 0, 0, 33, 1, 0, 1, 33, 1, 0, 1, 33, 0, 0, 0, 33, 0, 0, 1, 16, 0, 0, 1, 33, 0, 0, 1, 33, 0, 0, 0, 33};
    /**
     * Stays null until initAngleSteps runs; spawn reads it for actions 2 and 4, so that call has
     * to come first.
     */
    private static short[] angleSteps;

    public static final void initAngleSteps() {
        // The values are zero, a quarter, a half and three quarters of the 25735 full turn that
        // wrapAngle uses, so a 4-sector result indexes straight into this array.
        angleSteps = new short[]{0, 6433, 12867, 19300};
    }

    /**
     * Object slot 2 gets the bounds rectangle here and nothing in this class replaces it, so
     * getBounds always hands back this one shared array; resetState then leaves the character
     * inactive.
     */
    public GameCharacter() {
        super(24, 15, 2);
        setObject(2, Rect.create());
        resetState();
    }

    /**
     * Returns the character to an inactive baseline before each spawn. Slot 27 goes back to 0,
     * which keeps move and update idle until render runs again. Damage defaults to 256, slot 34
     * gets the 32-tick value and sheet 24 is loaded as the default.
     */
    private void resetState() {
        this.indexes[0] = -1;
        this.indexes[20] = 0;
        this.indexes[21] = 0;
        this.indexes[34] = ScreenMath.ticksToMillis(32);
        this.indexes[33] = 0;
        this.indexes[31] = 0;
        this.indexes[32] = 0;
        this.indexes[14] = 0;
        this.indexes[15] = 0;
        this.indexes[22] = 0;
        this.indexes[23] = 0;
        this.indexes[26] = 0;
        this.indexes[16] = 0;
        this.indexes[17] = 0;
        this.indexes[27] = 0;
        this.indexes[28] = 0;
        this.indexes[29] = 0;
        this.indexes[18] = 0;
        this.indexes[19] = 0;
        this.indexes[30] = 256;
        this.indexes[24] = 0;
        this.indexes[25] = 0;
        getBounds()[0] = 0;
        getBounds()[1] = 0;
        getBounds()[2] = 0;
        getBounds()[3] = 0;
        setObject(1, this.engine.spriteSheets[24]);
    }

    /**
     * Installs a fresh 5 by 2 trail array in object slot 3 with trail length 0. Action 2 keeps its
     * ParticleSystem in that same slot, so the history helpers are only valid for action 21.
     */
    private final void clearHistory() {
        setObject(3, new int[5][2]);
        this.indexes[33] = 0;
        int[][] hist = getHistory();
        for (int i = 0; i < 5; i++) {
            hist[i][0] = 0;
            hist[i][1] = 0;
        }
    }

    /**
     * count becomes the trail length and is also the loop bound, so it must not exceed 5, the size
     * clearHistory allocates. Every entry starts at the given point, so the trail first draws
     * stacked there.
     */
    private void fillHistory(int x, int y, int count) {
        int[][] hist = getHistory();
        this.indexes[33] = count;
        for (int k = 0; k < this.indexes[33]; k++) {
            hist[k][0] = x;
            hist[k][1] = y;
        }
    }

    /**
     * Shifts each entry one place toward the end, dropping the last, then stores the newest point
     * at index 0. With length 5, entry 4 takes entry 3 and so on down to entry 1 taking entry 0.
     */
    private void pushHistory(int x, int y) {
        int[][] hist = getHistory();
        for (int j = this.indexes[33] - 1; j > 0; j--) {
            hist[j][0] = hist[j - 1][0];
            hist[j][1] = hist[j - 1][1];
        }
        hist[0][0] = x;
        hist[0][1] = y;
    }

    /**
     * Paints the oldest entries first so newer ones land on top, each using frame baseFrame plus
     * its index. Index 0 is skipped; render paints the live sprite with drawAt right afterward.
     * Only x is shifted by the engine scroll, and y is used as stored.
     */
    private void drawHistory(Graphics graphics) {
        int[][] hist = getHistory();
        int baseFrame = getFrame();
        for (int idx = this.indexes[33] - 1; idx > 0; idx--) {
            int sx = FixedMath.toInt(hist[idx][0] - this.engine.scrollPosX);
            int sy = FixedMath.toInt(hist[idx][1]);
            getFrames().paint(graphics, baseFrame + idx, -1, sx, sy, 0);
        }
    }

    /**
     * The row starts at action times 4, so this needs an active action; with action -1 the index
     * goes negative and the array access throws.
     */
    public final int getActionValue(int index) {
        return actionTable[(this.indexes[0] * 4) + index];
    }

    /**
     * Lowers slot 16 by a dt-scaled constant on each call and stops at the fixedValueAlt(-40960)
     * floor, so repeated calls approach that limit but never pass it.
     */
    public final void applyGravity(int dt) {
        int newValue = this.indexes[16] - ScreenMath.multiplyFixed(this.engine.fixedValue(32768), dt);
        if (newValue < this.engine.fixedValueAlt(-40960)) {
            newValue = this.engine.fixedValueAlt(-40960);
        }
        this.indexes[16] = newValue;
    }

    /**
     * The sheet comes from column 3 of the current action's row, so slot 0 must hold the new
     * action before this call, as spawn and spawnAt arrange. loop selects play mode 1, otherwise
     * 0; checkLeave ignores animation ends in mode 1.
     */
    private final void setAnimState(int anim, boolean loop) {
        int prev = getActionValue(3);
        setObject(1, this.engine.spriteSheets[prev]);
        startAnimation(anim, !loop ? 0 : 1, 0, true);
    }

    /**
     * Works like setAnimState but takes an explicit sheet index, used for the sheet 25 animations
     * that do not follow the action's table row.
     */
    private final void setAnimationFrame(int spriteIndex, int anim, boolean loop) {
        setObject(1, this.engine.spriteSheets[spriteIndex]);
        startAnimation(anim, !loop ? 0 : 1, 0, true);
    }

    /**
     * Drives each stage change and the end of a character. With enable false it ends the character
     * at once. Otherwise it advances the current action's final sequence, returning early while an
     * animation plays, and reaches the closing lines that set action -1 and needsTrim only when
     * that sequence is done. reason 5 comes from tile hits in move, 6 from timers and animation
     * ends, and 7 or 0 from tryHit. dx and dy nudge the position for actions 6 and 7.
     */
    public final void handleAction(boolean enable, int reason, int dx, int dy, int dt) {
        if (!enable) {
            // The engine counters are touched here only while the sub-state is still 0. The
            // enabled path for actions 6 and 7 already decrements phase or clears hitCount2 as it
            // moves to sub-state 1, so this check keeps that from happening twice.
            if (this.indexes[0] == 6 && this.indexes[20] == 0) {
                this.engine.phase--;
            } else if (this.indexes[0] == 7 && this.indexes[20] == 0) {
                this.engine.hitCount2 = 0;
            }
            // Action 2's ParticleSystem in slot 3 gets setHold(0), as in its explosion branch,
            // before the character is dropped.
            if (this.indexes[0] == 2) {
                ((ParticleSystem) getObject(3)).setHold(0);
            }
            this.indexes[0] = -1;
            this.engine.needsTrim = true;
            return;
        }
        // Picks the bounds corner on the side of travel for particle spawns: the right edge when
        // moving right and the bottom when slot 16 is positive. A velocity of (+, 0) gives right
        // and top; (0, +) gives left and bottom.
        int edgeX;
        int edgeY;
        int[] bounds = getBounds();
        if (this.indexes[26] > 0) {
            if (this.indexes[16] > 0) {
                edgeX = Rect.getRight(bounds);
                edgeY = Rect.getBottom(bounds);
            } else {
                edgeX = Rect.getRight(bounds);
                edgeY = Rect.getY(bounds);
            }
        } else if (this.indexes[16] > 0) {
            edgeX = Rect.getX(bounds);
            edgeY = Rect.getBottom(bounds);
        } else {
            edgeX = Rect.getX(bounds);
            edgeY = Rect.getY(bounds);
        }
        // Actions 6 and 7 go to the final else branch; every other action runs through the chain
        // below.
        if (this.indexes[0] != 6 && this.indexes[0] != 7) {
            // Action 2 explodes once. In sub-state 0 it reloads damage from engine.getDamage(7),
            // carries the position one more step along the velocity, stops, and enters sub-state 2
            // with animation 8, emitting a spread and vibrating. Later calls return until that
            // animation finishes, then fall through to deactivation.
            if (this.indexes[0] == 2) {
                if (this.indexes[20] == 0) {
                    this.indexes[30] = this.engine.getDamage(7);
                    this.indexes[14] += ScreenMath.multiplyFixed(this.indexes[26], dt);
                    this.indexes[15] += ScreenMath.multiplyFixed(this.indexes[16], dt);
                    this.indexes[26] = 0;
                    this.indexes[16] = 0;
                    this.indexes[20] = 2;
                    setAnimState(8, false);
                    this.engine.emitSpread(2, FixedMath.toInt(this.indexes[14]), FixedMath.toInt(this.indexes[15]), ScreenMath.toFixed(24), ScreenMath.toFixed(24), 2);
                    if (this.engine.isVibrationEnabled()) {
                        SoundManager.vibrate(300);
                    }
                    ((ParticleSystem) getObject(3)).setHold(0);
                    return;
                }
                if (this.indexes[20] != 2 || !isFinished()) {
                    return;
                }
            } else if (this.indexes[0] == 3) {
                if (!isFinished()) {
                    return;
                }
            } else if (this.indexes[0] == 4) {
                if (!isFinished()) {
                    if (reason != 5 && reason != 7) {
                        return;
                    }
                    if (getAnimation() != 13 && getAnimation() != 15 && getAnimation() != 16 && getAnimation() != 14) {
                        advanceFrame();
                        return;
                    }
                    if (reason == 7) {
                        this.indexes[14] += ScreenMath.multiplyFixed(this.indexes[26], dt);
                        this.indexes[15] += ScreenMath.multiplyFixed(this.indexes[16], dt);
                    }
                    this.indexes[26] = 0;
                    this.indexes[16] = 0;
                    this.indexes[19] = 0;
                    setAnimState(17 + (getAnimation() - 13), false);
                    return;
                }
            } else {
                // Action 18 runs over three calls. Sub-state 0 stops it and plays 26, moving to
                // sub-state 4. Sub-state 4 starts a looping 27 and moves to 5. The call in
                // sub-state 5, made by update when slot 34 runs out, detonates it.
                if (this.indexes[0] == 18) {
                    if (this.indexes[20] == 0) {
                        this.indexes[26] = 0;
                        this.indexes[16] = 0;
                        this.indexes[19] = 0;
                        setAnimState(26, false);
                        this.indexes[20] = 4;
                        return;
                    }
                    if (this.indexes[20] == 4) {
                        setAnimState(27, true);
                        this.indexes[20] = 5;
                        return;
                    }
                    // The blast rectangle comes from frame entry 105, moved to the character's
                    // position. It is tested against engine.frameBuf normally, or against
                    // engine.vehicleBounds when the engine reports a power-up.
                    getFrames().getEntry(105, getBounds());
                    getBounds()[0] += FixedMath.toInt(this.indexes[14]);
                    getBounds()[1] += FixedMath.toInt(this.indexes[15]);
                    if (!this.engine.isPowerUp()) {
                        if (Rect.intersects(this.engine.frameBuf, getBounds())) {
                            this.engine.hurt(this.indexes[30]);
                        }
                    } else if (Rect.intersects(this.engine.vehicleBounds, getBounds())) {
                        this.engine.hitVehicle();
                    }
                    this.engine.spawnParticle(edgeX, edgeY, 1);
                    this.indexes[0] = -1;
                    this.engine.needsTrim = true;
                    // The ParticleSystem built below is not kept in any field; its constructor
                    // arguments are its whole setup, and setHold(0) is the only call made on it.
                    int maxSize = ScreenMath.toFixed(12288);
                    int growth = ScreenMath.toFixed(8192);
                    int[] colors = {-802148304, -801880804, -800242384, -797611694, -805306368};
                    int spreadX = ScreenMath.toFixed(40960);
                    int spreadY = ScreenMath.toFixed(49152);
                    new ParticleSystem(ParticleSystem.MODE_ORBIT_SPARKLE, 50, 50, this.indexes[14], this.indexes[15], colors, 809517120, true, 15, growth, maxSize, spreadX, spreadY).setHold(0);
                    return;
                }
                // Action 29 needs a tile hit (reason 5) in sub-state 0 to start animation 28 and
                // enter sub-state 9. Once that animation finishes, it becomes action 30 on sheet
                // 25 instead of ending. Any other call is ignored.
                if (this.indexes[0] == 29) {
                    if (this.indexes[20] == 0 && reason == 5) {
                        this.indexes[26] = 0;
                        this.indexes[16] = 0;
                        this.indexes[19] = 0;
                        setAnimState(28, false);
                        this.indexes[20] = 9;
                        return;
                    }
                    if (this.indexes[20] == 9 && isFinished()) {
                        this.indexes[0] = 30;
                        this.indexes[19] = 0;
                        this.indexes[28] = 0;
                        this.indexes[26] = 0;
                        this.indexes[16] = 0;
                        setAnimationFrame(25, 10, false);
                        return;
                    }
                    return;
                }
                // Action 30 ends after its animation. Every remaining action ends at once, some
                // leaving a particle at the travel corner.
                if (this.indexes[0] == 30) {
                    if (!isFinished()) {
                        return;
                    }
                } else {
                    int action = this.indexes[0];
                    // Actions 0, 1, 20 and 8 get a jittered particle, the listed set gets a plain
                    // one, and any other action gets none.
                    if (action != 0 && action != 1 && action != 20 && action != 8) {
                        if (action == 10 || action == 9 || action == 11 || action == 12 || action == 13 || action == 15 || action == 16 || action == 17 || action == 19 || action == 21 || action == 22 || action == 24 || action == 25 || action == 28) {
                            this.engine.spawnParticle(edgeX, edgeY, 1);
                        }
                    } else {
                        this.engine.spawnJitteredParticle(edgeX, edgeY);
                    }
                }
            }
        } else {
            // On the first call (sub-state 0), actions 6 and 7 stop. Damage is reloaded from
            // engine.getDamage(8), velocity and acceleration are cleared, dx and dy are added to
            // the position, and animation 7 on sheet 25 plays in sub-state 1. A tile hit (reason
            // 5) also creates a blast at the position. Later calls end the character once that
            // animation finishes.
            if (this.indexes[20] == 0) {
                this.indexes[30] = this.engine.getDamage(8);
                this.indexes[19] = 0;
                this.indexes[28] = 0;
                this.indexes[26] = 0;
                this.indexes[16] = 0;
                this.indexes[14] += dx;
                this.indexes[15] += dy;
                this.indexes[20] = 1;
                setAnimationFrame(25, 7, false);
                if (this.indexes[0] == 6) {
                    this.engine.phase--;
                } else {
                    this.engine.hitCount2 = 0;
                }
                if (this.engine.isVibrationEnabled()) {
                    SoundManager.vibrate(300);
                }
                this.engine.playSound(10);
                if (reason == 5) {
                    int[] colors = {-802148304, -801880804, -800242384, -797611694, -805306368};
                    this.engine.createBlast(this.indexes[14], this.indexes[15], colors, 15, 16);
                    return;
                }
                return;
            }
            if (this.indexes[20] != 1 || !isFinished()) {
                return;
            }
        }
        this.indexes[0] = -1;
        this.engine.needsTrim = true;
    }

    /**
     * On overlap, calls handleAction with reason 7 when enable is true or 0 otherwise, pushing the
     * position back by half the velocity; a horizontal velocity of 100 gives dx -50. Action 4
     * ignores reason 0 until its animation ends, so only enable true makes it react mid-flight.
     */
    public final boolean tryHit(int[] other, int dt, boolean enable) {
        if (Rect.intersects(getBounds(), other)) {
            handleAction(true, enable ? 7 : 0, -this.indexes[26] / 2, -this.indexes[16] / 2, dt);
            return true;
        }
        return false;
    }

    /**
     * Valid only while slot 3 holds the trail array, as for action 21; for action 2 that slot
     * holds a ParticleSystem and this cast throws.
     */
    private int[][] getHistory() {
        return (int[][]) (int[][]) getObject(3);
    }

    public final int[] getBounds() {
        return (int[]) (int[]) getObject(2);
    }

    /**
     * Writes the current frame's rectangle into the shared bounds array and offsets x and y by the
     * integer position, so the result is the same array getBounds returns. spawn calls this once
     * so the bounds are set before the first collision test.
     */
    private int[] getScreenPos() {
        int[] pos = getBounds();
        getFrameRect(pos, 0);
        pos[0] = pos[0] + FixedMath.toInt(this.indexes[14]);
        pos[1] = pos[1] + FixedMath.toInt(this.indexes[15]);
        return pos;
    }

    /**
     * Must follow update each tick. update stores the old position in slots 22 and 23 and steps;
     * this method puts the position back there and steps again with collision. Characters started
     * by spawn (slot 29 is 0) use speedScale in place of dt.
     */
    public final void move(int dt, int speedScale) {
        if (this.indexes[27] == 0) {
            return;
        }
        if (this.indexes[29] == 0) {
            dt = speedScale;
        }
        this.indexes[14] = this.indexes[22];
        this.indexes[15] = this.indexes[23];
        int nx = this.indexes[14];
        int ny = this.indexes[15];
        // Only actions whose table column 2 is 1, and that are still in sub-state 0, take the
        // stepped path. Action 3, for example, has 0 there and moves in one step.
        if (getActionValue(2) == 1 && this.indexes[20] == 0) {
            // Step through the movement in small increments to test tiles on the way
            int stepX = ScreenMath.multiplyFixed(this.indexes[26], dt);
            int stepY = ScreenMath.multiplyFixed((this.indexes[16] + this.indexes[17]) / 2, dt);
            int steps = PlayerState.distanceBucket(stepX, stepY);
            int dxStep = stepX / steps;
            int dyStep = stepY / steps;
            // Tracks the column of the previous step, so a change of column can be tested against
            // wall cells 26 and 27.
            int prevTile = PlayerState.toTileIndex(nx);
            int scratchX = 0;
            int scratchY = 0;
            int scratchTile = 0;
            int hitFlag = 0;
            for (int s = 0; s < steps; s++) {
                nx += dxStep;
                ny += dyStep;
                int tileX = PlayerState.toTileIndex(nx);
                int tileY = PlayerState.toTileCoord(ny);
                int cell;
                // Cells 26 to 39 count as ground, and the position snaps to one unit above the top
                // of that tile row. Action 6 with bounces left in slot 33 takes slot 34 as its new
                // vertical velocity, recomputes the per-step y and uses up one bounce. Any other
                // action marks a hit, which is handled after the wall test.
                if ((cell = this.engine.cellAt(tileX, tileY)) >= 26 && cell < 40) {
                    this.indexes[14] = nx;
                    this.indexes[15] = PlayerState.tileCoordToFixed(tileY) - 1;
                    if (this.indexes[0] == 6 && this.indexes[33] > 0) {
                        ny = this.indexes[15];
                        tileY = PlayerState.toTileIndex(ny);
                        this.indexes[16] = this.indexes[34];
                        dyStep = this.indexes[16] / steps;
                        this.indexes[33]--;
                    } else {
                        hitFlag = 1;
                    }
                }
                // Entering a new column whose cell is a wall stops the character against it.
                // Moving right, it sits one unit left of the previous column's right edge; moving
                // left, one unit right of that column's left edge. Then handleAction runs with
                // reason 5.
                if (prevTile != tileX) {
                    int cellNext = this.engine.cellAt(tileX, tileY);
                    if (tileX - prevTile > 0) {
                        if (cellNext == 26 || cellNext == 27) {
                            this.indexes[14] = PlayerState.tileCoordToFixed(prevTile + 1) - 1;
                            this.indexes[15] = ny;
                            handleAction(true, 5, 0, 0, dt);
                            return;
                        }
                    } else if (cellNext == 26 || cellNext == 27) {
                        this.indexes[14] = PlayerState.tileCoordToFixed(prevTile) + 1;
                        this.indexes[15] = ny;
                        handleAction(true, 5, 0, 0, dt);
                        return;
                    }
                }
                prevTile = tileX;
                if (hitFlag == 1) {
                    handleAction(true, 5, 0, 0, dt);
                    return;
                }
            }
        } else {
            // Without stepping, the move matches update's: x advances by horizontal velocity and y
            // by the mean of this and the previous vertical velocity.
            nx = this.indexes[14] + ScreenMath.multiplyFixed(this.indexes[26], dt);
            ny = this.indexes[15] + ScreenMath.multiplyFixed((this.indexes[16] + this.indexes[17]) / 2, dt);
        }
        this.indexes[14] = nx;
        this.indexes[15] = ny;
        // The mean of old and new vertical velocity gives a trapezoid step: with slot 16 at 4 and
        // slot 17 at 2, y moves 3 times dt. Slot 17 keeps the old value before acceleration
        // changes slot 16.
        this.indexes[17] = this.indexes[16];
        this.indexes[16] += ScreenMath.multiplyFixed(this.indexes[19], dt);
        if (this.indexes[0] == 9) {
            if (this.indexes[16] > this.engine.fixedValueAlt(3072)) {
                this.indexes[16] = this.engine.fixedValueAlt(3072);
            }
        } else if (this.indexes[16] > this.engine.fixedValueAlt(73728)) {
            this.indexes[16] = this.engine.fixedValueAlt(73728);
        }
        // Action 2's particle system is moved to the updated position each tick.
        if (this.indexes[0] == 2) {
            ((ParticleSystem) getObject(3)).update(dt, this.indexes[14], this.indexes[15], true, -1);
        }
        // The character lives on while any of these hold: it is action 15 moving right, homing
        // time remains in slot 21, or it is inside the window. The window is checked only on the
        // side it is heading toward. Moving left, it must be no more than its width left of 0;
        // moving right, no further than 240 plus its width. y must be at most 224 and, when there
        // is no acceleration, no more than its height above 0. Otherwise handleAction(false) drops
        // it.
        int screenX = FixedMath.toInt(this.indexes[14] - this.engine.scrollPosX);
        int screenY = FixedMath.toInt(this.indexes[15]);
        int[] pos = getScreenPos();
        if (this.indexes[0] == 15 && this.indexes[26] > 0 || this.indexes[21] > 0 || (this.indexes[26] >= 0 || screenX >= -pos[2])
                && (this.indexes[26] <= 0 || screenX <= pos[2] + 240) && (this.indexes[19] != 0 || screenY >= -pos[3]) && screenY <= 224) {
            checkLeave(dt);
            return;
        }
        handleAction(false, 6, 0, 0, dt);
    }

    /**
     * Advances the animation and acts only when advanceFrame returns true and the mode is not 1.
     * Action 22 moves from animation 7 to a looping 9. Action 4 moves from 13, 14, 15 or 16 to 17,
     * 18, 19 or 20. Anything else goes to handleAction with reason 6.
     */
    private void checkLeave(int dt) {
        if (advanceFrame()) {
            if (getPlayMode() == 1) {
                return;
            }
            if (this.indexes[0] == 22 && getAnimation() == 7) {
                setAnimState(9, true);
                return;
            }
            if (this.indexes[0] == 4) {
                if (getAnimation() == 14) {
                    setAnimState(18, false);
                    return;
                }
                if (getAnimation() == 16) {
                    setAnimState(20, false);
                    return;
                }
                if (getAnimation() == 15) {
                    setAnimState(19, false);
                    return;
                }
                if (getAnimation() == 13) {
                    setAnimState(17, false);
                    return;
                }
            }
            handleAction(true, 6, 0, 0, dt);
        }
    }

    /**
     * Setting slot 27 here is what lets move and update run, so a newly spawned character stays
     * still until it has been drawn once. Action 24 adds frame 61 or 62 at the hit box offset when
     * findInto finds one, alternating with the parity of slot 33, which update increments. Action
     * 21 draws its trail first.
     */
    public final void render(Graphics graphics) {
        this.indexes[27] = 1;
        int screenX = FixedMath.toInt(this.indexes[14]) - FixedMath.toInt(this.engine.scrollPosX);
        int screenY = FixedMath.toInt(this.indexes[15]);
        if (this.indexes[0] != 24) {
            if (this.indexes[0] == 21 && this.indexes[33] > 0) {
                drawHistory(graphics);
            }
        } else {
            if (getFrames().findInto(this.engine.hitBox, getFrame(), 61) != null) {
                getFrames().paint(graphics, 61 + (this.indexes[33] % 2), -1, this.engine.hitBox[0] + screenX, this.engine.hitBox[1] + screenY, 0);
            }
        }
        drawAt(graphics, screenX, screenY, 0);
    }

    // Maps an angle (full turn = 25735) to one of `steps` sectors, rounding to the nearest
    private static int wrapAngle(int angle, int steps) {
        // Adding 25735 keeps angles from -25735 upward positive before the modulo. For angle 6000
        // and 4 steps: 6000 + 3216 + 25735 = 34951, which modulo 25735 is 9216, and 9216 times 4
        // over 25735 gives sector 1.
        return (((angle + ((25735 / steps) / 2)) + 25735) % 25735) * steps / 25735;
    }

    /**
     * Starts a fired character. Position, angle and damage are stored, and slot 29 is cleared so
     * move steps with its speedScale argument. Each action then sets its animation and, where it
     * has one, a velocity from the cosine and sine of the angle times a speed, with the y part
     * negated. Actions without a velocity line, such as 3, keep the zero velocity from resetState.
     */
    public final void spawn(int action, int x, int y, int angle, int damage) {
        resetState();
        this.indexes[0] = action;
        this.indexes[20] = 0;
        this.indexes[29] = 0;
        this.indexes[25] = angle;
        this.indexes[30] = damage;
        this.indexes[14] = x;
        this.indexes[15] = y;
        this.indexes[28] = this.engine.getDirCode();
        switch (action) {
            case 0:
                setAnimState(0 + (wrapAngle(angle, 8) % 4), true);
                this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.engine.fixedValueAlt(81920));
                this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), this.engine.fixedValueAlt(-81920));
                break;
            case 1:
                setAnimState(22 + wrapAngle(this.indexes[25], 16), true);
                this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.engine.fixedValueAlt(98304));
                this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), this.engine.fixedValueAlt(-98304));
                break;
            // The angle is snapped to the nearest quarter turn from angleSteps before the velocity
            // is derived. A ParticleSystem goes into object slot 3, so this action must not use
            // the trail helpers.
            case 2: {
                int step = wrapAngle(angle, 4);
                setAnimState(4 + step, true);
                this.indexes[25] = angleSteps[step];
                this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.engine.fixedValueAlt(12288));
                this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), -this.engine.fixedValueAlt(12288));
                int maxSize = ScreenMath.toFixed(16384);
                int growth = ScreenMath.toFixed(4096);
                int[] colors = {-74160, -995240};
                int spread = ScreenMath.toFixed(8192);
                setObject(3, new ParticleSystem(ParticleSystem.MODE_DEBRIS_RAIN, 0, 100, this.indexes[14], this.indexes[15], colors, 1075847200, false, 7, growth, maxSize, spread, spread));
                break;
            }
            case 3:
                setAnimState(9 + wrapAngle(angle, 4), false);
                break;
            // Uses the same snapping as action 2, plus a vertical acceleration.
            case 4: {
                this.indexes[19] = this.engine.fixedValue(-2048);
                int step = wrapAngle(angle, 4);
                setAnimState(13 + step, true);
                this.indexes[25] = angleSteps[step];
                this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.engine.fixedValueAlt(57344));
                this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), -this.engine.fixedValueAlt(57344));
                break;
            }
            // Horizontal speed flips sign when the engine is not facing right. Slot 33 allows one
            // bounce on ground cells in move, and slot 34 holds the vertical velocity used after
            // it.
            case 6:
                this.indexes[0] = 6;
                setAnimState(21, true);
                this.indexes[19] = this.engine.fixedValue(16384);
                this.indexes[26] = this.engine.fixedValueAlt(36864);
                if (!this.engine.facingRight) {
                    this.indexes[26] *= -1;
                }
                this.indexes[15] = y;
                this.indexes[16] = this.engine.fixedValueAlt(-49152);
                this.indexes[33] = 1;
                this.indexes[34] = this.engine.fixedValueAlt(-49152);
                break;
            case 7:
                // 1608 is one sixteenth of the 25735 turn; the horizontal and vertical parts use
                // different speeds.
                this.indexes[25] = 1608;
                this.indexes[19] = this.engine.fixedValue(11264);
                setAnimState(40, true);
                this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.engine.fixedValueAlt(53248));
                this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), this.engine.fixedValueAlt(-40960));
                break;
            case 20:
                setAnimState(24 + wrapAngle(this.indexes[25], 16), true);
                this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.engine.fixedValueAlt(81920));
                this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), this.engine.fixedValueAlt(-81920));
                break;
        }
        // Without this, the first averaged step in update and move would mix in the 0 left by
        // resetState and cover only half the vertical distance.
        this.indexes[17] = this.indexes[16];
        getScreenPos();
    }

    /**
     * Starts a character placed or aimed by the caller. Slot 29 is set so move uses its own dt,
     * and velocity comes from angle and range. Each action may then override velocity,
     * acceleration, animation or hit points. targetX and targetY are read only by actions 16, 21
     * and 29, which aim an arc at that point.
     */
    public final void spawnAt(int action, int x, int y, int angle, int range, int targetX, int targetY, int damage) {
        resetState();
        this.indexes[0] = action;
        this.indexes[29] = 1;
        this.indexes[14] = x;
        this.indexes[15] = y;
        this.indexes[25] = angle;
        this.indexes[24] = range;
        this.indexes[19] = 0;
        this.indexes[28] = 0;
        this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.indexes[24]);
        this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), -this.indexes[24]);
        this.indexes[17] = this.indexes[16];
        this.indexes[30] = damage;
        switch (action) {
            case 4:
                this.indexes[0] = 4;
                this.indexes[19] = this.engine.fixedValue(-2048);
                // The angle's sector picks the direction code. Sector 0 gives 1 (animation 13,
                // positive x), 1 gives 2 (animation 14, negative y), 2 gives 0 (animation 15,
                // negative x) and 3 gives 3 (animation 16, positive y). Only the matching
                // component is overwritten; the other keeps its angle-derived value.
                this.indexes[28] = new int[]{1, 2, 0, 3}[wrapAngle(this.indexes[25], 4)];
                if (this.indexes[28] == 0) {
                    setAnimState(15, false);
                    this.indexes[26] = this.engine.fixedValueAlt(-57344);
                    break;
                } else if (this.indexes[28] == 1) {
                    setAnimState(13, false);
                    this.indexes[26] = this.engine.fixedValueAlt(57344);
                    break;
                } else if (this.indexes[28] == 2) {
                    setAnimState(14, false);
                    this.indexes[16] = this.engine.fixedValueAlt(-57344);
                    break;
                } else {
                    setAnimState(16, false);
                    this.indexes[16] = this.engine.fixedValueAlt(57344);
                    break;
                }
            case 8:
                this.indexes[24] = range;
                // Angles of half a turn or more move toward negative x and smaller ones toward
                // positive x. Vertical speed is zeroed so the path stays level.
                if (this.indexes[25] >= 12867) {
                    this.indexes[28] = 0;
                    this.indexes[26] = -this.indexes[24];
                } else {
                    this.indexes[28] = 1;
                    this.indexes[26] = this.indexes[24];
                }
                this.indexes[16] = 0;
                setAnimState(30, true);
                break;
            case 9:
                this.indexes[19] = this.engine.fixedValue(7168);
                if (this.indexes[25] >= 12867) {
                    this.indexes[28] = 0;
                    setAnimState(31, true);
                } else {
                    this.indexes[28] = 1;
                    setAnimState(32, true);
                }
                break;
            case 10:
                setAnimState(12, true);
                break;
            case 11:
                this.indexes[19] = this.engine.fixedValue(5120);
                setAnimState(29, true);
                break;
            case 12:
                // Hit points come from the first group of three in hitPoints, chosen by
                // engine.difficulty.
                this.indexes[18] = hitPoints[0 + this.engine.difficulty];
                this.indexes[19] = this.engine.fixedValue(3072);
                this.indexes[26] = 0;
                this.indexes[16] = this.engine.fixedValueAlt(1024);
                setAnimState(3, true);
                break;
            case 13:
                this.indexes[19] = this.engine.fixedValue(2048);
                setAnimState(11, true);
                break;
            case 14:
                this.indexes[24] = range;
                if (this.indexes[25] >= 12867) {
                    this.indexes[28] = 0;
                    this.indexes[26] = -this.indexes[24];
                    setAnimState(11, true);
                } else {
                    this.indexes[28] = 1;
                    this.indexes[26] = this.indexes[24];
                    setAnimState(12, true);
                }
                this.indexes[16] = 0;
                break;
            case 15:
                this.indexes[18] = hitPoints[3 + this.engine.difficulty];
                this.indexes[33] = 0;
                setAnimState(4, true);
                break;
            case 16: {
                this.indexes[19] = this.engine.fixedValue(6144);
                // The horizontal distance gets up to 4 whole units of random jitter either way,
                // then is capped at ScreenMath.toFixedLong(-30), so x velocity is always negative.
                // Dividing by 24 covers that distance in 24 ticks.
                int nextX = (targetX - this.indexes[14]) + FixedMath.fromInt(MathUtil.randomInRange(-4, 4));
                if (nextX > ScreenMath.toFixedLong(-30)) {
                    nextX = ScreenMath.toFixedLong(-30);
                }
                this.indexes[26] = nextX / 24;
                // From y = v t + a t² / 2 with t = 24: for a dy of 0 and an acceleration of 2, v =
                // (0 - 2 × 576 / 2) / 24 = -24. So y first falls, then returns to the target.
                int dyTarget = targetY - this.indexes[15];
                // Initial vertical speed so the arc reaches the target after 24 ticks
                this.indexes[16] = (dyTarget - (this.indexes[19] * 24 * 24 >> 1)) / 24;
                setAnimState(5, true);
                break;
            }
            case 17:
                this.indexes[19] = this.engine.fixedValue(6144);
                this.indexes[26] = 0;
                this.indexes[16] = 0;
                setAnimState(2, true);
                break;
            case 18:
                this.indexes[20] = 0;
                this.indexes[19] = this.engine.fixedValue(12288);
                this.indexes[26] = 0;
                this.indexes[16] = 0;
                setAnimState(25, true);
                break;
            case 19:
                this.indexes[18] = hitPoints[6 + this.engine.difficulty];
                this.indexes[21] = ScreenMath.ticksToMillis(40);
                this.indexes[34] = ScreenMath.ticksToMillis(8);
                setAnimState(1 + wrapAngle(this.indexes[25], 16), true);
                break;
            case 21: {
                // Starts a 5-point trail at the spawn position, then aims an arc at the target
                // over 38 ticks with the same formula as action 16.
                clearHistory();
                fillHistory(this.indexes[14], this.indexes[15], 5);
                this.indexes[19] = this.engine.fixedValue(2048);
                int dxTarget = targetX - this.indexes[14];
                this.indexes[26] = dxTarget / 38;
                int dyTarget = targetY - this.indexes[15];
                this.indexes[16] = (dyTarget - (this.indexes[19] * 38 * 38 >> 1)) / 38;
                setAnimState(6, true);
                break;
            }
            case 22:
                this.indexes[20] = 6;
                this.indexes[19] = this.engine.fixedValue(2048);
                setAnimState(8, true);
                break;
            case 23:
                this.indexes[25] = 0;
                this.indexes[24] = 0;
                this.indexes[19] = 0;
                this.indexes[28] = 0;
                this.indexes[26] = 0;
                this.indexes[16] = 0;
                setAnimState(10, false);
                break;
            case 24:
                this.indexes[18] = 256;
                this.indexes[21] = ScreenMath.ticksToMillis(28);
                this.indexes[34] = ScreenMath.ticksToMillis(6);
                setAnimState(15 + wrapAngle(this.indexes[25], 16), true);
                break;
            case 25:
                this.indexes[18] = hitPoints[9 + this.engine.difficulty];
                this.indexes[19] = this.engine.fixedValue(7168);
                this.indexes[26] = 0;
                this.indexes[16] = this.engine.fixedValueAlt(2048);
                setAnimState(13, true);
                break;
            case 26:
                this.indexes[26] = 0;
                this.indexes[16] = 0;
                setAnimState(14, false);
                break;
            case 27:
                // Only an angle of exactly half a turn sends it toward negative x; every other
                // angle goes positive.
                if (this.indexes[25] == 12867) {
                    this.indexes[28] = 0;
                    this.indexes[26] = -range;
                    setAnimState(3, true);
                } else {
                    this.indexes[28] = 1;
                    this.indexes[26] = range;
                    setAnimState(4, true);
                }
                this.indexes[16] = 0;
                break;
            case 28:
                setAnimState(26, true);
                break;
            case 29: {
                this.indexes[19] = this.engine.fixedValue(2048);
                this.indexes[34] = ScreenMath.ticksToMillis(6);
                int dxTarget2 = targetX - this.indexes[14];
                this.indexes[26] = dxTarget2 / 24;
                int dyTarget2 = targetY - this.indexes[15];
                this.indexes[16] = (dyTarget2 - (this.indexes[19] * 24 * 24 >> 1)) / 24;
                setAnimState(27, true);
                break;
            }
        }
        this.indexes[17] = this.indexes[16];
    }

    /**
     * Runs before move each tick, and only after the first render. The first switch applies
     * per-action steering or acceleration. The shared part saves the old position and steps. The
     * second switch picks animations or counts down timers, and only cases that break out of it
     * reach handleAction with reason 6.
     */
    public final void update(int dt) {
        if (this.indexes[27] == 0) {
            return;
        }
        int action = this.indexes[0];
        switch (action) {
            case 2:
                if (this.indexes[20] != 2) {
                    // Action 2 accelerates along its angle until it has exploded into sub-state 2.
                    this.indexes[26] += FixedMath.mulLong(FixedMath.cos(this.indexes[25]), ScreenMath.multiplyFixed(this.engine.fixedValue(8192), dt));
                    this.indexes[16] += -FixedMath.mulLong(FixedMath.sin(this.indexes[25]), ScreenMath.multiplyFixed(this.engine.fixedValue(8192), dt));
                    break;
                }
                break;
            case 15:
                // Slot 33 grows each tick and is subtracted from a base speed, so horizontal speed
                // drops steadily. Vertically it follows the engine's absY only downward. When that
                // point is above, it stops; otherwise it moves by the gap, capped at
                // toFixed(8192). A gap smaller than the cap, say 3, gives a speed of 3.
                this.indexes[33] += ScreenMath.multiplyFixed(this.engine.fixedValueAlt(2048), dt);
                this.indexes[26] = this.engine.fixedValueAlt(49152) - this.indexes[33];
                int dist = this.engine.absY() - this.indexes[15];
                if (dist != 0) {
                    int speed = ScreenMath.toFixed(8192);
                    if (Math.abs(dist) < ScreenMath.toFixed(8192)) {
                        speed = Math.abs(dist);
                    }
                    if (dist < 0) {
                        speed = 0;
                    }
                    this.indexes[16] = speed;
                    break;
                } else {
                    this.indexes[16] = 0;
                    break;
                }
            case 19:
                // Slot 33 alternates between 0 and 1. While homing time remains in slot 21, both
                // timers count down. Each time slot 34 reaches 0, the heading turns toward the
                // engine's position and slot 34 restarts from ticksToMillis(0).
                this.indexes[33] = (this.indexes[33] + 1) % 2;
                if (this.indexes[21] > 0) {
                    this.indexes[21] -= ScreenMath.identityValue(dt);
                    this.indexes[34] -= ScreenMath.identityValue(dt);
                    if (this.indexes[34] <= 0) {
                        steerTowardTarget(this.engine.fixedValueAlt(20480), 502, 1, dt);
                        this.indexes[34] = ScreenMath.ticksToMillis(0);
                        break;
                    }
                }
                break;
            case 21:
                // The trail records the position before this tick's step.
                if (this.indexes[33] > 0) {
                    pushHistory(this.indexes[14], this.indexes[15]);
                    break;
                }
                break;
            case 24:
                // Slot 33 counts up for the alternating frame in render. Homing works as for
                // action 19, with its own speed, a turn rate of 1005 and animation base 15.
                this.indexes[33]++;
                if (this.indexes[21] > 0) {
                    this.indexes[21] -= ScreenMath.identityValue(dt);
                    this.indexes[34] -= ScreenMath.identityValue(dt);
                    if (this.indexes[34] <= 0) {
                        steerTowardTarget(this.engine.fixedValueAlt(24576), 1005, 15, dt);
                        this.indexes[34] = ScreenMath.ticksToMillis(0);
                        break;
                    }
                }
                break;
        }
        // Once vertical velocity is zero, the previous value is zeroed too, so the averaged step
        // does not keep moving y.
        if (this.indexes[16] == 0 && this.indexes[17] != 0) {
            this.indexes[17] = 0;
        }
        // Slots 22 and 23 keep the pre-step position; move restores it, and the heading checks
        // below compare against it.
        this.indexes[22] = this.indexes[14];
        this.indexes[23] = this.indexes[15];
        this.indexes[14] += ScreenMath.multiplyFixed(this.indexes[26], dt);
        this.indexes[15] += ScreenMath.multiplyFixed((this.indexes[16] + this.indexes[17]) / 2, dt);
        switch (action) {
            case 7:
                if (this.indexes[20] == 0) {
                    // The heading of the step just taken picks one of eight animations. 40 covers
                    // 0 to half a turn and anything above 24929; each lower threshold is about
                    // 804, one thirty-second of a turn, below the one before.
                    int heading = FixedMath.atan2(this.indexes[14] - this.indexes[22], this.indexes[15] - this.indexes[23]);
                    if (heading >= 0 && heading <= 12867 || heading > 24929) {
                        setAnimState(40, true);
                        return;
                    } else if (heading > 24125) {
                        setAnimState(41, true);
                        return;
                    } else if (heading > 23321) {
                        setAnimState(42, true);
                        return;
                    } else if (heading > 22517) {
                        setAnimState(43, true);
                        return;
                    } else if (heading > 21713) {
                        setAnimState(44, true);
                        return;
                    } else if (heading > 20908) {
                        setAnimState(45, true);
                        return;
                    } else if (heading > 20104) {
                        setAnimState(46, true);
                        return;
                    } else {
                        setAnimState(47, true);
                        return;
                    }
                } else {
                    return;
                }
            case 16:
                // A heading below a quarter turn gives animation 5 and one above three quarters
                // gives 12; headings between are interpolated into animations 4 to 12.
                int heading = FixedMath.atan2(this.indexes[14] - this.indexes[22], this.indexes[15] - this.indexes[23]);
                if (heading < 6433) {
                    setAnimState(5, true);
                    return;
                } else if (heading > 19300) {
                    setAnimState(12, true);
                    return;
                } else {
                    setAnimState(MathUtil.interpolate(4, 12, 6433, heading, 19300), true);
                    return;
                }
            case 18:
                // In sub-state 5, slot 34 counts down. At the 16-tick value animation 28 starts
                // once, since the getAnimation check prevents a restart. At 0 the break sends
                // handleAction into the detonation.
                if (this.indexes[20] == 5) {
                    this.indexes[34] -= ScreenMath.identityValue(dt);
                    if (this.indexes[34] <= ScreenMath.ticksToMillis(16) && getAnimation() != 28) {
                        setAnimState(28, true);
                        return;
                    } else if (this.indexes[34] <= 0) {
                        break;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 22:
                // While falling in sub-state 6, it lands once slot 16 is not negative and y is at
                // or below engine.floorY. It is then pinned there, stopped, and given a 20-tick
                // timer and animation 7 in sub-state 7. In sub-state 7 it stays pinned and ends
                // when the timer runs out.
                if (this.indexes[20] == 6) {
                    if (this.indexes[16] >= 0 && this.indexes[15] >= this.engine.floorY) {
                        this.indexes[15] = this.engine.floorY;
                        this.indexes[23] = this.indexes[15];
                        this.indexes[19] = 0;
                        this.indexes[16] = 0;
                        this.indexes[26] = 0;
                        this.indexes[34] = ScreenMath.ticksToMillis(20);
                        setAnimState(7, false);
                        this.indexes[20] = 7;
                        return;
                    }
                    return;
                } else if (this.indexes[20] == 7) {
                    this.indexes[15] = this.engine.floorY;
                    this.indexes[23] = this.engine.floorY;
                    this.indexes[34] -= ScreenMath.identityValue(dt);
                    if (this.indexes[34] <= 0) {
                        break;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 29:
                // Slot 34 counts down only after the tile hit has put it in sub-state 9;
                // handleAction then waits for animation 28 to finish before the change to action
                // 30.
                if (this.indexes[20] == 9) {
                    this.indexes[34] -= ScreenMath.identityValue(dt);
                    if (this.indexes[34] <= 0) {
                        break;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
        handleAction(true, 6, 0, 0, dt);
    }

    /**
     * Turns toward the engine's position the shorter way round. A difference between minus half a
     * turn and 0, or above half a turn, gives a negative turn; for a difference of 20000, going
     * back by 5735 is shorter. The step is at most turnRate scaled by dt and never overshoots the
     * difference.
     */
    private final void steerTowardTarget(int speed, int turnRate, int animBase, int dt) {
        this.indexes[24] = speed;
        int diff = FixedMath.atan2(this.engine.absX() - this.indexes[14], this.engine.absY() - this.indexes[15]) - this.indexes[25];
        int turn = ScreenMath.multiplyFixed(turnRate, dt);
        if (Math.abs(diff) < turn) {
            turn = Math.abs(diff);
        }
        if (diff < 0 ? diff > -12867 : diff > 0 && diff > 12867) {
            turn *= -1;
        }
        // Adding 25735 before the modulo keeps the new angle within 0 to 25734 when the turn is
        // negative.
        this.indexes[25] = ((this.indexes[25] + turn) + 25735) % 25735;
        this.indexes[26] = FixedMath.mulLong(FixedMath.cos(this.indexes[25]), this.indexes[24]);
        this.indexes[16] = FixedMath.mulLong(FixedMath.sin(this.indexes[25]), -this.indexes[24]);
        setAnimState(animBase + wrapAngle(this.indexes[25], 16), true);
    }

    /**
     * Returns false for types 18 and 29, and for type 22 only while it is in sub-state 6.
     */
    public final boolean isInteractable() {
        return getType() != 18 && getType() != 29 && (getType() != 22 || this.indexes[20] != 6);
    }

    /**
     * Set by spawn or spawnAt, and replaced when actions 2, 6 and 7 enter their hit stage.
     */
    public final int getDamage() {
        return this.indexes[30];
    }

    // Flags 0..31 live in data[31], 32..63 in data[32]; returns true only when a flag gets newly set
    public final boolean toggleFlag(int index, boolean clear) {
        // For example, index 35 works on bit 3 of slot 32. Clearing always returns false, and
        // setting a bit that is already set also returns false.
        if (index < 32) {
            if (!clear) {
                if ((this.indexes[31] & (1 << index)) == 0) {
                    this.indexes[31] |= 1 << index;
                    return true;
                }
                return false;
            }
            this.indexes[31] &= ~(1 << index);
            return false;
        }
        index -= 32;
        if (!clear) {
            if ((this.indexes[32] & (1 << index)) == 0) {
                this.indexes[32] |= 1 << index;
                return true;
            }
            return false;
        }
        this.indexes[32] &= ~(1 << index);
        return false;
    }

}
