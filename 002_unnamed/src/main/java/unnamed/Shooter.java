package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shooter extends Creature2 {

    public Shooter() {}

    public Shooter(int type) {
        super(12, 10, 1);
        configure(type);
    }

    private void configure(int type) {
        vars[24] = 0;
        vars[60] = 0;
        vars[19] = 0;
        vars[88] = 0;
        restoreCooldowns();
        if (type == 0) {
            vars[87] = 4096;
            requestMove(0, 1, 0);
        } else if (type == 1) {
            vars[87] = -8192;
            requestMove(2, 1, 0);
        }
    }

    private final void restoreCooldowns() {
        vars[89] = vars[92];
        vars[90] = vars[93];
        vars[91] = vars[94];
    }

    public final void updateAction() {
        // cache timers
        vars[92] = ScreenMath.ticksToMillis(vars[72]);
        vars[93] = vars[73];
        vars[94] = ScreenMath.ticksToMillis(vars[74]);
    }

    public final void updateMotion(int time) {
        if (vars[55] == 1)
            return;
        vars[95] += ScreenMath.multiplyFixed(
                                engine.fixedValueAlt(4096),
                                time);
        if (vars[96] > 0) {
            vars[87] += ScreenMath.multiplyFixed(
                                engine.fixedValueAlt(1024),
                                time);
            if (vars[87] > ScreenMath.toFixed(24576))
                vars[87] = ScreenMath.toFixed(24576);
            vars[88] += ScreenMath.multiplyFixed(
                                engine.fixedValueAlt(2048),
                                time);
            if (vars[88] > ScreenMath.toFixed(16384))
                vars[88] = ScreenMath.toFixed(16384);
            // explode
            vars[28] = -vars[87];
            vars[16] = vars[88];
            int x = vars[14];
            int y = vars[15];
            getAnimator().getAnchor(
                        engine.hitBox,
                        currentFrame(),
                        11);

            x += FixedMath.fromInt(engine.hitBox[0]);
            y += FixedMath.fromInt(engine.hitBox[1]);
            ((ParticleSystem) getObject(3)).update(time, x, y, true, -1);
            vars[96] -= time;
            if (vars[96] <= 0 ||
                    (vars[15] >
                            engine.findGroundY(vars[14], 0))) {
                        die();
                   }
            return;
        }
        if (vars[89] <= 0) {
            vars[91] -= ScreenMath.identityValue(time);
            if (vars[91] <= 0) {
                triggerAction(13);
                vars[63] = 0;
                vars[90]--;
                if (vars[90] <= 0)
                    restoreCooldowns();
                else {
                    vars[91] = vars[94];
                }
            }
        } else {
            vars[89] -= ScreenMath.identityValue(time);
        }
        int tx = engine.absX();
        int off = tx - vars[14];
        if (off < 0) {
            int desired = vars[87] - ScreenMath.toFixed(2048);
            if (desired < ScreenMath.toFixed(-24576))
                desired = ScreenMath.toFixed(-24576);
            int overshot = tx - (vars[14] + desired);
            if (overshot > 0) {
                vars[87] = vars[87] >> 1;
            } else {
                vars[87] -= ScreenMath.multiplyFixed(
                                    engine.fixedValueAlt(2048),
                                    time);
                if (vars[87] < ScreenMath.toFixed(-24576))
                    vars[87] = ScreenMath.toFixed(-24576);
            }
        } else {
            int desired = vars[87] + ScreenMath.toFixed(1024);
            if (desired > ScreenMath.toFixed(24576))
                desired = ScreenMath.toFixed(24576);
            int overshot = tx - (vars[14] + desired);
            if (overshot < 0) {
                vars[87] = vars[87] >> 1;
            } else {
                vars[87] += ScreenMath.multiplyFixed(
                                    engine.fixedValueAlt(1024),
                                    time);
                if (vars[87] > ScreenMath.toFixed(24576))
                    vars[87] = ScreenMath.toFixed(24576);
            }
        }
        vars[16] = 0;

        // hover, but adjust to player's position
        if (vars[87] <= ScreenMath.toFixed(-8192)) {
            if (vars[88] < ScreenMath.toFixed(106496)) {
                vars[16] = ScreenMath.toFixed(3072);
                vars[88] += vars[16];
            }
            requestMove(2, 1, 0);
        } else if (vars[87] >= ScreenMath.toFixed(4096)) {
            if (vars[88] > 0) {
                vars[16] = ScreenMath.toFixed(-2048);
                vars[88] += vars[16];
            }
            requestMove(0, 1, 0);
        } else {
            requestMove(1, 1, 0);
        }
        vars[28] = vars[87];
    }

    public final void activate() {
        setPendingAttack(12, 19299, 0, 7);
    }

    public final void onHit(int dmg) {
        vars[18] -= dmg;
        if (vars[18] <= 0 && vars[96] <= 0) {
            // explode
            vars[96] = ScreenMath.ticksToMillis(15);
            vars[88] = 0;
            setObject(3, engine.createShockwave(
                        true, vars[14], vars[15]));
        }
    }

    private final void die() {
        ((ParticleSystem) getObject(3)).setHold(0);
        setObject(3, null);
        int x = vars[14];
        int y = vars[15];
        getAnimator().getFrameOffset(0,
                        engine.hitBox);
        y += FixedMath.fromInt(Rect.centerY(engine.hitBox));

        if (!engine.fireCannon(x, y)) {
            // fire a ring of bullets
            engine.emitSpread(
                        10,
                        FixedMath.toInt(vars[14]),
                        FixedMath.toInt(vars[15]) + Rect.centerY(engine.hitBox),
                        ScreenMath.toFixed(35),
                        ScreenMath.toFixed(35), 8);
        }
        finishAction(1);
        vars[55] = 1;

        engine.countGoodHit(12);
        engine.spawnExplosion(
                getAnimator(),
                9,
                10,
                vars[14],
                vars[15]);
    }

    public final void draw(Graphics g, int x, int y) {
        drawAt(g, x, y, 0);
        int spin = FixedMath.toInt(vars[95]);
        getAnimator().drawFrame(g, 3 + spin % 4, -1, x, y, 0);

        if (vars[96] <= 0) {
            paintHealthBar(g, x, y);
        }
    }
}
