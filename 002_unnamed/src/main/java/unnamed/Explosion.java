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
        values[87] = 1;

        values[24] = 0;
        values[60] = 0;
        values[19] = 0;
        values[88] = 0;

        values[91] = ((Hero) MovingSprite.engine).absX()
                + (values[91] - ((Hero) MovingSprite.engine).absX() / 3);
        requestMove((values[87] == 1) ? 0 : 1, 1, 0);
    }

    public final void update(int time, int delta)
    {
        if (values[55] == 1)
        {
            return;
        }

        values[90] += ScreenMath.multiplyFixed(((ScreenMath) MovingSprite.engine).fixedValueAlt(4096), delta);

        if (values[88] == 0)
        {
            if (values[14] < values[91])
            {
                values[71] = 13671;
                requestMove((values[87] == 1) ? 2 : 3, 1, 0);
            }

            values[28] = ScreenMath.toFixed(FixedMath.cos(values[71]) * 6);
            values[16] -= ScreenMath.toFixed(FixedMath.sin(values[71]) * 6);
        }
        else
        {
            values[28] = ScreenMath.toFixed(FixedMath.cos(values[71]) * 4);
            values[16] -= ScreenMath.toFixed(FixedMath.sin(values[71]) * 4);
        }

        if (values[14] - time <= FixedMath.fromInt(240) / 2 && values[87] == 1)
        {
            triggerAction(14);
            values[87] = 0;
        }
    }

    public final void takeDamage(int amount)
    {
        values[18] -= amount;
        if (values[18] <= 0)
        {
            readBounds(MovingSprite.frameOffsets, 0);
            MovingSprite.frameOffsets[0] += FixedMath.toInt(values[14]);
            MovingSprite.frameOffsets[1] += FixedMath.toInt(values[15]);
            ((BattleStage) MovingSprite.engine).emitSpread(10, Rect.centerX(MovingSprite.frameOffsets), Rect.centerY(MovingSprite.frameOffsets),
                    MovingSprite.frameOffsets[2], MovingSprite.frameOffsets[3], 10);
            finishAction(1);
            values[55] = 1;
            ((BattleStage) MovingSprite.engine).spawnExplosion(getSprite(), 10, 11, values[14], values[15]);
        }
    }

    public final void updateAction()
    {
        values[63] = 0;
        getSprite().setBox(((PlayerState) MovingSprite.engine).hitBox, getFrame(), 10);
        ((BattleStage) MovingSprite.engine).spawnBullet(15, values[14] + FixedMath.fromInt(((PlayerState) MovingSprite.engine).hitBox[0]), 
                values[15] + FixedMath.fromInt(((PlayerState) MovingSprite.engine).hitBox[1]), 0, 0, 0, 0, ((PlayerState) MovingSprite.engine).getRange(12));
    }

    public final void paint(Graphics g, int x, int y)
    {
        paintBase(g, x, y, 0);

        int tick = FixedMath.toInt(values[90]);
        getSprite().drawFrame(g, 4 + (tick % 4), -1, x, y, 0);
    }
}
