package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ModeController extends PlayerState
{
  public AnimationPlayer[] frameSets;
  public AnimationPlayer frameSet;
  public TileSet primarySprite;
  public TileSet secondarySprite;
  private int mode;
  public int stateId;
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
  public int frameCount2;
  public int lastValue;
  public int velocityX;
  public int velocityY;
  public int animTick;
  public int flagL;
  public int stamina;
  public int spawnX;
  public int spawnY;
  public int cooldown;
  public int targetX;
  public int targetY;
  public int rank;
  public int frameIndex;
  public int elapsed2;
  public int hitCount;
  public int comboCount2;
  public int idleTicks;
  public int score2;
  
  public final boolean pollState(int[] rect)
  {
    if (this.mode == -1) {
      return false;
    }
    if (this.mode == 0) {
      return ((Enemy)renderer).handleCollision(rect);
    }
    if (this.mode == 1) {
      return ((Monster3)renderer).hitTestBox(rect);
    }
    if (this.mode == 2) {
      return ((Monster2)renderer).checkBoxHit(rect);
    }
    if (this.mode == 3) {
      return ScoreBoss.canPass();
    }
    return false;
  }
  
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
      ((Enemy)renderer).render(g);
    } else if (this.mode == 1) {
      ((Monster3)renderer).render2(g);
    } else if (this.mode == 2) {
      ((Monster2)renderer).paint2(g);
    } else if (this.mode == 3) {
      ((ScoreBoss)renderer).drawSprites(g);
    }
  }
  
  public final void dispatchKey(int keyCode)
  {
    if (this.mode == -1) {
      return;
    }
    if (this.mode == 0) {
      ((Enemy)renderer).tick(keyCode);
    } else if (this.mode == 1) {
      ((Monster3)renderer).update2(keyCode);
    } else if (this.mode == 2) {
      ((Monster2)renderer).updateMonster(keyCode);
    } else if (this.mode == 3) {
      ((ScoreBoss)renderer).updateAll(keyCode);
    }
  }
  
  public final void lock()
  {
    setState(2, 1);
  }
  
  public final void setState(int newState, int drawMode)
  {
    this.stateId = newState;
    switch (this.stateId)
    {
    case 2: 
      this.locked = true;
      ((BattleStage)renderer).triggerBlast(renderer.getFrameDelay());
      if (((Hero)renderer).isPowerUp())
      {
        if (!((Player3)renderer).finishing) {
          ((PlayerState)renderer).flagged = true;
        }
        ((Player3)renderer).actionQueued = true;
      }
      ((Hero)renderer).setBusy(false);
    case 0: 
    case 1: 
      this.drawMode = drawMode;
      break;
    case 3: 
      this.drawMode = drawMode;
      if (((BattleStage)renderer).mode2 == 1)
      {
        if (!((Hero)renderer).falling)
        {
          ((Hero)renderer).falling = true;
          ((StageScreen)renderer).playSound(7);
          ((StageScreen)renderer).showText(DialogHelper.getText(131250), true);
        }
      }
      else {
        ((Hero)renderer).atEdge = true;
      }
      break;
    }
  }
  
  public final void setScrollOffset(int x, int y)
  {
    this.scrollX = FixedMath.fromInt(x);
    this.scrollY = FixedMath.fromInt(y);
  }
  
  public final void tickMode()
  {
    this.buffer = Rect.create();
    if (this.mode == 0) {
      ((Enemy)renderer).resetState();
    }
    if (this.mode == 1) {
      ((Monster3)renderer).reset2();
    }
    if (this.mode == 2) {
      ((Monster2)renderer).resetState2();
    }
    if (this.mode == 3) {
      ((ScoreBoss)renderer).enterIdle();
    }
  }
  
  public final void setMode(int newMode)
  {
    this.locked = false;
    this.waitTicks = 0;
    this.mode = newMode;
    if (this.mode != -1)
    {
      this.frameSet = new AnimationPlayer(((StageScreen)renderer).sprites2[33], 0, true);
      
      this.secondarySprite = ((StageScreen)renderer).sprites2[33];
      this.primarySprite = ((StageScreen)renderer).sprites2[29];
      if (this.mode == 0) {
        ((Enemy)renderer).spawn();
      }
      if (this.mode == 1) {
        ((Monster3)renderer).spawn2();
      }
      if (this.mode == 2) {
        ((Monster2)renderer).initMonster();
      }
      if (this.mode == 3) {
        ((ScoreBoss)renderer).initialize2();
      }
      this.progressMax = ((PlayerState)renderer).getStepSize(this.mode);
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
  
  public final boolean processEvent(GameCharacter stoneRef, int collisionResult)
  {
    if (this.mode == -1) {
      return false;
    }
    if (this.mode == 0) {
      return ((Enemy)renderer).handleTouch(stoneRef, collisionResult);
    }
    if (this.mode == 1) {
      return ((Monster3)renderer).checkHeroHit(stoneRef, collisionResult);
    }
    if (this.mode == 2) {
      return ((Monster2)renderer).tryHitPlayer(stoneRef, collisionResult);
    }
    if (this.mode == 3) {
      return ((ScoreBoss)renderer).tryHit(stoneRef, collisionResult);
    }
    return false;
  }
  
  public final boolean sendCommand(int command, GameCharacter holder)
  {
    if ((((Hero)renderer).dead) || (this.locked)) {
      return false;
    }
    if ((holder != null) && ((holder.getType() == 3) || (holder.getType() == 4) || (holder.getType() == 6) || (holder.getType() == 7))) {
      if (!holder.toggleFlag(63, false)) {
        return false;
      }
    }
    if (this.mode == 0)
    {
      ((Enemy)renderer).takeDamage(command);
      return true;
    }
    if (this.mode == 1)
    {
      ((Monster3)renderer).takeDamage2(command);
      return true;
    }
    if (this.mode == 2)
    {
      ((Monster2)renderer).takeDamage3(command);
      return true;
    }
    if (this.mode == 3)
    {
      ((ScoreBoss)renderer).updateProgress(command);
      return true;
    }
    return true;
  }
  
  public final void renderOverlay(Graphics g)
  {
    if (this.mode == 3) {
      ((ScoreBoss)renderer).drawEffects(g);
    }
  }
  
  public final void applyToAll(int targetFlags)
  {
    for (int i = 0; i < ((BattleStage)renderer).towerCount; i++) {
      if ((((BattleStage)renderer).towers[i] != null) && (((BattleStage)renderer).towers[i].isActive())) {
        ((BattleStage)renderer).towers[i].applyDamage(128000, targetFlags);
      }
    }
  }
}
