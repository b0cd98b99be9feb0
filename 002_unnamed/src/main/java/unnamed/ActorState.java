/*
 * Runs one creature kind as a state machine kept in the inherited indexes array. updateAction
 * reacts to the action code in indexes[68], and onTick runs each frame, making a new decision
 * while that code is 6. chooseMove turns a mode into a facing, an animation number and a pending
 * attack angle. onDamage subtracts from indexes[18] and ends the creature at zero or below.
 * Setting indexes[55] to 1 on that end freezes requestAction and onTick, and indexes[62] set to 1
 * by action 9 forces mode 3 in chooseMove and move 4 at the end of each tick.
 */
package unnamed;

public final class ActorState extends CreatureController {

   public ActorState() {
   }

   public ActorState(boolean spawned) {
      // Passes 5, the same kind code under which MovingSprite.createState builds this class.
      super(5, 0, 0);
      this.initState();
   }

   /**
    * Clears indexes[24] and starts move 5, the fallback that updateAction case 1 and onTick also
    * request while indexes[62] is 0.
    */
   private void initState() {
      this.indexes[24] = 0;
      this.requestMove(5, 1, 0);
   }

   public final void updateAction() {
      // Cases 5 and 8 and any unlisted code change nothing; case 9 follows the default label but
      // is still matched by value.
      switch(this.indexes[68]) {
      case 1:
         if(this.indexes[62] == 0) {
            this.updateDirection(this.indexes[29]);
            this.requestMove(5, 1, 0);
         }
         break;
      case 2:
         this.indexes[62] = 0;
         break;
      case 3:
         // indexes[72] becomes indexes[41] only when positive, then is reset to 1, so a second
         // case 3 in a row stores toFixedLong(-1).
         if(this.indexes[72] > 0) {
            this.indexes[41] = ScreenMath.toFixedLong(-this.indexes[72]);
         }

         this.indexes[72] = 1;
         this.indexes[62] = 0;
         this.updateSide(this.indexes[71]);
         this.onActivate();
         break;
      case 4:
         // Starts the countdown that onTick lowers by elapsed time; when it reaches zero while
         // indexes[68] is still 4, onTick calls triggerAction(0).
         this.indexes[70] = ScreenMath.ticksToMillis(getFrameValue(this.indexes[75], 1));
         break;
      case 6:
         this.indexes[62] = 0;
         this.indexes[50] = this.indexes[74];
         this.requestMove(0, 1, 0);
         break;
      case 7:
         this.indexes[62] = 0;
         // Same end sequence as a lethal hit in onDamage: respawn, particle 9 at the integer
         // position from indexes[14] and indexes[15], then frames reloaded from
         // Creature2.frameTable[1].
         this.respawn();
         engine.spawnParticle(FixedMath.toInt(this.indexes[14]), FixedMath.toInt(this.indexes[15]), 9);
         this.loadFrames(false, Creature2.frameTable[1], 3);
         break;
      case 5:
      case 8:
      default:
         break;
      case 9:
         // chooseMove and the end of onTick both test this flag, so mode 3 and move 4 stay in
         // force until case 2, 3, 6 or 7 clears indexes[62].
         this.indexes[62] = 1;
         this.requestMove(4, 1, 0);
      }

   }

   public final void storePosition() {
      // indexes[16] and indexes[17] both receive the value that case 3 of updateAction leaves in
      // indexes[41].
      this.indexes[16] = this.indexes[41];
      this.indexes[17] = this.indexes[16];
      this.requestMove(1, 0, 0);
   }

   public final void requestAction() {
      // Does nothing once onDamage has set indexes[55] to 1.
      if(this.indexes[55] != 1) {
         this.requestMove(2, 0, 0);
      }

   }

   public final void onDamage(int damage, int kind) {
      // A hit that takes indexes[18] to 0 or below, such as 3 minus damage 5 giving -2, ends the
      // creature; kind 2 picks move 10 or 11 and a sound from 14 up, any other kind move 12 and
      // sound 16.
      this.indexes[18] -= damage;
      if(this.indexes[18] <= 0) {
         this.respawn();
         engine.spawnParticle(FixedMath.toInt(this.indexes[14]), FixedMath.toInt(this.indexes[15]), 9);
         if(kind == 2) {
            if(Creature2.rollChance(5)) {
               this.requestMove(10, 0, 0);
            } else {
               // indexes[57] is set only on the kind 2 branch where rollChance(5) fails.
               this.indexes[57] = 1;
               this.requestMove(11, 0, 0);
            }

            engine.playSound(14 + MathUtil.randomInRange(0, 1));
         } else {
            this.requestMove(12, 0, 0);
            engine.playSound(16);
         }

         // From here onTick returns at once and requestAction ignores calls.
         this.indexes[55] = 1;
         this.indexes[19] = 1;
      }

   }

   public final void chooseMove(int mode) {
      // While indexes[62] is 1, any requested mode is replaced by mode 3.
      if(this.indexes[62] == 1) {
         mode = 3;
      }

      int anim;
      if(mode == 0) {
         // Mode 0 takes indexes[45] from angleToHero, with hitBox[1] filled by findInto and
         // converted by FixedMath.fromInt as the second argument.
         this.getFrames().findInto(engine.hitBox, this.getFrame(), 20);
         this.indexes[45] = this.angleToHero(0, FixedMath.fromInt(engine.hitBox[1]));
         // The angle is cut into bands about 3216 wide starting at 1608; for example 10000 falls
         // in [8041, 11258) and gives direction 0 with anim 9, while anything below 1608 or from
         // 24125 up reaches the final else with direction 1 and anim 6.
         if(this.indexes[45] >= 1608 && this.indexes[45] < 4825) {
            this.updateDirection(1);
            anim = 9;
         } else if(this.indexes[45] >= 4825 && this.indexes[45] < 8041) {
            this.updateDirection(0);
            anim = 10;
         } else if(this.indexes[45] >= 8041 && this.indexes[45] < 11258) {
            this.updateDirection(0);
            anim = 9;
         } else if(this.indexes[45] >= 11258 && this.indexes[45] < 14475) {
            this.updateDirection(0);
            anim = 6;
         } else if(this.indexes[45] >= 14475 && this.indexes[45] < 17692) {
            this.updateDirection(0);
            anim = 7;
         } else if(this.indexes[45] >= 17692 && this.indexes[45] < 20908) {
            this.updateDirection(0);
            anim = 8;
         } else if(this.indexes[45] >= 20908 && this.indexes[45] < 24125) {
            this.updateDirection(1);
            anim = 7;
         } else {
            this.updateDirection(1);
            anim = 6;
         }
      } else if(mode == 1) {
         // Modes 1 to 4 use fixed angles; modes 2 and 3 pick 0 or 12867 from the facing in
         // indexes[29] and keep that facing.
         this.indexes[45] = 6433;
         this.updateDirection(0);
         anim = 10;
      } else if(mode == 2) {
         this.indexes[45] = 0;
         if(this.indexes[29] == 0) {
            this.indexes[45] = 12867;
         }

         this.updateDirection(this.indexes[29]);
         anim = 6;
      } else if(mode == 4) {
         this.indexes[45] = 19300;
         this.updateDirection(0);
         anim = 8;
      } else if(mode == 3) {
         this.indexes[45] = 0;
         if(this.indexes[29] == 0) {
            this.indexes[45] = 12867;
         }

         this.updateDirection(this.indexes[29]);
         anim = 4;
      } else {
         // Any other mode leaves indexes[45] at its previous value, which setPendingAttack below
         // still uses, since that call runs for every mode.
         anim = 0;
      }

      if(anim >= 0) {
         this.requestMove(anim, 0, 1);
      }

      this.setPendingAttack(10, this.indexes[45], 24576, 21);
   }

   /**
    * Returns 0 on every path; early exits are indexes[55] or indexes[63] at 1, a running countdown
    * in indexes[70], and tickFrame returning true.
    */
   public final int onTick(int cellId, int elapsed) {
      int flags = 0;
      if(this.indexes[55] == 1) {
         return 0;
      } else if(this.indexes[63] == 1) {
         return 0;
      } else if(this.indexes[70] > 0) {
         this.indexes[70] -= ScreenMath.identityValue(elapsed);
         // When the countdown runs out while the action is still 4, triggerAction(0) runs; in
         // every other case, including a countdown still running, move 5 is requested whenever
         // indexes[62] is 0.
         if(this.indexes[70] <= 0 && this.indexes[68] == 4) {
            this.triggerAction(0);
         } else if(this.indexes[62] == 0) {
            this.requestMove(5, 1, 0);
         }

         return 0;
      } else {
         // Flags are gathered only while indexes[61] is 0: 64 when indexes[43] is 0 or 1,
         // otherwise 4 on cell 10, or 32 on cell 13 with engine.lastSpawnIndex >= 0 and
         // indexes[34] equal to indexes[29], so 64 never joins 4 or 32.
         if(this.indexes[61] == 0) {
            if(this.indexes[43] != 0 && this.indexes[43] != 1) {
               if(cellId == 10) {
                  flags = 4;
               } else if(cellId == 13 && engine.lastSpawnIndex >= 0 && this.indexes[34] == this.indexes[29]) {
                  flags = 32;
               }
            } else {
               flags = 64;
            }
         }

         // tickFrame receives whether indexes[61] is 0 and whether the type in indexes[0] differs
         // from 5; a true result ends the tick before any state handling.
         if(this.tickFrame(this.indexes[61] == 0, this.indexes[0] != 5, elapsed)) {
            return 0;
         } else {
            if(this.indexes[68] == 1) {
               if(this.indexes[62] == 0) {
                  this.updateDirection(this.indexes[29]);
                  this.requestMove(5, 1, 0);
               }
            } else if(this.indexes[68] == 2) {
               // State 2 splits indexes[74] along angle indexes[71], the cosine part into
               // indexes[28] and the sine part subtracted from indexes[16]; state 3 refreshes only
               // the cosine part.
               this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[71]) * this.indexes[74]);
               this.indexes[16] += -ScreenMath.toFixed(FixedMath.sin(this.indexes[71]) * this.indexes[74]);
               this.updateSide(this.indexes[71]);
               this.requestMove(0, 1, 0);
            } else if(this.indexes[68] == 3) {
               this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[71]) * this.indexes[74]);
            } else if(this.indexes[68] == 6) {
               // Flag 2 needs indexes[35] at 0, indexes[31] within toFixed(80) and indexes[61] at
               // 0.
               if(this.indexes[35] == 0 && this.indexes[31] <= ScreenMath.toFixed(80) && this.indexes[61] == 0) {
                  flags |= 2;
               }

               // The labelled block lets a successful flagged choice skip the general choice
               // below; when a flagged roll fails, control falls through to that general choice.
               decide: {
                  // Decisions are made only while indexes[38] is 0 or below and indexes[61] is 0.
                  if(this.indexes[38] <= 0 && this.indexes[61] == 0) {
                     // Flag 2 is tried first; on success the else branch at the end stores a
                     // 32-tick time in indexes[35], which keeps flag 2 off while it stays nonzero.
                     if((flags & 2) == 0 || !Creature2.rollChance(4)) {
                        // Flags are tested in the order 32, 4, 64, and 32 and 4 also need
                        // indexes[37] other than 2.
                        if((flags & 32) != 0 && this.indexes[37] != 2) {
                           if(Creature2.rollChance(5)) {
                              this.onActivate();
                              this.updateDirection(this.indexes[29]);
                              this.indexes[40] = engine.fixedValueAlt(4);
                              if(this.indexes[29] == 1) {
                                 this.indexes[51] = 0;
                              } else {
                                 this.indexes[51] = 12867;
                              }

                              this.setDecision(2, 0);
                              break decide;
                           }
                        } else if((flags & 4) != 0 && this.indexes[37] != 2) {
                           if(this.indexes[33] == 0 && this.indexes[39] - this.indexes[32] >= 2 && Creature2.rollChance(5)) {
                              this.onActivate();
                              this.updateDirection(this.indexes[29]);
                              // Within toFixed(28) the angle is 6433 and indexes[40] is 0; farther
                              // out the angle follows the facing (0 when indexes[29] is 1, else
                              // 12867) and indexes[40] takes engine.fixedValueAlt(4).
                              if(this.indexes[31] <= ScreenMath.toFixed(28)) {
                                 this.indexes[51] = 6433;
                                 this.indexes[40] = 0;
                              } else {
                                 if(this.indexes[29] == 1) {
                                    this.indexes[51] = 0;
                                 } else {
                                    this.indexes[51] = 12867;
                                 }

                                 this.indexes[40] = engine.fixedValueAlt(4);
                              }

                              this.setDecision(2, 0);
                              break decide;
                           }
                        } else if((flags & 64) != 0 && Creature2.rollChance(8)) {
                           this.onActivate();
                           this.indexes[40] = engine.fixedValueAlt(4);
                           this.indexes[51] = 0;
                           if(this.indexes[43] == 0) {
                              this.indexes[51] = 12867;
                           }

                           this.setDecision(2, 0);
                           break decide;
                        }

                        // General choice: with indexes[43] at -1 the roll uses 4 when indexes[44]
                        // is 1, else 9 when indexes[31] is at least toFixed(80) and 7 below;
                        // success gives decision 5 or 6 within toFixed(8), or decision 4 beyond.
                        if(this.indexes[43] == -1 && Creature2.rollChance(this.indexes[44] == 1?4:(this.indexes[31] >= ScreenMath.toFixed(80)?9:7))) {
                           if(this.indexes[31] <= ScreenMath.toFixed(8)) {
                              if(Creature2.rollChance(5)) {
                                 this.setDecision(5, 12);
                              } else {
                                 this.updateDirection(this.indexes[29]);
                                 this.indexes[51] = 0;
                                 if(this.indexes[29] == 0) {
                                    this.indexes[51] = 12867;
                                 }

                                 this.setDecision(6, 12);
                              }
                           } else {
                              this.setDecision(4, 4);
                           }
                        } else if(this.indexes[43] >= 2) {
                           this.setDecision(5, MathUtil.randomInRange(6, 18));
                        } else if(Creature2.rollChance(3)) {
                           this.setDecision(5, 6);
                        } else {
                           this.setDecision(7, 3);
                        }
                     } else {
                        this.indexes[35] = ScreenMath.ticksToMillis(32);
                        this.setDecision(1, 0);
                        this.triggerAction(2);
                     }
                  }
               }

               // Acts on indexes[36] after any decision above: 4 builds the angle from the facing,
               // 5 from the reversed facing, and 4, 5 and 6 split indexes[50], copied from
               // indexes[74] by updateAction case 6, into indexes[28] and indexes[16] as in state
               // 2.
               if(this.indexes[36] == 4) {
                  this.indexes[51] = 0;
                  this.updateDirection(this.indexes[29]);
                  if(this.indexes[29] == 0) {
                     this.indexes[51] = 12867;
                  }

                  this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[51]) * this.indexes[50]);
                  this.indexes[16] -= ScreenMath.toFixed(FixedMath.sin(this.indexes[51]) * this.indexes[50]);
                  this.requestMove(0, 1, 0);
               } else if(this.indexes[36] == 5) {
                  this.indexes[51] = 12867;
                  this.updateDirection(this.indexes[29] ^ 1);
                  if(this.indexes[29] == 0) {
                     this.indexes[51] = 0;
                  }

                  this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[51]) * this.indexes[50]);
                  this.indexes[16] -= ScreenMath.toFixed(FixedMath.sin(this.indexes[51]) * this.indexes[50]);
                  this.requestMove(0, 1, 0);
               } else if(this.indexes[36] == 6) {
                  this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[51]) * this.indexes[50]);
                  this.indexes[16] -= ScreenMath.toFixed(FixedMath.sin(this.indexes[51]) * this.indexes[50]);
                  this.requestMove(0, 1, 0);
               } else if(this.indexes[36] == 7) {
                  if(this.indexes[62] == 0) {
                     this.updateDirection(this.indexes[29]);
                     this.requestMove(5, 1, 0);
                  }
               } else if(this.indexes[36] == 2) {
                  // Value 2 refreshes only indexes[28], from indexes[40] along indexes[51], both
                  // filled by the flagged choices above.
                  this.indexes[28] = ScreenMath.toFixed(FixedMath.cos(this.indexes[51]) * this.indexes[40]);
               }
            }

            // Checked after every state, so move 4 is the last move requested in a tick while
            // indexes[62] is 1.
            if(this.indexes[62] == 1) {
               this.requestMove(4, 1, 0);
            }

            return 0;
         }
      }
   }

}
