/*
 * Routes boss behaviour through the mode field, where -1 means no boss and 0 to 3 each send hit
 * tests, updates, drawing, shots, damage and resets to their own method on the GameScreen this
 * object must be. setMode must run first: it loads the frame set and sprites from sprite sheets 33
 * and 29, runs that mode's setup, fills progress to progressMax and enters state 1. For -1 it
 * enters state 0 with drawing off instead. setState and lock move the fight between states, and
 * state 2 blocks further damage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ModeController extends PlayerState
{
  public AnimationPlayer[] frameSets;
  public AnimationPlayer frameSet;
  public TileSet primarySprite;
  public TileSet secondarySprite;
  /**
   * Every dispatcher except damageBoss does nothing or returns false for -1 and for values above
   * 3.
   */
  private int mode;
  public int stateId;
  /**
   * 0 makes renderMode draw nothing whatever the mode; only setState writes it.
   */
  public int drawMode;
  public int progress;
  public int progressMax;
  // width of the boss the hero aims at (Hero.findTarget), the 64-pixel body box of Enemy.handleCollision
  public int bossWidth = FixedMath.fromInt(64);
  // the single game object (the same as gfx)
  public final GameScreen renderer = (GameScreen) this;
  public boolean triggered;
  public int scrollX;
  public int scrollY;
  public boolean locked;
  public boolean enabled;
  public int waitTicks;
  public int pendingCount;
  public int lastInput;
  public int lastDamage;
  public int[] buffer;
  public int shotCount;
  public int stateTimer;
  public int velocityX;
  public int attackMode;
  public int shotsFired;
  public int flagL;
  public int blinkCounter;
  public int spawnX;
  public int spawnY;
  public int bossState;
  public int targetX;
  public int targetY;
  public int rank;
  public int frameIndex;
  public int elapsed2;
  public int attackTimer;
  public int attackInterval;
  public int idleTicks;
  public int score2;
  
  public final boolean hitTestBoss(int[] rect)
  {
    if (this.mode == -1) {
      return false;
    }
    if (this.mode == 0) {
      return renderer.handleCollision(rect);
    }
    if (this.mode == 1) {
      return renderer.hitTestBox(rect);
    }
    if (this.mode == 2) {
      return renderer.checkBoxHit(rect);
    }
    if (this.mode == 3) {
      return ScoreBoss.canPass();
    }
    return false;
  }
  
  /**
   * Scales progress against progressMax in eighths, so 30 of 60 gives 4; progressMax must be
   * non-zero, and setMode(-1) sets it to 0.
   */
  public final int getProgress()
  {
    return this.progress * 8 / this.progressMax;
  }
  
  public final void renderMode(Graphics g)
  {
    if (this.drawMode == 0) {
      return;
    }
    if (this.mode == 0) {
      renderer.render(g);
    } else if (this.mode == 1) {
      renderer.render2(g);
    } else if (this.mode == 2) {
      renderer.paint2(g);
    } else if (this.mode == 3) {
      renderer.drawSprites(g);
    }
  }
  
  public final void updateBoss(int delta)
  {
    if (this.mode == -1) {
      return;
    }
    if (this.mode == 0) {
      renderer.tick(delta);
    } else if (this.mode == 1) {
      renderer.update2(delta);
    } else if (this.mode == 2) {
      renderer.updateMonster(delta);
    } else if (this.mode == 3) {
      renderer.updateAll(delta);
    }
  }
  
  public final void lock()
  {
    setState(2, 1);
  }
  
  /**
   * State 2 blocks damage, triggers a blast with the frame delay, queues an action during a
   * power-up and clears busy, then deliberately falls through to store drawMode as states 0 and 1
   * do. State 3 plays the exit sound and text once, guarded by exitingLevel, when mode2 is 1, and
   * otherwise sets atEdge. Other ids only record stateId.
   */
  public final void setState(int newState, int drawMode)
  {
    this.stateId = newState;
    switch (this.stateId)
    {
    case 2: 
      this.locked = true;
      renderer.triggerBlast(renderer.getFrameDelay());
      if (renderer.isPowerUp())
      {
        if (!renderer.finishing) {
          renderer.flagged = true;
        }
        renderer.actionQueued = true;
      }
      renderer.setBusy(false);
    case 0: 
    case 1: 
      this.drawMode = drawMode;
      break;
    case 3: 
      this.drawMode = drawMode;
      if (renderer.mode2 == 1)
      {
        if (!renderer.exitingLevel)
        {
          renderer.exitingLevel = true;
          renderer.playSound(7);
          renderer.showText(DialogHelper.getText(131250), true);
        }
      }
      else {
        renderer.atEdge = true;
      }
      break;
    }
  }
  
  public final void setScrollOffset(int x, int y)
  {
    this.scrollX = FixedMath.fromInt(x);
    this.scrollY = FixedMath.fromInt(y);
  }
  
  public final void resetBoss()
  {
    // Mode -1 gets only the new buffer.
    this.buffer = Rect.create();
    if (this.mode == 0) {
      renderer.resetState();
    }
    if (this.mode == 1) {
      renderer.reset2();
    }
    if (this.mode == 2) {
      renderer.resetState2();
    }
    if (this.mode == 3) {
      renderer.enterIdle();
    }
  }
  
  public final void setMode(int newMode)
  {
    // Cleared first so a lock from the previous boss does not block damage to the new one.
    this.locked = false;
    this.waitTicks = 0;
    this.mode = newMode;
    if (this.mode != -1)
    {
      this.frameSet = new AnimationPlayer(renderer.spriteSheets[33], 0, true);
      
      this.secondarySprite = renderer.spriteSheets[33];
      this.primarySprite = renderer.spriteSheets[29];
      if (this.mode == 0) {
        renderer.spawn();
      }
      if (this.mode == 1) {
        renderer.spawn2();
      }
      if (this.mode == 2) {
        renderer.initMonster();
      }
      if (this.mode == 3) {
        renderer.initialize2();
      }
      // Comes from the mode's step size; progress is then set equal to it, so a new boss starts at
      // the full value.
      this.progressMax = renderer.getStepSize(this.mode);
      setState(1, 1);
    }
    else
    {
      this.progressMax = 0;
      setState(0, 0);
    }
    this.progress = this.progressMax;
    this.idleTicks = 0;
    this.buffer = Rect.create();
  }
  
  public final boolean processEvent(GameCharacter bullet, int collisionResult)
  {
    if (this.mode == -1) {
      return false;
    }
    if (this.mode == 0) {
      return renderer.takeShot(bullet, collisionResult);
    }
    if (this.mode == 1) {
      return renderer.takeShot2(bullet, collisionResult);
    }
    if (this.mode == 2) {
      return renderer.takeShot3(bullet, collisionResult);
    }
    if (this.mode == 3) {
      return renderer.tryHit(bullet, collisionResult);
    }
    return false;
  }
  
  public final boolean damageBoss(int damage, GameCharacter source)
  {
    // A null source skips the toggleFlag test, while sources of type 3, 4, 6 or 7 count only when
    // it returns true. Mode -1 and unknown modes still return true without applying damage.
    if ((renderer.dead) || (this.locked)) {
      return false;
    }
    if ((source != null) && ((source.getType() == 3) || (source.getType() == 4) || (source.getType() == 6) || (source.getType() == 7))) {
      if (!source.toggleFlag(63, false)) {
        return false;
      }
    }
    if (this.mode == 0)
    {
      renderer.takeDamage(damage);
      return true;
    }
    if (this.mode == 1)
    {
      renderer.takeDamage2(damage);
      return true;
    }
    if (this.mode == 2)
    {
      renderer.takeDamage3(damage);
      return true;
    }
    if (this.mode == 3)
    {
      renderer.updateProgress(damage);
      return true;
    }
    return true;
  }
  
  public final void renderOverlay(Graphics g)
  {
    if (this.mode == 3) {
      renderer.drawEffects(g);
    }
  }
  
  public final void applyToAll(int targetFlags)
  {
    // Visits only slots below enemySlotCount, skipping empty and inactive ones.
    for (int i = 0; i < renderer.enemySlotCount; i++) {
      if ((renderer.enemies[i] != null) && (renderer.enemies[i].isActive())) {
        renderer.enemies[i].performAction(128000, targetFlags);
      }
    }
  }
}
