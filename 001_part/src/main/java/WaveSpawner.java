/**
 * Enemy wave spawner responsible for queuing waves and throttling trickle spawns.
 */
public final class WaveSpawner {
    //--- Spawn state model ---------------------------------------------------
    /** Queued waves: unit type, side and size for each slot. */
    private static int[][] slots;
    /** Count of valid entries in the queued slots. */
    private static int filledSlots;

    /** Indices of the current level, world and stage. */
    private static int level;
    private static int world;
    private static int stage;

    /** Difficulty progress between the stage bounds, compared against percent thresholds. */
    private static int progress = 0;
    /** Difficulty bounds of the current stage. */
    private static int rangeMin;
    private static int rangeMax;

    /** State machine values controlling spawn pacing. */
    private static final int CLEAR_BACKLOG = 2;
    private static final int PROCESS_BACKLOG = 1;
    /**
     * After init the state is 1 (PROCESS_BACKLOG). CLEAR_BACKLOG lasts while the units of a
     * started wave are still being released.
     */
    private static int state;

    /** Elapsed time and the time from which the next wave may start. */
    private static int elapsed;
    /**
     * Both times start at -1 in init, so the first wave and its first unit are not held back by
     * time.
     */
    private static int nextSpawnTime;

    /** Delay spawns until the elapsed time reaches this value. */
    private static int cooldownUntil;

    /** Sides a unit can spawn from. */
    private static final int TOP=	0;
	private static final int BOT	= 1;

    /** Side of the most recently started wave. */
    private static int side;
    /** Pending spawn counts of the current wave, split by side. */
    private static int leftPending;
    private static int rightPending;

    /** Master switch for enemy spawning. */
    private static boolean spawnEnabled;

    /**
	   * Prepares the spawner for a stage using the provided world metadata.
	  */
      public static void init(int levelArg, int worldArg, int stageArg)
      {
         level = levelArg;
         world = worldArg;
         stage = stageArg;

         // State 1 is PROCESS_BACKLOG, but no wave starts until enableSpawning sets spawnEnabled.
         state = 1;
         elapsed = 0;
         nextSpawnTime =-1;
         cooldownUntil = -1;
         progress = 0;
         leftPending = 0;
         rightPending = 0;

         // Two queue slots of type, side and size; update refills them before each use.
         slots = new int[2][3];
         filledSlots= 0;

         // The stage bounds are read once here and used by update to place progress between them.
         rangeMin = GameTables.waveBounds[ level ][ world ][ stage ][0];
         rangeMax = GameTables.waveBounds[ level ][ world ][ stage ][1];

         spawnEnabled = false;
      }

      /**
	   * Disables spawning and signals every unit currently on the board.
	   */
      public static void clearUnits(Unit[] targets)
      {
         // Spawning is switched off first, so released units are no longer created on later
         // updates.
         spawnEnabled = false;

         for (int i = 0; i < targets.length; i++)
         {
            Unit unit;
            if ((unit = targets[ i ]) != null) {
               // Every non-null unit gets the same setPending(2, null, -1) call; null entries are
               // skipped.
               unit.setPending(2, null, -1);
           }
         }
      }

      public static boolean isEnabled()
      {
         return spawnEnabled;
      }

      public static boolean isWaiting()
      {
         // True only while a started wave still has units left to release.
         if (state == CLEAR_BACKLOG)
         {
            return true;
         }

         return false;
      }

      public static boolean allUnitsDead(Unit[] targets)
      {
         // Null entries count as clear, so an empty or all-null array returns true.
         boolean clear = true;

         for (int i = 0; i < targets.length; i++)
         {
            Unit unit;
            if ((unit = targets[ i ]) != null && !unit.isIdle()) {
               clear = false;
            }
        }
        return clear;
      }


      public static final void update(int deltaTime, Unit[] targets, Level level)
      {
         elapsed += deltaTime;

         // An inverted range counts as 0, which holds progress at rangeMin.
         int totalRange = Math.max(rangeMax - rangeMin, 0);

         // The parameter level shadows the static level index, so the table lookups below write
         // WaveSpawner.level.
         int offset = FixedMath2.lerp(0 , totalRange, elapsed, 0, level.timeLimit);
         progress = rangeMin + offset;

         // keep two waves queued ahead
         while (filledSlots < 2) {
            int type = rollUnitType();
            int low = FixedMath2.lerp(
                  getRange(WaveSpawner.level, world, 0),
                  getRange(WaveSpawner.level, world, 2),
                  progress,
                  0,
                  100);
            int high = FixedMath2.lerp(
                  getRange(WaveSpawner.level, world, 1),
                  getRange(WaveSpawner.level, world, 3),
                  progress,
                  0,
                  100);

            // The + 1 lets high itself be chosen. low uses waveTable entries 0 and 2 and high uses
            // 1 and 3, both chosen by progress on a 0 to 100 scale.
            int waveSize = low + FixedMath2.nextRandom(high - low + 1);

            int slotIndex = filledSlots;
            slots[ slotIndex ][ 0 ] = type;
            // The side decides which half of the board gets the larger share when the wave starts.
            slots[ slotIndex ][ 1 ] = (FixedMath2.nextRandom(2) == 0) ? 0 : 1;
            slots[ slotIndex ][ 2 ] = waveSize;

            filledSlots++;
         }


         int nextState = -1;

         switch (state)
         {
            case CLEAR_BACKLOG:
            {
               nextState = -1;

               // At most one unit is released per call, and only after the 1000 ms cooldown since
               // the previous one.
               if ((leftPending + rightPending > 0) && (elapsed >= cooldownUntil))
               {
                  // The unit goes into the first null slot. If there is none, no pending count is
                  // used and the unit waits for a free slot.
                  for (int vacantIndex = 0; vacantIndex < targets.length; vacantIndex++)
                  {
                     if (targets[ vacantIndex ] == null)
                     {
                        // The random side falls back to the other one when empty. With leftPending
                        // 0 and rightPending 2, a TOP roll becomes BOT and leaves rightPending 1.
                        int nextSide = FixedMath2.nextRandom(2) == 0 ? TOP : BOT;

                        if(nextSide == TOP) {
                           if(leftPending != 0) {
                              leftPending--;
                           } else {
                              nextSide = BOT;
                              rightPending--;
                           }
                        } else if(rightPending == 0) {
                           nextSide = TOP;
                           leftPending--;
                        } else {
                           rightPending--;
                        }

                        // Pending counts and the cooldown still advance when spawning is off; only
                        // the Unit is not created.
                        if (spawnEnabled) {
                        	   if(CityScreen.getCurrentCity()==7)
                        		{
                        		   // In city 7, slots whose index is not a multiple of 3 get a
                        		   // uniform type from nextRandom(6); slots 0, 3, 6 and so on use
                        		   // the weighted roll.
                        		   if(vacantIndex%3>0)
                        			   targets[ vacantIndex ] = new Unit(FixedMath2.nextRandom(6), nextSide, level.pickRandomMovePoint(), -1, -1, level);
                        		   else
                        		   {
                        			   int type = rollUnitType();
                                	   targets[ vacantIndex ] = new Unit(type, nextSide, level.pickRandomMovePoint(), -1, -1, level);
                        		   }
                        		}
                        		else
                        		{
                        			int type = rollUnitType();
                                    targets[ vacantIndex ] = new Unit(type, nextSide, level.pickRandomMovePoint(), -1, -1, level);
                        		}
                        }
                        cooldownUntil = elapsed + 1000;
                        break;
                     }
                  }
               }

               // Once the wave is fully released, the wait before the next wave comes from
               // waveTable entries 4 and 5, chosen by progress.
               if (leftPending + rightPending == 0)
               {
                  nextSpawnTime = elapsed + FixedMath2.lerp(
                        getRange(WaveSpawner.level, world, 4),
                        getRange(WaveSpawner.level, world, 5),
                        progress,
                        0,
                        100);
                  nextState = PROCESS_BACKLOG;
               }
            }
            // no break: units are also processed while a wave is spawning
            case PROCESS_BACKLOG:
            {
               int activeUnits = 0;

               for (int i = 0; i < targets.length; i++) {
                  Unit unit;

                  if ((unit = targets[ i ]) != null) {

                     if (unit.getKind() != 7) {
                        if (unit.isFinished()) {
                           // Flag 0x800 makes each finished non-7 unit count a hit only once, even
                           // though it stays in the array for several calls.
                           boolean hasTriggered = (unit.flags & 0x800) != 0;
                           if (!hasTriggered) {
                              PlayerStats.recordHit(unit.getKind());
                              unit.flags |= 0x800;
                           }
                        }

                     }


                     // In city 7, a non-7 unit that becomes idle without finishing gives a bonus
                     // tick before it is removed.
                     if (unit.isIdle()) {
                        if ((unit.getKind() != 7)
                           && (unit.isFinished() == false)
                           && (CityScreen.getCurrentCity() == 7)) {
                           PlayerStats.tickBonus();
                        }
                        targets[ i ] = null;
                        int lastIndex = targets.length - 1;

                        // fill the gap with the last unit in the array
                        for (int cursor = lastIndex; cursor > i; cursor--) {
                           if (targets[ cursor ] != null) {
                              targets[ i ] = targets[ cursor ];
                              targets[ cursor ] = null;
                              break;
                           }
                        }

                        continue;
                     }

                     activeUnits++;

                     // A non-7 unit with flag 0x200 is replaced in place by a type 7 unit at its
                     // position and facing. It still counts as active.
                     if (((unit.getKind() != 7) && ((unit.flags & 0x200) != 0))) {
                        targets[ i ] = new Unit(7,
                              unit.getFacing(),
                              level.pickRandomMovePoint(),
                              unit.getFixedX(),
                              unit.getFixedY(),
                              level);
                     }

                  }
               }

               // The wave must fit within 64 active units: with a queued size of 5, it starts only
               // when 59 or fewer units are active.
               if ((spawnEnabled) && (leftPending + rightPending == 0) && (elapsed >= nextSpawnTime)
                  && (filledSlots > 0) && (activeUnits <= (64-slots[ 0 ][ 2 ])))
               {
            	   side = slots[ 0 ][ 1 ];

                  {
                	  int count;
                  	 int leftCount, rightCount;
                  	int half ;
                     // The split is three quarters and one quarter, each rounded. For 6 units, 4.5
                     // rounds to 5 and 1.5 to 2. The sum of 7 is too many, so the smaller share
                     // drops to 1.
                     count = slots[ 0 ][ 2 ];
                     half = 1;

                  	 int threeQuarters=FixedMath.divide(3,4);
                  	 int oneQuarter=FixedMath.divide(1,4);
                  	 int s=count << 12;
                      leftCount = (int)(((long) s * threeQuarters) >> 12);
                      if (leftCount > 0)
                    	  leftCount+= FixedMath.divide(1, 2);
                      else
                    	  leftCount-= FixedMath.divide(1, 2);
                      leftCount=leftCount>> 12;

                      int rightCount1 = (int)(((long) s * oneQuarter) >> 12);
                      if (rightCount1 > 0)
                    	  rightCount1+= FixedMath.divide(1, 2);
                      else
                    	  rightCount1-= FixedMath.divide(1, 2);
                      rightCount=rightCount1>> 12;


                     if (leftCount + rightCount > count) {
                        rightCount -= half;
                     }

                     // Side 0 puts the larger share on the left, and any other side puts it on the
                     // right.
                     if (side == 0)
                     {
                        leftPending = leftCount;
                        rightPending = rightCount;
                     }
                     else
                     {
                        rightPending = leftCount;
                        leftPending = rightCount;
                     }
                  }

                  // Slot 1 moves into slot 0 and slot 1 is marked -1. filledSlots then drops, so
                  // the next update rolls a new wave into it.
                  for (int i = 0; i < slots.length - 1; i++) {
                     int next = i + 1;
                     slots[ i ][ 0 ] = slots[ next ][ 0 ];
                     slots[ i ][ 1 ] = slots[ next ][ 1 ];
                     slots[ i ][ 2 ] = slots[ next ][ 2 ];
                  }
                  slots[1][0] =-1;
                  slots[1][1] =-1;
                  slots[1][2] =-1;

                  filledSlots--;
                  // The wave's first unit waits 1000 ms after the wave starts.
                  cooldownUntil = elapsed + 1000;
                  state = CLEAR_BACKLOG;
                  // Setting nextState too stops a PROCESS_BACKLOG chosen earlier in this same call
                  // from overriding the new wave.
                  nextState = CLEAR_BACKLOG;
               }

               break;
            }

            default:
               break;
         }

         if (nextState != -1) {
            state = nextState;
         }
      }

      /**
       * Picks a unit type from a roll of 1 to 100 against cumulative weight bands. unitShares row
       * k (threshold, weight) feeds type k + 1, and a threshold of -1 disables that row.
       */
      private static final int rollUnitType()
      {
         int total = 100;
         int threshold = 0;

         // Weights stay 0 for rows that are disabled or whose threshold progress has not reached.
         int weight1 = 0;
         int weight2 = 0;
         int weight3 = 0;
         int weight4 = 0;
         int weight5 = 0;
         int weight6 = 0;
         int weight7 = 0;

         // a type's weight counts once progress reaches its threshold
         if ((threshold = getWeight(level, world, 0, 0)) > -1)
         {

            if (progress >= threshold)
            {
               weight1 = getWeight(level, world, 0, 1);
            }
         }
         if ((threshold = getWeight(level, world, 1, 0)) > -1)
         {
            if (progress >= threshold)
            {
               weight2 = getWeight(level, world, 1, 1);
            }
         }

         if ((threshold = getWeight(level, world, 2, 0)) > -1)
         {

            if (progress >= threshold)
            {
               weight3 = getWeight(level, world, 2, 1);
            }
         }

         if ((threshold = getWeight(level, world, 3, 0)) > -1)
         {

            if (progress >= threshold)
            {
               weight4 = getWeight(level, world, 3, 1);
            }
         }

         if ((threshold = getWeight(level, world, 4, 0)) > -1)
         {

            if (progress >= threshold)
            {
               weight5 = getWeight(level, world, 4, 1);
            }
         }

         if ((threshold = getWeight(level, world, 5, 0)) > -1)
         {

            if (progress >= threshold)
            {
               weight6 = getWeight(level, world, 5, 1);
            }
         }

         if ((threshold = getWeight(level, world, 6, 0)) > -1)
         {

            if (progress >= threshold)
            {
               weight7 = getWeight(level, world, 6, 1);
            }
         }

         // What remains of 100 after the active weights forms type 0's band at the bottom.
         int totalWeight = (weight1 + weight2
               + weight3 + weight4 + weight5 + weight6 + weight7);
         int min = total-totalWeight;
         int randomNumber=FixedMath2.nextRandom(100)+1;

        // With weights 20 and 10 active for types 1 and 2, min is 70: a roll of 70 gives 0, 71 to
        // 90 give 1, and 91 to 100 give 2.
        if (randomNumber <= min)
        {
              return 0;
        }
        else if (randomNumber <= (min+ weight1))
        {
           return 1;
        }
        else if (randomNumber <= (min + weight1 + weight2))
        {
           return 2;
         }
         else if (randomNumber <= (min + weight1 + weight2 + weight3))
         {
            return 3;
         }
         else if (randomNumber <= (min + weight1 + weight2 + weight3 + weight4))
         {
            return 4;
         }
         else if (randomNumber <= (min + weight1 + weight2 + weight3 + weight4 + weight5))
         {
            return 5;
         }
         else if (randomNumber <= (min + weight1 + weight2 + weight3 + weight4 + weight5 + weight6))
         {
            return 6;
         }
         else if (CityScreen.isCityActive())
         {
            // Rolls above the type 6 band fall into row 6's share, which gives type 7 only while a
            // city is active and type 0 otherwise.
            return 7;
         }
         return 0;
      }

      /**
	   * Enables spawning after the grid is ready to accept enemies.
	   */
      public static final void enableSpawning()
      {
         spawnEnabled = true;
         // From here update may start a wave as soon as nextSpawnTime has passed.
         state = PROCESS_BACKLOG;
      }

      private static int getRange(int levelIndex, int worldIndex, int rangeIndex)
      {
         // worldIndex is clamped against waveTable.length - 1 and rangeIndex to 0..5. levelIndex
         // is used as given.
         int worldId = Math.max(0, Math.min(worldIndex, GameTables.waveTable.length - 1));
         int rangeId = Math.max(0, Math.min(rangeIndex, 5));
         return GameTables.waveTable[ levelIndex ][ worldId ][ rangeId ];
      }


      private static int getWeight(int levelIndex, int worldIndex, int typeIndex, int field)
      {
         // All four indices are clamped: type to 0..7 and field to 0..1, where field 0 is the
         // threshold and field 1 the weight.
         int levelId = Math.max(0, Math.min(levelIndex, GameTables.unitShares.length - 1));
         int worldId = Math.max(0, Math.min(worldIndex, GameTables.unitShares[levelId].length - 1));
         int typeId = Math.max(0, Math.min(typeIndex, 7));
         int fieldId = Math.max(0, Math.min(field, 1));
         return GameTables.unitShares[ levelId ][ worldId ][ typeId ][ fieldId ];
      }

      }
