/*
 * Simulates and draws pooled particle effects in fixed-point world coordinates, keeping each
 * system's particles in a flat int array of fixed-size slots. Each system registers itself in a
 * static table of 30 slots if one is free. tickAll refreshes a per-bin ground-height cache,
 * advances every registered system through update, and frees those whose update reports that no
 * particle is left; drawAll renders them in slot order. A system from the generic constructor
 * starts in spawning state, where only its owner's emitting update calls advance it, until setHold
 * hands it to tickAll, optionally after a period of emitting at its origin. initStatics must run,
 * and the static game reference must be set, before any system is built or ticked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    public static final int MODE_DEBRIS_RAIN = 0;
    public static final int MODE_ORBIT_SPARKLE = 1;
    public static final int MODE_TUMBLE_SPIN = 2;
    public static final int MODE_DOUBLE_IMAGE = 3;
    public static final int MODE_CLOUD_EXPLOSION = 4;
    public static final int MODE_CONTINUOUS_BAND = 6;

    /**
     * Slot layout: [0] spawn clock, 0 when the slot is free; [1] and [2] x and y; [3] and [4] x
     * and y velocity; [5] the previous y velocity used by gravity; [6] the clock at which the
     * particle dies; [7] size. Triangle slots (stride 13) instead hold three vertex offsets in [7]
     * to [12].
     */
    public int[] particles;   // flattened [stride * particleCount]
    public int particleCount;
    public int stride;        // 13 or 8 depending on the constructor
    /**
     * Must be assigned before any update, draw or tickAll call, because those read the scroll
     * position, canvas size and ground data from it.
     */
    public static GameScreen game;                 // shared game instance read by update/draw
    public int[] colors;      // per-particle color sequence, cycled by index
    public int blend;         // blend parameter passed to color blending
    public int tickScale;     // scales lifetime relative to frame dt
    public boolean clamped;      // applies gravity and clamps particles to the ground ceilings
    public boolean active;       // true while a system slot is allocated
    public int growth;        // per-frame size delta (fixed-point): grow (+) or shrink (-)
    public int maxSize;       // max particle size (fixed-point)
    public int minSize;       // min particle size (fixed-point)
    public int spreadX;       // spawn x velocity range (+/-)
    public int spreadY;       // spawn y velocity range (+/-)
    public int originX;       // system origin x
    public int originY;       // system origin y
    public int boundLeft;     // bounding box for the draw buffer
    public int boundRight;
    public int boundTop;
    public int boundBottom;
    public int clock;         // internal simulation time
    public int mode;          // MODE_* index
    public int holdUntil = 0;        // clock value until which particles keep being emitted at the origin
    public boolean spawning;     // true while the system takes spawn calls from its owner
    /**
     * update clears this after its advance loop, and the generic constructor sets it again after
     * its first update. Only the first update after construction therefore snaps clamped particles
     * that sink under the ground; after that such particles are removed.
     */
    public boolean settled;      // set after the initial particle placement pass
    private int viewLeft;        // fixed-x range used for ground clamping / culling
    private int binWidth;        // width of one ground-ceiling bin (fixed)
    private int step;            // per-tick gravity (fixed) for clamped particles
    private int stepCap;         // gravity terminal velocity (fixed)
    private int lifetime;        // lifetime in ticks for newly spawned particles
    public ParticleSystem[] children; // child systems of a MODE_CLOUD_EXPLOSION system

    /**
     * Holds at most 30 systems. A system built while every slot is taken still runs its
     * constructor, but tickAll and drawAll never reach it.
     */
    private static ParticleSystem[] instances;  // all active systems
    /**
     * Filled by tickAll before the updates run. advance indexes it by (x - scroll position) /
     * binWidth and treats a y greater than the entry as below ground.
     */
    private static int[] ceilings;              // per-bin ground ceiling cache
    private static short[] radiusTable;         // precomputed integer square roots
    /**
     * Shared by every buffered system. draw clears and fills only the first width*height entries,
     * and update trims each system's bounds so that area stays below pixels.length - 4.
     */
    private static int[] pixels;                // offscreen blit buffer
    /**
     * Static and reused on every collide call, so collide calls on different systems must not
     * overlap.
     */
    private static int[] scratch;               // rect scratch for collide
    // precomputed scanline spans for round particles: [size][row] -> inset
    public static byte[][] spanTable;

    // Triangle-shard constructor: every rectangle in shapes yields two triangles.
    public ParticleSystem(int mode, int spawnX, int spawnY, int[] colors, int tickScale,
                          int spreadX, int spreadY, int[][] shapes) {
        // clamped is passed as true, so shards fall under gravity and stop at the ground ceilings.
        init(mode, spawnX, spawnY, colors, 0, true, tickScale, spreadX, spreadY);
        // Nothing owns this system: with spawning false, tickAll's emit-false updates pass the
        // guard in update at once.
        this.spawning = false;
        this.particleCount = shapes.length * 2;
        this.stride = 13;
        this.particles = new int[this.stride * this.particleCount];
        // Shards live 60 * tickScale clock units, e.g. 600 for tickScale 10. draw also uses this
        // span to pace the vertex spin.
        int totalTimeTicks = 60 * tickScale;
        for (int pi = 0; pi < this.particleCount; pi++) {
            int base = pi * this.stride;
            // random initial velocity
            this.particles[base + 3] = MathUtil.randomInRange(-spreadX, spreadX);
            // Vertical speed is drawn only from -spreadY to 0, so shards start moving up or level.
            this.particles[base + 4] = MathUtil.randomInRange(-spreadY, 0);
            this.particles[base + 0] = this.clock;
            this.particles[base + 6] = this.clock + totalTimeTicks;
            // centroid of this slot's triangle, stored in fixed-point 12
            int vx;
            int vy;
            // Even slots take the rectangle's top-left corner as their first vertex, odd slots the
            // bottom-right one. Both share the top-right and bottom-left corners, so the pair
            // splits the rectangle along that diagonal.
            if ((pi & 1) == 0) {
                vx = Rect.getX(shapes[pi / 2]);
                vy = Rect.getY(shapes[pi / 2]);
            } else {
                vx = Rect.getRight(shapes[pi / 2]);
                vy = Rect.getBottom(shapes[pi / 2]);
            }
            // Worked example for an even slot of a rectangle with x 0, y 0, right 6 and bottom 3:
            // the vertices (0,0), (6,0) and (0,3) give avgX (0+6+0)/3 = 2 and avgY (0+0+3)/3 = 1.
            // Integer division truncates.
            int avgX = (vx + Rect.getRight(shapes[pi / 2])
                    + Rect.getX(shapes[pi / 2])) / 3;
            int avgY = (vy + Rect.getY(shapes[pi / 2])
                    + Rect.getBottom(shapes[pi / 2])) / 3;
            int fp = 12;
            // Only the centroid is shifted into fixed-point and offset by the spawn point, so
            // spawnX and spawnY must already be fixed-point values.
            this.particles[base + 1] = (avgX << fp) + spawnX;
            this.particles[base + 2] = (avgY << fp) + spawnY;
            // per-vertex local offsets from the centroid
            this.particles[base + 7]  = vx - avgX;
            this.particles[base + 8]  = vy - avgY;
            this.particles[base + 9]  = Rect.getRight(shapes[pi / 2]) - avgX;
            this.particles[base + 10] = Rect.getY(shapes[pi / 2]) - avgY;
            this.particles[base + 11] = Rect.getX(shapes[pi / 2]) - avgX;
            this.particles[base + 12] = Rect.getBottom(shapes[pi / 2]) - avgY;
        }
    }

    // Generic system constructor; the mode drives simulation and drawing.
    public ParticleSystem(int mode, int initialSpawn, int particleCount, int spawnX, int spawnY, int[] colors,
                          int blendAmount, boolean clamped, int tickScale, int growth, int maxSize, int spreadX, int spreadY) {
        init(mode, spawnX, spawnY, colors, blendAmount, clamped, tickScale, spreadX, spreadY);
        this.stride = 8;
        this.particleCount = particleCount;
        this.particles = new int[this.stride * this.particleCount];
        this.growth = growth;
        this.maxSize = maxSize;
        // New debris, sparkle and double-image particles start at minSize, and cloud and band
        // particles shrink toward it.
        this.minSize = ScreenMath.toFixed(10240);
        if (this.mode == MODE_CLOUD_EXPLOSION) {
            // keep the explosion origin within the playfield, then create MODE_DEBRIS_RAIN children
            int maxY = FixedMath.fromInt(224);
            // Keeps the origin at least maxSize + 4096 fixed units above the playfield bottom of
            // fromInt(224), which leaves room for the particle size below it.
            if (spawnY > maxY - maxSize - 4096) spawnY = maxY - maxSize - 4096;
            int childMaxSize = ScreenMath.toFixed(16384);
            int childGrowth = ScreenMath.toFixed(8192);
            int[] childColors = new int[]{-74160, -995240};
            int childSpread = ScreenMath.toFixed(12288);
            // One debris child is made per ten initial spawns, e.g. 35 gives 3, and slots 0 to
            // children.length-1 become the carriers that drag a child along. Each child registers
            // in instances and stays in spawning state, so tickAll leaves it to this system until
            // it is released.
            this.children = new ParticleSystem[initialSpawn / 10];
            for (int i = 0; i < this.children.length; i++) {
                this.children[i] = new ParticleSystem(MODE_DEBRIS_RAIN, 0, 20, spawnX, spawnY, childColors, 538976288, false, 10, childGrowth, childMaxSize, childSpread, childSpread);
            }
        }
        // deltaTime 0 moves nothing and makes the lifetime fall back to 60 * tickScale. Since
        // spawning is still true, this call emits initialSpawn particles at the spawn point, or
        // none for 0, as for the children.
        update(0, spawnX, spawnY, this.spawning, initialSpawn);
        // Set after update has cleared it, so the next update snaps sinking clamped particles to
        // the ground instead of removing them.
        this.settled = true;
    }

    /**
     * Takes the first empty instances slot, if any, and resets the per-system state. clock starts
     * at 1, so a slot stamped with the clock is > 0 and reads as alive.
     */
    private void init(int mode, int spawnX, int spawnY, int[] colors, int blendAmount, boolean ceilingMode, int tickScale, int spreadX, int spreadY) {
        // find first free slot in instances
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] == null) {
                instances[i] = this;
                break;
            }
        }
        this.active = true;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        this.mode = mode;
        this.clock = 1;
        this.spawning = true;
        this.originX = spawnX;
        this.originY = spawnY;
        this.colors = colors;
        this.blend = blendAmount;
        this.clamped = ceilingMode;
        this.tickScale = tickScale;
    }

    // Advance one particle slot; returns true if the particle is still alive. 'base' is the slot offset.
    private final boolean advance(int deltaTime, int base) {
        // Advances one slot and returns whether it still lives. A particle survives while its
        // death time [6] is at least the clock, so equal values still move; once the clock passes
        // it, the slot is freed.
        if (this.particles[base + 6] < this.clock) {
            this.particles[base + 0] = 0;
            return false;
        }
        this.particles[base + 1] += ScreenMath.multiplyFixed(this.particles[base + 3], deltaTime);
        if (!this.clamped) {
            this.particles[base + 2] += ScreenMath.multiplyFixed(this.particles[base + 4], deltaTime);
        } else {
            // Gravity for clamped particles: vy grows by step on each call but never past stepCap.
            int nextVy = this.particles[base + 4] + this.step;
            if (nextVy > this.stepCap) nextVy = this.stepCap;
            // y moves by the mean of the stored previous vy and the new vy, scaled by deltaTime
            // through multiplyFixed; e.g. previous 0 and new 6 use 3. The velocities then shift
            // down one place.
            this.particles[base + 2] += ScreenMath.multiplyFixed((this.particles[base + 5] + nextVy) / 2, deltaTime);
            this.particles[base + 5] = this.particles[base + 4];
            this.particles[base + 4] = nextVy;
            // Bins are a quarter of fromInt(16) wide, the same spacing tickAll samples from the
            // same scroll position, so binIdx picks the ground height under the particle.
            // Particles left or right of the 60 cached bins die.
            int binIdx = (this.particles[base + 1] - this.viewLeft) / this.binWidth;
            if (binIdx < 0 || binIdx >= ceilings.length) {
                this.particles[base + 0] = 0;
                return false;
            }
            // A larger y lies below the ground value. Only while settled is true is the particle
            // put one unit past the ceiling value; otherwise it is removed.
            if (this.particles[base + 2] > ceilings[binIdx]) {
                if (!this.settled) {
                    this.particles[base + 0] = 0;
                    return false;
                }
                this.particles[base + 2] = ceilings[binIdx] + 1;
            }
        }
        return true;
    }

    /**
     * Advances every live particle by deltaTime, optionally emits spawnCount new ones at (screenX,
     * screenY), then recomputes the bounding box used by the offscreen buffer. It returns true
     * only for a non-emitting call in which no particle was alive. Every emitting call, and every
     * call rejected by the guard below, returns false.
     */
    public final boolean update(int deltaTime, int screenX, int screenY, boolean emit, int spawnCount) {
        boolean anyAlive = false;
        // a call only proceeds when its flag matches this.spawning
        if (this.holdUntil < this.clock) {
            // With no hold running, an emitting call while spawning (the owner) or a non-emitting
            // call after release (tickAll) goes on. tickAll's calls on a system still owned, and
            // owner calls after release, return false and leave it untouched.
            if (!emit || !this.spawning) {
                if (emit || this.spawning) {
                    return false;
                }
            }
        } else {
            // During a hold, tickAll's calls are turned into emits at the stored origin with the
            // default count, while an owner's emit keeps its own position and count. Either way
            // the call returns false, so the system cannot be freed before the hold ends.
            if (!emit) {
                screenX = this.originX;
                screenY = this.originY;
                spawnCount = -1;
            }
            emit = true;
        }
        this.clock += deltaTime;
        // Lifetime for new particles: a deltaTime below 2 falls back to 60. For example, dt 0 with
        // tickScale 10 gives 600, and dt 4 gives 40.
        this.lifetime = (deltaTime < 2 ? 60 : deltaTime) * this.tickScale;
        // The bounds start at opposite extremes so the min/max updates below pull them onto the
        // live particles and new spawns.
        this.boundLeft = FixedMath.fromInt(game.canvasWidth) + game.scrollPosX;
        this.boundRight = 0;
        this.boundTop = FixedMath.fromInt(game.canvasHeight);
        this.boundBottom = 0;
        this.viewLeft = game.scrollPosX;
        // The view spans 240 by 224 pixels from the scroll position. viewBottom is absolute
        // because y is not scrolled.
        int viewRight = this.viewLeft + FixedMath.fromInt(240);
        int viewBottom = FixedMath.fromInt(224);
        this.binWidth = FixedMath.fromInt(16) / 4;
        // step is scaled by deltaTime, so the gravity per call follows the frame time, while
        // stepCap is not.
        this.step = ScreenMath.multiplyFixed(game.fixedValue(12288), deltaTime);
        this.stepCap = game.fixedValueAlt(73728);
        switch (this.mode) {
            case MODE_DEBRIS_RAIN:
            case MODE_DOUBLE_IMAGE: {
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] > 0) {
                        anyAlive |= this.advance(deltaTime, base);
                        // Debris and double-image particles grow by growth per unit of deltaTime,
                        // up to maxSize.
                        this.particles[base + 7] += ScreenMath.multiplyFixed(this.growth, deltaTime);
                        if (this.particles[base + 7] > this.maxSize) {
                            this.particles[base + 7] = this.maxSize;
                        }
                        int px = this.particles[base + 1];
                        int py = this.particles[base + 2];
                        int psz = this.particles[base + 7];
                        // Particles whose square, with a margin of 2*size + 4096, crosses the view
                        // edges are freed. Only the top-left of survivors feeds the bounds, and
                        // the later padding by 2*maxSize covers their extent.
                        if (px < this.viewLeft || px + psz * 2 + 4096 >= viewRight
                                || py < 0 || py + psz * 2 + 4096 >= viewBottom) {
                            this.particles[base + 0] = 0;
                        } else {
                            this.boundLeft = this.boundLeft < px ? this.boundLeft : px;
                            this.boundTop = this.boundTop < py ? this.boundTop : py;
                            this.boundRight = this.boundRight > px ? this.boundRight : px;
                            this.boundBottom = this.boundBottom > py ? this.boundBottom : py;
                        }
                    }
                }
                break;
            }
            case MODE_CLOUD_EXPLOSION:
            case MODE_CONTINUOUS_BAND: {
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] > 0) {
                        int oldX = this.particles[base + 1];
                        int oldY = this.particles[base + 2];
                        boolean res = this.advance(deltaTime, base);
                        anyAlive |= res;
                        int newX = this.particles[base + 1];
                        int newY = this.particles[base + 2];
                        // Cloud and band particles shrink by growth instead, down to minSize.
                        this.particles[base + 7] -= ScreenMath.multiplyFixed(this.growth, deltaTime);
                        if (this.particles[base + 7] < this.minSize) {
                            this.particles[base + 7] = this.minSize;
                        }
                        int psize = this.particles[base + 7];
                        // A particle culled here has already been counted as alive in anyAlive for
                        // this call.
                        if (newX < this.viewLeft || newX + psize >= viewRight
                                || newY < 0 || newY + psize >= viewBottom) {
                            this.particles[base + 0] = 0;
                            res = false;
                        } else {
                            this.boundLeft = this.boundLeft < newX ? this.boundLeft : newX;
                            this.boundTop = this.boundTop < newY ? this.boundTop : newY;
                            this.boundRight = this.boundRight > newX + psize ? this.boundRight : newX + psize;
                            this.boundBottom = this.boundBottom > newY + psize ? this.boundBottom : newY + psize;
                        }
                        // Only the first children.length slots are carriers with a child system.
                        if (this.mode == MODE_CLOUD_EXPLOSION && i < this.children.length) {
                            if (!res) {
                                if (this.children[i] != null) {
                                    // When a carrier dies, its child is released to tickAll, which
                                    // lets the child's remaining debris run out and then frees it.
                                    this.children[i].setHold(0);
                                    this.children[i] = null;
                                }
                            } else if (this.children[i] != null) {
                                // The child emits at four points from MathUtil.interpolate between
                                // the carrier's old and new position (j from 0 to 3 of 4), each
                                // with a quarter of deltaTime. For example, dt 8 advances the
                                // child 2 per sub-step, while dt 3 gives 0 and leaves its
                                // particles where they are.
                                for (int j = 0; j < 4; j++) {
                                    int sx = MathUtil.interpolate(oldX, newX, 0, j, 4);
                                    int sy = MathUtil.interpolate(oldY, newY, 0, j, 4);
                                    this.children[i].update(deltaTime / 4, sx, sy, true, -1);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case MODE_TUMBLE_SPIN: {
                // tumble-spin mode: advance only, no growth or bounds test
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] > 0) {
                        anyAlive |= this.advance(deltaTime, base);
                    }
                }
                break;
            }
            default: {
                // other modes: advance and grow, no bounds test
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] > 0) {
                        anyAlive |= this.advance(deltaTime, base);
                        this.particles[base + 7] += ScreenMath.multiplyFixed(this.growth, deltaTime);
                        if (this.particles[base + 7] > this.maxSize) {
                            this.particles[base + 7] = this.maxSize;
                        }
                    }
                }
                break;
            }
        }
        // attempt to place newly spawned particles if requested
        this.settled = false;
        // Triangle systems never emit. spawnCount -1 asks for particleCount / tickScale particles,
        // e.g. 20 / 10 = 2 per call, and 0 emits nothing.
        if (emit && this.mode != MODE_TUMBLE_SPIN && (spawnCount > 0 || spawnCount == -1)) {
            if (spawnCount == -1) spawnCount = this.particleCount / this.tickScale;
            // squared spread used by cloud-explosion spawns; band mode also needs its length and angle
            int radiusSquare = FixedMath.toInt(this.spreadY) * FixedMath.toInt(this.spreadX);
            int total = 0;
            int angle = 0;
            if (this.mode == MODE_CONTINUOUS_BAND) {
                // Band mode emits along one direction: total is the length of (spreadX, spreadY)
                // and angle comes from atan2(spreadX, -spreadY). Each spawn picks a speed up to
                // total and an angle within 1072 of that direction.
                radiusSquare = FixedMath.mulLong(this.spreadX, this.spreadX)
                             + FixedMath.mulLong(this.spreadY, this.spreadY);
                total = FixedMath.sqrt(radiusSquare);
                angle = FixedMath.atan2(this.spreadX, -this.spreadY);
            }
            // Each requested particle takes the first free slot. When every slot is alive, the
            // remaining requests of this call are dropped.
            for (int i = 0; i < spawnCount; i++) {
                for (int j = 0; j < this.particleCount; j++) {
                    int base = j * this.stride;
                    if (this.particles[base + 0] > 0) continue;
                    switch (this.mode) {
                        case MODE_DEBRIS_RAIN:
                            this.particles[base + 1] = screenX;
                            this.particles[base + 2] = screenY;
                            this.particles[base + 7] = this.minSize;
                            this.particles[base + 0] = this.clock;
                            this.particles[base + 6] = this.clock + this.lifetime;
                            this.particles[base + 3] = MathUtil.randomInRange(-this.spreadX, this.spreadX);
                            this.particles[base + 4] = MathUtil.randomInRange(-this.spreadY, this.spreadY);
                            // Debris spawns add the emit point to this call's bounds; sparkle and
                            // double-image spawns leave the bounds alone.
                            this.boundLeft = this.boundLeft < screenX ? this.boundLeft : screenX;
                            this.boundTop = this.boundTop < screenY ? this.boundTop : screenY;
                            this.boundRight = this.boundRight > screenX ? this.boundRight : screenX;
                            this.boundBottom = this.boundBottom > screenY ? this.boundBottom : screenY;
                            break;
                        case MODE_ORBIT_SPARKLE:
                            this.particles[base + 1] = screenX;
                            this.particles[base + 2] = screenY;
                            this.particles[base + 7] = this.minSize;
                            this.particles[base + 0] = this.clock;
                            // Sparkles get a random life between half and all of lifetime and
                            // start moving up or level.
                            this.particles[base + 6] = this.clock + MathUtil.randomInRange(this.lifetime / 2, this.lifetime);
                            this.particles[base + 3] = MathUtil.randomInRange(-this.spreadX, this.spreadX);
                            this.particles[base + 4] = MathUtil.randomInRange(-this.spreadY, 0);
                            break;
                        case MODE_DOUBLE_IMAGE:
                            // Double-image particles are scattered horizontally by up to four
                            // times spreadX from the emit point.
                            this.particles[base + 1] = screenX + MathUtil.randomInRange(-4 * this.spreadX, 4 * this.spreadX);
                            this.particles[base + 2] = screenY;
                            this.particles[base + 7] = this.minSize;
                            this.particles[base + 0] = this.clock;
                            this.particles[base + 6] = this.clock + this.lifetime;
                            this.particles[base + 3] = MathUtil.randomInRange(-this.spreadX, this.spreadX);
                            this.particles[base + 4] = MathUtil.randomInRange(-this.spreadY, 0);
                            break;
                        case MODE_CLOUD_EXPLOSION:
                            this.particles[base + 1] = screenX;
                            this.particles[base + 2] = screenY;
                            this.particles[base + 7] = this.maxSize;
                            this.particles[base + 0] = this.clock;
                            // Carrier slots live 3/2 of lifetime, e.g. 60 for a lifetime of 40.
                            // They always rise, with vy between -3/2 and -1/2 of spreadY.
                            if (j < this.children.length) {
                                this.particles[base + 6] = this.clock + 3 * this.lifetime / 2;
                                this.particles[base + 3] = MathUtil.randomInRange(-this.spreadX, this.spreadX);
                                this.particles[base + 4] = -MathUtil.randomInRange(this.spreadY / 2, 3 * this.spreadY / 2);
                            } else {
                                this.particles[base + 6] = this.clock + this.lifetime;
                                // Other cloud particles pick vy within plus or minus spreadY, then
                                // bound vx so the velocity stays inside the radiusSquare circle.
                                // For radiusSquare 400 and vy >> 12 = 12, rem is 400 - 144 = 256
                                // and radiusTable[256] = 16, so vx is drawn from plus or minus 16
                                // * 4096.
                                this.particles[base + 4] = MathUtil.randomInRange(-this.spreadY, this.spreadY);
                                int sub = this.particles[base + 4] >> 12;
                                int rem = radiusSquare - sub * sub;
                                // With nothing left of the circle (rem 1 or less, which includes
                                // negative values when spreadX is smaller than spreadY), vx is 0.
                                // rem must stay below radiusTable.length, 1600.
                                if (rem <= 1) {
                                    this.particles[base + 3] = 0;
                                } else {
                                    int maxOff = radiusTable[rem] * 4096;
                                    this.particles[base + 3] = MathUtil.randomInRange(-maxOff, maxOff);
                                }
                            }
                            // A spawn whose maxSize square around the emit point crosses the view
                            // is freed again at once. The request is spent, and the next request
                            // reuses the same slot.
                            int psi = FixedMath.toInt(this.maxSize);
                            if (screenX - psi < this.viewLeft || screenX + psi > viewRight
                                    || screenY - psi < 0 || screenY + psi > viewBottom) {
                                this.particles[base + 0] = 0;
                            } else {
                                this.boundLeft = this.boundLeft < screenX ? this.boundLeft : screenX;
                                this.boundTop = this.boundTop < screenY ? this.boundTop : screenY;
                                this.boundRight = this.boundRight > screenX + psi ? this.boundRight : screenX + psi;
                                this.boundBottom = this.boundBottom > screenY + psi ? this.boundBottom : screenY + psi;
                            }
                            break;
                        case MODE_CONTINUOUS_BAND:
                            this.particles[base + 1] = screenX;
                            this.particles[base + 2] = screenY;
                            this.particles[base + 7] = this.maxSize;
                            this.particles[base + 0] = this.clock;
                            this.particles[base + 6] = this.clock + this.lifetime;
                            int radius = MathUtil.randomInRange(0, total);
                            int a = angle + MathUtil.randomInRange(-1072, 1072);
                            this.particles[base + 3] = FixedMath.mulLong(radius, FixedMath.cos(a));
                            this.particles[base + 4] = FixedMath.mulLong(radius, FixedMath.sin(a));
                            psi = FixedMath.toInt(this.maxSize);
                            if (screenX - psi < this.viewLeft || screenX + psi > viewRight
                                    || screenY - psi < 0 || screenY + psi > viewBottom) {
                                this.particles[base + 0] = 0;
                            } else {
                                this.boundLeft = this.boundLeft < screenX ? this.boundLeft : screenX;
                                this.boundTop = this.boundTop < screenY ? this.boundTop : screenY;
                                this.boundRight = this.boundRight > screenX + psi ? this.boundRight : screenX + psi;
                                this.boundBottom = this.boundBottom > screenY + psi ? this.boundBottom : screenY + psi;
                            }
                            break;
                        default:
                            break;
                    }
                    // One slot per requested particle: the scan stops at the first free slot, even
                    // in modes that fill nothing.
                    break;
                }
            }
        }
        // expand and clip the working bounds to a usable rect
        if ((this.mode == MODE_DEBRIS_RAIN
                || this.mode == MODE_DOUBLE_IMAGE
                || this.mode == MODE_CLOUD_EXPLOSION
                || this.mode == MODE_CONTINUOUS_BAND)
                && FixedMath.toInt(this.boundRight) > FixedMath.toInt(this.boundLeft)
                && FixedMath.toInt(this.boundBottom) > FixedMath.toInt(this.boundTop)) {
            // The bounds are padded by 2*maxSize on each side and clipped to the view. Then the
            // right or bottom edge, whichever span is larger, is trimmed by 8192 units per step
            // until width*height fits the buffer with four entries to spare for clearPixels'
            // four-wide writes.
            this.boundRight += 2 * this.maxSize;
            this.boundBottom += 2 * this.maxSize;
            this.boundLeft -= 2 * this.maxSize;
            this.boundTop -= 2 * this.maxSize;
            this.boundLeft = Math.max(this.boundLeft, this.viewLeft);
            this.boundTop = Math.max(this.boundTop, 0);
            this.boundRight = Math.min(this.boundRight, viewRight);
            this.boundBottom = Math.min(this.boundBottom, viewBottom);
            int fbw = FixedMath.toInt(this.boundRight) - FixedMath.toInt(this.boundLeft);
            int fbh = FixedMath.toInt(this.boundBottom) - FixedMath.toInt(this.boundTop);
            while (fbw * fbh >= pixels.length - 4) {
                if (this.boundRight - this.boundLeft > this.boundBottom - this.boundTop) {
                    this.boundRight -= 8192;
                } else {
                    this.boundBottom -= 8192;
                }
                fbw = FixedMath.toInt(this.boundRight) - FixedMath.toInt(this.boundLeft);
                fbh = FixedMath.toInt(this.boundBottom) - FixedMath.toInt(this.boundTop);
            }
        }
        // Emitting calls never report the system as finished.
        if (emit) return false;
        if (!anyAlive) {
            // A finished explosion releases any children still attached, so tickAll can drain and
            // free them.
            if (this.mode == MODE_CLOUD_EXPLOSION) {
                for (int i = 0; i < this.children.length; i++) {
                    if (this.children[i] != null) {
                        this.children[i].setHold(0);
                        this.children[i] = null;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Zeroes the first width*height buffer entries four at a time, from the highest group down.
     * For width*height 10, start is (9 / 4) * 4 = 8, so entries 8..11, 4..7 and 0..3 are cleared,
     * up to three past the area; update's trimming keeps these writes inside the array. An area of
     * 0 gives start 0 and clears 0..3.
     */
    private static void clearPixels(int width, int height) {
        int start = (height * width - 1) / 4 * 4;
        for (int i = start; i >= 0; i -= 4) {
            pixels[i] = 0;
            pixels[i + 1] = 0;
            pixels[i + 2] = 0;
            pixels[i + 3] = 0;
        }
    }

    /**
     * Draws the buffer's first width*height entries, with rows width entries apart, at (x, y) in
     * the caller's translated space. The translation is removed, added into the coordinates
     * instead, and restored afterwards, leaving the Graphics as it was.
     */
    private static void blitPixels(Graphics graphics, int x, int y, int width, int height) {
        int tx = graphics.getTranslateX();
        int ty = graphics.getTranslateY();
        graphics.translate(-tx, -ty);
        ImageSprite.drawRgb(graphics, pixels, 0, width, x + tx, y + ty, width, height, true);
        graphics.translate(tx, ty);
    }

    /**
     * Renders by mode. Triangle shards and the default square particles go straight to the
     * Graphics. Debris, double-image, cloud and band particles are painted into the shared pixel
     * buffer over the bounds from the last update and then blitted once. x becomes a screen pixel
     * by subtracting the scroll position first.
     */
    private void draw(Graphics graphics) {
        int bx = game.scrollPosX;
        switch (this.mode) {
            case MODE_TUMBLE_SPIN: {
                // spinning triangle shards: vertices slide along the triangle's edges over time
                Draw.setColor(graphics, 0);
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] <= 0) continue;
                    int rx = FixedMath.toInt(this.particles[base + 1] - bx);
                    int ry = FixedMath.toInt(this.particles[base + 2]);
                    // phase grows with the particle's age plus i * clock; it is divided by the
                    // total life, wrapped to 0..127, then sped up four times. For life 600, age 75
                    // and i 0: 9600 / 600 = 16, times 4 = 64, so each vertex sits halfway along
                    // its edge.
                    int phase = (this.clock - this.particles[base + 0] + i * this.clock) * 128;
                    int segT = phase / (this.particles[base + 6] - this.particles[base + 0]) & 127;
                    segT = (segT * 4) & 127;
                    // Each vertex slides linearly by segT/128 toward the next vertex's offset: the
                    // first toward the second, the second toward the third, and the third back to
                    // the first.
                    int x0 = ((this.particles[base + 9] - this.particles[base + 7]) * segT >> 7)
                            + this.particles[base + 7] + rx;
                    int y0 = ((this.particles[base + 10] - this.particles[base + 8]) * segT >> 7)
                            + this.particles[base + 8] + ry;
                    int x1 = rx + ((this.particles[base + 11] - this.particles[base + 9]) * segT >> 7)
                            + this.particles[base + 9];
                    int y1 = ((this.particles[base + 12] - this.particles[base + 10]) * segT >> 7)
                            + this.particles[base + 10] + ry;
                    int x2 = ((this.particles[base + 7] - this.particles[base + 11]) * segT >> 7)
                            + this.particles[base + 11] + rx;
                    int y2 = ry + ((this.particles[base + 8] - this.particles[base + 12]) * segT >> 7)
                            + this.particles[base + 12];
                    // The fill uses the color cycled by slot index, and the edges are then
                    // outlined in black.
                    graphics.setColor(this.colors[i % this.colors.length]);
                    Draw.fillTriangle(graphics, x0, y0, x1, y1, x2, y2);
                    graphics.setColor(0);
                    graphics.drawLine(x0, y0, x1, y1);
                    graphics.drawLine(x2, y2, x1, y1);
                    graphics.drawLine(x0, y0, x2, y2);
                }
                break;
            }
            case MODE_CLOUD_EXPLOSION:
            case MODE_CONTINUOUS_BAND: {
                int w = FixedMath.toInt(this.boundRight) - FixedMath.toInt(this.boundLeft);
                int h = FixedMath.toInt(this.boundBottom) - FixedMath.toInt(this.boundTop);
                int offx = FixedMath.toInt(this.boundLeft - bx);
                int offy = FixedMath.toInt(this.boundTop);
                // Width or height below zero ends drawing for this system.
                if (w < 0 || h < 0) break;
                clearPixels(w, h);
                // The first half of the slots paint opaque discs; the second half add their color
                // onto what the buffer already holds.
                int half = this.particleCount / 2;
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] <= 0) continue;
                    int rx = FixedMath.toInt(this.particles[base + 1] - bx);
                    int ry = FixedMath.toInt(this.particles[base + 2]);
                    // The color is computed from the base color, blend, the spawn time, the clock
                    // capped at the death time, and the death time.
                    int endTime = this.clock < this.particles[base + 6] ? this.clock : this.particles[base + 6];
                    int color = MathUtil.blendColor(this.colors[i % this.colors.length], this.blend, this.particles[base + 0], endTime, this.particles[base + 6]);
                    int sz = FixedMath.toInt(this.particles[base + 7]);
                    // spanTable has 35 rows, so particle sizes must stay within 0 to 34 pixels.
                    byte[] spans = spanTable[sz];
                    int loc = rx - offx + (ry - offy) * w;
                    // loc is the buffer index of the particle's top-left pixel. Particles whose
                    // top-left falls before the buffer, or whose far corner would reach
                    // pixels.length, are skipped.
                    if (loc < 0 || loc + sz + sz * w >= pixels.length) continue;
                    if (i < half) {
                        // solid-fill mode
                        for (int row = 0; row < sz; row++) {
                            // Each row is inset by spans[row] pixels on both sides, which gives
                            // the round outline.
                            int jEnd = loc + sz - spans[row];
                            for (int j = loc + spans[row]; j < jEnd; j++) {
                                pixels[j] = color;
                            }
                            loc += w;
                        }
                    } else {
                        // additive blend mode with per-channel saturation
                        int hi = (color >> 8) & 0xFF00FF;
                        // Colors are added two bytes at a time: hi holds bytes 3 and 1 at bits 16
                        // and 0, and lo holds bytes 2 and 0. Each byte has 8 free bits above it to
                        // catch its carry.
                        int lo = color & 0xFF00FF;
                        for (int row = 0; row < sz; row++) {
                            int jEnd = sz - spans[row];
                            for (int j = spans[row]; j < jEnd; j++) {
                                int src = pixels[loc + j];
                                int addHi = ((src >> 8) & 0xFF00FF) + hi;
                                // A carry out of the low byte sets bit 8, so that byte is forced
                                // to 0xFF and the carry is dropped; a carry out of the high byte
                                // sets bit 24 and is handled the same way at bit 16. For example,
                                // 0xC0 + 0x80 = 0x140 saturates to 0xFF.
                                if ((addHi & 0xFF00) != 0) addHi = (addHi & ~0xFFFF) | 0xFF;
                                if ((addHi & 0xFF000000) != 0) addHi = (addHi & 0xFFFF) | 0xFF0000;
                                int addLo = (src & 0xFF00FF) + lo;
                                if ((addLo & 0xFF00) != 0) addLo = (addLo & ~0xFFFF) | 0xFF;
                                if ((addLo & 0xFF000000) != 0) addLo = (addLo & 0xFFFF) | 0xFF0000;
                                // The halves are merged back; shifting addHi up 8 bits returns
                                // bytes 3 and 1 to their places.
                                pixels[loc + j] = (addHi << 8) | addLo;
                            }
                            loc += w;
                        }
                    }
                }
                blitPixels(graphics, offx, offy, w, h);
                break;
            }
            case MODE_DEBRIS_RAIN:
            case MODE_DOUBLE_IMAGE: {
                // rounded squares drawn into the offscreen buffer
                int w = FixedMath.toInt(this.boundRight) - FixedMath.toInt(this.boundLeft);
                int h = FixedMath.toInt(this.boundBottom) - FixedMath.toInt(this.boundTop);
                int offx = FixedMath.toInt(this.boundLeft - bx);
                int offy = FixedMath.toInt(this.boundTop);
                if (w < 0 || h < 0) break;
                clearPixels(w, h);
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] <= 0) continue;
                    int rx = FixedMath.toInt(this.particles[base + 1] - bx);
                    int ry = FixedMath.toInt(this.particles[base + 2]);
                    int endTime = this.clock < this.particles[base + 6] ? this.clock : this.particles[base + 6];
                    int color = MathUtil.blendColor(this.colors[i % this.colors.length], this.blend, this.particles[base + 0], endTime, this.particles[base + 6]);
                    int sz = FixedMath.toInt(this.particles[base + 7]);
                    int loc = rx - offx + (ry - offy) * w;
                    if (loc < 0 || loc + sz + sz * w >= pixels.length) continue;
                    // Sizes 1 to 4 use hand-made shapes. Larger sizes fill a square minus its four
                    // corner pixels, and a size of 0 or below draws nothing.
                    switch (sz) {
                        case 1:
                            pixels[loc] = color;
                            break;
                        case 2: {
                            pixels[loc] = color;
                            pixels[loc + 1] = color;
                            int row = loc + w;
                            pixels[row] = color;
                            pixels[row + 1] = color;
                            break;
                        }
                        // Size 3 is a plus shape: the centre pixel on the first and last rows and
                        // a full middle row.
                        case 3: {
                            pixels[loc + 1] = color;
                            int row = loc + w;
                            pixels[row] = color;
                            pixels[row + 1] = color;
                            pixels[row + 2] = color;
                            pixels[row + w + 1] = color;
                            break;
                        }
                        // Size 4 is a 4x4 block without its corner pixels.
                        case 4: {
                            pixels[loc + 1] = color;
                            pixels[loc + 2] = color;
                            int row = loc + w;
                            pixels[row] = color;
                            pixels[row + 1] = color;
                            pixels[row + 2] = color;
                            pixels[row + 3] = color;
                            row += w;
                            pixels[row] = color;
                            pixels[row + 1] = color;
                            pixels[row + 2] = color;
                            pixels[row + 3] = color;
                            row += w;
                            pixels[row + 1] = color;
                            pixels[row + 2] = color;
                            break;
                        }
                        default: {
                            for (int col = sz - 2; col >= 1; col--) {
                                pixels[loc + col] = color;
                            }
                            int row = loc + w;
                            for (int line = 1; line < sz - 1; line++) {
                                for (int col = sz - 1; col >= 0; col--) {
                                    pixels[row + col] = color;
                                }
                                row += w;
                            }
                            for (int col = sz - 2; col >= 1; col--) {
                                pixels[row + col] = color;
                            }
                            break;
                        }
                    }
                }
                blitPixels(graphics, offx, offy, w, h);
                break;
            }
            // Modes without a buffer (sparkle and any other value) draw each particle directly.
            // From size 3 up it is drawn as two overlapping rectangles, which forms a square minus
            // its corner pixels.
            default: {
                // other modes: filled squares with clipped corners drawn directly
                for (int i = 0; i < this.particleCount; i++) {
                    int base = i * this.stride;
                    if (this.particles[base + 0] > 0) {
                        int rx = FixedMath.toInt(this.particles[base + 1] - bx);
                        int ry = FixedMath.toInt(this.particles[base + 2]);
                        int endTime = this.clock < this.particles[base + 6] ? this.clock : this.particles[base + 6];
                        int color = MathUtil.blendColor(this.colors[i % this.colors.length], this.blend, this.particles[base + 0], endTime, this.particles[base + 6]);
                        int sz = FixedMath.toInt(this.particles[base + 7]);
                        Draw.setColor(graphics, color);
                        if (sz >= 3) {
                            graphics.fillRect(rx + 1, ry, sz - 2, sz);
                            graphics.fillRect(rx, ry + 1, sz, sz - 2);
                        } else {
                            graphics.fillRect(rx, ry, sz, sz);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 0 only hands the system over to tickAll and leaves holdUntil as it was. A positive value
     * also starts a hold, during which each tickAll update keeps emitting at the origin until the
     * clock passes holdUntil.
     */
    public final void setHold(int holdTime) {
        if (holdTime == 0) {
            this.spawning = false;
            return;
        }
        this.spawning = false;
        this.holdUntil = holdTime + this.clock;
    }

    /**
     * Frees every particle whose box intersects rect; the box is built in scratch from its
     * position, with size [7] as both width and height. Slots with a negative spawn value are
     * skipped, and free slots (0) are tested too but stay 0.
     */
    public final void collide(int[] rect) {
        for (int i = 0; i < this.particleCount; i++) {
            int base = i * this.stride;
            if (this.particles[base + 0] < 0) continue;
            scratch[0] = this.particles[base + 1];
            scratch[1] = this.particles[base + 2];
            scratch[2] = this.particles[base + 7];
            scratch[3] = this.particles[base + 7];
            if (Rect.intersects(scratch, rect)) {
                this.particles[base + 0] = 0;
            }
        }
    }

    /**
     * Drops the particle and color arrays, then recursively disposes and detaches every attached
     * child.
     */
    public final void dispose() {
        this.particles = null;
        this.colors = null;
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i++) {
                if (this.children[i] != null) {
                    this.children[i].dispose();
                    this.children[i] = null;
                }
            }
        }
    }

    /**
     * Must run before any system is built, since init scans instances. Each call recreates the
     * ground cache, the collide scratch rect and an empty 30-slot instance table, dropping any
     * registered systems. The sqrt table, pixel buffer and span table are built only when
     * skipBuffers is false and pixels is still null, so they survive later calls.
     */
    public static final void initStatics(boolean skipBuffers) {
        ceilings = new int[60];
        scratch = Rect.create();
        instances = new ParticleSystem[30];
        if (skipBuffers) return;
        // precompute integer square-root table, offscreen buffer and span table
        if (pixels == null) {
            radiusTable = new short[1600];
            // radiusTable[i] is sqrt(i) converted by FixedMath.toInt for i below 1600, e.g.
            // radiusTable[256] = 16.
            for (int i = 0; i < radiusTable.length; i++) {
                int sqRoot = FixedMath.sqrt(FixedMath.fromInt(i));
                radiusTable[i] = (short) FixedMath.toInt(sqRoot);
            }
            pixels = new int[224 * 240];
            spanTable = new byte[35][];
            for (int i = 0; i < spanTable.length; i++) {
                spanTable[i] = new byte[i];
                // For a disc of diameter i with radius r = (i-1)/2, the half-width of row j is
                // sqrt(r² - (r-j)²), and the inset is i/2 minus its rounded value. Because r - j
                // runs from r to -r, the sqrt argument never goes negative. For i = 5, r = 2 gives
                // half-widths 0, about 1.73, 2, 1.73 and 0, which become insets 2, 0, 0, 0, 2 when
                // rounding to nearest.
                int innerRadius = FixedMath.fromInt(i - 1) / 2;
                int innerSq = FixedMath.mulLong(innerRadius, innerRadius);
                for (int j = 0; j < i; j++) {
                    int off = innerRadius - FixedMath.fromInt(j);
                    int outSq = FixedMath.mulLong(off, off);
                    int span = FixedMath.sqrt(innerSq - outSq);
                    int rounded = FixedMath.round(span);
                    int asInt = FixedMath.toInt(rounded);
                    spanTable[i][j] = (byte) (i / 2 - asInt);
                }
            }
        }
    }

    // Tick every active system. Returns true if any system of mode 1, 2, 4 or 6 exists.
    public static final boolean tickAll(int dt) {
        // Uses the same bin width as update, so ceilings[x] is the ground height at the scroll
        // position plus x bins, matching advance's lookup.
        int bw = FixedMath.fromInt(16) / 4;
        boolean anyClamped = false;
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] == null) continue;
            if (instances[i].clamped) {
                anyClamped = true;
                break;
            }
        }
        // The ground cache is refreshed only when some registered system is clamped, and before
        // any update, so advance sees this call's scroll position.
        if (anyClamped) {
            // On a boss stage whose BattleStage.stageOf is 1, every bin gets the same flat value
            // 4096 * 224 instead of sampled ground.
            if (game.isBossStage(game.progress2) && BattleStage.stageOf(game.progress2) == 1) {
                for (int x = 0; x < ceilings.length; x++) {
                    ceilings[x] = 4096 * 224;
                }
            } else {
                for (int x = 0; x < ceilings.length; x++) {
                    ceilings[x] = game.findGroundY(game.scrollPosX + x * bw, 0);
                }
            }
        }
        boolean busy = false;
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] == null) continue;
            // busy is set before the update, so a system freed on this call still counts.
            if (instances[i].mode == MODE_ORBIT_SPARKLE
                    || instances[i].mode == MODE_TUMBLE_SPIN
                    || instances[i].mode == MODE_CLOUD_EXPLOSION
                    || instances[i].mode == MODE_CONTINUOUS_BAND) {
                busy = true;
            }
            // tickAll's own call passes emit false. Systems still in spawning state return false
            // untouched, released ones advance, and a true result frees the slot for new systems.
            if (instances[i].update(dt, 0, 0, false, 0)) {
                instances[i].active = false;
                instances[i] = null;
            }
        }
        return busy;
    }

    /**
     * Systems draw in slot order, so a later slot paints over earlier ones.
     */
    public static final void drawAll(Graphics gfx) {
        for (int i = 0; i < instances.length; i++) {
            if (instances[i] == null) continue;
            instances[i].draw(gfx);
        }
    }
}
