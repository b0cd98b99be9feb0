package unnamed;

public final class ActorState extends CreatureController {

   public ActorState() {
   }

   public ActorState(boolean spawned) {
      super(5, 0, 0);
      this.initState();
   }

   private void initState() {
      this.vars[24] = 0;
      this.setState(5, 1, 0);
   }

   public final void updateAction() {
      switch(this.vars[68]) {
      case 1:
         if(this.vars[62] == 0) {
            this.setSide(this.vars[29]);
            this.setState(5, 1, 0);
         }
         break;
      case 2:
         this.vars[62] = 0;
         break;
      case 3:
         if(this.vars[72] > 0) {
            this.vars[41] = ScreenMath.toFixedLong(-this.vars[72]);
         }

         this.vars[72] = 1;
         this.vars[62] = 0;
         this.setDirection(this.vars[71]);
         this.spawnRing();
         break;
      case 4:
         this.vars[70] = ScreenMath.ticksToMillis(getFrameValue(this.vars[75], 1));
         break;
      case 6:
         this.vars[62] = 0;
         this.vars[50] = this.vars[74];
         this.setState(0, 1, 0);
         break;
      case 7:
         this.vars[62] = 0;
         this.resetTimers();
         engine.spawnParticle(FixedMath.toInt(this.vars[14]), FixedMath.toInt(this.vars[15]), 9);
         this.loadFrames(false, Creature2.frameTable[1], 3);
         break;
      case 5:
      case 8:
      default:
         break;
      case 9:
         this.vars[62] = 1;
         this.setState(4, 1, 0);
      }

   }

   public final void storePosition() {
      this.vars[16] = this.vars[41];
      this.vars[17] = this.vars[16];
      this.setState(1, 0, 0);
   }

   public final void requestAction() {
      if(this.vars[55] != 1) {
         this.setState(2, 0, 0);
      }

   }

   public final void countDown(int amount, int kind) {
      int remaining = this.vars[18];
      this.vars[18] = remaining - amount;
      if(this.vars[18] <= 0) {
         this.resetTimers();
         engine.spawnParticle(FixedMath.toInt(this.vars[14]), FixedMath.toInt(this.vars[15]), 9);
         Creature2 s;
         if(kind == 2) {
            byte state;
            if(Creature2.rollChance(5)) {
               s = this;
               state = 10;
            } else {
               this.vars[57] = 1;
               s = this;
               state = 11;
            }

            s.setState(state, 0, 0);
            engine.playSound(14 + MathUtil.randomInRange(0, 1));
         } else {
            this.setState(12, 0, 0);
            engine.playSound(16);
         }

         this.vars[55] = 1;
         this.vars[19] = 1;
      }

   }

   public final void chooseMove(int mode) {
      byte fallback = 0;
      if(this.vars[62] == 1) {
         mode = 3;
      }

      int anim;
      if(mode == 0) {
         this.getFrames().findInto(engine.hitBox, this.getFrame(), 20);
         this.vars[45] = this.distanceToTarget(0, FixedMath.fromInt(engine.hitBox[1]));
         if(this.vars[45] >= 1608 && this.vars[45] < 4825) {
            this.setSide(1);
            anim = 9;
         } else if(this.vars[45] >= 4825 && this.vars[45] < 8041) {
            this.setSide(0);
            anim = 10;
         } else if(this.vars[45] >= 8041 && this.vars[45] < 11258) {
            this.setSide(0);
            anim = 9;
         } else if(this.vars[45] >= 11258 && this.vars[45] < 14475) {
            this.setSide(0);
            anim = 6;
         } else if(this.vars[45] >= 14475 && this.vars[45] < 17692) {
            this.setSide(0);
            anim = 7;
         } else if(this.vars[45] >= 17692 && this.vars[45] < 20908) {
            this.setSide(0);
            anim = 8;
         } else if(this.vars[45] >= 20908 && this.vars[45] < 24125) {
            this.setSide(1);
            anim = 7;
         } else {
            this.setSide(1);
            anim = 6;
         }
      } else if(mode == 1) {
         this.vars[45] = 6433;
         this.setSide(0);
         anim = 10;
      } else if(mode == 2) {
         this.vars[45] = 0;
         if(this.vars[29] == 0) {
            this.vars[45] = 12867;
         }

         this.setSide(this.vars[29]);
         anim = 6;
      } else if(mode == 4) {
         this.vars[45] = 19300;
         this.setSide(0);
         anim = 8;
      } else if(mode == 3) {
         this.vars[45] = 0;
         if(this.vars[29] == 0) {
            this.vars[45] = 12867;
         }

         this.setSide(this.vars[29]);
         anim = 4;
      } else {
         anim = fallback;
      }

      if(anim >= 0) {
         this.setState(anim, 0, 1);
      }

      this.setPendingAttack(10, this.vars[45], 24576, 21);
   }

   public final int onTick(int event, int elapsed) {
      int flags = 0;
      if(this.vars[55] == 1) {
         return 0;
      } else if(this.vars[63] == 1) {
         return 0;
      } else if(this.vars[70] > 0) {
         int[] values = this.vars;
         values[70] -= ScreenMath.identityValue(elapsed);
         if(this.vars[70] <= 0 && this.vars[68] == 4) {
            this.updateSequence(0);
         } else if(this.vars[62] == 0) {
            this.setState(5, 1, 0);
         }

         return 0;
      } else {
         if(this.vars[61] == 0) {
            if(this.vars[43] != 0 && this.vars[43] != 1) {
               if(event == 10) {
                  flags = 4;
               } else if(event == 13 && engine.lastSpawnIndex >= 0 && this.vars[34] == this.vars[29]) {
                  flags = 32;
               }
            } else {
               flags = 64;
            }
         }

         if(this.tickFrame(this.vars[61] == 0, this.vars[0] != 5, elapsed)) {
            return 0;
         } else {
            if(this.vars[68] == 1) {
               if(this.vars[62] == 0) {
                  this.setSide(this.vars[29]);
                  this.setState(5, 1, 0);
               }
            } else if(this.vars[68] == 2) {
               this.vars[28] = ScreenMath.toFixed(FixedMath.cos(this.vars[71]) * this.vars[74]);
               int[] values = this.vars;
               values[16] += -ScreenMath.toFixed(FixedMath.sin(this.vars[71]) * this.vars[74]);
               this.setDirection(this.vars[71]);
               this.setState(0, 1, 0);
            } else if(this.vars[68] == 3) {
               this.vars[28] = ScreenMath.toFixed(FixedMath.cos(this.vars[71]) * this.vars[74]);
            } else if(this.vars[68] == 6) {
               if(this.vars[35] == 0 && this.vars[31] <= ScreenMath.toFixed(80) && this.vars[61] == 0) {
                  flags |= 2;
               }

               decide: {
                  if(this.vars[38] <= 0 && this.vars[61] == 0) {
                     if((flags & 2) == 0 || !Creature2.rollChance(4)) {
                        if((flags & 32) != 0 && this.vars[37] != 2) {
                           if(Creature2.rollChance(5)) {
                              this.spawnRing();
                              this.setSide(this.vars[29]);
                              this.vars[40] = engine.fixedValueAlt(4);
                              if(this.vars[29] == 1) {
                                 this.vars[51] = 0;
                              } else {
                                 this.vars[51] = 12867;
                              }

                              this.startAction(2, 0);
                              break decide;
                           }
                        } else if((flags & 4) != 0 && this.vars[37] != 2) {
                           if(this.vars[33] == 0 && this.vars[39] - this.vars[32] >= 2 && Creature2.rollChance(5)) {
                              this.spawnRing();
                              this.setSide(this.vars[29]);
                              if(this.vars[31] <= ScreenMath.toFixed(28)) {
                                 this.vars[51] = 6433;
                                 this.vars[40] = 0;
                              } else {
                                 if(this.vars[29] == 1) {
                                    this.vars[51] = 0;
                                 } else {
                                    this.vars[51] = 12867;
                                 }

                                 this.vars[40] = engine.fixedValueAlt(4);
                              }

                              this.startAction(2, 0);
                              break decide;
                           }
                        } else if((flags & 64) != 0 && Creature2.rollChance(8)) {
                           this.spawnRing();
                           this.vars[40] = engine.fixedValueAlt(4);
                           this.vars[51] = 0;
                           if(this.vars[43] == 0) {
                              this.vars[51] = 12867;
                           }

                           this.startAction(2, 0);
                           break decide;
                        }

                        Creature2 target;
                        int param;
                        byte action;
                        int chance;
                        if(this.vars[43] == -1 && Creature2.rollChance(chance = this.vars[44] == 1?4:(this.vars[31] >= ScreenMath.toFixed(80)?9:7))) {
                           if(this.vars[31] <= ScreenMath.toFixed(8)) {
                              if(Creature2.rollChance(5)) {
                                 action = 5;
                                 param = 12;
                                 target = this;
                              } else {
                                 this.setSide(this.vars[29]);
                                 this.vars[51] = 0;
                                 if(this.vars[29] == 0) {
                                    this.vars[51] = 12867;
                                 }

                                 action = 6;
                                 param = 12;
                                 target = this;
                              }
                           } else {
                              action = 4;
                              param = 4;
                              target = this;
                           }
                        } else if(this.vars[43] >= 2) {
                           action = 5;
                           param = MathUtil.randomInRange(6, 18);
                           target = this;
                        } else if(Creature2.rollChance(3)) {
                           action = 5;
                           param = 6;
                           target = this;
                        } else {
                           action = 7;
                           param = 3;
                           target = this;
                        }

                        target.startAction(action, param);
                     } else {
                        this.vars[35] = ScreenMath.ticksToMillis(32);
                        this.startAction(1, 0);
                        this.updateSequence(2);
                     }
                  }
               }

               if(this.vars[36] == 4) {
                  this.vars[51] = 0;
                  this.setSide(this.vars[29]);
                  if(this.vars[29] == 0) {
                     this.vars[51] = 12867;
                  }

                  this.vars[28] = ScreenMath.toFixed(FixedMath.cos(this.vars[51]) * this.vars[50]);
                  this.vars[16] -= ScreenMath.toFixed(FixedMath.sin(this.vars[51]) * this.vars[50]);
                  this.setState(0, 1, 0);
               } else if(this.vars[36] == 5) {
                  this.vars[51] = 12867;
                  this.setSide(this.vars[29] ^ 1);
                  if(this.vars[29] == 0) {
                     this.vars[51] = 0;
                  }

                  this.vars[28] = ScreenMath.toFixed(FixedMath.cos(this.vars[51]) * this.vars[50]);
                  this.vars[16] -= ScreenMath.toFixed(FixedMath.sin(this.vars[51]) * this.vars[50]);
                  this.setState(0, 1, 0);
               } else if(this.vars[36] == 6) {
                  this.vars[28] = ScreenMath.toFixed(FixedMath.cos(this.vars[51]) * this.vars[50]);
                  this.vars[16] -= ScreenMath.toFixed(FixedMath.sin(this.vars[51]) * this.vars[50]);
                  this.setState(0, 1, 0);
               } else if(this.vars[36] == 7) {
                  if(this.vars[62] == 0) {
                     this.setSide(this.vars[29]);
                     this.setState(5, 1, 0);
                  }
               } else if(this.vars[36] == 2) {
                  this.vars[28] = ScreenMath.toFixed(FixedMath.cos(this.vars[51]) * this.vars[40]);
               }
            }

            if(this.vars[62] == 1) {
               this.setState(4, 1, 0);
            }

            return 0;
         }
      }
   }

   // ActorState's names for the Creature2 steps it shares with CreatureController
   private void setSide(int dir) {
      this.updateDirection(dir);
   }

   private void setDirection(int angle) {
      this.updateSide(angle);
   }

   private void spawnRing() {
      this.onActivate();
   }

   private void resetTimers() {
      this.respawn();
   }

   private void updateSequence(int param) {
      this.triggerAction(param);
   }
}
