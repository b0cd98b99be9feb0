/**
 * The game's static tables.
 *
 * Indices: city 0-7 (7 is the special mode, played as party 0), party 0-3 (the building played,
 * CityScreen.getBuilding), level 0-3 (the building's level, CityScreen.getBuildingLevel), unit kind 0-7.
 * Fill, speed, distance and the scalar factors are 12-bit fixed point (4096 = 1).
 * Every city, party and level has the same values; only the level's target grows with the level.
 */
public final class GameTables {

    /** [city][party][level] = {length of the level in seconds, unused, target score}. */
    public static final int[][][][] levelTable = new int[8][4][4][3];

    /** [city][party][level] = {lowest, highest wave progress (0-100)} the level runs through (WaveSpawner.init). */
    public static final int[][][][] waveBounds = new int[8][4][4][2];

    /**
     * [city][party] = {smallest, largest wave at progress 0, smallest, largest wave at progress 100,
     * pause before the next wave in ms at progress 0, at progress 100}.
     */
    public static final int[][][] waveTable = new int[8][4][6];

    /**
     * [city][party][type 0-7] = {progress from which the unit kind type + 1 comes, -1 never; its share in percent}.
     * Kind 0 takes what the others leave of 100.
     */
    public static final int[][][][] unitShares = new int[8][4][8][2];

    /** [kind] = {speed in tiles/s, initial fill, capacity (a multiple of 10), push radius in tiles, push force in fill/s (whole), reward in gold (whole)}. */
    public static final int[][] unitTable = {
        {6144, 30 << 12, 100 << 12, 0, 0, 10},
        {6144, 30 << 12, 100 << 12, 0, 0, 10},
        {6144, 30 << 12, 100 << 12, 0, 0, 10},
        {6144, 30 << 12, 100 << 12, 0, 0, 10},
        {6144, 30 << 12, 100 << 12, 0, 0, 10},
        {6144, 30 << 12, 100 << 12, 0, 0, 10},
        {6144, 30 << 12, 100 << 12, 0, 0, 10},
        {8192, 0, 100 << 12, 2 << 12, 5, 0}
    };

    /** [Settings.getDifficulty() 0-100] = the factor the setting applies (Level.getOptionFactor option; 1 unit speed, 2 reward). */
    public static final int[] difficultyOption = new int[101];

    /** [CityScreen.getDisplayOffset()] = capacity of the units in the special mode, in tenths of unitTable[kind][2]. */
    public static final int[] specialCapacity = {10, 12, 14, 16, 18};

    /** Chance in percent per second that a leaving unit turns into a kind 7 unit: with no fill, with full fill. */
    public static final int turnChanceEmpty = 10 << 12;
    /**
     * 10 << 12 is 10 percent in 12-bit fixed point; with full fill the chance is 0.
     */
    public static final int turnChanceFull = 0;

    /** Factors at difficulty 100 of Level.getOptionFactor: option 0, 1 (unit speed), 2 (reward), 3. */
    public static final int option0Factor = 4096;
    /**
     * At difficulty 100 unit speed is 6144 / 4096 = 1.5 times and reward 2048 / 4096 = 0.5 times;
     * options 0 and 3 stay at 1.
     */
    public static final int speedFactor = 6144;
    public static final int rewardFactor = 2048;
    public static final int option3Factor = 4096;

    /** [city 0-6] = gold a city starts with. */
    public static final int[] startCoins = {100, 100, 100, 100, 100, 100, 100};

    static {
        // City 7, the special mode, gets the same values as cities 0-6.
        for (int city = 0; city < 8; city++) {
            for (int party = 0; party < 4; party++) {
                for (int level = 0; level < 4; level++) {
                    levelTable[city][party][level][0] = 120;
                    // Party 0 has target 0; parties 1-3 need 4, 6, 8, 10 for levels 0-3.
                    levelTable[city][party][level][2] = party == 0 ? 0 : 4 + 2 * level;
                    // Level windows are 0-40, 20-60, 40-80 and 60-100, so each overlaps the next
                    // by 20.
                    waveBounds[city][party][level][0] = 20 * level;
                    waveBounds[city][party][level][1] = 20 * level + 40;
                }

                // Waves grow from 2-3 units at progress 0 to 4-6 at progress 100, and the pause
                // shrinks from 10 s to 5 s.
                waveTable[city][party] = new int[] {2, 3, 4, 6, 10000, 5000};

                // Types 0-4 (kinds 1-5) keep progress 0, so they come from the start at 15 percent
                // each.
                for (int type = 0; type < 5; type++) {
                    unitShares[city][party][type][1] = 15;
                }
                // Kind 6 joins at progress 50 with 5 percent, so kind 0 gets 25 percent before
                // that and 20 after.
                unitShares[city][party][5] = new int[] {50, 5};
                unitShares[city][party][6] = new int[] {-1, 0};
                unitShares[city][party][7] = new int[] {-1, 0};
            }
        }
    }
}
