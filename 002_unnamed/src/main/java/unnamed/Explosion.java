/*
 * Moves this Creature2 along an angle in fixed-point steps and counts an animation tick from each
 * update's delta. It also fires action 14 once, when indexes[14] comes within half of 240 (in
 * fixed point) of cameraX. The flag constructor runs initState, which seeds the slots and requests
 * the first move. takeDamage can end it, after which update does nothing, and updateAction spawns
 * a bullet from a frame point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Explosion extends Creature2
{

    
    public Explosion()
    {
        super();
    }

    
    public Explosion(boolean flag)
    {
        super(14, 5, 0);
        initState();
    }

    private void initState()
    {
        // indexes[87] is a one-shot flag: update clears it after triggering action 14, and while
        // set it selects move 2 rather than 3.
        indexes[87] = 1;

        indexes[24] = 0;
        indexes[60] = 0;
        indexes[19] = 0;
        indexes[88] = 0;

        // Division binds first: with absX 300 and a prior indexes[91] of 600 the result is 300 +
        // (600 - 100) = 800.
        indexes[91] = MovingSprite.engine.absX()
                + (indexes[91] - MovingSprite.engine.absX() / 3);
        requestMove(0, 1, 0);
    }

    public final void update(int cameraX, int delta)
    {
        if (indexes[55] == 1)
        {
            return;
        }

        // indexes[90] only grows; paint uses its whole part to cycle frames.
        indexes[90] += ScreenMath.multiplyFixed(MovingSprite.engine.fixedValueAlt(4096), delta);

        if (indexes[88] == 0)
        {
            if (indexes[14] < indexes[91])
            {
                indexes[71] = 13671;
                requestMove((indexes[87] == 1) ? 2 : 3, 1, 0);
            }

            // The factor is 6 while indexes[88] is 0, otherwise 4; indexes[28] is replaced each
            // update but indexes[16] accumulates.
            indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[71]) * 6);
            indexes[16] -= ScreenMath.toFixed(FixedMath.sin(indexes[71]) * 6);
        }
        else
        {
            indexes[28] = ScreenMath.toFixed(FixedMath.cos(indexes[71]) * 4);
            indexes[16] -= ScreenMath.toFixed(FixedMath.sin(indexes[71]) * 4);
        }

        if (indexes[14] - cameraX <= FixedMath.fromInt(240) / 2 && indexes[87] == 1)
        {
            triggerAction(14);
            indexes[87] = 0;
        }
    }

    public final void takeDamage(int amount)
    {
        indexes[18] -= amount;
        if (indexes[18] <= 0)
        {
            getFrameRect(MovingSprite.sharedRect, 0);
            MovingSprite.sharedRect[0] += FixedMath.toInt(indexes[14]);
            MovingSprite.sharedRect[1] += FixedMath.toInt(indexes[15]);
            MovingSprite.engine.emitSpread(10, Rect.centerX(MovingSprite.sharedRect), Rect.centerY(MovingSprite.sharedRect),
                    MovingSprite.sharedRect[2], MovingSprite.sharedRect[3], 10);
            finishAction(1);
            // Setting this makes every later update return at once.
            indexes[55] = 1;
            MovingSprite.engine.spawnExplosion(getFrames(), 10, 11, indexes[14], indexes[15]);
        }
    }

    public final void updateAction()
    {
        indexes[63] = 0;
        getFrames().findInto(MovingSprite.engine.hitBox, getFrame(), 10);
        MovingSprite.engine.spawnBullet(15, indexes[14] + FixedMath.fromInt(MovingSprite.engine.hitBox[0]), 
                indexes[15] + FixedMath.fromInt(MovingSprite.engine.hitBox[1]), 0, 0, 0, 0, MovingSprite.engine.getRange(12));
    }

    public final void paint(Graphics g, int x, int y)
    {
        paintFrame(g, x, y, 0);

        // Frames 4 to 7 repeat; a tick of 9 draws frame 4 + 1 = 5.
        int tick = FixedMath.toInt(indexes[90]);
        getFrames().paint(g, 4 + (tick % 4), -1, x, y, 0);
    }
}
