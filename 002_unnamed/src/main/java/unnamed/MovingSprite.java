/*
 * Gives moving game objects a shared engine reference, a factory that builds the creature class
 * for a kind code, the type kept in indexes[0], and a move routine that either shifts a position
 * freely or walks it through the engine's tile grid. isKnownType accepts exactly the kinds
 * createState builds, 0 to 14 and 16. moveWithCollision writes the final position into indexes[14]
 * and indexes[15], and on the tile path keeps indexes[16], which grows by a fixed step times dt up
 * to a cap and is cleared on landing.
 */
package unnamed;

public class MovingSprite extends AnimationPlayer {

   /**
    * Static and shared by every instance; it must be assigned before the three-argument
    * constructor runs, since that reads engine.spriteSheets.
    */
   public static GameScreen engine;
   public static int[] sharedRect;


   public MovingSprite() {
   }

   public MovingSprite(int spriteIndex, int extraIndexes, int extraItems) {
      // The subclass's extra index and item counts are added to a base of 7 indexes and 2 items.
      super.initialize(engine.spriteSheets[spriteIndex], 0, true, 7 + extraIndexes, 2 + extraItems, null);
   }

   public static final boolean isKnownType(int type) {
      // 15, negative values and values above 16 are rejected.
      return type == 2 || type == 4 || type == 1 || type == 0 || type == 3 || type == 5 || type == 6 || type == 7 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12 || type == 13 || type == 14 || type == 16;
   }

   public static Creature2 createState(int index, int kind, int targetArg, int param, int spawnX, int spawnY, short[] points, int option) {
      Creature2 created = null;
      // Kinds 0, 1, 2 and 4 share CreatureController and have their kind replaced by selectState
      // before setTarget; 6 and 7 both build Monster but keep their own kind; 12 passes param to
      // the Shooter constructor; 15 or any unknown kind returns null with neither setTarget nor
      // spawnAt called.
      switch(kind) {
      case 0:
      case 1:
      case 2:
      case 4:
         CreatureController controller = new CreatureController(true);
         created = controller;
         kind = controller.selectState(kind);
         break;
      default:
         break;
      case 3:
         created = new TimedAttacker(true);
         break;
      case 5:
         created = new ActorState(true);
         break;
      case 6:
      case 7:
         created = new Monster(true);
         break;
      case 8:
         created = new Drone(true);
         break;
      case 9:
         created = new Player2(true);
         break;
      case 10:
         created = new PetGame(true);
         break;
      case 11:
         created = new Bomb(true);
         break;
      case 12:
         created = new Shooter(param);
         break;
      case 13:
         created = new PatrolMonster(true);
         break;
      case 14:
         created = new Explosion(true);
         break;
      case 16:
         created = new Tank(true);
      }

      if(created != null) {
         created.setTarget(kind, targetArg, index);
         created.spawnAt(spawnX, spawnY, param, points, option);
      }

      return created;
   }

   public final Object getObject(int slot) {
      return this.get(slot);
   }

   public final void setObject(int slot, Object value) {
      this.set(slot, value);
   }

   public final boolean isActive() {
      // A negative type in indexes[0] marks the object inactive.
      return this.indexes[0] >= 0;
   }

   public final int getType() {
      return this.indexes[0];
   }

   public final int moveWithCollision(boolean notify, int x, int y, int mode, int dx, int dy, int dt) {
      int result = -1;
      // A dy of 0 clears indexes[16] and indexes[17] before either path.
      if(dy == 0) {
         this.indexes[16] = 0;
         this.indexes[17] = 0;
      }

      // Only indexes[19] == 1 takes the tile path; any other value adds dx and dy directly and
      // returns -1.
      if(this.indexes[19] == 1) {
         int steps = PlayerState.distanceBucket(dx, dy);
         // Integer division, so with dx 10 and 3 steps each step is 3 and only 9 is applied.
         int stepX = dx / steps;
         int stepY = dy / steps;
         int tileX = PlayerState.toTileIndex(x);
         int tileY = PlayerState.toTileCoord(y);
         int nextTileX = tileX;

         // once a wall stops horizontal movement, x stays fixed for the remaining steps
         boolean blocked = false;
         for(int step = 0; step < steps; ++step) {
            if(!blocked) {
               x += stepX;
               // x is kept at 0 or more.
               if(x < 0) {
                  x = 0;
               }

               nextTileX = PlayerState.toTileIndex(x);
            }

            y += stepY;
            int nextTileY = PlayerState.toTileCoord(y);
            int cell;
            // With mode -1, a step down into a new row whose cell is 20 to 39, or 40 and up while
            // engine.lastSpawnIndex >= 0, snaps y to one unit before that row and moves the row
            // index back up.
            if(mode == -1 && nextTileY - tileY > 0 && (cell = engine.cellAt(nextTileX, nextTileY)) >= 20 && (cell < 40 || engine.lastSpawnIndex >= 0)) {
               y = PlayerState.tileCoordToFixed(nextTileY) - 1;
               --nextTileY;
            }

            // Walls are cells 20 and 26, plus 40 while engine.lastSpawnIndex >= 0; moving right
            // stops x one unit before tile tileX + 1, moving left one unit after tile tileX, and
            // measureRun learns the side when notify is set.
            if(tileX != nextTileX) {
               int sideCell = engine.cellAt(nextTileX, nextTileY);
               if(nextTileX - tileX > 0) {
                  if(sideCell == 20 || sideCell == 26 || engine.lastSpawnIndex >= 0 && sideCell == 40) {
                     x = PlayerState.tileToFixed(tileX + 1) - 1;
                     nextTileX = tileX;
                     blocked = true;
                     if(notify) {
                        ((Creature2)this).measureRun(nextTileX, nextTileY, true);
                     }
                  }
               } else if(sideCell == 20 || sideCell == 26 || engine.lastSpawnIndex >= 0 && sideCell == 40) {
                  x = PlayerState.tileToFixed(tileX) + 1;
                  nextTileX = tileX;
                  blocked = true;
                  if(notify) {
                     ((Creature2)this).measureRun(nextTileX, nextTileY, false);
                  }
               }

               int row;
               int rowCell;
               // Cells 21 and 27, plus 41 with a spawn index, lift y: the scan climbs from the row
               // above to the first row holding 0, or also 40 or 27 when notify is false and there
               // is no spawn index, and puts y one unit before the next row; if no row matches, y
               // stays.
               if(sideCell == 21 || sideCell == 27 || engine.lastSpawnIndex >= 0 && sideCell == 41) {
                  if(notify || engine.lastSpawnIndex >= 0) {
                     for(row = nextTileY - 1; row >= 0; --row) {
                        rowCell = engine.cellAt(nextTileX, row);
                        if(rowCell == 0) {
                           y = PlayerState.tileCoordToFixed(row + 1) - 1;
                           nextTileY = row;
                           break;
                        }
                     }
                  } else {
                     for(row = nextTileY - 1; row >= 0; --row) {
                        rowCell = engine.cellAt(nextTileX, row);
                        if(rowCell == 0 || rowCell == 40 || rowCell == 27) {
                           y = PlayerState.tileCoordToFixed(row + 1) - 1;
                           nextTileY = row;
                           break;
                        }
                     }
                  }
               }
            }

            tileX = nextTileX;
            tileY = nextTileY;
         }

         // Returns 0 when this probe runs and finds nothing, and 1 when a solid cell 1 or 2 rows
         // below the final tile snaps y and clears indexes[16] and indexes[17]; otherwise the
         // result stays -1.
         if(this.indexes[16] > 0 && mode == -1) {
            result = 0;

            for(int offset = 1; offset <= 2; ++offset) {
               int belowCell;
               if((belowCell = engine.cellAt(tileX, tileY + offset)) >= 20) {
                  if(belowCell < 40) {
                     this.indexes[17] = 0;
                     this.indexes[16] = 0;
                     y = PlayerState.tileCoordToFixed(tileY + 1) - 1;
                     result = 1;
                     break;
                  }

                  if(engine.lastSpawnIndex >= 0) {
                     this.indexes[17] = 0;
                     this.indexes[16] = 0;
                     y = PlayerState.tileCoordToFixed(tileY + 1) - 1;
                     result = 1;
                     break;
                  }
               }
            }
         }

         // The increment comes after the probe, so a landing that just cleared indexes[16] still
         // leaves it one step above zero for the next call.
         this.indexes[16] += ScreenMath.multiplyFixed(engine.fixedValue(12288), dt);
         if(this.indexes[16] > engine.fixedValueAlt(73728)) {
            this.indexes[16] = engine.fixedValueAlt(73728);
         }
      } else {
         x += dx;
         y += dy;
      }

      // Both paths store the final position here.
      this.indexes[14] = x;
      this.indexes[15] = y;
      return result;
   }
}
