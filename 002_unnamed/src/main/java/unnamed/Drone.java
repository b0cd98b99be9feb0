package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Drone extends Creature2
{

	private void initState() {
		vars[24] = 0;
		vars[19] = 0;
		requestMove(0, 1, 0);
	}

	public final void update(int ticks) {
		if (vars[55] == 1) {
			return;
		}
		tickState(true, true, -1, ticks);
		if (vars[68] == 2 && vars[29] != vars[30]) {
			triggerAction(0);
		}
	}

	public final void takeDamage(int dmg) {
		vars[18] -= dmg;
		if (vars[18] <= 0) {
			triggerAction(0);
			requestMove(1, 0, 0);
			vars[55] = 1;
			world.playSound(17);
		}
	}

	public final void updateAction() {
		vars[63] = 0;
		if (vars[65] == 1) {
			return;
		}
		vars[65] = 1;
		setPendingAttack(17, 19300, 0, 15);
		fireAttack();
	}

	public final void paint(Graphics g, int x, int y) {
		if (vars[65] == 0) {
			getSprite().drawFrame(g, 11, -1, x, y, 0);
		}
		super.paintSelf(g, x, y, 0);
	}

	public Drone(boolean isSide) {
		super(8, 0, 0);
		initState();
	}

	public Drone() {
	}
}
