package unnamed;

import javax.microedition.lcdui.Graphics;

//pickup object
public final class Missile extends MovingSprite
{

    public Missile()
    {
        super(26, 3, 0);
        vars[0] = -1;
    }

    public final void spawn(int px, int py, int type)
    {
    	if (type == 4)
    		type = 3;
        vars[14] = px;
        vars[15] = py;
        vars[0] = type;
        vars[20] = world.fixedValueAlt(-32768);
        vars[21] = 0;
        vars[22] = 0;

        if (vars[0] >= 8)
        {
            startAnimation(vars[0] - 8, 1, 0, true);
        }
    }

	public final void update(int timePassed)
	{
		int cell;
		int dy;
		int sound;

		if (vars[0] >= 8)
			advanceFrame();
		
		computeBounds(frameOffsets, 0);

		if (vars[21] > 0) {
			vars[21] -= ScreenMath.identityValue(timePassed);
			vars[15] -= ScreenMath.multiplyFixed(world.fixedValueAlt(8192), timePassed);
			if (vars[21] <= 0) {
				vars[0] = -1;
			}
			return;
		}

		vars[20] += ScreenMath.multiplyFixed(world.fixedValueAlt(4096), timePassed);
		int dir = vars[20] > 0 ? 4096 : -4096;

		if (FixedMath.toInt(vars[15]) > 224
				|| FixedMath.toInt(vars[14] - world.elapsed3) + frameOffsets[2] < 0) {
			vars[0] = -1;
			return;
		}

		// step towards the fall distance until a solid cell is reached
		dy = 0;
		for (; Math.abs(dy) <= Math.abs(vars[20]); dy += dir) {
			if ((cell = world.cellAt(PlayerState.toTileIndex(vars[14]), PlayerState.toTileCoord(vars[15] + dy + dir))) >= 20) {
				if (world.lastSpawnIndex >= 0) {
					vars[20] = 0;
					break;
				}
				if (cell < 40) {
					vars[20] = 0;
					break;
				}
			}
		}
		vars[15] += dy;

		if (world.dead || world.isSpawning() || vars[20] < 0) {
			return;
		}

		frameOffsets[0] += FixedMath.toInt(vars[14]);
		frameOffsets[1] += FixedMath.toInt(vars[15]);

		boolean hit;
		if (!world.isPowerUp()) {
			hit = Rect.intersects(world.frameBuf, frameOffsets);
		} else {
			hit = Rect.intersects(world.rect, frameOffsets)
					|| Rect.intersects(world.bounds, frameOffsets);
		}
		if (hit) {
			vars[22] = world.getUnlockScore(vars[0]);
			vars[20] = 0;
	
			sound = 9;
			if (vars[0] >= 0 && vars[0] <= 4) {
				sound = 20 + (vars[0] - 0);
			} else if (vars[0] == 5) {
				sound = 13;
			}
			world.playSound(sound);
	
			if (vars[0] <= 4) {
				world.activateSlot(vars[22]);
			} else if (vars[0] == 5) {
				int aux = vars[22];
				world.addReserve(aux);
			} else if (vars[0] == 6) {
				world.boostSlot();
			} else if (vars[0] == 7) {
				if (!world.tryReload()) {
					vars[22] = 1000;
					vars[21] = ScreenMath.ticksToMillis(16);
					world.addScore(vars[22]);
				}
			} else {
				world.addScore(vars[22]);
			}
	
			if (vars[0] > 7) {
				vars[21] = ScreenMath.ticksToMillis(16);
			} else {
				vars[0] = -1;
			}
		}
	}

    public final void paint(Graphics g, int x)
    {
        int doubleX = FixedMath.toInt(vars[14]) - FixedMath.toInt(x);
        int doubleY = FixedMath.toInt(vars[15]);
        if (vars[21] > 0)
            return;
        if (vars[0] >= 8)
        {
            paintSelf(g, doubleX, doubleY, 0);
            return;
        } else
        {
            getSprite().drawFrame(g, vars[0], -1, doubleX, doubleY, 0);
            return;
        }
    }
}
