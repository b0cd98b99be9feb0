/**
 * Base for sprites that walk tile paths. It keeps a fixed-point position that stepAlongPath moves
 * towards each node in turn, plus counters that advance raises together. A move starts with
 * beginMove, which clears the path, starts the timer and queues a request in ActionQueue. When
 * that request is dispatched, setPath installs the result and stops the timer, so the timer
 * measures how long the sprite waited. After that the caller steps the sprite each tick until
 * stepAlongPath returns 2.
 */
public abstract class MobileSprite {
    /**
     * A node counts as reached once the remaining distance is at most this value.
     */
    private static int arriveDistance = FixedMath.divide(1, 24);

    private int kind = 0;
    public Level world;
    private PathNode pathNode;
    private int timer;
    private int offsetX = 0;
    private int offsetY = 0;
    private int jitterX;
    private int jitterY;
    /**
     * One of eight compass directions, 0 to 7, chosen from the movement angle in stepAlongPath.
     */
    private int direction = 4;
    /**
     * A tile target stored by setPosition and sent to ActionQueue by enqueuePosition; it is
     * separate from the fixed-point position the sprite is drawn at.
     */
    private int posX;
    private int posY;
    /** Tile the sprite walks to at its current stage. */
    public int stageX;
    public int stageY;
    /** 0 gone, 1 walking, 2 pausing, 3 being served, 4 leaving (Unit.update). */
    private int activity;
    private int elapsed;
    private int distance;
    /**
     * -1 switches counting off; updateIdle sets it after firing, so it fires only once until the
     * next reset.
     */
    private int idleTicks;
    private int state;

    public MobileSprite(int kind, Level world) {
        this.kind = kind;
        this.world = world;
        // -1 marks no state yet and a timer that is not running.
        this.state = -1;
        this.timer = -1;
    }

    /**
     * Subtracting the bounds origin turns the anchor into the bounds' top-left corner, which is
     * then tested for overlap with the device screen. For example, with width 32 and origin 16, x
     * = -10 gives a left edge of -26 and a right edge of 6, so the sprite is still visible.
     */
    public static boolean isOnScreen(SpritePlayer player, int x, int y) {
        x -= player.getOriginX();
        y -= player.getOriginY();

        if (x + player.getBoundsWidth() > 0 && x <= Device.getWidth() && y + player.getBoundsHeight() > 0
                && y <= Device.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Elapsed and distance always grow; idleTicks and timer grow only while they are not -1.
     */
    public void advance(int amount) {
        this.elapsed += amount;
        this.distance += amount;
        if (this.idleTicks > -1) {
            this.idleTicks += amount;
        }

        if (this.timer > -1) {
            this.timer += amount;
        }
    }

    public final void setActivity(int activity) {
        // -1 means keep the current activity; elapsed restarts only when a real activity is set.
        if (activity != -1) {
            this.activity = activity;
            this.elapsed = 0;
        }

    }

    /**
     * Any change of direction or any new activity restarts the idle count. Once more than 100
     * units pass with neither, the method returns true a single time.
     */
    public final boolean updateIdle(int currentDirection, int newActivity) {
        if (currentDirection != this.direction || newActivity != -1) {
            this.idleTicks = 0;
        }

        if (this.idleTicks > 100) {
            this.idleTicks = -1;
            return true;
        }
        return false;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void resetDistance() {
        this.distance = 0;
    }

    public final int getActivity() {
        return this.activity;
    }

    public final int getElapsed() {
        return this.elapsed;
    }

    public int getDistance() {
        return this.distance;
    }

    public final int getTimer() {
        return this.timer;
    }

    public int getKind() {
        return this.kind;
    }

    public final PathNode getPathNode() {
        return this.pathNode;
    }

    public final int getFixedX() {
        return this.offsetX;
    }

    public final int getFixedY() {
        return this.offsetY;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final int getDirection() {
        return this.direction;
    }

    public final void enqueuePosition() {
        ActionQueue.enqueue(this, this.posX, this.posY);
    }

    /**
     * Moves towards the current path node. Returns 0 while still moving,
     * 1 when the next node was reached and 2 when the path is finished.
     */
    public final int stepAlongPath(int deltaTime, int speed) {
        // The target is the node's tile converted to pixels plus this sprite's jitter, so sprites
        // sharing a tile stand slightly apart.
        int targetX = TileMap.tileToPixel(this.pathNode.tileX) + this.jitterX;
        int targetY = TileMap.tileToPixel(this.pathNode.tileY) + this.jitterY;
        int dx = targetX - this.offsetX;
        int dy = targetY - this.offsetY;
        int dist = FixedMath2.approxHypot(dx, dy);
        int moveX = 0;
        int moveY = 0;
        // Speed is per 1000 time units; for example, speed 4096 over 50 units gives a step of 204.
        int step = speed * deltaTime / 1000;

        if (dist > 0) {
            // When the node is closer than one step, the sprite lands exactly on it instead of
            // overshooting.
            if (dist < step) {
                moveX = dx;
                moveY = dy;
            } else {
                // The step is scaled by dx/dist, with the low 12 bits of the product dropped
                // first. For example, step 204, dx 3000 and dist 5000 give 612000 >> 12 = 149,
                // then (149 << 12) / 5000 = 122.
                moveX = (int) (((long) (int) ((long) step * dx >> 12) << 12) / dist);
                moveY = (int) (((long) (int) ((long) step * dy >> 12) << 12) / dist);

                // A component that rounds to zero becomes one unit, so a very slow or nearly
                // axis-aligned move still makes progress.
                if (moveX == 0) {
                    if (dx > 0) {
                        moveX = 1;
                    } else {
                        moveX = -1;
                    }
                }

                if (moveY == 0) {
                    if (dy > 0) {
                        moveY = 1;
                    } else {
                        moveY = -1;
                    }
                }
            }
        }

        this.offsetX += moveX;
        this.offsetY += moveY;

        int angle = FixedMath2.angleTo(dx, dy, true, true) >> 12;

        // Adding 22 centres each 45-unit band on its compass direction; for example, an angle of
        // 10 becomes 32, which is below 45, so the direction is 4.
        angle += 22;

        if (angle < 45 || angle > 360) {
            this.direction = 4;
        } else if (angle < 90) {
            this.direction = 3;
        } else if (angle < 135) {
            this.direction = 2;
        } else if (angle < 180) {
            this.direction = 1;
        } else if (angle < 225) {
            this.direction = 0;
        } else if (angle < 270) {
            this.direction = 7;
        } else if (angle < 315) {
            this.direction = 6;
        } else {
            this.direction = 5;
        }

        // The node is reached either when the sprite is close enough or when this step snapped
        // onto it.
        if (dist <= arriveDistance || dist < step) {
            this.pathNode = this.pathNode.next;
            if (this.pathNode == null) {
                // The path is used up; pathNode is now null, so the caller must not step again
                // until a new path is set.
                return 2;
            }
            return 1;
        }

        return 0;
    }

    public final void clearJitter() {
        this.jitterX = 0;
        this.jitterY = 0;
    }

    public final void randomizeJitter() {
        this.jitterX = randomOffset();
        this.jitterY = randomOffset();
    }

    public static int randomOffset() {
        // Subtracting half the range centres the random offset on zero.
        int range = FixedMath.divide(1, 2);
        return FixedMath2.nextRandom(range) - (range >> 1);
    }

    /**
     * The request is queued for the given sprite, which need not be this one. The timer starts at
     * 0 only if it is not already counting, so repeated calls keep the original wait time.
     */
    public final void beginMove(MobileSprite sprite, int targetX, int targetY) {
        this.pathNode = null;

        if (this.timer == -1) {
            this.timer = 0;
        }

        ActionQueue.enqueue(sprite, targetX, targetY);
    }

    public void setPath(PathNode path) {
        // A null result leaves pathNode and the timer as they are, so the timer keeps counting.
        if (path == null) {
            return;
        }

        // The first node is the start tile, so walking begins at the second; a one-node path,
        // where start equals target, is kept whole.
        if (path.next != null) {
            this.pathNode = path.next;
        } else {
            this.pathNode = path;
        }

        this.timer = -1;
    }
}
