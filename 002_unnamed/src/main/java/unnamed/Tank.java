package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tank extends Creature2
{

    public Tank() { }

    public Tank(boolean isSpawned)
    {
        super(16, 3, 3);
        Tank_initSprites();
    }

    private void Tank_initSprites() {
        vars[24] = 1;
        vars[60] = 0;
        requestMove(0, 1, 0);
        setChild(3, new AnimationPlayer(world.sprites2[25], 9, true));
        setChild(4, new AnimationPlayer(world.sprites2[25], 9, true));
        setChild(5, new AnimationPlayer(world.sprites2[25], 9, true));
    }

    public final void updateAction() {
        requestMove(1, 1, 0);
    }

    public final void reverseFacing() {
        vars[66] = 0;
        vars[48] ^= 1;
        requestMove(1, 1, 0);
    }

    public final void handleState() {
        switch (vars[68]) {
            case 2:
                return;
            case 4:
                vars[46] = 0;
                vars[70] = ScreenMath.ticksToMillis(getFrameValue(vars[75], 1));
                return;
            case 14:
                vars[66] = 1;
                requestMove(2, 0, 0);
                break;
        }
    }

    public final int update(int timePassed) {
        if (vars[55] == 1 || vars[66] == 1) {
            return 1;
        }
        if (vars[87] == 1) {
            vars[88] -= ScreenMath.identityValue(timePassed);
            if (vars[88] < 0) {
                vars[87] = 0;
            } else {
                ((AnimationPlayer)getChild(3)).advanceFrame();
                ((AnimationPlayer)getChild(4)).advanceFrame();
                ((AnimationPlayer)getChild(5)).advanceFrame();

                vars[89] -= ScreenMath.identityValue(timePassed);
                if (vars[89] < 0) {
                    vars[89] = ScreenMath.ticksToMillis(10);
                }
            }
        }
        if (vars[70] > 0) {
            vars[70] -= ScreenMath.identityValue(timePassed);
            if (vars[70] > 0 || vars[68] != 4) {
                return 1;
            }
            triggerAction(15);
        }
        if (tickState(true, true, -1, timePassed)) {
            return 1;
        }
        if (vars[68] == 2) {
            vars[28] = ScreenMath.toFixedLong(vars[74]);
            if (vars[71] == 12867) {
                vars[28] *= -1;
            }
            vars[16] = 0;
        }
        if (world.isPowerUp() && vars[28] != 0)
        {
			int[] box = getBounds();
        	if (Rect.intersects(world.bounds, box))
        	{
				world.onHit();
                performAction(131072, 2);
                return -1;
        	}
        }
        return 1;
    }

    public final void deactivate() {
        setFinished(false);
    }

    public final void takeDamage(int dmg, int type) {
        vars[18] -= dmg;
        if (type == 1) {
            if (vars[87] == 0) {
	            vars[87] = 1;
                vars[88] = ScreenMath.ticksToMillis(500);
            	((AnimationPlayer)getChild(3)).startAnimation(9, 1, 0, true);
            	((AnimationPlayer)getChild(4)).startAnimation(9, 1, 1, true);
            	((AnimationPlayer)getChild(5)).startAnimation(9, 1, 2, true);
            }
        }
        if (vars[18] <= 0) {
            world.createShockwave(false, vars[14], vars[15]);
            if (!world.fireCannon(vars[14], vars[15] + FixedMath.fromInt(Rect.centerY(world.rectBuf))))
            {
            	world.emitSpread(10, FixedMath.toInt(vars[14]), FixedMath.toInt(vars[15]) + Rect.centerY(world.rectBuf), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
            }
            finishAction(1);
            vars[55] = 1;
        }
    }

    public final void launch() {
        setPendingAttack(27, vars[48] == 0 ? 12867 : 0, 32768, 8);
    }

    public final void paint(Graphics g, int x, int y) {
        if (vars[87] == 1)
        {
        	int[] rect = world.rectBuf;
        	int frame = currentFrame();
            int dx = vars[48] == 0 ? 1 : -1;
        	getSprite().getAnchor(rect, frame, 10);
        	((AnimationPlayer)getChild(3)).paintFrame(g, x + dx * rect[0], y + rect[1], 0);
        	getSprite().getAnchor(rect, frame, 11);
        	((AnimationPlayer)getChild(4)).paintFrame(g, x + dx * rect[0], y + rect[1], 0);
        	getSprite().getAnchor(rect, frame, 12);
        	((AnimationPlayer)getChild(5)).paintFrame(g, x + dx * rect[0], y + rect[1], 0);
        }
        paintSelf(g, x, y, vars[48] == 0 ? 0 : 2);
        paintHealthBar(g, x, y);
    }
}
