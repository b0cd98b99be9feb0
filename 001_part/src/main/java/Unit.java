/**
 * Simulates one actor that walks between level cells, meets Customer objects and carries a fill
 * level (progress) kept between 0 and a capacity. Other code and other units post requests into
 * four pending slots through setPending. update drains those slots in a fixed order, lets active
 * kind 7 units push nearby units, and then advances a state machine over activities 0 idle, 1
 * moving, 2 waiting, 3 attached to a Customer and 4 finishing. The flags field carries state
 * between these steps, and updateFrame turns activity and flags into a sprite state.
 */
public final class Unit extends MobileSprite {
    private int               type;
    private int               stage;
    private int               age   = 0;
    /**
     * Customers already approached, filled from the front with no gaps, which is why contains
     * stops at the first null. Once all 64 are taken, no more are recorded.
     */
    private Customer[]    slots = new Customer[64];
    int          idleTime;
    /**
     * Bit set read across update: 1 facing, 2 active, 4 linked, 8 blocked, 16 stuck, 32/64/128
     * waiting poses, 256 timeout re-path done, 512 random turn, 1024 finished, 4096 removal
     * deferred until detach.
     */
    int flags;
    Customer              attached = null;
    /**
     * Mailbox indexed 0 fill change, 1 customer met, 2 removal request, 3 push. Each entry is
     * cleared once handled, and kind 7 units handle only slot 2.
     */
    private boolean[]         pending = new boolean[4];
    private Customer[]    pendingObjects = new Customer[4];
    private int[]             pendingValues = new int[4];
    /**
     * Fill level, clamped to 0 through getCapacity after each fill change.
     */
    private int               progress;
    /**
     * Milliseconds since rising last changed. It stops growing at 500, the gap needed before
     * rising may change again.
     */
    int           sinceToggle = 500;
    boolean             rising;
    
    /**
     * Milliseconds counted toward the once-a-second turn roll.
     */
    private int           tickCounter;
    /**
     * Milliseconds to stay in activity 2, compared against getElapsed.
     */
    private int               delay;

    /**
     * Spawns at cell 0 of storeType and then points stage at the next free cell as the first
     * destination, while kind 7 instead heads for a random tile. The facing bit is set only for
     * dir 0, the active bit is always set, and progress starts at the table limit.
     */
    public Unit(int kind, int dir, int storeType, int offX, int offY, Level level) {
        super(kind, level);
        
        PlayerStats.recordVisit(kind);
        this.setActivity(1);
        
        this.type = storeType;
        this.stage = 0;
        this.setPosition(level.getCellValue(storeType, this.stage), level.getCellTag(storeType, this.stage));
        this.stage = this.world.findNextFreeCell(this.type, this.stage);

        if (super.getKind() == 7) {
            // (-1, -1) means no spawn offset was given, so one is picked near the start tile.
            if (offX == -1 && offY == -1) {
                this.setOffset(TileMap.tileToPixel(this.getPosX()) + this.randomOffset(), TileMap.tileToPixel(this.getPosY()) + this.randomOffset());
            } else {
                this.setOffset(offX, offY);
            }
            
            this.placeRandomly();
            // Setting phase 12 keeps later kind 7 units from opening message 13 again while the
            // phase stays 12.
            if (!CityScreen.hasUnlock(262144) && this.world.phase != 12) {
                this.world.phase = 12;
                MenuPanel.open(13, null, new String[] { Device.getString(209) }, null, 4);
                MenuPanel.close(true);
            }
        } else {
            this.stageX = this.world.getCellValue(this.type, this.stage);
            this.stageY = this.world.getCellTag(this.type, this.stage);
            this.setOffset(TileMap.tileToPixel(this.getPosX()) + this.randomOffset(), TileMap.tileToPixel(this.getPosY()) + this.randomOffset());
            this.beginMove(this, this.stageX, this.stageY);
        }
        
        this.progress = this.getLimit();
        this.flags |= dir == 0 ? 1 : 0;
        this.flags |= 2;
        // The delay starts at 500 ms plus FixedMath2.nextRandom(500), and moving treats it as a
        // pause request unless it is cleared first.
        this.resetTimer();
        this.updateFrame();
    }

    /**
     * Drains the pending slots before the activity switch, so requests from the previous tick
     * shape this tick's choice. next stays -1 unless a request forces a new activity.
     */
    public final void update(int timeDelta, Unit[] unitArray) {
        super.advance(timeDelta);
        int prevActivity = this.getActivity();
        this.age += timeDelta;
        this.idleTime += timeDelta;

        if (this.sinceToggle < 500) {
            this.sinceToggle += timeDelta;
        }

        int next = -1;
        int kind = this.baseKind();

        // Removal sends kind 7 straight to finishing. An attached unit only sets 4096, and detach
        // later re-posts this request. Any other unit becomes stuck and moves on.
        if (this.pending[2]) {
            if (kind == 7) {
                next = 4;
            } else if (this.isAttached()) {
                this.flags |= 4096;
            } else {
                this.enqueuePosition();
                this.flags &= ~8;
                this.flags &= ~4;
                this.flags |= 16;
                next = 1;
            }

            // Clearing the active bit stops kind 7 units from pushing this unit unless it is in
            // activity 3.
            this.flags &= ~2;
            this.pending[2] = false;
            this.pendingObjects[2] = null;
        }

        if (kind != 7) {
            if (this.pending[0]) {
                int fillDelta = this.pendingValues[0];
                int fillEvent = 0;
                int maxCapacity = this.getCapacity();
                int oldFill = this.progress;

                // A gain first lifts progress to at least the table limit. With limit 20 and
                // capacity 100, progress 10 plus 5 becomes 25, not 15.
                if (fillDelta > 0) {
                    this.progress = Math.max(this.progress, this.getLimit());
                }

                this.progress += fillDelta;

                // Inside the open range, rising follows the sign of the change at most once per
                // 500 ms. Event 1 fires when progress reaches capacity and event 2 when it drops
                // to 0 or below. Starting from 0 or from capacity, the same limits are checked on
                // the new value.
                if (oldFill > 0 && oldFill < maxCapacity) {
                    if (this.sinceToggle >= 500 && fillDelta != 0) {
                        if (fillDelta > 0) {
                            this.rising = true;
                        } else {
                            this.rising = false;
                        }
                        this.sinceToggle = 0;
                    }

                    if (this.progress < maxCapacity) {
                        if (this.progress <= 0) {
                            fillEvent = 2;
                        }
                    } else {
                        fillEvent = 1;
                    }
                } else if (this.progress <= 0) {
                    if (oldFill >= 0) {
                        fillEvent = 2;
                    } else {
                        fillEvent = 2;
                    }
                } else if (this.progress >= maxCapacity) {
                    fillEvent = 1;
                }

                this.progress = Math.max(Math.min(this.progress, maxCapacity), 0);

                // Event 1 ends the unit: finished bit set, no longer active, activity 4. Event 2
                // makes the unit stuck and waits for the span of sprite pose 28 before it leaves.
                if (fillEvent == 1) {
                    this.flags |= 1024;
                    this.flags &= ~2;
                    this.flags &= ~8;
                    this.flags &= ~4;
                    next = 4;
                } else if (fillEvent == 2 && !this.isStuck()) {
                    this.tickCounter = 0;
                    this.flags |= 16;
                    this.enqueuePosition();
                    this.delay = SpriteFactory.getUnitSprite(this.baseKind(), this.getFacing(), 28).getSpan();
                    this.flags |= 128;
                    next = 2;
                }

                this.pending[0] = false;
                this.pendingObjects[0] = null;
                this.pendingValues[0] = 0;
            }

            // A Customer not yet assigned is walked to and recorded, with blocked set so that
            // arriving queues a fill. An assigned one is joined only if findSlot returns a route,
            // whose entries 2 and 3 give the attach spot.
            if (this.pending[1]) {
                Customer customer = this.pendingObjects[1];
                
                if (!customer.isAssigned()) {
                    int[] offset = customer.findRouteTo(this.getFixedX(), this.getFixedY());
                    this.beginMove(this, offset[0], offset[1]);
                    this.flags |= 8;

                    for (int i = 0; i < this.slots.length; ++i) {
                        if (this.slots[i] == null) {
                            this.slots[i] = customer;
                            break;
                        }
                    }

                    this.delay = customer.getServiceTime() / 3;
                } else if (!this.isLinked()) {
                    int[] route = customer.findSlot(this.getFixedX(), this.getFixedY());

                    if (route != null) {
                        this.flags |= 4;
                        this.beginMove(this, route[0], route[1]);
                        int bx = route[2];
                        int by = route[3];
                        this.attached = customer;
                        customer.attach(this, bx, by);
                        this.idleTime = 0;
                        this.delay = 0;
                    }
                }

                this.pending[1] = false;
                this.pendingObjects[1] = null;
            }

            // The push is handled last, so the request it posts is read on the next update:
            // removal while in activity 3, otherwise a fill loss of the pushed amount.
            if (this.pending[3]) {
                if (this.getActivity() == 3) {
                    this.setPending(2, null, -1);
                } else {
                    this.setPending(0, null, -this.pendingValues[3]);
                }

                this.pending[3] = false;
                this.pendingObjects[3] = null;
            }
        }

        int newActivity = next;
        int direction = this.getDirection();

        if (super.getKind() == 7) {
            if (this.isActive()) {
                // This branch runs only for kind 7, so units in activity 3 are always affected
                // here. Other units need their active bit.
                for (int i = 0; i < unitArray.length; ++i) {
                    Unit unit = unitArray[i];
                    if (unit != null) {
                        boolean affected;
                        
                        if (unit.getActivity() == 3) {
                            affected = this.baseKind() == 7 || (unit.flags & 2) != 0;
                        } else {
                            affected = ((unit.flags & 2) != 0);
                        }
                        
                        if (affected) {
                            int dx = this.getFixedX() - unit.getFixedX();
                            int dy = this.getFixedY() - unit.getFixedY();
                            int dist = FixedMath2.distance(dx, dy);
                            
                            // The reach grows with age, from 0 at spawn to unitTable[7][3] at
                            // 15000 ms, through FixedMath2.lerp.
                            if (dist <= ((this.baseKind() == 7) ? FixedMath2.lerp(0, GameTables.unitTable[this.baseKind()][3], this.age, 0, 15000) : 0)) {
                                int push = GameTables.unitTable[this.baseKind()][4];
                                // unitTable[7][4] is a per-second amount, converted to 12-bit
                                // fixed point and scaled to this tick. For example, 2 over 50 ms
                                // gives 8192 * 50 / 1000 = 409.
                                unit.setPending(3, null, (push << 12) * timeDelta / 1000);
                            }
                        }
                    }
                }
                
                // After 30000 ms a kind 7 unit becomes stuck and starts moving, so arriving ends
                // in idle.
                if (this.age >= 30000 && !this.isStuck()) {
                    this.flags |= 16;
                    this.enqueuePosition();
                    newActivity = 1;
                }
            }
        } else {
            this.tickCounter += timeDelta;
            
            // Once per second, a stuck unit that is not attached may set 512. The chance comes
            // from FixedMath2.lerp over turnChanceEmpty, turnChanceFull and the fill percentage,
            // and it is in 12-bit fixed point because the roll uses 100 << 12.
            if (this.tickCounter >= 1000) {
                if (CityScreen.isCityActive()) {
                    if (WaveSpawner.isEnabled() && this.isStuck() && !this.isAttached()) {
                        int chance = FixedMath2.lerp(GameTables.turnChanceEmpty, GameTables.turnChanceFull, this.getFraction(false), 0, 100);
                        
                        if (FixedMath2.nextRandom(100 << 12) < chance) {
                            this.flags |= 512;
                        }
                    }
                }
                
                this.tickCounter = 0;
            }
            
            // A linked unit whose Customer stops being ready gives it up and heads back to its
            // stage cell.
            if (this.isLinked() && !this.attached.isReady()) {
                this.detach(true);
                newActivity = 1;
            }
        }
        
        if (newActivity == -1) {
            switch (prevActivity) {
                case 1: {
                    int result = -1;
                    kind = this.baseKind();
                    
                    // Without a path the unit waits. At 2000 ms on the timer it re-paths once (bit
                    // 256), and from 4000 ms on it becomes stuck.
                    if (this.getPathNode() == null) {
                        int timer;
                        
                        if ((timer = this.getTimer()) >= 2000 && (this.flags & 256) == 0) {
                            this.flags |= 256;
                            this.flags &= ~8;
                            this.flags &= ~4;
                            
                            if (kind == 7) {
                                this.placeRandomly();
                            } else {
                                this.beginMove(this, this.stageX, this.stageY);
                            }
                        } else if (timer >= 4000) {
                            this.flags |= 16;
                            this.enqueuePosition();
                        }
                        
                        result = 2;
                    } else {
                        int pathOffset = GameTables.unitTable[kind][0];
                        int multiplier = this.getMultiplier();
                        int step;
                        
                        // Speed is unitTable[kind][0] times the multiplier in 12-bit fixed point,
                        // so a linked unit at 8192 moves twice as fast. A step result of 2 leads
                        // to the arrival handling below.
                        if ((step = this.stepAlongPath(timeDelta, (int)((long)pathOffset * multiplier >> 12))) != 0) {
                            if (step == 2) {
                                // Reaching a joined Customer starts activity 3. Clearing the
                                // linked bit here returns getMultiplier to normal speed.
                                if (this.isLinked()) {
                                    this.flags &= ~4;
                                    result = 3;
                                } else if (this.isBlocked()) {
                                    // A unit sent to an unassigned Customer gains 40 percent of
                                    // capacity, e.g. 40 of 100, or in city 7 with energy 25000, 40
                                    // / (3 + 2) = 8. It then pauses 1000 ms in pose 24.
                                    int share = 40 * this.getCapacity() / 100;
                                    
                                    if (CityScreen.getCurrentCity() == 7) {
                                        share /= 3 + PlayerStats.getEnergy(false) / 10000;
                                    }
                                    
                                    this.setPending(0, null, share);
                                    this.delay = 1000;
                                    this.flags |= 32;
                                    this.flags &= ~8;
                                    
                                    if (this.isStuck()) {
                                        this.enqueuePosition();
                                    } else {
                                        this.beginMove(this, this.stageX, this.stageY);
                                    }
                                } else if (this.isStuck()) {
                                    // A stuck unit stops at its destination and turns idle.
                                    result = 0;
                                } else if (kind == 7) {
                                    this.placeRandomly();
                                    this.resetTimer();
                                } else {
                                    // Otherwise the unit moves on to the next free stage cell.
                                    this.relocate(true);
                                    this.resetTimer();
                                }
                            } else {
                                if (!this.isLinked() || this.attached.isWaiting()) {
                                    this.randomizeJitter();
                                }
                                
                                // A free wanderer pauses for 1000 ms plus nextRandom(1000) only
                                // when nextRandom(20) returns 0. Otherwise any pending delay is
                                // cleared.
                                if (!this.isLinked() && !this.isBlocked() && !this.isStuck()) {
                                    this.delay = ((FixedMath2.nextRandom(20) == 0) ? (1000 + FixedMath2.nextRandom(1000)) : 0);
                                }
                            }
                        }
                    }
                    
                    // Any delay still left turns this step into a wait.
                    if (this.delay > 0 && result == -1) {
                        result = 2;
                    }
                    
                    newActivity = result;
                    break;
                }
                
                case 2: {
                    int result;
                    
                    // Waiting ends only when the delay has passed and a path exists. The pose bits
                    // are cleared so updateFrame picks a walking state.
                    if (this.getElapsed() >= this.delay && this.getPathNode() != null) {
                        this.delay = 0;
                        this.flags &= ~32;
                        this.flags &= ~64;
                        this.flags &= ~128;
                        result = 1;
                    } else {
                        result = -1;
                    }
                    
                    newActivity = result;
                    break;
                }
                
                case 3: {
                    int result;
                    
                    if (!this.attached.isReady()) {
                        this.detach(true);
                        result = 1;
                    } else {
                        // The Customer's rate is per second, so it is scaled to this tick's
                        // milliseconds and queued as a fill change.
                        this.setPending(0, null, this.attached.getRate() * timeDelta / 1000);
                        
                        // For a waiting Customer, a new random pose is rolled once getDistance
                        // exceeds the sprite span.
                        if (this.attached.isWaiting() && this.getDistance() > SpriteFactory.getUnitSprite(this).getSpan()) {
                            this.updateFrame();
                        }
                        result = -1;
                    }
                    
                    newActivity = result;
                    break;
                }
                
                case 4: {
                    int result = -1;
                    kind = this.baseKind();
                    int elapsed = this.getElapsed();
                    
                    if (kind == 7) {
                        // Kind 7 leaves after its own animation. Other kinds also wait out status
                        // sprite 1 and then return unitTable[kind][5] as energy, scaled by option
                        // factor 2 when that difficulty option is chosen.
                        if (elapsed >= SpriteFactory.getUnitSprite(this).getSpan()) {
                            result = 0;
                        }
                    } else if (elapsed >= (SpriteFactory.getStatusSprite(1).getSpan() + SpriteFactory.getUnitSprite(this).getSpan())) {
                        int cost = GameTables.unitTable[kind][5];
                        cost = cost << 12;
                        
                        if (GameTables.difficultyOption[Settings.getDifficulty()] == 2) {
                            cost = (int)((long)cost * Level.getOptionFactor(2) >> 12);
                        }
                        
                        PlayerStats.addEnergy(cost, true);
                        
                        if (this.isAttached()) {
                            this.detach(false);
                        }
                        
                        result = 0;
                    }
                    
                    newActivity = result;
                    break;
                }
                
                default:
                    break;
            }
        }
        
        if (this.updateIdle(direction, newActivity)) {
            this.updateFrame();
        }
        
        this.setActivity(newActivity);
    }

    /**
     * Heads for the stage cell, optionally advancing to the next free one first. If no free cell
     * lies beyond it, the unit is marked stuck so that arriving makes it idle.
     */
    private void relocate(boolean nextStage) {
        if (nextStage) {
            this.stage = this.world.findNextFreeCell(this.type, this.stage);
        }

        this.stageX = this.world.getCellValue(this.type, this.stage);
        this.stageY = this.world.getCellTag(this.type, this.stage);

        if (this.world.findNextFreeCell(this.type, this.stage) <= -1) {
            this.flags |= 16;
        }

        this.beginMove(this, this.stageX, this.stageY);
    }

    /**
     * Tries up to 10 random tiles and keeps the first that is neither blocked nor occupied.
     */
    private void placeRandomly() {
        int tries = 0;
        int nx = 0;
        int ny = nx;

        do {
            nx = FixedMath2.nextRandom(TileMap.getWidth());
            ny = FixedMath2.nextRandom(TileMap.getHeight());
            ++tries;
        } while ((TileMap.isBlocked(nx, ny) || TileMap.isOccupied(nx, ny)) && tries < 10);

        if (tries == 10 && (TileMap.isBlocked(nx, ny) || TileMap.isOccupied(nx, ny))) {
            // Fall back to the n-th marked cell of the level, cycling until one is found
            Level level = this.world;
            int best = -1;
            // numTokens is drawn once and keeps falling across passes, so the chosen cell is the
            // numTokens-th with FLAG_SOLID in i-then-j order. A draw of 0 picks cell (0, 0) at
            // once.
            int numTokens = FixedMath2.nextRandom(30);
            
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 10; ++j) {
                    if ((level.cellData[i][j] & Level.FLAG_SOLID) != 0) {
                        --numTokens;
                    }
                    
                    if (numTokens <= 0 && best < 0) {
                        // The cell is packed as x + y * width and unpacked below, e.g. width 20,
                        // value 3 and tag 2 give 43, then nx 3 and ny 2.
                        best = level.getCellValue(i, j) + level.getCellTag(i, j) * TileMap.getWidth();
                    }
                }
                
                if (i >= 9 && best < 0) {
                    i = -1;
                }
            }
            
            ny = best;
            nx = best % TileMap.getWidth();
            ny /= TileMap.getWidth();
        }

        this.beginMove(this, nx, ny);
    }

    /**
     * Moving uses state 8 plus direction. Waiting uses 24, 27 or 28 for pose bits 32, 64 and 128
     * in that priority, else direction. A waiting Customer gives 24 or 25 at 45 percent each and
     * 26 otherwise. Finishing uses 28 for kind 7 and 27 for others.
     */
    private void updateFrame() {
        int kind = this.baseKind();
        int activity = this.getActivity();
        int state = 0;
        
        if (activity == 1) {
            state = 8 + this.getDirection();
        } else if (activity == 2) {
            if ((this.flags & 32) != 0) {
                state = 24;
            } else if ((this.flags & 64) == 0) {
                if ((this.flags & 128) != 0) {
                    state = 28;
                } else {
                    state = 0 + this.getDirection();
                }
            } else {
                state = 27;
            }
        } else if (activity == 3) {
            if (this.attached.isWaiting()) {
                int roll;
                if ((roll = FixedMath2.nextRandom(100)) < 45) {
                    state = 24;
                } else if (roll < 90) {
                    state = 25;
                } else {
                    state = 26;
                }
            } else {
                // While the Customer is working, the state is its slot index at the unit's tile,
                // plus 16 when it has a bonus.
                int slot = this.attached.getSlotAt(TileMap.pixelToTile(this.getFixedX()), TileMap.pixelToTile(this.getFixedY()));
                state = this.attached.hasBonus() ? (slot + 16) : slot;
            }
        } else if (activity == 4) {
            if (kind == 7) {
                state = 28;
            } else {
                state = 27;
            }
        }
        
        this.setState(state);
        // Resets the travelled distance so getDistance counts from this frame change.
        this.resetDistance();
    }

    public final void setPath(PathNode pathNode) {
        super.setPath(pathNode);

        if (this.isLinked()) {
            this.clearJitter();
        }
    }

    public final boolean isIdle() {
        if (this.getActivity() == 0) {
            return true;
        }
        
        return false;
    }
    
    public final int getKind() {
        return super.getKind();
    }
    
    private int getLimit() {
        return GameTables.unitTable[super.getKind()][1];
    }
    
    private int getCapacity() {
        // In city 7, capacity grows with energy: specialCapacity 3, energy 20000 and table
        // capacity 50 give (3 + 2) * 5 = 25. Table values below 10 give 0.
        return CityScreen.getCurrentCity() == 7 ?
                (GameTables.specialCapacity[CityScreen.getDisplayOffset()] + PlayerStats.getEnergy(false) / 10000) * (GameTables.unitTable[super.getKind()][2] / 10) :
                GameTables.unitTable[super.getKind()][2];
    }
    
    /**
     * Returns fill as 0 to 100 of capacity through FixedMath2.lerp. relative measures only the
     * part above the table limit, and a capacity that falls below 0 gives 0.
     */
    public final int getFraction(boolean relative) {
        int capacity = this.getCapacity();
        int fill = this.progress;
        
        if (relative) {
            int limit = this.getLimit();
            capacity -= limit;
            fill -= limit;
        }
        
        if (capacity < 0) {
            return 0;
        }
        
        return FixedMath2.lerp(0, 100, fill, 0, capacity);
    }
    
    public final boolean isFinished() {
        if ((this.flags & 1024) != 0) {
            return true;
        }
        
        return false;
    }
    
    public final int getFacing() {
        // Facing is 0 for constructor dir 0 and 1 otherwise.
        return (this.flags & 1) != 0 ? 0 : 1;
    }
    
    public final int getDistance() {
        int distance = super.getDistance();
        
        if (this.getActivity() == 1) {
            // While moving, distance is scaled by the multiplier with 4096 as 1.0, so 10 with
            // multiplier 8192 becomes 20.
            distance = (int)((long)(distance << 12) * this.getMultiplier() >> 12) >> 12;
        }
        
        return distance;
    }
    
    private int getMultiplier() {
        int multiplier = 4096;
        
        // Linked units move at double speed. Otherwise difficulty option 1 applies option factor
        // 1.
        if (this.isLinked()) {
            multiplier = 4096 << 1;
        } else if (GameTables.difficultyOption[Settings.getDifficulty()] == 1) {
            multiplier = (int)((long)4096 * Level.getOptionFactor(1) >> 12);
        }
        
        return multiplier;
    }
    
    public final boolean isActive() {
        if ((this.flags & 2) != 0) {
            return true;
        }
        
        return false;
    }
    
    public final boolean isAttached() {
        if (this.attached != null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Releases the Customer and clears linked. A removal deferred by bit 4096 is re-posted and
     * takes precedence over repositioning. Otherwise reposition sends the unit back to its current
     * stage cell.
     */
    private void detach(boolean reposition) {
        this.attached.release(this);
        this.attached = null;
        this.flags &= ~4;
        
        if ((this.flags & 4096) != 0) {
            this.setPending(2, null, -1);
            this.flags &= ~4096;
            return;
        }
        
        if (reposition) {
            this.relocate(false);
        }
    }
    
    public final boolean isBlocked() {
        if ((this.flags & 8) != 0) {
            return true;
        }
        
        return false;
    }
    
    public final boolean isLinked() {
        if ((this.flags & 4) != 0) {
            return true;
        }
        
        return false;
    }
    
    public final boolean isStuck() {
        if ((this.flags & 16) != 0) {
            return true;
        }
        
        return false;
    }
    
    public final boolean contains(Customer customer) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] == null) {
                return false;
            }
            
            if (this.slots[i] == customer) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Slot 0 adds to a change already queued this tick, e.g. -409 then +8 gives -401. A queued
     * value of 0 with no object is overwritten instead, and the other slots are always replaced.
     */
    public final void setPending(int index, Customer customer, int value) {
        if (index == 0 && (this.pendingObjects[0] != null || this.pendingValues[0] != 0)) {
            this.pendingValues[0] += value;
            return;
        }
        
        this.pending[index] = true;
        this.pendingObjects[index] = customer;
        this.pendingValues[index] = value;
    }
    
    private void resetTimer() {
        this.delay = 500 + FixedMath2.nextRandom(500);
    }
    
    // Inherited kind, also read on other units
    private int baseKind() {
        return super.getKind();
    }
}
