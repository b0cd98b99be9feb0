/*
 * A hovering enemy that chases the player sideways, fires in timed bursts and explodes when its
 * health runs out. updateAction caches the burst timings, and restoreCooldowns copies them into
 * working timers that updateMotion counts down. onHit starts an explosion countdown, during which
 * updateMotion moves the attached shockwave until die fires a final attack and marks the shooter
 * dead. draw adds a spinning overlay and a health bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shooter extends Creature2 {

    public Shooter() {}

    public Shooter(int type) {
        super(12, 10, 1);
        configure(type);
    }

    /**
     * The starting speeds equal the thresholds updateMotion tests, so the first tick keeps move 0
     * for type 0 and move 2 for type 1.
     */
    private void configure(int type) {
        indexes[24] = 0;
        indexes[60] = 0;
        indexes[19] = 0;
        indexes[88] = 0;
        restoreCooldowns();
        if (type == 0) {
            indexes[87] = 4096;
            requestMove(0, 1, 0);
        } else if (type == 1) {
            indexes[87] = -8192;
            requestMove(2, 1, 0);
        }
    }

    /**
     * Working timers: 89 is the delay, 90 the shots left and 91 the shot interval, all reloaded
     * from the cache filled by updateAction.
     */
    private final void restoreCooldowns() {
        indexes[89] = indexes[92];
        indexes[90] = indexes[93];
        indexes[91] = indexes[94];
    }

    public final void updateAction() {
        // cache timers
        indexes[92] = ScreenMath.ticksToMillis(indexes[72]);
        indexes[93] = indexes[73];
        indexes[94] = ScreenMath.ticksToMillis(indexes[74]);
    }

    public final void updateMotion(int time) {
        // Slot 55 is set by die, so a dead shooter no longer moves or fires.
        if (indexes[55] == 1)
            return;
        indexes[95] += ScreenMath.multiplyFixed(
                                engine.fixedValueAlt(4096),
                                time);
        // During the explosion countdown it speeds up to 24576 sideways and 16384 vertically while
        // the shockwave follows frame entry 11. It dies when the countdown ends or it passes below
        // the ground.
        if (indexes[96] > 0) {
            indexes[87] += ScreenMath.multiplyFixed(
                                engine.fixedValueAlt(1024),
                                time);
            if (indexes[87] > ScreenMath.toFixed(24576))
                indexes[87] = ScreenMath.toFixed(24576);
            indexes[88] += ScreenMath.multiplyFixed(
                                engine.fixedValueAlt(2048),
                                time);
            if (indexes[88] > ScreenMath.toFixed(16384))
                indexes[88] = ScreenMath.toFixed(16384);
            // explode
            indexes[28] = -indexes[87];
            indexes[16] = indexes[88];
            int x = indexes[14];
            int y = indexes[15];
            getFrames().findInto(
                        engine.hitBox,
                        getFrame(),
                        11);

            x += FixedMath.fromInt(engine.hitBox[0]);
            y += FixedMath.fromInt(engine.hitBox[1]);
            ((ParticleSystem) getObject(3)).update(time, x, y, true, -1);
            indexes[96] -= time;
            if (indexes[96] <= 0 ||
                    (indexes[15] >
                            engine.findGroundY(indexes[14], 0))) {
                        die();
                   }
            return;
        }
        // Once the delay runs out, action 13 fires each time the interval expires; when the shot
        // count reaches 0 all three timers reload, so the delay precedes the next burst.
        if (indexes[89] <= 0) {
            indexes[91] -= ScreenMath.identityValue(time);
            if (indexes[91] <= 0) {
                triggerAction(13);
                indexes[63] = 0;
                indexes[90]--;
                if (indexes[90] <= 0)
                    restoreCooldowns();
                else {
                    indexes[91] = indexes[94];
                }
            }
        } else {
            indexes[89] -= ScreenMath.identityValue(time);
        }
        int tx = engine.absX();
        int off = tx - indexes[14];
        // If one more step of 2048 would carry it past the player's x, the speed is halved
        // instead; the right side does the same with 1024.
        if (off < 0) {
            int desired = indexes[87] - ScreenMath.toFixed(2048);
            if (desired < ScreenMath.toFixed(-24576))
                desired = ScreenMath.toFixed(-24576);
            int overshot = tx - (indexes[14] + desired);
            if (overshot > 0) {
                indexes[87] = indexes[87] >> 1;
            } else {
                indexes[87] -= ScreenMath.multiplyFixed(
                                    engine.fixedValueAlt(2048),
                                    time);
                if (indexes[87] < ScreenMath.toFixed(-24576))
                    indexes[87] = ScreenMath.toFixed(-24576);
            }
        } else {
            int desired = indexes[87] + ScreenMath.toFixed(1024);
            if (desired > ScreenMath.toFixed(24576))
                desired = ScreenMath.toFixed(24576);
            int overshot = tx - (indexes[14] + desired);
            if (overshot < 0) {
                indexes[87] = indexes[87] >> 1;
            } else {
                indexes[87] += ScreenMath.multiplyFixed(
                                    engine.fixedValueAlt(1024),
                                    time);
                if (indexes[87] > ScreenMath.toFixed(24576))
                    indexes[87] = ScreenMath.toFixed(24576);
            }
        }
        indexes[16] = 0;

        // hover, but adjust to player's position
        if (indexes[87] <= ScreenMath.toFixed(-8192)) {
            if (indexes[88] < ScreenMath.toFixed(106496)) {
                indexes[16] = ScreenMath.toFixed(3072);
                indexes[88] += indexes[16];
            }
            requestMove(2, 1, 0);
        } else if (indexes[87] >= ScreenMath.toFixed(4096)) {
            if (indexes[88] > 0) {
                indexes[16] = ScreenMath.toFixed(-2048);
                indexes[88] += indexes[16];
            }
            requestMove(0, 1, 0);
        } else {
            requestMove(1, 1, 0);
        }
        indexes[28] = indexes[87];
    }

    public final void activate() {
        setPendingAttack(12, 19299, 0, 7);
    }

    /**
     * The first time health in slot 18 reaches 0, a 1200 ms (15 ticks) explosion starts; later
     * hits during it do not restart it.
     */
    public final void onHit(int dmg) {
        indexes[18] -= dmg;
        if (indexes[18] <= 0 && indexes[96] <= 0) {
            // explode
            indexes[96] = ScreenMath.ticksToMillis(15);
            indexes[88] = 0;
            setObject(3, engine.createShockwave(
                        true, indexes[14], indexes[15]));
        }
    }

    /**
     * fireCannon takes fixed-point coordinates; if it returns false, emitSpread is called with
     * integer pixel coordinates instead.
     */
    private final void die() {
        ((ParticleSystem) getObject(3)).setHold(0);
        setObject(3, null);
        int x = indexes[14];
        int y = indexes[15];
        getFrames().getEntry(0,
                        engine.hitBox);
        y += FixedMath.fromInt(Rect.centerY(engine.hitBox));

        if (!engine.fireCannon(x, y)) {
            // fire a ring of bullets
            engine.emitSpread(
                        10,
                        FixedMath.toInt(indexes[14]),
                        FixedMath.toInt(indexes[15]) + Rect.centerY(engine.hitBox),
                        ScreenMath.toFixed(35),
                        ScreenMath.toFixed(35), 8);
        }
        finishAction(1);
        indexes[55] = 1;

        engine.countGoodHit(12);
        engine.spawnExplosion(
                getFrames(),
                9,
                10,
                indexes[14],
                indexes[15]);
    }

    public final void draw(Graphics g, int x, int y) {
        drawAt(g, x, y, 0);
        // Slot 95 grows with time and cycles the overlay through frames 3 to 6; the health bar is
        // hidden while exploding.
        int spin = FixedMath.toInt(indexes[95]);
        getFrames().paint(g, 3 + spin % 4, -1, x, y, 0);

        if (indexes[96] <= 0) {
            paintHealthBar(g, x, y);
        }
    }
}
