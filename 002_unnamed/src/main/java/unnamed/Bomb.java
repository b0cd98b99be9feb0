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
        vars[24] = 1;
        vars[60] = 0;
        requestMove(0, 1, 0);
    }

    public final void update(int timePassed)
    {
        if (vars[55] == 1)
            return;
        if (vars[70] > 0)
        {
            vars[70] -= ScreenMath.identityValue(timePassed);
            if (vars[70] > 0 || vars[68] != 4)
                return;
            triggerAction(0);
            vars[63] = 0;
        }
        vars[47] += ScreenMath.multiplyFixed(world.fixedValueAlt(4096), timePassed);
        tickState(true, true, -1, timePassed);
    }

    public final void takeDamage(int dmg)
    {
        vars[18] -= dmg;
        if (vars[18] <= 0)
        {
        	getSprite().getFrameRect(0, world.rectBuf);
            world.spawnExplosion(getSprite(), 20, 24, vars[14], vars[15]);
            if (!world.fireCannon(vars[14], vars[15] + FixedMath.fromInt(Rect.centerY(world.rectBuf))))
            {
            	world.emitSpread(10, FixedMath.toInt(vars[14]), FixedMath.toInt(vars[15]) + Rect.centerY(world.rectBuf), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
            }

            world.createShockwave(false, vars[14], vars[15]);
            finishAction(1);
            vars[55] = 1;
            vars[19] = 1;
        }
    }

    public final void updateAction()
    {
        setPendingAttack(19, 8041, 24576, 4);
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
    	super.paintSelf(g, offsetX, offsetY, 0);
        int i = FixedMath.toInt(vars[47]);
        getSprite().drawFrame(g, (1 + i % 3 ), -1, offsetX, offsetY, 0);

        super.paintHealthBar(g, offsetX, offsetY);
    }
}
