import javax.microedition.lcdui.Graphics;

/**
 * A service object the player has placed on the map; Units are the visitors that walk to it.
 * Types 0-9 come from the level's objects 1-4 (Level.loadLevel).
 *
 * A type with slots (isAssigned) takes visitors on the free walkable tiles around it: findSlot gives a
 * visitor the nearest free one, attach(Unit, dx, dy) holds it and release frees it. While the customer
 * isReady, a visitor in a slot gains getRate() fill per second. A type without slots (5-7) is walked up
 * to (findRouteTo) and gives the visitor a one-off share of fill.
 * A customer serves only while it stands in an open station (attach() / detach(), Level.updateStations),
 * and not while it moves. Every STAGE_SERVES visitors it serves to the full raise its stage (at most 2):
 * each stage serves faster, stage 2 with a bonus. A customer with a stock (type 9) is finished once it
 * has served that many. An idle customer (setIdle) is waiting: its visitors stand idle beside it.
 */
public final class Customer extends MobileSprite {
    /** Tile offsets of the slots around a customer, in the order they are handed out. */
    private static final int[][] SLOT_OFFSETS = {
        {0, 1}, {-1, 0}, {1, 0}, {0, -1}, {-1, 1}, {1, 1}, {-1, -1}, {1, -1}
    };

    /** Per type 0-9: number of slots (0 = none), fill per second, stock (0 = no limit), troop value, income per level. */
    private static final int[] SLOTS = {4, 4, 4, 4, 4, 0, 0, 0, 4, 8};
    /**
     * Rates are fixed point with 12 fraction bits: 10 << 12 = 40960 is 10 fill per second.
     */
    private static final int[] RATE = {10 << 12, 10 << 12, 10 << 12, 10 << 12, 10 << 12, 0, 0, 0, 10 << 12, 15 << 12};
    private static final int[] STOCK = {0, 0, 0, 0, 0, 0, 0, 0, 0, 12};
    private static final int[] VALUE = {1, 1, 1, 1, 1, 1, 1, 1, 1, 2};
    /**
     * getTroopValue multiplies by the level, e.g. type 0 at level 3 gives 800 * 3 = 2400.
     */
    private static final int[] INCOME = {800, 800, 800, 800, 800, 0, 400, 400, 400, 800};

    private static final int SERVICE_TIME = 3000;
    private static final int STAGE_SERVES = 5;
    private static final int MAX_STAGE = 2;
    private static final int SPEED = 4096;

    private int type;
    /**
     * One entry per SLOT_OFFSETS row. findSlot and isBusy only use the first SLOTS[type] of them.
     */
    private Unit[] slots = new Unit[8];
    private boolean atStation;
    private boolean idle;
    private int stage;
    private int served;

    public Customer(int type, Level level) {
        super(type, level);
        this.type = type;
    }

    public static int getValue(int kind) {
        return VALUE[kind];
    }

    public static int getTroopValue(int kind, int level) {
        return INCOME[kind] * level;
    }

    /**
     * Joins the station it stands in: it takes its tile and starts serving.
     */
    public final void attach() {
        // Only the first call marks the tile occupied; repeated calls change nothing.
        if (!this.atStation) {
            this.atStation = true;
            TileMap.setOccupied(this.getTileX(), this.getTileY());
        }
    }

    /**
     * Leaves its station and stops serving; its visitors leave their slots.
     */
    public final void detach() {
        this.atStation = false;

        // Emptied slots are not counted as served.
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = null;
        }
    }

    /**
     * dx, dy must be one of the SLOT_OFFSETS rows, as findSlot returns them at [2] and [3]. Any
     * other offset is ignored and the unit holds no slot.
     */
    public final void attach(Unit unit, int dx, int dy) {
        for (int i = 0; i < SLOT_OFFSETS.length; ++i) {
            if (SLOT_OFFSETS[i][0] == dx && SLOT_OFFSETS[i][1] == dy) {
                this.slots[i] = unit;
                return;
            }
        }
    }

    public final void release(Unit unit) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] == unit) {
                this.slots[i] = null;

                // Only a visitor that leaves finished counts. Stage = min(2, served / 5), e.g. 7
                // served gives stage 1 and 10 or more give stage 2.
                if (unit.isFinished()) {
                    ++this.served;
                    this.stage = Math.min(MAX_STAGE, this.served / STAGE_SERVES);
                }
            }
        }
    }

    /**
     * The walkable tile beside the customer nearest to the fixed point position (fx, fy), or its own
     * tile if none is walkable.
     */
    public final int[] findRouteTo(int fx, int fy) {
        int[] route = new int[] {this.getTileX(), this.getTileY()};
        int best = -1;

        // Looks at all eight offsets, whatever the type's slot count, and ignores slot use. On
        // equal distances, the earlier offset wins.
        for (int i = 0; i < SLOT_OFFSETS.length; ++i) {
            int tx = this.getTileX() + SLOT_OFFSETS[i][0];
            int ty = this.getTileY() + SLOT_OFFSETS[i][1];

            if (isInside(tx, ty) && !TileMap.isBlocked(tx, ty)) {
                // Manhattan distance in pixels between the tile and the given point.
                int distance = Math.abs(TileMap.tileToPixel(tx) - fx) + Math.abs(TileMap.tileToPixel(ty) - fy);

                if (best < 0 || distance < best) {
                    best = distance;
                    route[0] = tx;
                    route[1] = ty;
                }
            }
        }

        return route;
    }

    /**
     * The free slot nearest to the fixed point position (fx, fy) as {tile x, tile y, offset x, offset y},
     * or null if the customer is not ready or has no free slot.
     */
    public final int[] findSlot(int fx, int fy) {
        if (!this.isReady()) {
            return null;
        }

        int[] route = null;
        int best = -1;

        // Type 0 uses only the four orthogonal offsets; type 9 uses all eight.
        for (int i = 0; i < SLOTS[this.type]; ++i) {
            int tx = this.getTileX() + SLOT_OFFSETS[i][0];
            int ty = this.getTileY() + SLOT_OFFSETS[i][1];

            if (this.slots[i] == null && isInside(tx, ty) && TileMap.isFree(tx, ty)) {
                int distance = Math.abs(TileMap.tileToPixel(tx) - fx) + Math.abs(TileMap.tileToPixel(ty) - fy);

                if (best < 0 || distance < best) {
                    best = distance;
                    route = new int[] {tx, ty, SLOT_OFFSETS[i][0], SLOT_OFFSETS[i][1]};
                }
            }
        }

        return route;
    }

    /**
     * The direction (0-7, as MobileSprite.getDirection) in which a visitor on tile (tx, ty) faces the customer.
     */
    public final int getSlotAt(int tx, int ty) {
        // The subtraction binds before the shift, so the tile difference becomes fixed point.
        int dx = this.getTileX() - tx << 12;
        int dy = this.getTileY() - ty << 12;

        if (dx == 0 && dy == 0) {
            return 0;
        }

        // The result is read as degrees. Adding 22 centres each 45-degree sector on a direction,
        // so raw angles below 23 and above 338 both give 4.
        int angle = (FixedMath2.angleTo(dx, dy, true, true) >> 12) + 22;

        if (angle < 45 || angle > 360) {
            return 4;
        } else if (angle < 90) {
            return 3;
        } else if (angle < 135) {
            return 2;
        } else if (angle < 180) {
            return 1;
        } else if (angle < 225) {
            return 0;
        } else if (angle < 270) {
            return 7;
        } else if (angle < 315) {
            return 6;
        }

        return 5;
    }

    /**
     * Fill per second a visitor in a slot gains; each stage adds half of the type's rate.
     */
    public final int getRate() {
        // Type 0 at stage 1 gives 40960 + 20480 = 61440; at stage 2 it gives 81920 (20 per
        // second).
        return RATE[this.type] + RATE[this.type] * this.stage / 2;
    }

    public final int getServiceTime() {
        return SERVICE_TIME;
    }

    public final int getStage() {
        return this.stage;
    }

    public final int getLevel() {
        return this.stage + 1;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean hasBonus() {
        return this.stage == MAX_STAGE;
    }

    public final boolean isActive() {
        return !this.isFinished();
    }

    public final boolean isAssigned() {
        return SLOTS[this.type] > 0;
    }

    public final boolean isAtStation() {
        return this.atStation;
    }

    /**
     * Closed: it stands in no open station.
     */
    public final boolean isBlocked() {
        return !this.atStation;
    }

    /**
     * Every slot is taken.
     */
    public final boolean isBusy() {
        for (int i = 0; i < SLOTS[this.type]; ++i) {
            if (this.slots[i] == null) {
                return false;
            }
        }

        return true;
    }

    public final boolean isFinished() {
        // A stock of 0 never finishes. Type 9 finishes after 12 served.
        return STOCK[this.type] > 0 && this.served >= STOCK[this.type];
    }

    public final boolean isMoving() {
        return this.getPathNode() != null;
    }

    public final boolean isReady() {
        return this.atStation && !this.isMoving() && !this.isFinished();
    }

    public final boolean isWaiting() {
        return this.idle;
    }

    public final void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Takes back a stage and idle mark saved with the level (Level.saveLevel).
     */
    public final void restore(int stage, boolean idle) {
        this.stage = stage;
        // Served restarts at the stage's threshold, e.g. stage 2 gives 10, so type 9 finishes
        // after 2 more.
        this.served = stage * STAGE_SERVES;
        this.idle = idle;
    }

    /**
     * Advances the customer's time and moves it along its path; where it stops it takes its new tile.
     */
    public final void advance(int amount) {
        super.advance(amount);

        // Only a customer in a station takes the new tile, and only on a step result of 2.
        if (this.getPathNode() != null && this.stepAlongPath(amount, SPEED) == 2 && this.atStation) {
            TileMap.setOccupied(this.getTileX(), this.getTileY());
        }
    }

    /**
     * Pass 0 draws the customer, pass 1 (over the units) the mark of an idle customer,
     * pass 2 the cursor of the selected customer.
     */
    public final void paint(Graphics g, int pass) {
        int x = TileMap.pixelScale(this.getFixedX()) - MapRenderer.getOffsetX();
        int y = TileMap.pixelScale(this.getFixedY()) - MapRenderer.getOffsetY();
        SpritePlayer sprite = null;
        int time = this.getElapsed();

        if (pass == 0) {
            sprite = SpriteFactory.getCustomerSprite(this.type);

            // A customer that is not ready, or is idle, shows the first frame of its animation.
            if (!this.isReady() || this.idle) {
                time = 0;
            }
        } else if (pass == 1) {
            if (this.idle) {
                sprite = SpriteFactory.getStatusSprite(3);
            }
        } else if (this.world.customers[this.world.selectedCustomer] == this) {
            sprite = SpriteFactory.getStatusSprite(0);
        }

        if (sprite != null && MobileSprite.isOnScreen(sprite, x, y)) {
            // Loops the elapsed time over the sprite's span. A span of 0 stays on its first frame.
            sprite.advanceNoHold(sprite.getSpan() > 0 ? time % sprite.getSpan() : 0);
            sprite.paint(g, x, y);
        }
    }

    private int getTileX() {
        return TileMap.pixelToTile(this.getFixedX());
    }

    private int getTileY() {
        return TileMap.pixelToTile(this.getFixedY());
    }

    private static boolean isInside(int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < TileMap.getWidth() && ty < TileMap.getHeight();
    }
}
