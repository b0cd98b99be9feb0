/*
 * A creature that counts down a timer in slot 70, which updateAction sets from frame data when the
 * action is 4. When the timer runs out, it records the engine's absolute position in slots 25 and
 * 26 and queues an attack. takeHit lowers slot 18; at zero or below it respawns, spawns a
 * particle, picks a move and sound by damage type, and sets slot 55. After that, runCooldown no
 * longer counts down.
 */
package unnamed;

public final class TimedAttacker extends CreatureController
{
    public TimedAttacker()
    {
    }

    public TimedAttacker(boolean dummy)
    {
        super(3, 0, 0);
        initState();
    }

    private void initState() {
        this.indexes[24] = 0;
        this.requestMove(0, 1, 0);
    }

    public final void updateAction() {
        switch (this.indexes[68]) {
            case 1:
                break;
            case 4:
                this.indexes[70] = ScreenMath.ticksToMillis(getFrameValue(this.indexes[75], 1));
        }
    }

    /**
     * Damage type 2 picks move 10 or 11, where 11 also sets slot 57, and plays sound 14 or 15. Any
     * other type uses move 12 and sound 16.
     */
    public final void takeHit(int amount, int damageType)
    {
        this.indexes[18] -= amount;
        if (this.indexes[18] <= 0) {
            respawn();
            MovingSprite.engine.spawnParticle(FixedMath.toInt(this.indexes[14]), FixedMath.toInt(this.indexes[15]), 11);

            if (damageType == 2) {
                int move;
                if (Creature2.rollChance(5)) {
                    move = 10;
                } else {
                    this.indexes[57] = 1;
                    move = 11;
                }
                requestMove(move, 0, 0);

                MovingSprite.engine.playSound(14 + MathUtil.randomInRange(0, 1));
            } else {
                requestMove(12, 0, 0);
                MovingSprite.engine.playSound(16);
            }

            this.indexes[55] = 1;
            this.indexes[19] = 1;
        }
    }

    /**
     * Always returns 0. Once slot 63 is set, no further move requests or countdown happen here.
     */
    public final int runCooldown(int dt)
    {
        if (this.indexes[55] == 1) {
            if (this.indexes[57] == 1) {
                this.indexes[28] = MovingSprite.engine.fixedValueAlt(16384);
                if (this.indexes[48] == 1)
                    this.indexes[28] *= -1;
            }
            return 0;
        }

        if (this.indexes[63] == 1) {
            return 0;
        }
        requestMove(0, 1, 0);
        if (this.indexes[70] > 0) {
            this.indexes[70] -= ScreenMath.identityValue(dt);
            // The attack fires only if the timer runs out while the action is still 4. Otherwise
            // the timer simply stays at or below zero, and later calls run tickFrame instead.
            if ((this.indexes[70] <= 0) && (this.indexes[68] == 4)) {
                this.indexes[63] = 1;
                this.indexes[25] = MovingSprite.engine.absX();
                this.indexes[26] = MovingSprite.engine.absY();
                requestMove(1, 0, 0);
                this.indexes[81] = 0;
                setPendingAttack(16, 9047, 49152, 7);
            }

            return 0;
        }

        tickFrame(this.indexes[61] == 0, false, dt);
        return 0;
    }
}
