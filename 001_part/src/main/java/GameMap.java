/**
 * The map as MapRenderer sees it: x runs over TileMap's rows, y over its columns
 * (TileMap.getWidth/getHeight count columns/rows).
 */
public final class GameMap {

    public static int getWidth() {
        return TileMap.getHeight();
    }

    public static int getHeight() {
        return TileMap.getWidth();
    }

    public static int getTile(int x, int y) {
        return TileMap.getTileKind(x, y);
    }

    /** Tiles outside the rectangles of level object type 7 are not drawn. */
    public static boolean isVisible(int x, int y) {
        return TileMap.isExplored(x, y);
    }

    public static int toPixels(int value) {
        return TileMap.pixelScale(value);
    }
}
