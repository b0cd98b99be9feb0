/**
 * The sprite players of a level: units, status icons, customers and items. Each is loaded the first
 * time it is asked for and then kept; one player serves every sprite that shows it (callers set its
 * time before painting).
 *
 * Resource ids (bank 7, id = 7 << 16 | index):
 *   unit          index = kind << 6 | facing << 5 | state     kind 0-7, facing 0-1 (Unit.getFacing),
 *                                                            state 0-28 (Unit.updateFrame): 0-511
 *   status icon   index = 512 + status    0 selected customer, 1 reward of a finished unit,
 *                                         2 leaving unit, 3 idle customer, 4 being served,
 *                                         5 customer closed, 6 customer busy
 *   customer      index = 528 + type      type 0-9
 *   item          index = 768 + kind      kind of the level's object 5 (0-255)
 */
public final class SpriteFactory {
    private static final int BANK = 7 << 16;
    private static final int STATUS = 512;
    /**
     * Customers start 16 after the status icons, so statuses 0-15 have room.
     */
    private static final int CUSTOMER = 528;
    private static final int ITEM = 768;

    /**
     * 1024 slots cover the highest index, 768 + 255 = 1023.
     */
    private static SpritePlayer[] players = new SpritePlayer[1024];

    private static SpritePlayer get(int index) {
        if (players[index] == null) {
            // Players are cached by index and never replaced, so every caller of one index shares
            // the same player.
            players[index] = new SpritePlayer(SpriteCache.loadSprite(BANK | index, false));

            // decode the images the sprite has queued, so that it can be painted at once
            while (SpriteCache.getEventCount() > 0) {
                SpriteCache.processNextEvent();
            }
        }

        return players[index];
    }

    public static SpritePlayer getUnitSprite(int kind, int facing, int state) {
        // State 0-28 fits in 5 bits; e.g. kind 2, facing 1, state 3 gives 128 | 32 | 3 = 163.
        return get(kind << 6 | facing << 5 | state);
    }

    public static SpritePlayer getUnitSprite(Unit unit) {
        return getUnitSprite(unit.getKind(), unit.getFacing(), unit.getState());
    }

    public static SpritePlayer getStatusSprite(int status) {
        return get(STATUS + status);
    }

    public static SpritePlayer getCustomerSprite(int type) {
        return get(CUSTOMER + type);
    }

    public static SpritePlayer getItemSprite(TimerSprite item) {
        return get(ITEM + item.getKind());
    }
}
