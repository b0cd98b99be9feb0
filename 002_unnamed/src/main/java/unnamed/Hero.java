/*
 * Runs the on-foot player character of a side-scrolling stage. Each frame, tick reads keys or
 * automatic targeting and turns them into firing, aim and pose changes. move then applies the
 * horizontal step and gravity against the tile map, moving platforms and solid enemies, and
 * scrolls the camera. aimState steps one unit per tick toward nextAimState, and applyAnim maps
 * pose, aim and weapon slot onto a shared AnimationPlayer, so shots, which wait in pendingShot
 * until the current frame carries marker 97, follow the art. Death, blinking protection and
 * respawn run on recoveryMode, recoveryTimer and respawnTimer, and training mode threads tutorial
 * steps through input and movement.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Hero extends ScoreBoss{
  /**
   * Marker ids passed as excludedMarkers to findFrame; resetPlayer sets them to the same ids that
   * getShotAngle (96, 97) and meleeHit (98) look up.
   */
  public short[] markerIds;
  /**
   * Fixed-point world position; y is the feet line, which move and findGroundY keep one unit above
   * the top of the supporting tile.
   */
  public int x;
  public int y;
  /**
   * Last tick's vertical velocity; move averages it with velocityY to get the vertical step, so a
   * jump covers the midpoint distance rather than the end-of-tick one.
   */
  public int prevVelocityY;
  public int velocityY;
  public boolean dead;
  /**
   * While set and control is off, tick walks the hero right, and move holds him 32 units past the
   * right screen edge and raises atEdge.
   */
  public boolean exitingLevel;
  /**
   * Intro walk-in: move skips all tile collision and gravity and only adds dx, until the hero
   * reaches gfx.introWalkEnd.
   */
  public boolean autoWalk;
  public boolean atEdge;
  /**
   * Written only through setControlEnabled, which refuses true while autoWalk, exitingLevel or
   * locked is set.
   */
  private boolean controlEnabled;
  /**
   * Tutorial gate: while true, tick skips jump, crouch and walk handling, and checkTutorialZones
   * will not start another zone.
   */
  private boolean inputBlocked;
  /**
   * Reset to -1 at the start of each move; 0 means a moving platform carried the hero, 1 means he
   * stepped off ground this tick, which makes tick switch to the non-looping fall pose 3.
   */
  public int groundState;
  public boolean facingRight;
  public boolean inAir;
  public boolean busy;
  public boolean crouching;
  public boolean deathAnimStarted;
  public boolean touchedGround;
  /**
   * Aim index 0..6; 2 is the neutral value resetPlayer and landing return to, 0 and 4 are the
   * other two aims that findTarget and getDirCode single out, 5 is melee and 6 is the grenade
   * throw. fire does nothing while it is 5 or more.
   */
  public int aimState;
  /**
   * Target aim; tick moves aimState one step toward it per tick, so going from 2 to 4 passes
   * through 3 and takes two ticks unless requestState was told to switch at once.
   */
  public int nextAimState;
  /**
   * Milliseconds until the next shot may be queued; shoot only queues while it is negative.
   */
  public int shotCooldown;
  /**
   * Remaining burst counter; fire sets it to 6 for slot 1, and tick shoots on odd values, so 6
   * yields extra shots at 5, 3 and 1 when no aim change intervenes.
   */
  public int burstShots;
  /**
   * 0 none, 1 after the death animation, 2 after respawn, 3 after bounceBack; setRecoveryMode
   * picks the matching timer length.
   */
  public int recoveryMode;
  public int recoveryTimer;
  /**
   * Milliseconds left before respawn, started by tickRecovery in mode 1 and counted down by
   * tickRespawn.
   */
  public int respawnTimer;
  /**
   * Weapon slot waiting to be spawned, 6 for a grenade, -1 for nothing queued.
   */
  private int pendingShot;
  /**
   * -1 idle, 0 shooting, 2 melee, 3 grenade throw; changed through setCurrentAction, which also
   * sets busy.
   */
  public int currentAction;
  /**
   * Hero rectangle in world pixels, rebuilt each tick from the current frame; move tests it
   * against enemies.
   */
  public int[] bounds;
  public AnimationPlayer animator;
  /**
   * Animation id last started by applyAnim; -1 lets the next request restart even the same id.
   */
  private int lastAnim;
  /**
   * Set while a one-shot shooting or throwing animation plays, so applyAnim will not replace it
   * until advanceAnimation sees it finish.
   */
  private boolean animLocked;
  private boolean poseLoops;
  /**
   * Last pose requested through setAnim; applyAnim reuses it with poseLoops whenever the aim or
   * action changes.
   */
  private int pose;
  /**
   * Key-style mask written by findTarget for bosses; tick tests it like held keys, 10 standing for
   * keys 2 and 8 and 640 for keys 128 and 512.
   */
  private int targetFlags;

  /**
   * Added at every conversion from hero x to collision, tile or bullet space; it is zero, so x is
   * used as is.
   */
  public static int xOffset(){
    return 0;
  }

  /**
   * Camera left edge in the same fixed-point units as x.
   */
  public final int cameraX(){
    return this.gfx.scrollPosX;
  }

  public final int getX(){
    return this.x + xOffset();
  }

  /**
   * Point 16 pixels above the feet.
   */
  public final int getY(){
    return this.y + FixedMath.fromInt(-16);
  }

  public static int getTopOffset(){
    return -FixedMath.toInt(20);
  }

  /**
   * Places the hero 30 units left of the camera edge, on the ground found at the camera's column,
   * and lets autoWalk bring him 40 pixels into view. resetPlayer must come before setAnim because
   * it creates the animator that setAnim drives.
   */
  public final void spawn3(){
    this.clearAction();
    this.x = ScreenMath.toFixedLong(-30) + this.cameraX();
    this.y = this.findGroundY(this.cameraX(), 0);
    this.gfx.introWalkEnd = this.cameraX() + FixedMath.fromInt(40);
    this.velocityY = 0;
    this.prevVelocityY = 0;
    this.resetPlayer();
    this.autoWalk = true;
    this.exitingLevel = false;
    this.atEdge = false;
    this.inAir = false;
    this.busy = false;
    this.crouching = false;
    this.touchedGround = true;
    this.bounds = Rect.create();
    this.frameBuf = this.bounds;
    this.setAnim(0, true);
    this.targetFlags = 0;
  }

  public final void resetPlayer(){
    // Created before the other resets, because setCurrentAction(-1) reaches setAimState, which
    // reads the animator.
    this.animator = new AnimationPlayer(this.gfx.spriteSheets[23], 0, true);
    this.facingRight = true;
    this.lastAnim = -1;
    this.animLocked = false;
    this.poseLoops = false;
    this.pose = 0;
    // Also sets aimState to 2 through requestState; the explicit assignments below repeat that for
    // the reset.
    this.setCurrentAction(-1);
    this.setRecoveryMode(0);
    this.dead = false;
    this.deathAnimStarted = false;
    this.respawnTimer = 0;
    this.pendingShot = -1;
    this.aimState = 2;
    this.nextAimState = this.aimState;
    this.clearBurst();
    this.setControlEnabled(false);
    this.inputBlocked = false;
    this.markerIds = new short[]{96, 97, 98};
  }

  /**
   * A request to enable is turned into disable while the intro walk, level exit or lock is active;
   * disabling always goes through.
   */
  public final void setControlEnabled(boolean enabled){
    if(enabled && (this.autoWalk || this.exitingLevel || this.locked)){
      enabled = false;
    }
    this.controlEnabled = enabled;
  }

  public final void draw(Graphics graphics){
    // blink while the protection timer runs
    if(!this.isSpawning() && this.recoveryTimer > 0 && this.recoveryTimer % 4 < 2){
      return;
    }
    // Camera and hero are truncated to pixels separately; the last argument picks the mirrored
    // transform 2 when facing left.
    int screenX = FixedMath.toInt(this.x) - FixedMath.toInt(this.cameraX());
    int screenY = FixedMath.toInt(this.y);
    this.animator.paintFrame(graphics, screenX, screenY, this.facingRight ? 0 : 2);
  }

  /**
   * Returns how far the camera scrolled this tick, as reported by move. Order matters: animation
   * and recovery advance first, input then sets aim, shots and moveX, bounds are built from the
   * predicted position, move applies it, and only then can a queued shot leave at the updated
   * muzzle frame.
   */
  public final int tick(int dt, boolean clampRight){
    int moveX = 0;
    int prevAction = this.currentAction;
    // During the spawn animation nothing else runs; when it ends the hero switches to the looping
    // idle pose.
    if(this.isSpawning()){
      if(this.advanceAnimation()){
        this.setAnim(0, true);
      }
      return 0;
    }
    this.advanceAnimation();
    // The death animation waits until the hero is on the ground, and starts only once.
    if(this.dead && !this.inAir && !this.deathAnimStarted){
      this.animator.playAnimation(81);
      this.deathAnimStarted = true;
    }
    this.tickRecovery();
    // Counting stops once negative, so a finished cooldown stays below zero and lets shoot queue
    // again.
    if(this.shotCooldown >= 0){
      this.shotCooldown -= ScreenMath.elapsedMillis(dt);
    }
    boolean autoTarget = false;
    boolean shooting = false;
    boolean burstFired = false;
    boolean controlled = false;
    // Intro walk or level exit: the hero walks right on his own, without input, unless the stage
    // locks input during the exit.
    if(!this.controlEnabled && !this.dead && !this.isSpawning() && (this.autoWalk || this.exitingLevel && !this.gfx.isInputLocked())){
      moveX = ScreenMath.multiplyFixed(ScreenMath.scaleSpeed(20480), dt);
      this.facingRight = true;
      this.setAnim(1, true);
    } else if(this.controlEnabled && this.isKeyDown(25677823)){
      if(!this.locked && !this.dead){
        controlled = true;
        if(this.gfx.autoFire && !this.gfx.trainingMode){
          autoTarget = this.findTarget(false);
        }
      }
    } else{
      // No control or movement key: stand idle and drop crouch; auto-fire can still pick a target
      // here.
      if(!this.inAir && !this.dead){
        this.setAnim(0, true);
      }
      this.crouching = false;
      if(this.gfx.autoFire){
        autoTarget = this.findTarget(false);
      }
    }
    // Boss flags from findTarget survive only when it reported a target.
    if(!autoTarget){
      this.targetFlags = 0;
    }
    if(controlled || autoTarget){
      // The grenade key wins; gun fire and aim keys are not read in the same tick.
      if(this.isKeyHit(1) && !this.isKeyBlocked(1L)){
        this.fire(true);
        if(this.gfx.trainingMode){
          this.tutorialGrenade();
        }
      } else{
        // An automatic target fires every tick, whether or not the fire key is held.
        if(this.isKeyDown(16416) && !this.isKeyBlocked(16416L) || autoTarget){
          this.fire(false);
          if(this.gfx.trainingMode){
            this.tutorialFire();
          }
        }
        if(this.isKeyDown(2) && !this.isKeyBlocked(2L) || this.isKeyDown(8) && !this.isKeyBlocked(8L) || (this.targetFlags & 0xa) != 0){
          this.facingRight = this.isKeyDown(8) && !this.isKeyBlocked(8L);
          this.fire(false);
          shooting = true;
          // Slots 2 and 3 jump to the new aim at once; other slots step toward it over several
          // ticks.
          this.requestState(0, this.selectedSlot == 2 || this.selectedSlot == 3);
          this.crouching = false;
        } else if(this.isKeyDown(128) && !this.isKeyBlocked(128L) || this.isKeyDown(512) && !this.isKeyBlocked(512L)
          || (this.targetFlags & 0x280) != 0){
          if((this.targetFlags & 0x280) == 0){
            this.facingRight = this.isKeyDown(512) && !this.isKeyBlocked(512L);
          }
          this.fire(false);
          shooting = true;
          this.requestState(4, this.selectedSlot == 2 || this.selectedSlot == 3);
        }
        // These two keys switch aim immediately, whatever weapon is selected.
        if(this.isKeyDown(8388608) && !this.isKeyBlocked(10L)){
          this.fire(false);
          shooting = true;
          this.requestState(0, true);
        } else if(this.isKeyDown(16777216) && !this.isKeyBlocked(640L)){
          this.fire(false);
          shooting = true;
          this.requestState(4, true);
        }
      }
    }
    if(this.gfx.trainingMode){
      this.updateTutorial();
    }
    // Each aim step during a burst fires one burst shot, unless the fire key is still held.
    if(this.aimState != this.nextAimState){
      this.setAimState(this.aimState > this.nextAimState ? this.aimState - 1 : this.aimState + 1);
      if(this.burstShots > 0 && !this.isKeyDown(16416)){
        this.shoot();
        this.burstShots--;
        burstFired = true;
      }
    }
    if(controlled && !this.inputBlocked){
      if(this.isKeyDown(32772) && !this.isKeyBlocked(32772L)){
        // Jump is accepted only from the ground, since startJump is called without force.
        this.startJump(false, ScreenMath.scaleSpeed(-65536));
        if(this.gfx.trainingMode && !this.gfx.isTutorialDone(3) && this.gfx.isHintShown(1)){
          this.gfx.showHint(-1, 0);
          this.gfx.setTutorialDone(3);
        }
      }
      // In the air the same key aims with state 4 instead of crouching.
      if(this.isKeyDown(65792) && !this.isKeyBlocked(65792L)){
        if(this.inAir){
          shooting = true;
          this.requestState(4, true);
        } else{
          this.crouch();
        }
      } else{
        this.crouching = false;
      }
      // Walking uses speed 20480 and crawling 8192, so a crawl covers 40% of a walk; a crouch with
      // an action playing does not move at all.
      if(this.isKeyDown(131088) && !this.isKeyBlocked(131088L)){
        moveX = ScreenMath.multiplyFixed(ScreenMath.scaleSpeed(-20480), dt);
        this.facingRight = false;
        if(!this.inAir){
          if(this.crouching){
            if(!this.busy){
              this.setAnim(5, true);
              moveX = ScreenMath.multiplyFixed(ScreenMath.scaleSpeed(-8192), dt);
            } else{
              this.setAnim(4, true);
              moveX = 0;
            }
          } else{
            // Starting to walk drops a shooting lock so the walk animation can take over; an
            // ongoing walk keeps it.
            if(this.pose != 1){
              this.animLocked = false;
            }
            this.setAnim(1, true);
          }
        }
      } else if(this.isKeyDown(262208) && !this.isKeyBlocked(262208L)){
        if(this.gfx.trainingMode){
          this.tutorialWalk();
        }
        moveX = ScreenMath.multiplyFixed(ScreenMath.scaleSpeed(20480), dt);
        this.facingRight = true;
        if(!this.inAir){
          if(this.crouching){
            if(!this.busy){
              this.setAnim(5, true);
              moveX = ScreenMath.multiplyFixed(ScreenMath.scaleSpeed(8192), dt);
            } else{
              this.setAnim(4, true);
              moveX = 0;
            }
          } else{
            if(this.pose != 1){
              this.animLocked = false;
            }
            this.setAnim(1, true);
          }
        }
      } else if(!this.inAir && !this.crouching){
        this.setAnim(0, true);
      } else if(this.crouching){
        this.setAnim(4, true);
      }
    }
    // burst fire: every second tick fires while shots remain
    if(this.burstShots > 0 && !this.isKeyDown(16416) && !burstFired){
      // From 6 the counter shoots at 5, 3 and 1, so a burst adds three shots spread over six
      // ticks.
      if((this.burstShots & 1) == 1){
        this.shoot();
      }
      this.burstShots--;
    }
    // Melee damage is applied on every tick the melee action stays current.
    if(this.currentAction == 2){
      this.meleeHit(true);
    }
    // When no aim key was used this tick, or the aim is melee or throw, aim drifts back toward
    // neutral one step per tick.
    if(!shooting || this.aimState >= 5){
      this.requestState(2, false);
    }
    // An action that started or ended this tick needs its animation refreshed for the current
    // pose.
    if(this.currentAction != prevAction){
      this.applyAnim(this.pose, this.poseLoops, false);
    }
    // Bounds use x plus moveX, so move tests enemies at the spot the hero is about to reach.
    this.animator.getFrameRect(this.bounds, this.facingRight ? 0 : 2);
    this.bounds[0] += FixedMath.toInt(this.x + moveX + xOffset());
    this.bounds[1] += FixedMath.toInt(this.y);
    int scrolled = this.move(moveX, dt, true, this.bounds, clampRight);
    this.spawnPendingShot();
    // Falling off an edge shows the fall pose once; a dead hero keeps his death animation.
    if(this.groundState == 1 && !this.dead){
      this.setAnim(3, false);
    }
    return scrolled;
  }

  public final void tutorialWalk(){
    // Fires only after the fire step (2) is done; it marks steps 0 and 1 and shows hint 5 and then
    // hint 3, each for 2000.
    if(!this.gfx.isTutorialDone(0) && this.gfx.isTutorialDone(2)){
      this.gfx.showHint(5, 2000);
      this.gfx.setTutorialDone(0);
      this.gfx.showHint(3, 2000);
      this.gfx.setTutorialDone(1);
    }
  }

  public final void tutorialGrenade(){
    // Completes the grenade step once hint 9 is showing, then frees input and every key.
    if(!this.gfx.isTutorialDone(10) && this.gfx.isHintShown(9)){
      this.gfx.setTutorialDone(10);
      this.gfx.showHint(-1, 0);
      this.inputBlocked = false;
      this.gfx.clearTutorialDone(11);
      this.allowAllKeys();
    }
  }

  public final void tutorialFire(){
    // Runs once on the first shot: the fire step ends, hint 5 shows, and the keys in mask 17067
    // are blocked.
    if(!this.gfx.isTutorialDone(2)){
      this.gfx.showHint(-1, 0);
      this.gfx.setTutorialDone(2);
      this.gfx.showHint(5, 2147473647);
      this.inputBlocked = false;
      this.blockKeys(17067L);
    }
  }

  public final void updateTutorial(){
    // A chain of steps, each started by the previous hint or step and finished when a numbered
    // target is cleared: 4 (key 8 under hint 2), then 5 (target 14), 6 (target 13), 7 (target 12),
    // 8 (target 11) and 9 (target 10). Each step allows only the key for the next aim, and the
    // last one frees input and turns off auto-fire.
    if(!this.gfx.isTutorialDone(4) && this.gfx.isHintShown(2) && this.isKeyDown(8) && !this.isKeyBlocked(8L)){
      this.gfx.setTutorialDone(4);
      this.gfx.showHint(-1, 0);
      this.gfx.showHint(10, -2147473647);
      this.gfx.refreshHint();
      this.allowOnlyKeys(10L);
    }
    if(this.gfx.isTutorialDone(4) && !this.gfx.isTutorialDone(5) && this.gfx.isTargetCleared(14)){
      this.gfx.setTutorialDone(5);
      this.gfx.showHint(-1, 0);
      this.gfx.showHint(0, -2147473647);
      this.gfx.refreshHint();
      this.allowOnlyKeys(2L);
    }
    if(!this.gfx.isTutorialDone(6) && this.gfx.isHintShown(0) && this.gfx.isTargetCleared(13)){
      this.gfx.setTutorialDone(6);
      this.gfx.showHint(-1, 0);
      this.gfx.showHint(8, -2147473647);
      this.gfx.refreshHint();
      this.allowOnlyKeys(512L);
    }
    if(!this.gfx.isTutorialDone(7) && this.gfx.isHintShown(8) && this.gfx.isTargetCleared(12)){
      this.gfx.setTutorialDone(7);
      this.gfx.showHint(-1, 0);
      this.gfx.showHint(11, -2147473647);
      this.gfx.refreshHint();
      this.allowOnlyKeys(640L);
    }
    if(this.gfx.isTutorialDone(7) && !this.gfx.isTutorialDone(8) && this.gfx.isTargetCleared(11)){
      this.gfx.setTutorialDone(8);
      this.gfx.showHint(-1, 0);
      this.gfx.showHint(6, -2147473647);
      this.gfx.refreshHint();
      this.allowOnlyKeys(128L);
    }
    if(!this.gfx.isTutorialDone(9) && this.gfx.isHintShown(6) && this.gfx.isTargetCleared(10)){
      this.gfx.setTutorialDone(9);
      this.gfx.showHint(-1, 0);
      this.inputBlocked = false;
      this.allowAllKeys();
      this.blockKeys(17067L);
      this.gfx.startJump(true, 1000);
      this.gfx.autoFire = false;
    }
  }

  /**
   * Reports whether something can be hit with the current aim. With any true, the first live enemy
   * or an unlocked boss stage is enough. Otherwise the angle from hero to enemy must fall in the
   * window for the aim, and for bosses targetFlags tells tick which aim keys to act on.
   */
  public final boolean findTarget(boolean any){
    for(int i = 0; i < this.gfx.enemySlotCount; i++){
      if(this.gfx.enemies[i] != null && this.gfx.enemies[i].isActive()
        && this.gfx.enemies[i].indexes[55] != 1){
        if(any){
          return true;
        }
        // Apart from the boundary values, the windows for aim 0, aim 4, facing right and facing
        // left split the range 0..25735 between them, so each enemy angle lands in exactly one.
        int angle = FixedMath.atan2(this.gfx.enemies[i].indexes[14] - this.x, this.gfx.enemies[i].indexes[15] - this.y);
        if(this.aimState == 0){
          if(4825 < angle && angle < 8041){
            return true;
          }
        } else if(this.aimState == 4){
          if(17692 < angle && angle < 20908){
            return true;
          }
        } else if(this.facingRight){
          if(0 <= angle && angle < 4825 || 20908 < angle && angle <= 25735){
            return true;
          }
        } else if(8041 < angle && angle < 17692){
          return true;
        }
      }
    }
    // A melee-range enemy or hazard counts as a target even when no angle matched.
    if(this.meleeHit(false)){
      return true;
    }
    // Reached only when no enemy matched, so flags from an earlier tick are cleared before the
    // boss checks.
    this.targetFlags = 0;
    if(this.gfx.isBossStage(this.gfx.progress2) && !this.locked){
      if(any){
        return true;
      }
      // Boss kind 1 is always attacked with the 640 flags, whatever the angle.
      if(Player3.getBossKind(this.gfx.progress2) == 1){
        this.targetFlags = 640;
        return true;
      }
      int angle = FixedMath.atan2(this.scrollX - this.x, this.scrollY - this.y);
      if(4825 < angle && angle < 8041){
        this.targetFlags = 10;
        return true;
      }
      if(17692 < angle && angle < 20908){
        this.targetFlags = 640;
        return true;
      }
      // A hero standing within the boss's width counts as on target, without setting flags.
      if(this.scrollX - this.bossWidth / 2 < this.x
        && this.scrollX + this.bossWidth / 2 > this.x){
        return true;
      }
      if(this.facingRight){
        if(0 <= angle && angle < 4825 || 20908 < angle && angle <= 25735){
          return true;
        }
      } else if(8041 < angle && angle < 17692){
        return true;
      }
    }
    return false;
  }

  /**
   * Applies one tick of motion and returns the camera scroll. rect is the hero's predicted bounds
   * for the enemy test. With scroll false, no platform, airborne or landing state is updated and
   * the camera is left alone. Velocity and gravity are updated last, so the vertical step here
   * uses last tick's velocity.
   */
  public final int move(int dx, int dt, boolean scroll, int[] rect, boolean clampRight){
    this.groundState = -1;
    int newX = this.x;
    int newY = this.y;
    int platformY;
    // -858993460 means no moving platform under the hero
    if(scroll && (platformY = this.gfx.findPlatform(newX + xOffset(), newY, dx,
      ScreenMath.multiplyFixed((this.velocityY + this.prevVelocityY) / 2, dt))) != -858993460){
      // A platform snaps the feet to its top and cancels all vertical speed, and groundState 0
      // stops the fall check below from marking the hero airborne.
      newY = platformY;
      this.velocityY = 0;
      this.prevVelocityY = 0;
      this.groundState = 0;
      this.inAir = false;
    }
    // solid enemies block horizontal movement towards them
    for(int i = 0; i < this.gfx.enemySlotCount; i++){
      Creature2 enemy;
      if((enemy = this.gfx.enemies[i]) != null && enemy.isActive() && enemy.indexes[55] != 1
        && ((1L << enemy.getType()) & 0x12ec0L) != 0L && Rect.intersects(rect, enemy.getBounds())
        && (dx < 0 && enemy.indexes[14] < this.x + xOffset() || dx > 0 && enemy.indexes[14] > this.x + xOffset())){
        dx = 0;
        break;
      }
    }
    if(!this.autoWalk){
      // Keeps the hero from walking past the 240-pixel right edge of the view.
      if(clampRight && newX + dx > this.cameraX() + FixedMath.fromInt(240)){
        dx = 0;
      }
      int dy = ScreenMath.multiplyFixed((this.velocityY + this.prevVelocityY) / 2, dt);
      // The move is split into equal sub-steps so a long step cannot pass through a tile; the
      // remainder of dx/steps and dy/steps is dropped.
      int steps = BattleStage.distanceBucket(dx, dy);
      int stepX = dx / steps;
      int stepY = dy / steps;
      int col = BattleStage.toTileIndex(newX + xOffset());
      int row = BattleStage.toTileCoord(newY);
      int newCol = col;
      boolean blocked = false;
      for(int step = 0; step < steps; step++){
        if(!blocked){
          newX += stepX;
          // The left screen edge is a wall.
          if(newX < this.cameraX()){
            newX = this.cameraX();
          }
          newCol = BattleStage.toTileIndex(newX + xOffset());
        }
        newY += stepY;
        int newRow = BattleStage.toTileCoord(newY);
        int tile;
        // Moving down into a solid tile (20 or above; 40 and above only when a platform layer
        // exists) puts the feet one unit above that tile's top.
        if(newRow - row > 0 && (tile = this.gfx.getTile(newCol, newRow)) >= 20
          && (tile < 40 || this.gfx.platformLayer >= 0)){
          newY = BattleStage.tileCoordToFixed(newRow) - 1;
          newRow--;
        }
        if(col != newCol){
          int sideTile = this.gfx.getTile(newCol, newRow);
          if(newCol - col > 0){
            // Tiles 20 and 26, and 40 with a platform layer, are walls: x stops one unit short of
            // the tile boundary, and blocked stops further x steps while y keeps moving.
            if(sideTile == 20 || sideTile == 26 || this.gfx.platformLayer >= 0 && sideTile == 40){
              newX = BattleStage.tileToFixed(col + 1) - 1 - xOffset();
              newCol = col;
              blocked = true;
              // On the non-scrolling path while attacking, a wall stores x, triggers the explosion
              // and returns 0 at once, skipping gravity.
              if(!scroll && this.gfx.attacking){
                this.x = newX;
                this.gfx.explode();
                return 0;
              }
            }
          } else if(sideTile == 20 || sideTile == 26 || this.gfx.platformLayer >= 0 && sideTile == 40){
            newX = BattleStage.tileToFixed(col) + 1 - xOffset();
            newCol = col;
            blocked = true;
            if(!scroll && this.gfx.attacking){
              this.x = newX;
              this.gfx.explode();
              return 0;
            }
          }
          // slope: climb to the first free tile above
          if(sideTile == 21 || sideTile == 27 || this.gfx.platformLayer >= 0 && sideTile == 41){
            // With a platform layer only an empty tile counts as headroom; without one, tiles 40
            // and 27 also do.
            if(this.gfx.platformLayer >= 0){
              for(int up = newRow - 1; up >= 0; up--){
                if(this.gfx.getTile(newCol, up) == 0){
                  newY = BattleStage.tileCoordToFixed(up + 1) - 1;
                  newRow = up;
                  break;
                }
              }
            } else{
              for(int up = newRow - 1; up >= 0; up--){
                int above;
                if((above = this.gfx.getTile(newCol, up)) == 0 || above == 40 || above == 27){
                  newY = BattleStage.tileCoordToFixed(up + 1) - 1;
                  newRow = up;
                  break;
                }
              }
            }
          }
        }
        col = newCol;
        row = newRow;
      }
      // While falling, the two rows below the feet are checked, with the same solid rule as above,
      // for ground to land on.
      if(this.velocityY > 0){
        boolean landed = false;
        for(int below = 1; below <= 2; below++){
          int tile = this.gfx.getTile(col, row + below);
          if(tile < 20){
            continue;
          }
          if(tile >= 40 && this.gfx.platformLayer < 0){
            continue;
          }
          this.velocityY = 0;
          newY = BattleStage.tileCoordToFixed(row + 1) - 1;
          // Landing resets the aim to neutral and stops a burst, unless the aim is locked.
          if(scroll && this.inAir){
            this.inAir = false;
            if(!this.isAimLocked()){
              this.requestState(2, true);
              this.burstShots = 0;
            }
          }
          landed = true;
          break;
        }
        if(!landed){
          // No ground and no platform this tick means the hero walked off an edge.
          if(scroll && this.groundState == -1){
            this.inAir = true;
            this.groundState = 1;
          }
        } else{
          this.touchedGround = true;
        }
      }
    } else{
      // The intro walk ignores tiles and gravity altogether.
      newX += dx;
    }
    int scrolled = 0;
    int scrollStep = 0;
    this.x = newX;
    this.y = newY;
    if(scroll){
      int screenX = this.x - this.cameraX();
      this.checkTutorialZones();
      if(dx > 0){
        if(this.autoWalk){
          // During the intro, motion past the scroll anchor moves the camera instead of the hero.
          if(screenX > this.gfx.scrollAnchorX){
            int over = screenX - this.gfx.scrollAnchorX;
            screenX = this.gfx.scrollAnchorX;
            scrolled = this.gfx.scroll(over);
          }
          // Arriving at introWalkEnd hands over control; in training mode, before the fire step,
          // only the fire keys in mask 16416 are allowed.
          if(screenX + this.cameraX() >= this.gfx.introWalkEnd){
            this.autoWalk = false;
            this.setControlEnabled(true);
            if(this.gfx.trainingMode && !this.gfx.isTutorialDone(2)){
              this.gfx.showHint(12, 2147473647);
              this.gfx.setTutorialDone(11);
              this.inputBlocked = true;
              this.allowOnlyKeys(16416L);
            }
          }
        } else if(this.exitingLevel){
          if(screenX >= FixedMath.fromInt(240) + ScreenMath.toFixedLong(32)){
            screenX = FixedMath.fromInt(240) + ScreenMath.toFixedLong(32);
            this.atEdge = true;
          }
        } else if(this.gfx.scrollMaxX < 0 || this.cameraX() < this.gfx.scrollMaxX){
          if(screenX > this.gfx.scrollAnchorX){
            int step;
            int limited;
            // The camera follows at most toFixedLong(4) per tick; a larger overshoot stays on
            // screen and is worked off over later ticks.
            if(screenX - this.gfx.scrollAnchorX > ScreenMath.toFixedLong(4)){
              step = ScreenMath.toFixedLong(4);
              limited = screenX - step;
            } else{
              step = screenX - this.gfx.scrollAnchorX;
              limited = this.gfx.scrollAnchorX;
            }
            screenX = limited;
            scrollStep = step;
            scrolled = this.gfx.scroll(step);
          }
        } else if(screenX > FixedMath.fromInt(240)){
          screenX = FixedMath.fromInt(240);
        }
      } else if(dx < 0){
        // Left scrolling only happens while the camera is right of scrollMinX and is limited so
        // the camera cannot go past it; otherwise the left screen edge holds the hero.
        if(this.gfx.scrollMinX >= 0 && this.cameraX() > this.gfx.scrollMinX){
          if(screenX < this.gfx.scrollAnchorX){
            scrolled = screenX - this.gfx.scrollAnchorX;
            int limited;
            if(this.cameraX() + scrolled < this.gfx.scrollMinX){
              scrolled = this.gfx.scrollMinX - this.cameraX();
              limited = this.gfx.scrollAnchorX - scrolled;
            } else{
              limited = this.gfx.scrollAnchorX;
            }
            screenX = limited;
          }
        } else if(screenX < 0){
          screenX = 0;
        }
      }
      // With no right limit (scrollMaxX negative), the catch-up is capped at maxStep. When over is
      // below maxStep, over % maxStep is over itself; for example maxStep 3 gives 3 for over 7 and
      // 2 for over 2.
      if(this.gfx.scrollMaxX < 0 && screenX > this.gfx.scrollAnchorX){
        int over = screenX - this.gfx.scrollAnchorX;
        int maxStep = ScreenMath.multiplyFixed(ScreenMath.scaleSpeed(49152), dt);
        scrolled = over / maxStep > 0 ? maxStep : over % maxStep;
        screenX -= scrolled - scrollStep;
      }
      // The world x is rebuilt from the clamped screen position, the camera and this tick's
      // scroll.
      this.x = screenX + this.cameraX() + scrolled;
    }
    if(!this.autoWalk){
      this.prevVelocityY = this.velocityY;
      // Gravity is added after the move and velocity is capped at the scaled 73728, so a long fall
      // reaches a fixed top speed.
      this.velocityY += ScreenMath.multiplyFixed(this.gfx.scaleGravity(12288), dt);
      if(this.velocityY > this.gfx.scaleVelocity(73728)){
        this.velocityY = this.gfx.scaleVelocity(73728);
      }
    }
    return scrolled;
  }

  /**
   * Training-mode zones by world x: 224–272 shows hint 1 until the jump step is done, 320–336 with
   * feet at or above pixel row 144 allows only key 8, and 464–480 allows only the grenade key. The
   * last two block input until their step completes.
   */
  private final void checkTutorialZones(){
    if(this.gfx.trainingMode && !this.gfx.isTutorialDone(3)
      && (this.gfx.isHintShown(-1) || this.gfx.isHintShown(1))){
      if(this.x >= FixedMath.fromInt(224) && this.x <= FixedMath.fromInt(272)){
        if(!this.gfx.isHintShown(1)){
          this.gfx.showHint(-1, 0);
          this.gfx.showHint(1, 2147473647);
        }
      } else if(this.gfx.isHintShown(1)){
        this.gfx.showHint(-1, 0);
      }
    }
    if(this.gfx.trainingMode && !this.gfx.isTutorialDone(7) && this.x >= FixedMath.fromInt(320) && this.x <= FixedMath.fromInt(336)
      && FixedMath.toInt(this.y) <= 144 && !this.inputBlocked){
      this.inputBlocked = true;
      this.gfx.showHint(-1, 0);
      this.gfx.showHint(2, 2147473647);
      this.gfx.refreshHint();
      this.allowOnlyKeys(8L);
    }
    if(this.gfx.trainingMode && !this.gfx.isTutorialDone(10) && this.x >= FixedMath.fromInt(464) && this.x <= FixedMath.fromInt(480)
      && !this.inputBlocked){
      this.inputBlocked = true;
      this.gfx.showHint(-1, 0);
      this.gfx.showHint(9, 2147473647);
      this.allowOnlyKeys(1L);
    }
  }

  /**
   * force lets a jump start in mid-air; the first lift-off from the ground also ends a crouch.
   */
  public final void startJump(boolean force, int velocity){
    if(!this.dead && (force || !this.inAir)){
      this.velocityY = velocity;
      this.prevVelocityY = this.velocityY;
      if(!this.inAir){
        this.inAir = true;
        this.crouching = false;
      }
      this.setAnim(2, false);
    }
  }

  /**
   * Crouching stops any burst and snaps the aim to neutral.
   */
  private final void crouch(){
    if(!this.crouching && !this.inAir){
      this.crouching = true;
      this.burstShots = 0;
      this.requestState(2, true);
      this.setAnim(4, false);
    }
  }

  /**
   * Ignored while dead, so no pose can replace the death animation.
   */
  private void setAnim(int pose, boolean loop){
    if(!this.dead){
      this.pose = pose;
      this.poseLoops = loop;
      this.applyAnim(pose, loop, false);
    }
  }

  /**
   * Picks an animation id from pose, aimState and whether slot 0 is selected. Idle with neutral
   * aim loops; any other aim or action plays a locked one-shot. For poses 1 to 3, lastAnimId gives
   * a range of candidates, and findFrame resumes at the frame that best matches the current one;
   * force advances that frame by one.
   */
  private void applyAnim(int anim, boolean loop, boolean force){
    int animId = -1;
    int lastAnimId = -1;
    boolean lockAnim = false;
    switch(anim){
      case 0:
        if(this.selectedSlot != 0){
          if((this.currentAction == -1) && ((this.aimState == 2) || (this.aimState == 0))){
            animId = (this.aimState == 2) ? 4 : 2;
          } else{
            loop = false;
            lockAnim = true;
            if(this.aimState == 0){
              animId = 12;
            }
            if(this.aimState == 1){
              animId = 13;
            }
            if(this.aimState == 2){
              animId = 14;
            }
            if(this.aimState == 3){
              animId = 15;
            }
            if(this.aimState == 4){
              animId = 16;
            }
            if(this.aimState == 5){
              animId = 5;
            }
            if(this.aimState == 6){
              animId = 18;
            }
          }
        } else{
          if((this.currentAction == -1) && ((this.aimState == 2) || (this.aimState == 0))){
            animId = (this.aimState == 0) ? 1 : 3;
          } else{
            loop = false;
            lockAnim = true;
            if(this.aimState == 0){
              animId = 7;
            }
            if(this.aimState == 1){
              animId = 8;
            }
            if(this.aimState == 2){
              animId = 9;
            }
            if(this.aimState == 3){
              animId = 10;
            }
            if(this.aimState == 4){
              animId = 11;
            }
            if(this.aimState == 5){
              animId = 6;
            }
            if(this.aimState == 6){
              animId = 17;
            }
          }
        }
        break;
      case 1:
        if(this.selectedSlot != 0){
          if((this.currentAction == -1) && ((this.aimState == 2) || (this.aimState == 0))){
            animId = 20;
          } else{
            loop = false;
            lockAnim = true;
            if(this.aimState == 0){
              animId = 29;
              lastAnimId = 31;
            }
            if(this.aimState == 1){
              animId = 32;
            }
            if(this.aimState == 2){
              animId = 37;
              lastAnimId = 39;
            }
            if(this.aimState == 3){
              animId = 33;
            }
            if(this.aimState == 4){
              animId = 40;
            }
            if(this.aimState == 5){
              animId = 50;
              lastAnimId = 52;
            }
            if(this.aimState == 6){
              animId = 44;
              lastAnimId = 46;
            }
          }
        } else{
          if((this.currentAction == -1) && ((this.aimState == 2) || (this.aimState == 0))){
            animId = 19;
          } else{
            loop = false;
            lockAnim = true;
            if(this.aimState == 0){
              animId = 21;
              lastAnimId = 23;
            }
            if(this.aimState == 1){
              animId = 24;
            }
            if(this.aimState == 2){
              animId = 34;
              lastAnimId = 36;
            }
            if(this.aimState == 3){
              animId = 25;
            }
            if(this.aimState == 4){
              animId = 26;
              lastAnimId = 28;
            }
            if(this.aimState == 5){
              animId = 47;
              lastAnimId = 49;
            }
            if(this.aimState == 6){
              animId = 41;
              lastAnimId = 43;
            }
          }
        }
        break;
      case 2:
      case 3:
        if(this.selectedSlot != 0){
          if((this.currentAction == -1) && (this.aimState == 2)){
            animId = 79;
          } else{
            loop = false;
            lockAnim = true;
            if(this.aimState == 0){
              animId = 68;
            }
            if(this.aimState == 1){
              animId = 69;
            }
            if(this.aimState == 2){
              animId = 70;
            }
            if(this.aimState == 3){
              animId = 71;
            }
            if(this.aimState == 4){
              animId = 72;
            }
            if(this.aimState == 5){
              animId = 75;
              lastAnimId = 76;
            }
            if(this.aimState == 6){
              animId = 77;
            }
          }
        } else{
          if((this.currentAction == -1) && (this.aimState == 2)){
            animId = 79;
          } else{
            loop = false;
            lockAnim = true;
            if(this.aimState == 0){
              animId = 63;
            }
            if(this.aimState == 1){
              animId = 64;
            }
            if(this.aimState == 2){
              animId = 65;
            }
            if(this.aimState == 3){
              animId = 66;
            }
            if(this.aimState == 4){
              animId = 67;
            }
            if(this.aimState == 5){
              animId = 73;
              lastAnimId = 74;
            }
            if(this.aimState == 6){
              animId = 78;
            }
          }
        }
        break;
      case 4:
        if(this.selectedSlot != 0){
          if((this.currentAction == -1) && (this.aimState == 2)){
            animId = 58;
          } else{
            loop = false;
            lockAnim = true;
            animId = this.aimState == 5 ? 54 : this.aimState == 6 ? 62 : this.busy ? 60 : 58;
          }
        } else{
          if((this.currentAction != -1) || (this.aimState != 2)){
            loop = false;
            lockAnim = true;
            if(this.aimState == 5){
              animId = 53;
            } else if(this.aimState == 6){
              animId = 61;
            } else if(this.busy){
              animId = 57;
            } else{
              animId = 55;
            }
          } else{
            animId = 55;
          }
        }
        break;
      case 5:
        animId = this.selectedSlot != 0 ? 59 : 56;
        break;
      default:
        break;
    }
    // A request for the animation already playing, or while a locked one plays, changes nothing.
    if((animId >= 0) && (animId != this.lastAnim) && !this.animLocked){
      this.lastAnim = animId;
      this.animLocked = lockAnim;
      if((anim != 1) && (anim != 2) && (anim != 3)){
        this.animator.startAnimation(animId, loop ? 1 : 0, 0, true);
      } else{
        int frame = this.findFrame(this.animator, animId, lastAnimId, force, this.markerIds, 0);
        // findFrame packs the animation in the upper 16 bits and the start frame in the lower 16.
        this.animator.startAnimation(frame >> 16, loop ? 1 : 0, frame & 0xffff, true);
      }
    }
  }

  // picks the animation (and frame) whose marker best matches the current pose
  public final int findFrame(AnimationPlayer anim, int firstAnim, int endAnim, boolean advance, short[] excludedMarkers, int markerNth){
    // Takes the candidate with the lowest match index from pickFrame, keeping the earlier
    // animation on a tie, and returns (anim << 16) | frame. Example: for range 29..31 with matches
    // 5 in 30 and 3 in 31, the result is 31<<16|3, or 31<<16|4 when advance is set. With no match,
    // or only the 65535 sentinel, it returns frame 0.
    int curFrame = anim.getFrame();
    int bestFrame;
    int bestAnim = firstAnim;
    if(endAnim != -1){
      bestFrame = 65535;
      for(int i = firstAnim; i <= endAnim; i++){
        int match;
        if((match = anim.getFrames().pickFrame(excludedMarkers, curFrame, i, this.pointA, 0, markerNth)) >= 0 && bestFrame > match){
          bestFrame = match;
          bestAnim = i;
        }
      }
    } else{
      bestFrame = anim.getFrames().pickFrame(excludedMarkers, curFrame, firstAnim, this.pointA, 0, markerNth);
    }
    if((bestFrame >= 0) && (bestFrame != 65535)){
      if(advance){
        bestFrame++;
      }
    } else{
      bestFrame = 0;
    }
    return (bestAnim << 16) | bestFrame;
  }

  /**
   * Ignored while dead, during the recovery period or in god mode. Reaching zero energy ends the
   * action, the burst and control before setting dead; the sound id is offset by modeIndex.
   */
  public final void hurt(int amount){
    if(!this.dead && this.recoveryTimer <= 0 && !this.gfx.godMode){
      this.reduceEnergy(amount);
      if(!this.hasEnergy()){
        this.setCurrentAction(-1);
        this.clearBurst();
        this.setControlEnabled(false);
        this.tickShotTimer();
        this.dead = true;
        this.gfx.playSound(27 + this.gfx.modeIndex);
      }
    }
  }

  private void clearAction(){
    this.currentAction = -1;
  }

  /**
   * A dead hero is always forced to -1. Any other action marks busy, and -1 clears busy and snaps
   * aim back to neutral.
   */
  private void setCurrentAction(int action){
    if(this.dead){
      action = -1;
    }
    this.currentAction = action;
    this.busy = true;
    if(this.currentAction == -1){
      this.busy = false;
      this.requestState(2, true);
    }
  }

  /**
   * When a one-shot ends, the lock and lastAnim are cleared so the current looping pose can
   * restart with force. The second unlock means that restart never stays locked. The end of death
   * animation 81 starts recovery mode 1, which leads to respawn.
   */
  private final boolean advanceAnimation(){
    boolean finished = this.animator.advanceFrame();
    if(finished){
      this.busy = false;
      this.lastAnim = -1;
      this.animLocked = false;
      if(this.poseLoops && !this.dead){
        this.applyAnim(this.pose, this.poseLoops, true);
      }
      this.animLocked = false;
      if(this.recoveryTimer <= 0 && this.animator.getAnimation() == 81){
        this.setRecoveryMode(1);
      }
      this.clearAction();
    }
    return finished;
  }

  private boolean meleeHit(boolean apply){
    // pointA is shared scratch, also filled by getShotAngle and spawnPendingShot; tick calls this
    // before spawnPendingShot, which refills it.
    int[] point = this.pointA;
    this.animator.getFrames().findInto(point, 11, 98);
    if(!this.facingRight){
      // Mirrors the hit box for a left-facing hero by negating its right edge.
      point[0] = -Rect.getRight(point);
    }
    point[0] += FixedMath.toInt(this.x + xOffset());
    point[1] += FixedMath.toInt(this.y);
    for(int i = 0; i < this.gfx.enemySlotCount; i++){
      Creature2 enemy;
      if((enemy = this.gfx.enemies[i]) != null && enemy.isActive() && enemy.indexes[55] != 1 && enemy.indexes[60] != 0
        && Rect.intersects(point, enemy.getBounds())){
        if(apply){
          // Damage and vibration happen only when apply is true; with false this is a pure range
          // test.
          enemy.performAction(this.getDamage(9), 2);
          if(this.isVibrationEnabled()) SoundManager.vibrate(500);
        }
        return true;
      }
    }
    // There are always four hazard slots, and only those with index 27 equal to 1 take melee
    // damage.
    for(int i = 0; i < 4; i++){
      if(this.gfx.hazards[i].isActive() && this.gfx.hazards[i].indexes[27] == 1
        && Rect.intersects(point, this.gfx.hazards[i].getScreenPos())){
        if(apply){
          this.gfx.hazards[i].applyDamage(this.getDamage(9), 500);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Cancels any burst first. A grenade with none left still plays the throw; with bombs it is
   * queued only while gfx.phase is below 2. For the gun, a melee-range target turns the shot into
   * melee; otherwise it shoots, and slot 1 also starts a six-count burst.
   */
  public final void fire(boolean grenade){
    this.burstShots = 0;
    if(!this.dead && this.aimState < 5){
      if(grenade){
        if(this.gfx.bombs <= 0){
          this.setCurrentAction(3);
          this.requestState(6, true);
          return;
        }
        if(this.gfx.phase < 2){
          this.setCurrentAction(3);
          this.requestState(6, true);
          this.pendingShot = 6;
        }
        return;
      }
      if(this.meleeHit(false)){
        this.requestState(5, true);
      }
      // requestState(5, true) just above sets aimState to 5 at once, so a melee target never gets
      // a shot.
      if(this.aimState == 5){
        this.burstShots = 0;
        this.setCurrentAction(2);
        return;
      }
      if(this.gfx.selectedSlot == 1){
        this.burstShots = 6;
      }
      this.shoot();
    }
  }

  /**
   * Always marks the shooting action so the animation plays, but queues a bullet only once the
   * cooldown has run out.
   */
  private void shoot(){
    this.setCurrentAction(0);
    if(this.shotCooldown < 0){
      this.pendingShot = this.gfx.selectedSlot;
    }
  }

  /**
   * Waits until the current frame has muzzle marker 97, so the bullet leaves at the drawn muzzle.
   * Slots 2, 3 and 4 refuse four angle windows; a refused shot stays pending and is retried next
   * tick. A full projectile pool still clears the queue, so that shot is lost.
   */
  private final void spawnPendingShot(){
    if(this.pendingShot >= 0 && this.animator.getFrames().findInto(this.pointA, this.animator.getFrame(), 97) != null){
      this.shotCooldown = ScreenMath.ticksToMillis(this.getAmmoCost());
      int shotX = this.x + FixedMath.fromInt(this.facingRight ? this.pointA[0] : -this.pointA[0]);
      int shotY = this.y + FixedMath.fromInt(this.pointA[1]);
      int angle = this.getShotAngle();
      boolean allowed = true;
      if(this.pendingShot == 4 || this.pendingShot == 2 || this.pendingShot == 3){
        // Brings negative angles into 0..25734, for example -7133 becomes 18602.
        angle = (angle + 25735) % 25735;
        if(1608 < angle && angle < 4824 || 14472 < angle && angle < 17688){
          allowed = false;
        } else if(8040 < angle && angle < 11256 || 20904 < angle && angle < 24120){
          allowed = false;
        }
      }
      if(allowed){
        if(this.spawnBullet(this.pendingShot, shotX, shotY, angle, this.gfx.getDamage(this.pendingShot)) >= 0){
          if(this.pendingShot == 6){
            this.phase++;
            this.bombs--;
          } else if(this.selectedSlot != 0 && this.selectedSlot != 5){
            this.slotAmmo[this.selectedSlot]--;
            if(this.slotAmmo[this.selectedSlot] <= 0){
              this.burstShots = 0;
              this.switchCount--;
              this.gfx.hudDirtyFlags = -1;
              this.cycleSlot(false);
            }
          }
        }
        this.pendingShot = -1;
      }
    }
  }

  public final int spawnBullet(int type, int shotX, int shotY, int angle, int damage){
    int bulletX = shotX + xOffset();
    // Takes the first free slot of the 30 projectiles; projectileCount only grows, holding the
    // highest slot used plus one, and -1 means the pool is full.
    for(int i = 0; i < 30; i++){
      if(!this.gfx.projectiles[i].isActive()){
        this.gfx.projectiles[i].spawn(type, bulletX, shotY, angle, damage);
        this.gfx.projectileCount = Math.max(this.gfx.projectileCount, i + 1);
        return i;
      }
    }
    return -1;
  }

  /**
   * Ignored while a melee or throw action is still playing. Leaving aim 5 or 6 always jumps
   * straight to the new state instead of stepping.
   */
  public final void requestState(int state, boolean immediate){
    if(this.busy && this.aimState >= 5){
      return;
    }
    this.nextAimState = state;
    if(immediate || this.aimState >= 5){
      this.setAimState(state);
    }
  }

  private void setAimState(int state){
    this.aimState = state;
    // Skips the animation refresh while the spawn animation (id 0) plays.
    if(this.animator.getAnimation() != 0 && !this.dead){
      this.applyAnim(this.pose, this.poseLoops, false);
    }
  }

  /**
   * 2 and 3 for aims 0 and 4, otherwise 1 for right and 0 for left.
   */
  public final int getDirCode(){
    if(this.aimState == 0){
      return 2;
    }
    if(this.aimState == 4){
      return 3;
    }
    if(this.facingRight){
      return 1;
    }
    return 0;
  }

  /**
   * Any mode other than 0 to 3 leaves the timer as it was.
   */
  public final void setRecoveryMode(int mode){
    this.recoveryMode = mode;
    switch(this.recoveryMode){
      case 0:
        this.recoveryTimer = 0;
        break;
      case 1:
        this.recoveryTimer = 12;
        break;
      case 2:
        this.recoveryTimer = 36;
        break;
      case 3:
        this.recoveryTimer = 16;
        break;
      default:
        return;
    }
  }

  /**
   * Counts the protection timer down once per tick. Mode 1 parks the timer at 1 and starts the
   * respawn countdown only the first time. Mode 2 gives control back on the tick the timer falls
   * to 30, six ticks after a respawn starts it at 36.
   */
  public final void tickRecovery(){
    if(this.isSpawning()){
      return;
    }
    if(this.recoveryTimer > 0){
      int prevTimer = this.recoveryTimer;
      this.recoveryTimer--;
      if(this.recoveryTimer <= 0){
        switch(this.recoveryMode){
          case 1:
            this.recoveryTimer = 1;
            if(this.respawnTimer == 0){
              this.respawnTimer = ScreenMath.ticksToMillis(12);
            }
            break;
          default:
            break;
        }
        return;
      }
      switch(this.recoveryMode){
        case 1:
          return;
        case 2:
          if(prevTimer > 30 && this.recoveryTimer <= 30){
            this.setControlEnabled(true);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Returns true instead of respawning when the finished flag is set, so the caller can end the
   * game.
   */
  public final boolean tickRespawn(int dt){
    if(this.respawnTimer > 0){
      this.respawnTimer -= ScreenMath.elapsedMillis(dt);
      if(this.respawnTimer <= 0){
        if(this.finished){
          return true;
        }
        this.respawn();
      }
    }
    return false;
  }

  /**
   * Angle from marker 96 to marker 97 of the current frame, or 0 if either is missing. It is
   * mirrored as 12867 - angle for a left-facing hero, and slot 1 adds random spread: for example
   * 25600 plus 300 wraps to 165.
   */
  private final int getShotAngle(){
    int angle = 0;
    boolean found = false;
    if(this.animator.getFrames().findInto(this.pointA, this.animator.getFrame(), 97) != null
      && this.animator.getFrames().findInto(this.pointB, this.animator.getFrame(), 96) != null){
      found = true;
    }
    if(found){
      angle = FixedMath.atan2(this.pointA[0] - this.pointB[0], this.pointA[1] - this.pointB[1]);
      if(!this.facingRight){
        angle = 12867 - angle;
      }
    }
    // spread for the rapid-fire weapon
    if(this.gfx.selectedSlot == 1){
      angle = (angle + MathUtil.randomUpTo(402) + 25735) % 25735;
    }
    return angle;
  }

  public final void refreshFrame(){
    // Same bounds as tick builds, but at the current position without a pending step.
    this.animator.getFrameRect(this.bounds, this.facingRight ? 0 : 2);
    this.bounds[0] += FixedMath.toInt(this.x + xOffset());
    this.bounds[1] += FixedMath.toInt(this.y);
  }

  /**
   * Animation 0 is the spawn animation; respawn starts it, and tick does nothing else until it
   * ends.
   */
  public final boolean isSpawning(){
    return this.animator.getAnimation() == 0;
  }

  /**
   * Restarts the level, refills bombs and energy, and stands the hero at the scroll anchor on
   * ground found one row higher (rowOffset -1). Mode 2 then returns control after six ticks.
   */
  private void respawn(){
    this.restartLevel();
    this.bombs = this.initialAmounts[6];
    this.restoreEnergy();
    this.facingRight = true;
    this.dead = false;
    this.deathAnimStarted = false;
    this.respawnTimer = 0;
    this.inAir = false;
    this.lastAnim = -1;
    this.animLocked = false;
    this.poseLoops = false;
    this.pose = 0;
    this.animator.playAnimation(0);
    this.setCurrentAction(-1);
    this.x = this.gfx.scrollAnchorX + this.cameraX();
    this.y = this.findGroundY(this.x, -1);
    this.setRecoveryMode(2);
  }

  /**
   * Scans the column upward from the bottom row, mapHeight * 4 - 1, down to row 1, and returns the
   * feet y on the first solid tile with a free tile above, shifted by rowOffset rows. Without a
   * platform layer, tiles 40 and 41 count as free. It returns 0 when the column has no such tile.
   */
  public final int findGroundY(int x, int rowOffset){
    int col = BattleStage.toTileIndex(x);
    if(this.gfx.platformLayer >= 0){
      for(int row = this.gfx.mapHeight * 4 - 1; row > 0; row--){
        int tile = this.gfx.getTile(col, row);
        if((tile == 26 || tile == 27 || tile == 20 || tile == 21 || tile == 40 || tile == 41)
          && 0 == this.gfx.getTile(col, row - 1)){
          return BattleStage.tileCoordToFixed(row + rowOffset) - 1;
        }
      }
    } else{
      for(int row = this.gfx.mapHeight * 4 - 1; row > 0; row--){
        int tile = this.gfx.getTile(col, row);
        int above;
        if((tile == 26 || tile == 27 || tile == 20 || tile == 21)
          && ((above = this.gfx.getTile(col, row - 1)) == 0 || above == 40 || above == 41)){
          return BattleStage.tileCoordToFixed(row + rowOffset) - 1;
        }
      }
    }
    return 0;
  }

  public final void clearBurst(){
    this.burstShots = 0;
  }

  /**
   * Turns right with a small hop, gives control back and starts the 16-tick protection of mode 3.
   */
  public final void bounceBack(){
    this.facingRight = true;
    this.burstShots = 0;
    this.touchedGround = false;
    this.startJump(false, ScreenMath.scaleSpeed(-40960));
    this.setControlEnabled(true);
    this.setRecoveryMode(3);
  }

  public final boolean isAimLocked(){
    return this.aimLock == 1;
  }

  public final void setAimLocked(boolean locked){
    this.aimLock = locked ? 1 : 0;
    // -1 sets every HUD dirty bit so all of it redraws.
    this.gfx.hudDirtyFlags = -1;
  }

  // hit rectangle of the hero on foot (the same array as bounds)
  public int[] frameBuf;
  /**
   * Scratch rectangles for marker lookups; meleeHit, getShotAngle, findFrame and spawnPendingShot
   * all overwrite pointA, so its contents last only until the next such call.
   */
  public int[] pointA = Rect.create();
  public int[] pointB = Rect.create();
  public boolean godMode;
  public int aimLock;
  private boolean powerUp;

  // true while the hero rides the Metal Slug vehicle (Player3)
  public final boolean isPowerUp(){
    return this.powerUp;
  }

  public final void setPowerUp(boolean powerUp){
    this.powerUp = powerUp;
  }

  // world position of the player the enemies aim at: the vehicle while riding it
  public final int absX(){
    // The cast requires that setPowerUp(true) is only used on a Player3; any other object would
    // throw ClassCastException here.
    if(this.isPowerUp()){
      return ((Player3)this).posX;
    }
    return this.getX();
  }

  public final int absY(){
    if(this.isPowerUp()){
      return ((Player3)this).posY;
    }
    return this.getY();
  }

  public final void setBusy(boolean busy){
    this.busy = busy;
  }
}
