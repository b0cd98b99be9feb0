public final class Unit extends MobileSprite {
    private int               type;
    private int               stage;
    private int               age   = 0;
    private Customer[]    slots = new Customer[64];
    int          idleTime;
    int flags;
    Customer              attached = null;
    private boolean[]         pending = new boolean[4];
    private Customer[]    pendingObjects = new Customer[4];
    private int[]             pendingValues = new int[4];
    private int               progress;
    int           sinceToggle = 500;
    boolean             rising;
    
    private int           tickCounter;
    private int               delay;

    public Unit(int kind, int dir, int storeType, int offX, int offY, Level level) {
        super(kind, level);
        
        PlayerStats.recordVisit(kind);
        this.setHeading(1);
        
        this.type = storeType;
        this.stage = 0;
        this.setPosition(level.getCellValue(storeType, this.stage), level.getCellTag(storeType, this.stage));
        this.stage = this.world.findNextFreeCell(this.type, this.stage);

        if (super.getKind() == 7) {
            if (offX == -1 && offY == -1) {
                this.setOffset(TileMap.tileToPixel(this.getPosX()) + this.randomOffset(), TileMap.tileToPixel(this.getPosY()) + this.randomOffset());
            } else {
                this.setOffset(offX, offY);
            }
            
            this.placeRandomly();
            if (!CityScreen.hasUnlock(262144) && this.world.phase != 12) {
                this.world.phase = 12;
                MenuPanel.open(13, null, new String[] { Device.getString(209) }, null, 4);
                MenuPanel.close(true);
            }
        } else {
            this.animFrame = this.world.getCellValue(this.type, this.stage);
            this.animTicks = this.world.getCellTag(this.type, this.stage);
            this.setOffset(TileMap.tileToPixel(this.getPosX()) + this.randomOffset(), TileMap.tileToPixel(this.getPosY()) + this.randomOffset());
            this.beginMove(this, this.animFrame, this.animTicks);
        }
        
        this.progress = this.getLimit();
        this.flags |= dir == 0 ? 1 : 0;
        this.flags |= 2;
        this.resetTimer();
        this.updateFrame();
    }

    public final void update(int timeDelta, Unit[] unitArray) {
        super.advance(timeDelta);
        int prevHeading = this.getHeading();
        this.age += timeDelta;
        this.idleTime += timeDelta;

        if (this.sinceToggle < 500) {
            this.sinceToggle += timeDelta;
        }

        Unit self = this;
        int next = -1;
        int kind = self.baseKind();

        if (self.pending[2]) {
            if (kind == 7) {
                next = 4;
            } else if (self.isAttached()) {
                self.flags |= 4096;
            } else {
                self.enqueuePosition();
                self.flags &= ~8;
                self.flags &= ~4;
                self.flags |= 16;
                next = 1;
            }

            self.flags &= ~2;
            self.pending[2] = false;
            self.pendingObjects[2] = null;
        }

        if (kind != 7) {
            if (self.pending[0]) {
                int dd = self.pendingValues[0];
                int fillEvent = 0;
                int maxCapacity = self.getCapacity();
                int oldFill = self.progress;

                if (dd > 0) {
                    self.progress = Math.max(self.progress, self.getLimit());
                }

                self.progress += dd;

                if (oldFill > 0 && oldFill < maxCapacity) {
                    if (self.sinceToggle >= 500 && dd != 0) {
                        if (dd > 0) {
                            self.rising = true;
                        } else {
                            self.rising = false;
                        }
                        self.sinceToggle = 0;
                    }

                    if (self.progress < maxCapacity) {
                        if (self.progress <= 0) {
                            fillEvent = 2;
                        }
                    } else {
                        fillEvent = 1;
                    }
                } else if (self.progress <= 0) {
                    if (oldFill >= 0) {
                        fillEvent = 2;
                    } else {
                        fillEvent = 2;
                    }
                } else if (self.progress >= maxCapacity) {
                    fillEvent = 1;
                }

                self.progress = Math.max(Math.min(self.progress, maxCapacity), 0);

                if (fillEvent == 1) {
                    self.flags |= 1024;
                    self.flags &= ~2;
                    self.flags &= ~8;
                    self.flags &= ~4;
                    next = 4;
                } else if (fillEvent == 2 && !self.isStuck()) {
                    self.tickCounter = 0;
                    self.flags |= 16;
                    self.enqueuePosition();
                    self.delay = SpriteFactory.create(self.baseKind(), self.getFacing(), 28).getSpan();
                    self.flags |= 128;
                    next = 2;
                }

                self.pending[0] = false;
                self.pendingObjects[0] = null;
                self.pendingValues[0] = 0;
            }

            if (self.pending[1]) {
                Customer customer = self.pendingObjects[1];
                
                if (!customer.isAssigned()) {
                    int[] offset = customer.findRouteTo(self.getFixedX(), self.getFixedY());
                    self.beginMove(self, offset[0], offset[1]);
                    self.flags |= 8;

                    for (int i = 0; i < self.slots.length; ++i) {
                        if (self.slots[i] == null) {
                            self.slots[i] = customer;
                            break;
                        }
                    }

                    self.delay = customer.getServiceTime() / 3;
                } else if (!self.isLinked()) {
                    int[] route = customer.findSlot(self.getFixedX(), self.getFixedY());

                    if (route != null) {
                        self.flags |= 4;
                        self.beginMove(self, route[0], route[1]);
                        int bx = route[2];
                        int by = route[3];
                        self.attached = customer;
                        customer.attach(self, bx, by);
                        self.idleTime = 0;
                        self.delay = 0;
                    }
                }

                self.pending[1] = false;
                self.pendingObjects[1] = null;
            }

            if (self.pending[3]) {
                if (self.getHeading() == 3) {
                    self.setPending(2, null, -1);
                } else {
                    self.setPending(0, null, -self.pendingValues[3]);
                }

                self.pending[3] = false;
                self.pendingObjects[3] = null;
            }
        }

        int newHeading = next;
        int toggle = self.getDirection();

        if (super.getKind() == 7) {
            if (this.isActive()) {
                Unit[] others = unitArray;
                int dt = timeDelta;
                
                for (int i = 0; i < others.length; ++i) {
                    Unit unit;
                    if ((unit = others[i]) != null) {
                        boolean affected;
                        
                        if (unit.getHeading() == 3) {
                            affected = self.baseKind() == 7 ? true : ((unit.flags & 2) != 0);
                        } else {
                            affected = ((unit.flags & 2) != 0);
                        }
                        
                        if (affected) {
                            int dx = self.getFixedX() - unit.getFixedX();
                            int dy = self.getFixedY() - unit.getFixedY();
                            int dist = FixedMath2.distance(dx, dy);
                            
                            if (dist <= ((self.baseKind() == 7) ? FixedMath2.lerp(0, GameTables.upgradeTable[self.baseKind()][3], self.age, 0, 15000) : 0)) {
                                int push = GameTables.upgradeTable[self.baseKind()][4];
                                unit.setPending(3, null, (push << 12) * dt / 1000);
                            }
                        }
                    }
                }
                
                if (this.age >= 30000 && !this.isStuck()) {
                    this.flags |= 16;
                    this.enqueuePosition();
                    newHeading = 1;
                }
            }
        } else {
            this.tickCounter += timeDelta;
            
            if (this.tickCounter >= 1000) {
                if (CityScreen.isCityActive()) {
                    if (WaveSpawner.isEnabled() && this.isStuck() && !this.isAttached()) {
                        int chance = FixedMath2.lerp(GameTables.baseValue, GameTables.defaultCost, this.getFraction(false), 0, 100);
                        
                        if (FixedMath2.nextRandom(100 << 12) < chance) {
                            this.flags |= 512;
                        }
                    }
                }
                
                this.tickCounter = 0;
            }
            
            if (this.isLinked() && !this.attached.isReady()) {
                this.detach(true);
                newHeading = 1;
            }
        }
        
        if (newHeading == -1) {
            switch (prevHeading) {
                case 1: {
                    int tick = timeDelta;
                    int result = -1;
                    kind = this.baseKind();
                    
                    if (this.getPathNode() == null) {
                        int timer;
                        
                        if ((timer = this.getTimer()) >= 2000 && (this.flags & 256) == 0) {
                            this.flags |= 256;
                            this.flags &= ~8;
                            this.flags &= ~4;
                            
                            if (kind == 7) {
                                this.placeRandomly();
                            } else {
                                this.beginMove(this, this.animFrame, this.animTicks);
                            }
                        } else if (timer >= 4000) {
                            this.flags |= 16;
                            this.enqueuePosition();
                        }
                        
                        result = 2;
                    } else {
                        int pathOffset = GameTables.upgradeTable[kind][0];
                        int multiplier = this.getMultiplier();
                        int step;
                        
                        if ((step = this.stepAlongPath(tick, (int)((long)pathOffset * multiplier >> 12))) != 0) {
                            if (step == 2) {
                                if (this.isLinked()) {
                                    this.flags &= ~4;
                                    result = 3;
                                } else if (this.isBlocked()) {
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
                                        this.beginMove(this, this.animFrame, this.animTicks);
                                    }
                                } else if (this.isStuck()) {
                                    result = 0;
                                } else if (kind == 7) {
                                    this.placeRandomly();
                                    this.resetTimer();
                                } else {
                                    this.relocate(true);
                                    this.resetTimer();
                                }
                            } else {
                                if (!this.isLinked() || this.attached.isWaiting()) {
                                    this.randomizeJitter();
                                }
                                
                                if (!this.isLinked() && !this.isBlocked() && !this.isStuck()) {
                                    this.delay = ((FixedMath2.nextRandom(20) == 0) ? (1000 + FixedMath2.nextRandom(1000)) : 0);
                                }
                            }
                        }
                    }
                    
                    if (this.delay > 0 && result == -1) {
                        result = 2;
                    }
                    
                    newHeading = result;
                    break;
                }
                
                case 2: {
                    int result;
                    
                    if (this.getElapsed() >= this.delay && this.getPathNode() != null) {
                        this.delay = 0;
                        this.flags &= ~32;
                        this.flags &= ~64;
                        this.flags &= ~128;
                        result = 1;
                    } else {
                        result = -1;
                    }
                    
                    newHeading = result;
                    break;
                }
                
                case 3: {
                    int tick = timeDelta;
                    int result;
                    
                    if (!this.attached.isReady()) {
                        this.detach(true);
                        result = 1;
                    } else {
                        this.setPending(0, null, this.attached.getRate() * tick / 1000);
                        
                        if (this.attached.isWaiting() && this.getDistance() > SpriteFactory.create(this).getSpan()) {
                            this.updateFrame();
                        }
                        result = -1;
                    }
                    
                    newHeading = result;
                    break;
                }
                
                case 4: {
                    int result = -1;
                    kind = this.baseKind();
                    int elapsed = this.getElapsed();
                    
                    if (kind == 7) {
                        if (elapsed >= SpriteFactory.create(this).getSpan()) {
                            result = 0;
                        }
                    } else if (elapsed >= (SpriteFactory.create(1).getSpan() + SpriteFactory.create(this).getSpan())) {
                        int cost = GameTables.upgradeTable[kind][5];
                        cost = cost << 12;
                        
                        if (GameTables.slotOrder[Settings.getDifficulty()] == 2) {
                            cost = (int)((long)cost * Level.getThresholdForLevel(2) >> 12);
                        }
                        
                        PlayerStats.addEnergy(cost, true);
                        
                        if (this.isAttached()) {
                            this.detach(false);
                        }
                        
                        result = 0;
                    }
                    
                    newHeading = result;
                    break;
                }
                
                default:
                    break;
            }
        }
        
        if (this.updateIdle(toggle, newHeading)) {
            this.updateFrame();
        }
        
        this.setHeading(newHeading);
    }

    private void relocate(boolean nextStage) {
        if (nextStage) {
            this.stage = this.world.findNextFreeCell(this.type, this.stage);
        }

        this.animFrame = this.world.getCellValue(this.type, this.stage);
        this.animTicks = this.world.getCellTag(this.type, this.stage);

        if (this.world.findNextFreeCell(this.type, this.stage) <= -1) {
            this.flags |= 16;
        }

        this.beginMove(this, this.animFrame, this.animTicks);
    }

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
            int numTokens = FixedMath2.nextRandom(30);
            
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 10; ++j) {
                    if ((level.cellData[i][j] & 0x100000) != 0) {
                        --numTokens;
                    }
                    
                    if (numTokens <= 0 && best < 0) {
                        int nTile = i;
                        int nCell = j;
                        best = level.getCellValue(nTile, nCell) + level.getCellTag(nTile, nCell) * TileMap.getWidth();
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

    private void updateFrame() {
        int kind = this.baseKind();
        int heading = this.getHeading();
        int state = 0;
        
        if (heading == 1) {
            state = 8 + this.getDirection();
        } else if (heading == 2) {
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
        } else if (heading == 3) {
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
                int slot = this.attached.getSlotAt(TileMap.pixelToTile(this.getFixedX()), TileMap.pixelToTile(this.getFixedY()));
                state = this.attached.hasBonus() ? (slot + 16) : slot;
            }
        } else if (heading == 4) {
            if (kind == 7) {
                state = 28;
            } else {
                state = 27;
            }
        }
        
        this.setState(state);
        this.resetDistance();
    }

    public final void setPath(PathNode pathNode) {
        super.setPath(pathNode);

        if (this.isLinked()) {
            this.clearJitter();
        }
    }

    public final boolean isIdle() {
        if (this.getHeading() == 0) {
            return true;
        }
        
        return false;
    }
    
    public final int getKind() {
        return super.getKind();
    }
    
    private int getLimit() {
        return GameTables.upgradeTable[super.getKind()][1];
    }
    
    private int getCapacity() {
        return CityScreen.getCurrentCity() == 7 ?
                (GameTables.scoreTable[CityScreen.getDisplayOffset()] + PlayerStats.getEnergy(false) / 10000) * (GameTables.upgradeTable[super.getKind()][2] / 10) :
                GameTables.upgradeTable[super.getKind()][2];
    }
    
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
        return (this.flags & 1) != 0 ? 0 : 1;
    }
    
    public final int getDistance() {
        int distance = super.getDistance();
        
        if (this.getHeading() == 1) {
            distance = (int)((long)(distance << 12) * this.getMultiplier() >> 12) >> 12;
        }
        
        return distance;
    }
    
    private int getMultiplier() {
        int multiplier = 4096;
        
        if (this.isLinked()) {
            multiplier = 4096 << 1;
        } else if (GameTables.slotOrder[Settings.getDifficulty()] == 1) {
            multiplier = (int)((long)4096 * Level.getThresholdForLevel(1) >> 12);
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
