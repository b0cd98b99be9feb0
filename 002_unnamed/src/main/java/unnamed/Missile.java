/*
 * A pickup that falls under gravity from its spawn point, checks the tile map so it stops on solid
 * cells, and is collected when it overlaps the player's box or the vehicle's boxes. indexes[0]
 * holds the type, with -1 meaning inactive, indexes[20] the vertical velocity and indexes[21] a
 * timer that runs after collection. The type decides the sound and whether collecting it fills a
 * slot, adds reserve, boosts, reloads or scores.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

//pickup object
public final class Missile extends MovingSprite
{

    public Missile()
    {
        super(26, 3, 0);
        indexes[0] = -1;
    }

    public final void spawn(int px, int py, int type)
    {
    	// Type 4 is merged into type 3 before being stored.
    	if (type == 4)
    		type = 3;
        indexes[14] = px;
        indexes[15] = py;
        indexes[0] = type;
        // The pickup starts with an upward velocity, which gravity in update turns downward.
        indexes[20] = engine.fixedValueAlt(-32768);
        indexes[21] = 0;
        indexes[22] = 0;

        // Only types 8 and above are animated, using animation index type - 8.
        if (indexes[0] >= 8)
        {
            startAnimation(indexes[0] - 8, 1, 0, true);
        }
    }

	public final void update(int timePassed)
	{
		int cell;
		int dy;
		int sound;

		if (indexes[0] >= 8)
			advanceFrame();
		
		getFrameRect(sharedRect, 0);

		// After collection, types above 7 keep rising until the timer ends and then become
		// inactive.
		if (indexes[21] > 0) {
			indexes[21] -= ScreenMath.identityValue(timePassed);
			indexes[15] -= ScreenMath.multiplyFixed(engine.fixedValueAlt(8192), timePassed);
			if (indexes[21] <= 0) {
				indexes[0] = -1;
			}
			return;
		}

		indexes[20] += ScreenMath.multiplyFixed(engine.fixedValueAlt(4096), timePassed);
		int dir = indexes[20] > 0 ? 4096 : -4096;

		// A pickup is dropped once it is below y 224 or scrolled fully past the left edge.
		if (FixedMath.toInt(indexes[15]) > 224
				|| FixedMath.toInt(indexes[14] - engine.scrollPosX) + sharedRect[2] < 0) {
			indexes[0] = -1;
			return;
		}

		// step towards the fall distance until a solid cell is reached
		dy = 0;
		// dy steps by one unit at a time in the direction of the velocity. If the next cell is
		// solid the velocity is zeroed and dy stays at the last clear offset. With no solid cell,
		// a velocity of 10000 ends the loop at dy = 12288.
		for (; Math.abs(dy) <= Math.abs(indexes[20]); dy += dir) {
			if ((cell = engine.cellAt(PlayerState.toTileIndex(indexes[14]), PlayerState.toTileCoord(indexes[15] + dy + dir))) >= 20) {
				if (engine.lastSpawnIndex >= 0) {
					indexes[20] = 0;
					break;
				}
				// Cells from 20 up block when lastSpawnIndex is non-negative; otherwise only cells
				// from 20 to 39 do.
				if (cell < 40) {
					indexes[20] = 0;
					break;
				}
			}
		}
		indexes[15] += dy;

		// Collection is skipped while the pickup is still moving upward, and while the engine is
		// dead or spawning.
		if (engine.dead || engine.isSpawning() || indexes[20] < 0) {
			return;
		}

		sharedRect[0] += FixedMath.toInt(indexes[14]);
		sharedRect[1] += FixedMath.toInt(indexes[15]);

		boolean hit;
		if (!engine.isPowerUp()) {
			hit = Rect.intersects(engine.frameBuf, sharedRect);
		} else {
			hit = Rect.intersects(engine.vehicleRect, sharedRect)
					|| Rect.intersects(engine.vehicleBounds, sharedRect);
		}
		if (hit) {
			indexes[22] = engine.getUnlockScore(indexes[0]);
			indexes[20] = 0;
	
			sound = 9;
			// Sounds: types 0 to 4 use 20 + type, type 5 uses 13, and every other type uses 9.
			if (indexes[0] >= 0 && indexes[0] <= 4) {
				sound = 20 + indexes[0];
			} else if (indexes[0] == 5) {
				sound = 13;
			}
			engine.playSound(sound);
	
			if (indexes[0] <= 4) {
				engine.activateSlot(indexes[22]);
			} else if (indexes[0] == 5) {
				engine.addReserve(indexes[22]);
			} else if (indexes[0] == 6) {
				engine.boostSlot();
			} else if (indexes[0] == 7) {
				if (!engine.tryReload()) {
					indexes[22] = 1000;
					indexes[21] = ScreenMath.ticksToMillis(16);
					engine.addScore(indexes[22]);
				}
			} else {
				engine.addScore(indexes[22]);
			}
	
			if (indexes[0] > 7) {
				indexes[21] = ScreenMath.ticksToMillis(16);
			} else {
				indexes[0] = -1;
			}
		}
	}

    public final void paint(Graphics g, int stageX)
    {
        int screenX = FixedMath.toInt(indexes[14]) - FixedMath.toInt(stageX);
        int screenY = FixedMath.toInt(indexes[15]);
        if (indexes[21] > 0)
            return;
        if (indexes[0] >= 8)
        {
            paintFrame(g, screenX, screenY, 0);
            return;
        } else
        {
            getFrames().paint(g, indexes[0], -1, screenX, screenY, 0);
            return;
        }
    }
}
