/*
 * An enemy creature of type 16 with three extra AnimationPlayers in object slots 3 to 5. Damage of
 * type 1 starts them as a timed effect drawn at frame markers 10, 11 and 12. update counts down
 * that effect and the state-4 delay, runs the shared tick, and returns -1 when a moving tank
 * touches the powered-up vehicle, and 1 otherwise. indexes[48] holds the facing, which mirrors the
 * painted frame and selects the angle passed to launch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tank extends Creature2
{

    public Tank() { }

    public Tank(boolean isSpawned)
    {
        super(16, 3, 3);
        initSprites();
    }

    private void initSprites() {
        indexes[24] = 1;
        indexes[60] = 0;
        requestMove(0, 1, 0);
        // All three players share sprite sheet 25; takeDamage starts each with a different start
        // argument, 0, 1 and 2.
        setObject(3, new AnimationPlayer(engine.spriteSheets[25], 9, true));
        setObject(4, new AnimationPlayer(engine.spriteSheets[25], 9, true));
        setObject(5, new AnimationPlayer(engine.spriteSheets[25], 9, true));
    }

    public final void updateAction() {
        requestMove(1, 1, 0);
    }

    /**
     * Flipping the low bit of indexes[48] turns the facing around and clears indexes[66], so
     * update runs again.
     */
    public final void reverseFacing() {
        indexes[66] = 0;
        indexes[48] ^= 1;
        requestMove(1, 1, 0);
    }

    public final void handleState() {
        switch (indexes[68]) {
            case 2:
                return;
            case 4:
                indexes[46] = 0;
                // The delay comes from frame value 1 of the entry in indexes[75], converted to
                // milliseconds; update counts it down and triggers action 15 when it expires.
                indexes[70] = ScreenMath.ticksToMillis(getFrameValue(indexes[75], 1));
                return;
            case 14:
                // Setting indexes[66] makes update return 1 at once until reverseFacing clears it.
                indexes[66] = 1;
                requestMove(2, 0, 0);
                break;
        }
    }

    public final int update(int timePassed) {
        if (indexes[55] == 1 || indexes[66] == 1) {
            return 1;
        }
        // The effect runs until indexes[88], set from 500 ticks in takeDamage, drops below zero.
        if (indexes[87] == 1) {
            indexes[88] -= ScreenMath.identityValue(timePassed);
            if (indexes[88] < 0) {
                indexes[87] = 0;
            } else {
                ((AnimationPlayer)getObject(3)).advanceFrame();
                ((AnimationPlayer)getObject(4)).advanceFrame();
                ((AnimationPlayer)getObject(5)).advanceFrame();

                indexes[89] -= ScreenMath.identityValue(timePassed);
                if (indexes[89] < 0) {
                    // indexes[89] restarts at 10 ticks each time it runs out.
                    indexes[89] = ScreenMath.ticksToMillis(10);
                }
            }
        }
        if (indexes[70] > 0) {
            indexes[70] -= ScreenMath.identityValue(timePassed);
            if (indexes[70] > 0 || indexes[68] != 4) {
                return 1;
            }
            triggerAction(15);
        }
        // When tickState returns true, the tick ends with 1 before the movement and contact
        // checks.
        if (tickState(true, true, -1, timePassed)) {
            return 1;
        }
        if (indexes[68] == 2) {
            indexes[28] = ScreenMath.toFixedLong(indexes[74]);
            // The speed is negated when indexes[71] equals the constant launch passes when
            // indexes[48] is 0.
            if (indexes[71] == 12867) {
                indexes[28] *= -1;
            }
            indexes[16] = 0;
        }
        // Contact only counts while indexes[28] is non-zero; it calls onHit, performs action
        // 131072 and tells the caller -1.
        if (engine.isPowerUp() && indexes[28] != 0)
        {
        	if (Rect.intersects(engine.vehicleBounds, getBounds()))
        	{
				engine.onHit();
                performAction(131072, 2);
                return -1;
        	}
        }
        return 1;
    }

    public final void deactivate() {
        checkHeroContact(false);
    }

    public final void takeDamage(int dmg, int type) {
        indexes[18] -= dmg;
        if (type == 1) {
            // A type-1 hit does not restart an effect that is already running.
            if (indexes[87] == 0) {
	            indexes[87] = 1;
                indexes[88] = ScreenMath.ticksToMillis(500);
            	((AnimationPlayer)getObject(3)).startAnimation(9, 1, 0, true);
            	((AnimationPlayer)getObject(4)).startAnimation(9, 1, 1, true);
            	((AnimationPlayer)getObject(5)).startAnimation(9, 1, 2, true);
            }
        }
        if (indexes[18] <= 0) {
            engine.createShockwave(false, indexes[14], indexes[15]);
            if (!engine.fireCannon(indexes[14], indexes[15] + FixedMath.fromInt(Rect.centerY(engine.rectBuf))))
            {
            	engine.emitSpread(10, FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]) + Rect.centerY(engine.rectBuf), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
            }
            finishAction(1);
            indexes[55] = 1;
        }
    }

    public final void launch() {
        setPendingAttack(27, indexes[48] == 0 ? 12867 : 0, 32768, 8);
    }

    public final void paint(Graphics g, int x, int y) {
        if (indexes[87] == 1)
        {
        	int[] rect = engine.rectBuf;
        	int frame = getFrame();
            // Marker x offsets are mirrored when the tank faces the other way, matching the flip
            // transform 2 used for the body below.
            int dx = indexes[48] == 0 ? 1 : -1;
        	getFrames().findInto(rect, frame, 10);
        	((AnimationPlayer)getObject(3)).paintFrame(g, x + dx * rect[0], y + rect[1], 0);
        	getFrames().findInto(rect, frame, 11);
        	((AnimationPlayer)getObject(4)).paintFrame(g, x + dx * rect[0], y + rect[1], 0);
        	getFrames().findInto(rect, frame, 12);
        	((AnimationPlayer)getObject(5)).paintFrame(g, x + dx * rect[0], y + rect[1], 0);
        }
        paintFrame(g, x, y, indexes[48] == 0 ? 0 : 2);
        paintHealthBar(g, x, y);
    }
}
