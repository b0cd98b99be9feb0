/*
 * A creature that checks contact with the player's rectangle on each think call, and otherwise
 * advances its state through Creature2's tickState. Contact from above while the engine's
 * velocityY is positive counts as a stomp. Any contact calls performAction and ends think with -1.
 * takeDamage lowers slot 18; at zero or below it emits a spread effect and sets slot 55, after
 * which think returns 1 at once.
 */
package unnamed;

public final class PatrolMonster extends Creature2
{
    public PatrolMonster()
    {
    }

    public PatrolMonster(boolean dummy)
    {
        super(13, 0, 0);
        initState();
    }

    private void initState() {
        this.indexes[24] = 0;
        this.indexes[19] = 1;
        this.indexes[60] = 0;
        this.requestMove(0, 1, 0);
    }

    public final void updateAction() {
        switch (this.indexes[68]) {
            case 1:
                break;
            case 2:
                break;
            // Case 3 turns a positive slot 72 into the fixed-point value of its negative in slot
            // 41, then sets 72 to 1. Later case-3 calls therefore store the fixed value of -1.
            case 3:
                if (this.indexes[72] > 0)
                    this.indexes[41] = ScreenMath.toFixedLong(this.indexes[72] * -1);

                this.indexes[72] = 1;
                onActivate();
        }
    }

    public final int think(int dt)
    {
        if (this.indexes[55] == 1)
            return 1;

        int[] self = getBounds();
        boolean stomped;
        if (!MovingSprite.engine.isPowerUp()) {
            int[] frame = MovingSprite.engine.frameBuf;
            // A stomp needs three things: the frame rectangle's bottom above the midpoint of
            // self's top and centerY, the frame's centerX inside self's horizontal span, and a
            // positive engine velocityY.
            stomped = Rect.getBottom(frame) < (Rect.centerY(self) + Rect.getY(self)) / 2 && Rect.getX(self) < Rect.centerX(frame) && Rect.getRight(self) > Rect.centerX(frame) && MovingSprite.engine.velocityY > 0;

            if (Rect.intersects(frame, self)) {
                if (!stomped)
                    MovingSprite.engine.hurt(MovingSprite.engine.getRange(0));
                else {
                    checkHeroContact(false);
                    MovingSprite.engine.addScore(500);
                }

                performAction(131072, 2);
                return -1;
            }
        }
        else {
            // In power-up mode the vehicle bounds are tested instead, with the bottom compared the
            // other way. Only a contact that is not a stomp calls hitVehicle.
            int[] player = MovingSprite.engine.vehicleBounds;
            stomped = Rect.getBottom(player) > (Rect.centerY(self) + Rect.getY(self)) / 2 && Rect.getX(self) < Rect.centerX(player) && Rect.getRight(self) > Rect.centerX(player) && MovingSprite.engine.velocityY > 0;

            if (Rect.intersects(player, self)) {
                if (!stomped)
                    MovingSprite.engine.hitVehicle();

                performAction(131072, 2);
                return -1;
            }
        }

        tickState(this.indexes[61] == 0, false, 3, dt);
        return 1;
    }

    /**
     * Leaves slots 16 and 17 both equal to slot 41.
     */
    public final void copyState() {
        this.indexes[16] = this.indexes[41];
        this.indexes[17] = this.indexes[16];
    }

    public final void takeDamage(int amount)
    {
        this.indexes[18] -= amount;
        if (this.indexes[18] <= 0) {
            int[] bounds = getBounds();
            MovingSprite.engine.emitSpread(10, FixedMath.toInt(this.indexes[14]), FixedMath.toInt(this.indexes[15]), bounds[2], bounds[3], 8);

            finishAction(1);
            this.indexes[55] = 1;
        }
    }
}
