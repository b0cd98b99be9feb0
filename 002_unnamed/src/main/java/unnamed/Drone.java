/*
 * An enemy creature of type 8 that ticks the shared state machine and triggers action 0 in state 2
 * when indexes[29] and indexes[30] differ. Its action fires a single attack, guarded by
 * indexes[65]. Health at zero or below plays sound 17 and sets indexes[55], which stops further
 * updates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Drone extends Creature2
{

	private void initState() {
		indexes[24] = 0;
		indexes[19] = 0;
		requestMove(0, 1, 0);
	}

	public final void update(int ticks) {
		if (indexes[55] == 1) {
			return;
		}
		tickState(true, true, -1, ticks);
		if (indexes[68] == 2 && indexes[29] != indexes[30]) {
			triggerAction(0);
		}
	}

	public final void takeDamage(int dmg) {
		indexes[18] -= dmg;
		if (indexes[18] <= 0) {
			triggerAction(0);
			requestMove(1, 0, 0);
			indexes[55] = 1;
			engine.playSound(17);
		}
	}

	public final void updateAction() {
		indexes[63] = 0;
		// indexes[65] makes the attack fire only once; it also hides frame 11 in paint from then
		// on.
		if (indexes[65] == 1) {
			return;
		}
		indexes[65] = 1;
		setPendingAttack(17, 19300, 0, 15);
		fireAttack();
	}

	public final void paint(Graphics g, int x, int y) {
		if (indexes[65] == 0) {
			getFrames().paint(g, 11, -1, x, y, 0);
		}
		super.paintFrame(g, x, y, 0);
	}

	public Drone(boolean isSide) {
		super(8, 0, 0);
		initState();
	}

	public Drone() {
	}
}
