/*
 * Draws a tile map with its units, customers and timed items, and moves the camera that decides
 * where they appear on screen. `updateCamera` moves a camera toward a target or along direction
 * flags, clamps or centres it against the map and the HUD panels, and turns the result into the
 * pixel offsets that `render` and its helpers subtract from every position. `loadTileSprites` must
 * run before `render`, because every tile draw indexes the loaded sprite array. `render` draws in
 * a fixed order: out-of-map filler, explored tiles, world items, customer pass 0, units
 * interleaved with special customers, then customer passes 1 and 2.
 */
import javax.microedition.lcdui.Graphics;

public final class MapRenderer {
    private static final int TILE_SIZE = 24;
    /**
     * One tile in 12-bit fixed point (24 << 12 = 98304); multiplying or dividing by it converts
     * between fixed tile units and pixels.
     */
    public static final int FIXED_TILE_SIZE = TILE_SIZE << 12;
    private static final int[] TILE_COLORS = { 0x76275F, 0x4654BF, 0x472307 };
    /**
     * Minimum scroll speed in fixed tiles per second: 24576 / 4096 = 6 tiles per second.
     */
    private static final int minScrollSpeed = 24576;
    /**
     * Gain applied to the remaining distance: 8192 is 2.0 in 12-bit fixed point, so the speed is
     * twice the distance left per second.
     */
    private static final int scrollSpeedFactor = 8192;

    // Camera and target positions are in tiles, as 12-bit fixed point; offsets are in pixels.
    private static int pendingScrollFlags = 0;
    private static int cameraXFixed = 0;
    private static int cameraYFixed = 0;
    private static int targetXFixed = 0;
    private static int targetYFixed = 0;
    /**
     * Set by `setCameraTarget`; it turns on automatic steering toward the target, distance-scaled
     * speed and stopping exactly on the target.
     */
    private static boolean boundsEnabled = false;
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Passed to `Renderer.createPlayers`; `render` indexes the result directly by tile kind, and
     * by 88 to 91 for the filler outside the map.
     */
    private static int[] tileIndexTable = {
        -1, -1, -1, 131148, 131149, 131150,
        -1, -1, -1, 131151, 131152, 131153,
        -1, -1, -1, 131154, 131155, 131156,
        -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1,
        -1, -1, -1, 131157, 131158, 131159,
        -1, -1, -1, 131160, 131161, 131162,
        -1, -1, -1, 131163, 131164, 131165,
        -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, 131166, 131167,
        131168, 131169, -1, -1, -1, -1,
        -1, -1, -1, -1, 196807, 196805,
        196808, 196806
    };
    private static SpritePlayer[] tileSprites;

    public static void render(Graphics g, Customer[] customers, Unit[] units, TimerSprite[] items) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        int mapW = TileMap.getWidth();
        int mapH = TileMap.getHeight();
        // Two extra tiles cover the partial columns and rows at both edges when the offset is not
        // a multiple of the tile size.
        int tilesAcross = (width / TILE_SIZE) + 2;
        int tilesDown = (height / TILE_SIZE) + 2;
        // Tiles outside the map are filled with a sprite chosen by the map's corner tile.
        int unexploredSprite = -1;
        int cornerTile = TileMap.getTileKind(0, 0);
        if (cornerTile == 0) {
            unexploredSprite = 88;
        } else if (cornerTile == 3) {
            unexploredSprite = 89;
        } else if (cornerTile == 18) {
            unexploredSprite = 90;
        } else if (cornerTile == 21) {
            unexploredSprite = 91;
        }

        // Walks a screen-aligned grid shifted by the sub-tile part of the offset and paints only
        // cells that are on screen but outside the map rectangle; the map itself is painted by the
        // next loop.
        for (int i = 0; i < tilesAcross; ++i) {
            for (int j = 0; j < tilesDown; ++j) {
                int screenX = i * TILE_SIZE - offsetX % TILE_SIZE - TILE_SIZE;
                int screenY = j * TILE_SIZE - offsetY % TILE_SIZE - TILE_SIZE;
                if (screenX + TILE_SIZE >= 0 && screenX <= width && screenY + TILE_SIZE >= 0 && screenY <= height
                        && (screenX < -offsetX || screenX + TILE_SIZE > -offsetX + mapW * TILE_SIZE
                                || screenY < -offsetY || screenY + TILE_SIZE > -offsetY + mapH * TILE_SIZE)) {
                    tileSprites[unexploredSprite].paint(g, screenX, screenY);
                }
            }
        }

        // Paints each explored map tile whose rectangle touches the screen; unexplored cells
        // inside the map are left as drawn before.
        for (int i = 0; i < mapW; ++i) {
            for (int j = 0; j < mapH; ++j) {
                int screenX = i * TILE_SIZE - offsetX;
                int screenY = j * TILE_SIZE - offsetY;
                if (screenX + TILE_SIZE >= 0 && screenX <= width && screenY + TILE_SIZE >= 0 && screenY <= height
                        && TileMap.isExplored(i, j)) {
                    if (tileSprites[TileMap.getTileKind(i, j)] == null) {
                        System.out.println(
                                "Tile is null = " + TileMap.getTileKind(i, j) + "  y = " + i + "  x = " + j);
                    }
                    tileSprites[TileMap.getTileKind(i, j)].paint(g, screenX, screenY);
                }
            }
        }

        // Items go under everyone; pass 0 of every customer except unfinished type-9 ones comes
        // before units, and passes 1 and 2 come after, so those layers cover the units.
        renderWorldItems(g, items);
        renderSprites(g, customers, 0);
        renderUnits(g, units, customers, 0);
        renderSprites(g, customers, 1);
        renderSprites(g, customers, 2);
    }

    /**
     * Items are positioned by converting their fixed coordinates to pixels and subtracting the
     * camera offset, and drawn only when on screen.
     */
    private static void renderWorldItems(Graphics g, TimerSprite[] items) {
        for (int i = 0; i < items.length; ++i) {
            TimerSprite item = items[i];

            int x = TileMap.pixelScale(item.getFixedX()) - offsetX;
            int y = TileMap.pixelScale(item.getFixedY()) - offsetY;
            SpritePlayer sprite = SpriteFactory.getItemSprite(item);
            if (sprite != null && TimerSprite.isOnScreen(sprite, x, y)) {
                // Single-frame sprites and items whose `afterWaitTime` is -1 or less while the
                // spawner is not waiting restart with 0; all others restart with 1.
                if (sprite.getFrameCount() <= 1 || !WaveSpawner.isWaiting() && item.afterWaitTime <= -1) {
                    sprite.restart(0);
                } else {
                    sprite.restart(1);
                }

                sprite.paint(g, x, y);
            }
        }
    }

    /**
     * Merges two sequences by Y: before each unit, every unfinished type-9 customer whose Y is
     * less than the unit's Y is painted, so those customers appear behind it. The merge follows
     * array order, so it layers correctly only when both arrays are sorted by Y; leftover
     * customers are painted after the last unit.
     */
    private static void renderUnits(Graphics g, Unit[] units, Customer[] customers, int progress) {
        int customerIndex = findNextSpecial(customers, 0);
        int nextHeight = Integer.MAX_VALUE;
        if (customerIndex > -1) {
            nextHeight = customers[customerIndex].getFixedY();
        }

        if (units != null) {
            for (int i = 0; i < units.length; ++i) {
                Unit unit = units[i];
                if (unit == null) {
                    continue;
                }

                // Draw the customers that stand behind this unit first.
                while (nextHeight < unit.getFixedY()) {
                    customers[customerIndex].paint(g, 0);
                    customerIndex = findNextSpecial(customers, customerIndex + 1);
                    if (customerIndex > -1) {
                        nextHeight = customers[customerIndex].getFixedY();
                    } else {
                        nextHeight = Integer.MAX_VALUE;
                    }
                }

                // Units with activity 0 are not drawn, but the customers behind them have already
                // been drawn above so the merge stays in order.
                int state = unit.getActivity();
                if (state == 0) {
                    continue;
                }

                int type = unit.getKind();
                int deathTimer = unit.getElapsed();
                int ox = offsetX;
                int oy = offsetY;
                int x = TileMap.pixelScale(unit.getFixedX()) - ox;
                int y = TileMap.pixelScale(unit.getFixedY()) - oy;
                // The bar is skipped for type 7 and for state 4; it sits 6 px left of and 5 px
                // below the unit's position.
                if (state != 4 && type != 7) {
                    int barY = y + 5;
                    int flash = unit.sinceToggle;
                    int frameColor = 8421504;
                    // For the first 500 ms after a toggle the frame colour blends to the flash
                    // colour and back: at 125 it is halfway there, at 250 it is fully the flash
                    // colour, and at 375 it is halfway back.
                    if (flash < 500) {
                        int flashColor;
                        if (unit.rising) {
                            flashColor = 65280;
                        } else {
                            flashColor = 16711680;
                        }

                        if (flash < 250) {
                            frameColor = FixedMath2.lerpColor(8421504, flashColor, flash, 0, 250);
                        } else {
                            frameColor = FixedMath2.lerpColor(flashColor, 8421504, flash, 250, 500);
                        }
                    }

                    Renderer.drawProgressBar(g, x - 6, barY, unit.getFraction(true), frameColor, 65280);
                }

                SpritePlayer unitSprite = SpriteFactory.getUnitSprite(unit);
                int deathMax = 0;
                // `deathMax` stays 0 when the sprite is off screen, so an off-screen unit in state
                // 4 goes straight to the status-1 sprite.
                if (Unit.isOnScreen(unitSprite, x, y)) {
                    unitSprite.advanceNoHold(unit.getDistance());
                    deathMax = unitSprite.getSpan();
                    // In state 4 the unit sprite is painted only until the elapsed time reaches
                    // the sprite's span; type 7 is always painted.
                    if (type == 7 || state != 4 || deathTimer < deathMax) {
                        unitSprite.paint(g, x, y);
                    }
                }

                int requestedState = -1;
                int clockTime = 0;
                // After the state-4 animation ends, status 1 is shown, timed from the end of that
                // animation: with a span of 600 and an elapsed time of 750 it advances by 150. In
                // other states, the attached object's checks are tried in order (ready 4, busy 6,
                // blocked 5), then stuck gives 2, all timed by `idleTime`.
                if (state == 4) {
                    if (type != 7 && deathTimer >= deathMax) {
                        requestedState = 1;
                        clockTime = deathTimer - deathMax;
                    }
                } else {
                    if (unit.isAttached()) {
                        if (unit.attached.isReady()) {
                            requestedState = 4;
                        } else if (unit.attached.isBusy()) {
                            requestedState = 6;
                        } else if (unit.attached.isBlocked()) {
                            requestedState = 5;
                        }
                    } else if (unit.isStuck()) {
                        requestedState = 2;
                    }

                    clockTime = unit.idleTime;
                }

                if (requestedState != -1) {
                    SpritePlayer stateSprite = SpriteFactory.getStatusSprite(requestedState);
                    if (stateSprite != null && Unit.isOnScreen(stateSprite, x, y)) {
                        stateSprite.advanceNoHold(clockTime);
                        stateSprite.paint(g, x, y);
                    }
                }
            }
        }

        while (customerIndex > -1) {
            customers[customerIndex].paint(g, 0);
            customerIndex = findNextSpecial(customers, customerIndex + 1);
        }
    }

    /**
     * Returns the first index at or after `start` holding a non-null, unfinished customer of type
     * 9, or -1 when there is none.
     */
    private static int findNextSpecial(Customer[] customers, int start) {
        int result = -1;

        for (int i = start; i < customers.length; ++i) {
            Customer customer = customers[i];
            if (customer != null && customer.getType() == 9 && !customer.isFinished()) {
                result = i;
                break;
            }
        }

        return result;
    }

    private static void renderSprites(Graphics g, Customer[] customers, int pass) {
        if (customers != null) {
            for (int i = 0; i < customers.length; ++i) {
                // Unfinished type-9 customers are skipped here because `renderUnits` paints them
                // in Y order among the units.
                if (customers[i] != null && (customers[i].getType() != 9 || customers[i].isFinished())) {
                    customers[i].paint(g, pass);
                }
            }
        }
    }

    /**
     * A negative `delta` skips steering and the early return, so clamping, centring and offsets
     * are always recomputed; `resetCamera` relies on this.
     */
    public static void updateCamera(int delta, int sidebarWidth) {
        if (delta >= 0) {
            int topOffset = getTopOffset();
            // Steering toward the target happens only when bounds are on and the target is valid;
            // a negative target, as `setCameraTarget` stores for negative input, disables it.
            if (targetXFixed >= 0 && targetYFixed >= -topOffset && boundsEnabled) {
                if (targetXFixed > cameraXFixed) {
                    addScrollDirection(2);
                }

                if (targetXFixed < cameraXFixed) {
                    addScrollDirection(1);
                }

                if (targetYFixed > cameraYFixed) {
                    addScrollDirection(8);
                }

                if (targetYFixed < cameraYFixed) {
                    addScrollDirection(4);
                }
            }

            if (pendingScrollFlags == 0) {
                return;
            }
        }

        // Screen size in fixed tiles: for a width of 240 px, (240 << 24) / 98304 = 40960, that is
        // 10 tiles.
        int screenWidthFixed = (int) (((long) (Device.getWidth() << 12) << 12) / FIXED_TILE_SIZE);
        int screenHeightFixed = (int) (((long) (Device.getHeight() << 12) << 12) / FIXED_TILE_SIZE);
        int topOffset = getTopOffset();
        int mapWidthFixed = TileMap.getWidth() << 12;
        int mapHeightFixed = TileMap.getHeight() << 12;
        // When `sidebarWidth` is non-zero, the height of panel 3 is added to the map height so the
        // bottom rows can scroll clear of that panel.
        int bottomInset = sidebarWidth == 0 ? 0 : (int) (((long) (Hud.panels[3].getHeight() << 12) << 12)
                / FIXED_TILE_SIZE);
        mapHeightFixed += bottomInset;
        int maxCameraX = mapWidthFixed - screenWidthFixed;
        int maxCameraY = mapHeightFixed - screenHeightFixed;
        int travelX = 0;
        if (boundsEnabled) {
            travelX = FixedMath2.distance(Math.abs(cameraXFixed - targetXFixed), Math.abs(cameraYFixed - targetYFixed));
        }

        // With bounds on and 5 tiles left (20480), the speed is max(24576, 40960) = 40960; a 50 ms
        // frame then moves 2048, half a tile.
        int scrollDistance = Math.max(minScrollSpeed, (int) ((long) travelX * scrollSpeedFactor >> 12))
                * delta / 1000;
        if ((pendingScrollFlags & 1) != 0) {
            cameraXFixed -= scrollDistance;
            // With bounds on, the move stops on the target instead of overshooting it; the same
            // clamp is applied in each of the four directions.
            if (targetXFixed >= 0 && boundsEnabled) {
                cameraXFixed = Math.max(targetXFixed, cameraXFixed);
            }
        }

        if ((pendingScrollFlags & 2) != 0) {
            cameraXFixed += scrollDistance;
            if (targetXFixed >= 0 && boundsEnabled) {
                cameraXFixed = Math.min(targetXFixed, cameraXFixed);
            }
        }

        if ((pendingScrollFlags & 4) != 0) {
            cameraYFixed -= scrollDistance;
            if (targetYFixed >= -topOffset && boundsEnabled) {
                cameraYFixed = Math.max(targetYFixed, cameraYFixed);
            }
        }

        if ((pendingScrollFlags & 8) != 0) {
            cameraYFixed += scrollDistance;
            if (targetYFixed >= -topOffset && boundsEnabled) {
                cameraYFixed = Math.min(targetYFixed, cameraYFixed);
            }
        }

        pendingScrollFlags = 0;

        // Center maps smaller than the screen, otherwise keep the camera inside the map.
        if (mapWidthFixed <= screenWidthFixed) {
            cameraXFixed = -(screenWidthFixed - mapWidthFixed) >> 1;
        } else if (cameraXFixed < 0) {
            cameraXFixed = 0;
        } else if (cameraXFixed > maxCameraX) {
            cameraXFixed = maxCameraX;
        }

        // Y also reserves the top panel: with a 12-tile screen, a 1-tile panel and a 9-tile map,
        // the slack is 2, so the camera sits at -1 - 1 = -2 tiles. Otherwise the camera may rise
        // to -topOffset so row 0 sits just below the panel.
        if (mapHeightFixed + topOffset <= screenHeightFixed) {
            cameraYFixed = (-(screenHeightFixed - topOffset - mapHeightFixed) >> 1) - topOffset;
        } else if (cameraYFixed < -topOffset) {
            cameraYFixed = -topOffset;
        } else if (cameraYFixed > maxCameraY) {
            cameraYFixed = maxCameraY;
        }

        // Converts fixed tiles to pixels: a camera at 2.5 tiles (10240) gives 10240 * 98304 >> 24
        // = 60 px.
        offsetX = (int) ((long) cameraXFixed * FIXED_TILE_SIZE >> 12) >> 12;
        offsetY = (int) ((long) cameraYFixed * FIXED_TILE_SIZE >> 12) >> 12;
    }

    /**
     * Height of panel 0 in fixed tiles: a 36 px panel gives 1.5 tiles, 6144.
     */
    private static int getTopOffset() {
        return (int) (((long) (Hud.panels[0].getHeight() << 12) << 12) / FIXED_TILE_SIZE);
    }

    /**
     * Zeroes target, camera and offsets, then runs the forced update path so the camera is centred
     * or clamped for the current map and panels.
     */
    public static void resetCamera() {
        targetXFixed = 0;
        targetYFixed = 0;
        cameraXFixed = 0;
        cameraYFixed = 0;
        offsetX = 0;
        offsetY = 0;
        updateCamera(-1, -1);
    }

    /**
     * Centres the target on screen. Because `<<` binds looser than `-`, the half screen in whole
     * tiles is subtracted first and the difference is then shifted, so non-negative input is in
     * whole tiles. With a 240 px width, X 12 becomes (12 - 5) << 12 = 28672, and X 3 becomes
     * negative and is raised to 0. Y is raised only to -topOffset. Negative input is stored as is.
     */
    public static void setCameraTarget(int worldX, int worldY, boolean precise) {
        int topOffset = getTopOffset();
        if (worldX >= 0 && worldY >= 0) {
            worldX = Math.max(0, worldX - Device.getWidth() / TILE_SIZE / 2 << 12);
            worldY = Math.max(-topOffset, worldY - Device.getHeight() / TILE_SIZE / 2 << 12);
        }

        targetXFixed = worldX;
        targetYFixed = worldY;
        boundsEnabled = precise;
    }

    /**
     * Flags accumulate until the next `updateCamera` that moves; several directions can be
     * combined in one call.
     */
    public static void addScrollDirection(int direction) {
        pendingScrollFlags |= direction;
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    /**
     * Must run before `render`, which indexes this array for every tile drawn.
     */
    public static void loadTileSprites() {
        tileSprites = Renderer.createPlayers(tileIndexTable);
    }
}
