/*
 * An enemy creature of type 11. Each update counts down an optional delay, advances an animation
 * counter and runs the shared state tick. When takeDamage brings indexes[18] to zero or below, it
 * spawns an explosion, a cannon shot or a spread, and a shockwave, then sets indexes[55] so later
 * updates return at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bomb extends Creature2
{

    public Bomb() { }

    public Bomb(boolean isSpawned)
    {
        super(11, 0, 0);
        initState();
    }

    private void initState()
    {
        indexes[24] = 1;
        indexes[60] = 0;
        requestMove(0, 1, 0);
    }

    public final void update(int timePassed)
    {
        if (indexes[55] == 1)
            return;
        // While indexes[70] is positive the tick stops here; once it runs out in state 4, action 0
        // fires and indexes[63] is cleared before the normal tick goes on.
        if (indexes[70] > 0)
        {
            indexes[70] -= ScreenMath.identityValue(timePassed);
            if (indexes[70] > 0 || indexes[68] != 4)
                return;
            triggerAction(0);
            indexes[63] = 0;
        }
        indexes[47] += ScreenMath.multiplyFixed(engine.fixedValueAlt(4096), timePassed);
        tickState(true, true, -1, timePassed);
    }

    public final void takeDamage(int dmg)
    {
        indexes[18] -= dmg;
        if (indexes[18] <= 0)
        {
        	getFrames().getEntry(0, engine.rectBuf);
            engine.spawnExplosion(getFrames(), 20, 24, indexes[14], indexes[15]);
            // When fireCannon returns false, a spread is emitted from the same point instead; the
            // vertical offset is the centre of frame entry 0, read into engine.rectBuf just above.
            if (!engine.fireCannon(indexes[14], indexes[15] + FixedMath.fromInt(Rect.centerY(engine.rectBuf))))
            {
            	engine.emitSpread(10, FixedMath.toInt(indexes[14]), FixedMath.toInt(indexes[15]) + Rect.centerY(engine.rectBuf), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
            }

            engine.createShockwave(false, indexes[14], indexes[15]);
            finishAction(1);
            indexes[55] = 1;
            indexes[19] = 1;
        }
    }

    public final void updateAction()
    {
        setPendingAttack(19, 8041, 24576, 4);
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
    	super.paintFrame(g, offsetX, offsetY, 0);
        // The integer part of the counter advanced in update cycles the overlay through frames 1
        // to 3, e.g. 5 gives 1 + 5 % 3 = 3.
        int i = FixedMath.toInt(indexes[47]);
        getFrames().paint(g, (1 + i % 3 ), -1, offsetX, offsetY, 0);

        super.paintHealthBar(g, offsetX, offsetY);
    }
}
