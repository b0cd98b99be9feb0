package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature extends MovingSprite {

    public Creature() {
        super(21, 9, 0);

        vars[0] = -1;
        vars[19] = 1;
        setSprite(1, engine.sprites2[21]);
    }

    private final void setFacing(int state, boolean facing) {
        startAnim(state, facing ? 1 : 0, 0, true);
    }

    private final void checkAndAdvance() {
        if (isFinished())
            advanceState();
    }

    private final void advanceState() {
        int state = getAnimation();
        if (state == 1)
            setState(3);
        else if (state == 3)
            setState(5);
        else if (state == 4)
            setState(6);
        else if (state == 5)
            setState(7);
        else if (state == 8)
            reset();
    }

    private void setState(int state) {
        vars[27] = state;
        switch (state) {
            case 0:
            default:
                break;
            case 1:
                vars[26] = 0;
                setFacing(0, true);
                break;

            case 2:
                vars[26] = 0;
                setFacing(1, false);
                break;

            case 3:
                vars[26] = 1;
                vars[28] = 0;
                setFacing(2, true);
                break;

            case 4:
                vars[26] = (vars[14] > engine.absX()) ? 0 : 1;
                engine.countSpecial();
                engine.playSound(19);
                setFacing(3, false);
                break;

            case 5:
                if (vars[24] > -1)
                {

                    engine.spawnCoin(
                            vars[14],
                            vars[15],
                            vars[24]);
                    vars[24] = -1;
                }
                setFacing(4, false);
                break;

            case 6:
                setFacing(5, false);
                break;

            case 7:
                vars[26] = 0;
                setFacing(6, true);
                break;

            case 8:
                setFacing(7, true);
                break;

            case 9:
                engine.emitSpread(9, vars[14], vars[15]
                                - 23, ScreenMath.toFixed(35), ScreenMath.toFixed(35), 6);
                setFacing(8, false);
                break;
            case 10:
                setSprite(1, engine.sprites2[29]);
                setFacing(10, true);
                break;
            case 11:
                setSprite(1, engine.sprites2[29]);
                setFacing(11, true);
                break;
            case 12:
                setSprite(1, engine.sprites2[29]);
                setFacing(6, true);
                break;
        }
    }

    public final void spawn(int x, int y, int type, int arc, int bonus) {
        vars[0] = type;
        setSprite(1, engine.sprites2[21]);
        vars[14] = x;
        vars[15] = y;
        vars[16] = 0;
        vars[20] = -1;
        vars[26] = 0;
        vars[28] = 0;
        if (arc == 4)
            arc = 3;
        vars[24] = arc;
        vars[25] = bonus;
        vars[21] = 0;
        vars[22] = engine.getSpeed(vars[0]);
        setState(0);
        if (vars[0] == 0)
            setState(1);
        else if (vars[0] == 1)
            setState(8);
        else if (vars[0] == 2)
            setState(10);
        else  if (vars[0] == 3)
            setState(11);
        else  if (vars[0] == 4)
            setState(12);
        else
            vars[0] = -1;
    }

    public final int[] getScreenPos() {
        // get screen position
        fillOffset(frameOffsets, vars[26] == 0 ? 0 : 2);
        frameOffsets[0] += FixedMath.toInt(vars[14]);
        frameOffsets[1] += FixedMath.toInt(vars[15]);

        return frameOffsets;
    }

    public final void update(int time) {
        getScreenPos();
        if ((vars[14] > 0) && (FixedMath.fromInt(Rect.getRight(frameOffsets)) >= engine.elapsed3) &&
                (FixedMath.fromInt(Rect.getY(frameOffsets)) < FixedMath.fromInt(224))) {
            // still on screen: count down a pending removal
            if (vars[20] > 0) {
                vars[20]--;
                if (vars[20] <= 0)
                    reset();
            }
        } else if ((engine.variantValid == false) || (vars[0] != 0)) {
            reset();
        } else if (vars[27] == 7) {
            reset();
        }
        if (vars[27] == 3) {
            int speed = ScreenMath.toFixed(512);
            if (vars[28] >= 0) {
                vars[26] = 0;
                vars[14] += speed;
                vars[28] += speed;
                if (vars[28] > ScreenMath.toFixed(16384)) {
                    vars[28] = -1;
                }
            } else {
                vars[26] = 1;
                vars[14] -= speed;
                vars[28] -= speed;
                if (vars[28] < ScreenMath.toFixed(-16384)) {
                    vars[28] = 0;
                }
            }
            if (!engine.isPowerUp() ? Rect.intersects(engine.frameBuf, frameOffsets) : Rect.intersects(engine.bounds, frameOffsets))
                setState(4);
        } else if (vars[27] == 7) {
            launch(time);
        }
        checkAndAdvance();
    }

    public final void applyDamage(int hp, int points) {
        engine.addScore(points);
        vars[22] -= hp;
        if (vars[22] > 0)
            return;
        vars[22] = 0;
        if (vars[27] == 1) {
            setState(2);
            if (engine.bossMode) {
                engine.setTutorialDone(11);
                engine.refreshHint();
            }
        } else if (vars[27] == 8)
            setState(9);
        else if (vars[27] == 10) {
            engine.spawnSparks(
                    FixedMath.toInt(vars[14]),
                    FixedMath.toInt(vars[15]) - 20, 3, 3);
            reset();
        } else if (vars[27] == 11) {
            engine.spawnSparks(
                    FixedMath.toInt(vars[14]),
                    FixedMath.toInt(vars[15]) - 20, 3, 3);
            reset();
        } else if (vars[27] == 12) {
            engine.spawnSparks(
                    FixedMath.toInt(vars[14]),
                    FixedMath.toInt(vars[15]) - 40, 3, 3);
            reset();
        }
    }

    public final void checkHit(GameCharacter hero, int off) {

        // get position on screen.
        getScreenPos();
        if (((vars[27] == 1) || (vars[27] == 8) || (vars[27] == 10) || (vars[27] == 11) || (vars[27] == 12)) && hero.tryHit(frameOffsets, off, false)) {
            applyDamage(hero.getReward(), 100);
        }
    }

    private void launch(int time) {
        int velX = ScreenMath.multiplyFixed(ScreenMath.toFixed(-32768), time);
        int velY = ScreenMath.multiplyFixed(vars[16], time);
        moveWithCollision(false,
                vars[14],
                vars[15],
                -1,
                velX,
                velY,
                time);
    }

    private void reset() {
        if (vars[0] >= 1)
            engine.lastSpawnIndex = -1;
        vars[0] = -1;
    }

    public final void render(Graphics g, int stageX) {
        // blink while the removal countdown is running
        if ((vars[20] < 0) || (vars[20] > 8) || ((vars[20] & 1) == 0)) {
            int px = FixedMath.toInt(vars[14]) - FixedMath.toInt(stageX);
            int py = FixedMath.toInt(vars[15]);
            drawAt(g, px, py, vars[26] == 0 ? 0 : 2);
            // draw shield
            if (engine.bossMode &&
                    !engine.isTutorialDone(11)) {
                engine.hintAnimations[4].advanceFrame();
                engine.sprites2[34].transformBox(engine.hitBox, 0, 0, 4);
                engine.hitBox[0] += px;
                engine.hitBox[1] += py;
                engine.hintAnimations[4].paintFrame(
                            g,
                            engine.hitBox[0],
                            engine.hitBox[1], 0);
            }
        }
    }

    // BattleStage's name for checkHit
    public final void tryHit(GameCharacter bullet, int step) {
        checkHit(bullet, step);
    }

    // Hero's name for applyDamage
    public final void hit(int hp, int points) {
        applyDamage(hp, points);
    }

    // Hero's name for getScreenPos: the hazard's box in world pixels
    public final int[] getBounds() {
        return getScreenPos();
    }
}
