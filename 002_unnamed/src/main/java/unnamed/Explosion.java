package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Explosion extends Monster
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

        values[91] = ((Hero) sprite.engine).absX()
                + (values[91] - ((Hero) sprite.engine).absX() / 3);
        requestMove((values[87] == 1) ? 0 : 1, 1, 0);
    }

    public final void update(int time, int delta)
    {
        if (values[55] == 1)
        {
            return;
        }

        values[90] += ScreenMath.multiplyFixed(((ScreenMath) sprite.engine).fixedValueAlt(4096), delta);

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
            readBounds(sprite.frameOffsets, 0);
            sprite.frameOffsets[0] += FixedMath.toInt(values[14]);
            sprite.frameOffsets[1] += FixedMath.toInt(values[15]);
            ((BattleStage) sprite.engine).emitSpread(10, Rect.centerX(sprite.frameOffsets), Rect.centerY(sprite.frameOffsets),
                    sprite.frameOffsets[2], sprite.frameOffsets[3], 10);
            finishAction(1);
            values[55] = 1;
            ((BattleStage) sprite.engine).spawnMissile(getSprite(), 10, 11, values[14], values[15]);
        }
    }

    public final void updateAction()
    {
        values[63] = 0;
        getSprite().setBox(((PlayerState) sprite.engine).hitBox, getFrame(), 10);
        ((BattleStage) sprite.engine).spawnBullet(15, values[14] + FixedMath.fromInt(((PlayerState) sprite.engine).hitBox[0]), 
                values[15] + FixedMath.fromInt(((PlayerState) sprite.engine).hitBox[1]), 0, 0, 0, 0, ((PlayerState) sprite.engine).getRange(12));
    }

    public final void paint(Graphics g, int x, int y)
    {
        paintBase(g, x, y, 0);

        int tick = FixedMath.toInt(values[90]);
        getSprite().drawFrame(g, 4 + (tick % 4), -1, x, y, 0);
    }
}
