/*
 * One reusable enemy whose state lives in the inherited indexes array: slot 0 is its type (-1
 * means inactive), 14 and 15 its fixed-point x and y, 26 its facing frame and 27 its state. spawn
 * picks a starting state by type. update culls it off screen, paces it and tests contact each
 * tick, then lets finished one-shot animations chain into the next state through advanceState.
 * checkHit passes bullet hits to applyDamage, where the current state decides the reaction, and
 * reset makes it inactive again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature extends MovingSprite {

    public Creature() {
        super(21, 9, 0);

        indexes[0] = -1;
        indexes[19] = 1;
        setObject(1, engine.spriteSheets[21]);
    }

    private final void setAnimState(int anim, boolean loop) {
        startAnimation(anim, loop ? 1 : 0, 0, true);
    }

    private final void checkAndAdvance() {
        if (isFinished())
            advanceState();
    }

    /**
     * Chains one-shot animations: anim 1 (state 2) leads to pacing state 3, anim 3 (state 4) to 5,
     * anim 4 to 6, anim 5 to launch state 7, and anim 8 (state 9) removes the creature.
     */
    private final void advanceState() {
        int anim = getAnimation();
        if (anim == 1)
            setState(3);
        else if (anim == 3)
            setState(5);
        else if (anim == 4)
            setState(6);
        else if (anim == 5)
            setState(7);
        else if (anim == 8)
            reset();
    }

    /**
     * Slot 27 is written before the switch, so update and applyDamage see the new state; states 10
     * to 12 swap in sprite sheet 29, and spawn swaps sheet 21 back.
     */
    private void setState(int state) {
        indexes[27] = state;
        switch (state) {
            case 0:
            default:
                break;
            case 1:
                indexes[26] = 0;
                setAnimState(0, true);
                break;

            case 2:
                indexes[26] = 0;
                setAnimState(1, false);
                break;

            case 3:
                indexes[26] = 1;
                indexes[28] = 0;
                setAnimState(2, true);
                break;

            case 4:
                // Frame variant 0 is chosen when the creature lies right of engine.absX(),
                // otherwise 1.
                indexes[26] = (indexes[14] > engine.absX()) ? 0 : 1;
                engine.countSpecial();
                engine.playSound(19);
                setAnimState(3, false);
                break;

            case 5:
                if (indexes[24] > -1)
                {

                    engine.spawnCoin(
                            indexes[14],
                            indexes[15],
                            indexes[24]);
                    // Cleared to -1 so the drop is spawned only once per spawn.
                    indexes[24] = -1;
                }
                setAnimState(4, false);
                break;

            case 6:
                setAnimState(5, false);
                break;

            case 7:
                indexes[26] = 0;
                setAnimState(6, true);
                break;

            case 8:
                setAnimState(7, true);
                break;

            case 9:
                engine.emitSpread(9, indexes[14], indexes[15]
                                - 23, ScreenMath.toFixed(35), ScreenMath.toFixed(35), 6);
                setAnimState(8, false);
                break;
            case 10:
                setObject(1, engine.spriteSheets[29]);
                setAnimState(10, true);
                break;
            case 11:
                setObject(1, engine.spriteSheets[29]);
                setAnimState(11, true);
                break;
            case 12:
                setObject(1, engine.spriteSheets[29]);
                setAnimState(6, true);
                break;
        }
    }

    /**
     * Resets every per-spawn slot so an inactive creature can be reused. dropKind 4 is stored as
     * 3, and slot 22 takes from engine.getSpeed the health that applyDamage reduces. Types 0 to 4
     * enter states 1, 8, 10, 11 and 12; any other type deactivates at once.
     */
    public final void spawn(int x, int y, int type, int dropKind, int bonus) {
        indexes[0] = type;
        setObject(1, engine.spriteSheets[21]);
        indexes[14] = x;
        indexes[15] = y;
        indexes[16] = 0;
        indexes[20] = -1;
        indexes[26] = 0;
        indexes[28] = 0;
        if (dropKind == 4)
            dropKind = 3;
        indexes[24] = dropKind;
        indexes[25] = bonus;
        indexes[21] = 0;
        indexes[22] = engine.getSpeed(indexes[0]);
        setState(0);
        if (indexes[0] == 0)
            setState(1);
        else if (indexes[0] == 1)
            setState(8);
        else if (indexes[0] == 2)
            setState(10);
        else  if (indexes[0] == 3)
            setState(11);
        else  if (indexes[0] == 4)
            setState(12);
        else
            indexes[0] = -1;
    }

    /**
     * Fills and returns the same sharedRect array each call, so each call overwrites the last
     * result; update and checkHit both call it before using the rect.
     */
    public final int[] getScreenPos() {
        // get screen position
        getFrameRect(sharedRect, indexes[26] == 0 ? 0 : 2);
        sharedRect[0] += FixedMath.toInt(indexes[14]);
        sharedRect[1] += FixedMath.toInt(indexes[15]);

        return sharedRect;
    }

    public final void update(int time) {
        getScreenPos();
        // Kept while x is positive, its right edge is not left of engine.scrollPosX and its top is
        // above pixel 224. Off screen, it survives only if it is type 0, not in state 7, and
        // engine.variantValid is set.
        if ((indexes[14] > 0) && (FixedMath.fromInt(Rect.getRight(sharedRect)) >= engine.scrollPosX) &&
                (FixedMath.fromInt(Rect.getY(sharedRect)) < FixedMath.fromInt(224))) {
            // still on screen: count down a pending removal
            if (indexes[20] > 0) {
                indexes[20]--;
                if (indexes[20] <= 0)
                    reset();
            }
        } else if (!engine.variantValid || (indexes[0] != 0)) {
            reset();
        } else if (indexes[27] == 7) {
            reset();
        }
        // Pacing with step 512: slot 28 climbs from 0 and passes 16384 on the 33rd step right,
        // then flips to -1. After 32 steps left it falls below -16384 and returns to 0.
        if (indexes[27] == 3) {
            int speed = ScreenMath.toFixed(512);
            if (indexes[28] >= 0) {
                indexes[26] = 0;
                indexes[14] += speed;
                indexes[28] += speed;
                if (indexes[28] > ScreenMath.toFixed(16384)) {
                    indexes[28] = -1;
                }
            } else {
                indexes[26] = 1;
                indexes[14] -= speed;
                indexes[28] -= speed;
                if (indexes[28] < ScreenMath.toFixed(-16384)) {
                    indexes[28] = 0;
                }
            }
            // Contact with engine.frameBuf, or with engine.vehicleBounds while engine.isPowerUp()
            // is true, starts state 4.
            if (!engine.isPowerUp() ? Rect.intersects(engine.frameBuf, sharedRect) : Rect.intersects(engine.vehicleBounds, sharedRect))
                setState(4);
        } else if (indexes[27] == 7) {
            launch(time);
        }
        checkAndAdvance();
    }

    /**
     * Points are added on every hit, lethal or not; health clamps at 0, and the state reaction
     * happens only once it runs out.
     */
    public final void applyDamage(int damage, int points) {
        engine.addScore(points);
        indexes[22] -= damage;
        if (indexes[22] > 0)
            return;
        indexes[22] = 0;
        if (indexes[27] == 1) {
            setState(2);
            // Marks tutorial step 11, the same step render checks before drawing the hint overlay.
            if (engine.trainingMode) {
                engine.setTutorialDone(11);
                engine.refreshHint();
            }
        } else if (indexes[27] == 8)
            setState(9);
        else if (indexes[27] == 10) {
            engine.spawnSparks(
                    FixedMath.toInt(indexes[14]),
                    FixedMath.toInt(indexes[15]) - 20, 3, 3);
            reset();
        } else if (indexes[27] == 11) {
            engine.spawnSparks(
                    FixedMath.toInt(indexes[14]),
                    FixedMath.toInt(indexes[15]) - 20, 3, 3);
            reset();
        } else if (indexes[27] == 12) {
            engine.spawnSparks(
                    FixedMath.toInt(indexes[14]),
                    FixedMath.toInt(indexes[15]) - 40, 3, 3);
            reset();
        }
    }

    public final void checkHit(GameCharacter bullet, int step) {

        // get position on screen.
        getScreenPos();
        // Only the starting states of the five types can be hit, and each landed hit is worth 100
        // points.
        if (((indexes[27] == 1) || (indexes[27] == 8) || (indexes[27] == 10) || (indexes[27] == 11) || (indexes[27] == 12)) && bullet.tryHit(sharedRect, step, false)) {
            applyDamage(bullet.getDamage(), 100);
        }
    }

    private void launch(int time) {
        // Fixed leftward speed scaled by frame time; vertical speed comes from slot 16, which
        // spawn sets to 0.
        int velX = ScreenMath.multiplyFixed(ScreenMath.toFixed(-32768), time);
        int velY = ScreenMath.multiplyFixed(indexes[16], time);
        moveWithCollision(false,
                indexes[14],
                indexes[15],
                -1,
                velX,
                velY,
                time);
    }

    private void reset() {
        // Types 1 and above also clear engine.lastSpawnIndex before the creature goes inactive.
        if (indexes[0] >= 1)
            engine.lastSpawnIndex = -1;
        indexes[0] = -1;
    }

    public final void render(Graphics g, int stageX) {
        // blink while the removal countdown is running
        if ((indexes[20] < 0) || (indexes[20] > 8) || ((indexes[20] & 1) == 0)) {
            int px = FixedMath.toInt(indexes[14]) - FixedMath.toInt(stageX);
            int py = FixedMath.toInt(indexes[15]);
            drawAt(g, px, py, indexes[26] == 0 ? 0 : 2);
            // draw shield
            if (engine.trainingMode &&
                    !engine.isTutorialDone(11)) {
                engine.hintAnimations[4].advanceFrame();
                // Frame 4 of sheet 34 gives the hint's offset in hitBox, which is then shifted to
                // the creature's screen position.
                engine.spriteSheets[34].searchFrom(engine.hitBox, 0, 0, 4);
                engine.hitBox[0] += px;
                engine.hitBox[1] += py;
                engine.hintAnimations[4].paintFrame(
                            g,
                            engine.hitBox[0],
                            engine.hitBox[1], 0);
            }
        }
    }

}
