/**
 * Keeps a static grid of packed tile cells and answers movement queries on it. Each cell holds a
 * remapped tile id in its top byte and again in bits 16 to 23, with flag bits below: 0x8000 solid,
 * 0x4000 occupied, 0x2000 highlighted and 0x1000 explored. allocate must run before any grid
 * access. The coordinate helpers convert between tile indices and 12-bit fixed-point positions.
 */
public final class TileMap {
    private static int[][] grid;
    private static int indexMask = 256;
    private static int[] tileData = new int[] {32768, 32768, 32768, 32768, 32768, 32768, 32768, 0, 32768, 32768, 0, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 0, 32768, 32768, 0, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    public static final void allocate(int width, int height) {
        grid = new int[width][height];
    }
    
    public static void setTile(int x, int y, int type) {
        int tileId = type;
        
        // Folds related ids together in two passes, e.g. 0 becomes 3 here, 21 becomes 18 here and
        // then 3 below, and 84 becomes 80 and then 76.
        if ((tileId >= 0 && tileId <= 2) || (tileId >= 6 && tileId <= 8) || (tileId >= 12 && tileId <= 14)) {
            tileId += 3;
        } else if ((tileId >= 21 && tileId <= 23) || (tileId >= 27 && tileId <= 29) || (tileId >= 33 && tileId <= 35)) {
            tileId -= 3;
        } else if ((tileId >= 36 && tileId <= 38) || (tileId >= 42 && tileId <= 44) || (tileId >= 48 && tileId <= 50)) {
            tileId += 3;
        } else if ((tileId >= 57 && tileId <= 59) || (tileId >= 63 && tileId <= 65) || (tileId >= 69 && tileId <= 71)) {
            tileId -= 3;
        } else if (tileId >= 72 && tileId <= 75) {
            tileId += 4;
        } else if (tileId >= 84 && tileId <= 87) {
            tileId -= 4;
        }
        
        if ((tileId >= 18 && tileId <= 20) || (tileId >= 24 && tileId <= 26) || (tileId >= 30 && tileId <= 32)) {
            tileId -= 15;
        } else if ((tileId >= 54 && tileId <= 56) || (tileId >= 60 && tileId <= 62) || (tileId >= 66 && tileId <= 68)) {
            tileId -= 15;
        } else if (tileId >= 80 && tileId <= 83) {
            tileId -= 4;
        }
        
        // Writing the whole cell drops any occupied, explored or highlighted bits. The low bits
        // come from the tileData entry at the remapped id.
        grid[x][y] = tileId << 24 | tileId << 16 | tileData[tileId];
    }
    
    public static final int getTileKind(int x, int y) {
        return grid[x][y] >> 24;
    }
    
    public static final void resetTile(int x, int y) {
        // Bits 16 to 23 hold the remapped id, so the tile is rebuilt with its base flags and then
        // marked highlighted.
        setTile(x, y, (grid[x][y] >> 16 & indexMask - 1));
        setHighlighted(x, y, true);
    }
    
    public static final void placeObject(int x, int y, MobileSprite sprite) {
        sprite.setOffset(tileToPixel(x), tileToPixel(y));
    }
    
    public static final boolean isFree(int x, int y) {
        if (!isBlocked(x, y) && !isOccupied(x, y)) {
            return true;
        }
        
        return false;
    }
    
    public static final boolean isSolid(int x, int y) {
        // Only coordinates at or past the width or height are checked. Those count as solid, so
        // isBlocked also reports them as blocked.
        if (x < grid.length && y < grid[x].length) {
            if ((grid[x][y] & 0x8000) != 0) {
                return true;
            }
            
            return false;
        }
        
        return true;
    }
    
    public static final boolean isBlocked(int x, int y) {
        // A tile is passable only when it is both not solid and highlighted.
        if (!isSolid(x, y) && isHighlighted(x, y)) {
            return false;
        }
        
        return true;
    }
    
    public static final void setSolid(int x, int y, boolean solid) {
        if (solid) {
            grid[x][y] |= 0x8000;
            return;
        }
        
        grid[x][y] &= ~0x8000;
    }
    
    public static final boolean isOccupied(int x, int y) {
        if ((grid[x][y] & 0x4000) != 0) {
            return true;
        }
        
        return false;
    }
    
    public static final boolean isExplored(int x, int y) {
        if ((grid[x][y] & 0x1000) != 0) {
            return true;
        }
        
        return false;
    }
    
    public static final void setOccupied(int x, int y) {
        grid[x][y] |= 0x4000;
    }
    
    public static final void setExplored(int x, int y) {
        grid[x][y] |= 0x1000;
    }
    
    public static final boolean isHighlighted(int x, int y) {
        if (x < grid.length && y < grid[x].length) {
            if ((grid[x][y] & 0x2000) != 0) {
                return true;
            }
            
            return false;
        }
        
        return false;
    }
    
    public static final void setHighlighted(int x, int y, boolean highlighted) {
        if (highlighted) {
            grid[x][y] |= 0x2000;
            return;
        }
        
        grid[x][y] &= 0xFFFFDFFF;
    }
    
    public static final int getWidth() {
        return grid.length;
    }
    
    public static final int getHeight() {
        // Reads column 0, so the grid needs a nonzero width.
        return grid[0].length;
    }
    
    public static final int tileToPixel(int value) {
        // Multiplies by 4096 into 12-bit fixed point and adds FixedMath.divide(1, 2). pixelToTile
        // drops the 12 fraction bits again.
        return (value << 12) + FixedMath.divide(1, 2);
    }
    
    public static final int pixelToTile(int value) {
        return value >> 12;
    }
    
    public static final int pixelScale(int value) {
        // Widens to long so the fixed-point product cannot overflow, then drops two sets of 12
        // fraction bits.
        return (int)((long)value * MapRenderer.FIXED_TILE_SIZE >> 12) >> 12;
    }
}
