/**
 * Keeps per-level play statistics in static fields: fixed-point energy, per-kind served and visit
 * counts, a score and a bonus countdown. enterLevel must run before recordHit, recordVisit,
 * getScore(true) or saveProgress, because it allocates the count arrays those methods index.
 * recordHit recounts the score from the served counts and calls Effects.refresh when the score
 * changes. saveProgress passes the totals, the energy and any earned building slot to CityScreen,
 * then saves.
 */
public final class PlayerStats {

    /**
     * Countdown start values picked by startBonus; an index outside 0 to 4 throws.
     */
    private static int[] bonusSeconds  = {
        10, 15, 20, 25, 30 };
    /**
     * Holds 12 fractional bits, so a whole value of 3 is stored as 12288.
     */
    private static int   energy;
    public static int city;
    public static int party;
    public static int level;
    public static int levelTarget;        // score required to advance the level
    private static int[] servedCounts;
    private static int[] visitCounts;
    private static int   score;
    private static int   bonusTimer;

    /**
     * Shifts out the fraction bits, so a stored 8191 gives 1; negative values round down.
     */
    public static int getEnergy(final boolean round) { return energy >> 12; }
    /**
     * With whole set, the amount is already in fixed-point units; otherwise addEnergy(2, false)
     * adds 8192.
     */
    public static void addEnergy(final int amount, final boolean whole) {
        if (whole) {
            energy += amount;
        } else {
            energy += amount << 12;
        }
    }
    public static void enterLevel(final int c, final int p, final int lv) {
        energy = 0;
        servedCounts = new int[8];
        visitCounts = new int[8];
        
        city = c;
        party = p;
        level = lv;
        levelTarget = GameTables.levelTable[city][party][level][2];
        score = 0;
    }
    public static void recordHit(final int kind) {
        servedCounts[kind]++;
        final int old = score;
        // Caches the live score so that getScore(false) and saveProgress need not recount.
        score = getScore(true);
        if (old != score) {
            Effects.refresh();
        }
    }
    public static void recordVisit(final int kind) { visitCounts[kind]++; }
    /**
     * Kinds 6 and 7 never score. Party 1 counts kinds 0 and 3, party 2 counts 1 and 4, party 3
     * counts 2 and 5, and any other party scores 0. For example, party 2 with three of kind 1 and
     * two of kind 4 scores 5.
     */
    public static int getScore(final boolean live) {
        if (live) {
            int sc = 0;
            for (int i = 0; i < servedCounts.length; i++) {
                if ((i != 6) && (i != 7)) {
                    if (((party == 1) && ((i == 0) || (i == 3)))
                            || ((party == 2) && ((i == 1) || (i == 4)))
                            || ((party == 3) && ((i == 2) || (i == 5)))) {
                        sc += servedCounts[i];
                    }
                }
            }
            return sc;
        } else {
            return score;
        }
    }
    public static void saveProgress() {
        // From city 7 upward, nothing is added or saved.
        if (CityScreen.getCurrentCity() >= 7) {
            return;
        }
        
        CityScreen.addGold(getEnergy(true));
        
        int visits = 0;
        for (int i = 0; i < visitCounts.length; i++) {
            if ((i != 6) && (i != 7)) {
                visits += visitCounts[i];
            }
        }
        
        int served = 0;
        for (int i = 0; i < servedCounts.length; i++) {
            if ((i != 6) && (i != 7)) {
                served += servedCounts[i];
            }
        }
        
        CityScreen.setCityWoodStone(city, visits, served, true);
        CityScreen.setCityFood(city, getEnergy(true), true, true);
        
        // Party 0, or a level of 3 or higher, never unlocks anything; otherwise reaching
        // levelTarget unlocks the slot for the next level.
        if (party != 0 && level < 3) {
            if(getScore(false) >= levelTarget){
                System.out.println("city = " + city + " party = " + party + " level = " + level);
                CityScreen.setBuildingSlot(city, party, level + 1, false);
            }
        }
        
        CityScreen.saveGameData();
    }
    public static void tickBonus() {
        bonusTimer--;
        bonusTimer = Math.max(0, bonusTimer);
    }
    public static void startBonus(final int index) { bonusTimer = bonusSeconds[index]; }
    public static void clearBonus() { bonusTimer = 0; }
    public static int getBonus() { return bonusTimer; }
}
