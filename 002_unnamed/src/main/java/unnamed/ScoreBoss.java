/*
 * Implements a multi-layer enemy drawn from seven AnimationPlayer layers over secondarySprite,
 * driven once per frame by updateAll. initialize2 must run first, because it creates the layers
 * every other method reads. updateAll feeds a scripted intro or stage-transition sequence
 * (updateScript), a state machine whose attack state picks patterns from transitionTable through
 * setState4 and runs them in updateSequence, and a separate weak-spot cycle kept in subState.
 * tryHit and updateProgress handle incoming damage, the switch to the second stage and the final
 * defeat. drawSprites and drawEffects render the layers, the beam and the defeat flash.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScoreBoss extends Monster2
{
  /**
   * 1 runs the intro script, 2 runs the stage-transition script (set by setState4(3, ...)), and 0
   * means no script, so the attack cycle runs alone.
   */
  private int scriptMode;
  /**
   * Step within the current script; in mode 1 the steps run in the order 0, 1, 2, 3, 4, 8, 5, 6,
   * 7, 9 because case 4 jumps to 8 and case 8 jumps back to 5.
   */
  public int scriptStep;
  /**
   * 0 for the first stage and 1 after the first depletion; it selects the first index of
   * transitionTable, so it must stay 0 or 1, and a value of 1 also enables spawnBurst.
   */
  private int bossPhase;
  /**
   * Fixed-point diameter of the white circle drawn by drawEffects during state 4; it grows only
   * while elapsed2 is below 5 and is capped in updateAll.
   */
  private int pulse;
  /**
   * Counted down by one per updateAll call, not by delta, once the defeat countdown in state 4 has
   * finished; reaching 0 calls setState(3, 1).
   */
  private int idleTimer2;
  /**
   * Ramp for the beam attack, stepped by 2048 per update, so it reaches 32768 after 16 updates;
   * its integer part offsets the beam sprite entries 38+ and 47+ in drawSprites.
   */
  private int animTick2;
  /**
   * Weak-spot cycle: -1 off, 0 waiting, 1 open and hittable in tryHit, 2 firing a ring, 3 closing.
   */
  public int subState;
  public int subTimer;
  /**
   * Hit points of the weak spot; setSubState2 resets them to 768 on entering states -1 and 0, and
   * tryHit resets them to 768 when they run out.
   */
  public int health;
  /**
   * Created by tryHit for some target types; updateAll collides it with area 65 while layer 2
   * shows frame 17, and drops the reference once it is no longer active.
   */
  public ParticleSystem effect;
  /**
   * True while progress refills after the first stage; while set, updateProgress ignores damage
   * and the depletion check.
   */
  public boolean refilling;
  /**
   * Millisecond countdown between spawnBurst calls during bossPhase 1.
   */
  public int spawnTimer;
  // Attack patterns per stage; each row ends with -1, a 4 picks a random attack.
  public final short[][][] transitionTable = {
      { { 0, 3, -1 }, { 1, 3, -1 }, { 0, -1 }, { 1, -1 }, { 1, 1, 3, -1 } },
      { { 0, 3, -1 }, { 1, 3, -1 }, { 2, 3, -1 }, { 1, 2, 3, -1 }, { 4, 3, 4, -1 } }
  };

  /**
   * Resets idleTimer and enters state 0, giving the intro script a 50-tick wait before its first
   * animation.
   */
  public final void enterIdle()
  {
    idleTimer = 0;
    setState4(0, 50);
  }

  public final void initialize2()
  {
    scrollX = 0;
    scrollY = 0;

    // Layers 0–3 are switched by the script and attack code; layers 4–6 are held on single
    // animations 23, 24 and 22 below.
    frameSets = new AnimationPlayer[7];
    frameSets[0] = new AnimationPlayer(secondarySprite, 0, true);
    frameSets[1] = new AnimationPlayer(secondarySprite, 6, true);
    frameSets[2] = new AnimationPlayer(secondarySprite, 14, true);
    frameSets[3] = new AnimationPlayer(secondarySprite, 19, true);
    frameSets[4] = new AnimationPlayer(secondarySprite, 23, true);
    frameSets[5] = new AnimationPlayer(secondarySprite, 24, true);
    frameSets[6] = new AnimationPlayer(secondarySprite, 22, true);

    frameSets[4].startAnimation(23, 1, 0, true);
    frameSets[5].startAnimation(24, 1, 0, true);
    frameSets[6].startAnimation(22, 1, 0, true);

    // Takes the rect of frame 0 of layer 2 so that its centre, converted to fixed-point and offset
    // by the scroll position, can be stored.
    frameSets[2].getFrameRect(hitBox, 0);

    pendingCount = scrollX + FixedMath.fromInt(Rect.centerX(hitBox));
    lastInput = scrollY + FixedMath.fromInt(Rect.centerY(hitBox));
    lastDamage = 0;

    bossPhase = 0;
    animTick2 = 0;
    pulse = 0;

    scriptStep = 0;
    // Mode 1 makes updateScript play the intro before any attack.
    scriptMode = 1;

    // targetY is the transitionTable row and velocityX the column; -1 forces setState4 to pick a
    // random row on the first attack.
    targetY = -1;
    velocityX = 0;
    idleTimer2 = 12;

    // With state -1, updateAll returns at once until enterIdle or updateProgress moves the state
    // on.
    setState4(-1, 0);

    setSubState2(-1);
    refilling = false;
    spawnTimer = 0;
  }

  /**
   * Tests the target against the enemy's hit areas in a fixed order and stops at the first
   * overlap, returning true. The order is: the weak spot (area 64 on layer 3, only in subState 1),
   * areas 59–63 on layer 0 for full damage, area 65 on layer 2 for half damage, then areas 66 and
   * 67 for 1.5x damage. For example, damage 10 gives 5 and 15. Knockback is half of
   * target.indexes[26] and [16], negated. A bonus score is added only when damageBoss returns true
   * and target.indexes[29] is 0.
   */
  public final boolean tryHit(GameCharacter target, int dt)
  {
    int damage = target.getDamage();
    int thrustX = -(target.indexes[26] / 2);
    int thrustY = -(target.indexes[16] / 2);

    if (subState == 1)
    {
      int frame = frameSets[3].getFrame();

      if (secondarySprite.findInto(hitBox, frame, 64) != null)
      {
        if (Rect.intersects(hitBox, target.getBounds()))
        {
          target.handleAction(true, 4, thrustX, thrustY, dt);

          // The weak spot has its own pool: with damage 100, the 8th hit takes 768 to -32, which
          // resets the pool and forces the closing state 3.
          health -= damage;
          if (health <= 0)
          {
            gfx.emitSpread(2, ScreenMath.toFixed(87), ScreenMath.toFixed(55), ScreenMath.toFixed(59), ScreenMath.toFixed(58), 5);
            health = 768;
            setSubState2(3);
          }
          return true;
        }
      }
    }

    // Every area 59 to 63 is tried against the same layer-0 frame; the first one found that
    // overlaps wins.
    for (int row = 59; row <= 63; row++)
    {
      int frame = frameSets[0].getFrame();

      if (secondarySprite.findInto(hitBox, frame, row) != null)
      {
        if (Rect.intersects(hitBox, target.getBounds()))
        {
          target.handleAction(true, 4, thrustX, thrustY, dt);

          if ((damageBoss(damage, target)) && (target.indexes[29] == 0))
            gfx.addBonusScore(200, target.getType());
          return true;
        }
      }
    }

    int frame = frameSets[2].getFrame();

    if (secondarySprite.findInto(hitBox, frame, 65) != null)
    {
      if (Rect.intersects(hitBox, target.getBounds()))
      {
        target.handleAction(true, 4, thrustX, thrustY, dt);

        if ((damageBoss(damage / 2, target)) && (target.indexes[29] == 0))
          gfx.addBonusScore(100, target.getType());
        return true;
      }
    }

    // Both area 66 and area 67 must exist on the frame, and a hit on either counts.
    if (secondarySprite.findInto(hitBox, frame, 66) != null)
    {
      if (secondarySprite.findInto(tempBox, frame, 67) != null)
      {
        if (Rect.intersects(hitBox, target.getBounds()) || Rect.intersects(tempBox, target.getBounds()))
        {
          // Target types 6, 7 and 2 also start a particle effect; hitBox is reloaded with area 68
          // first, so the effect is anchored at that area's corner rather than area 66.
          if ((target.getType() == 6) || (target.getType() == 7) || (target.getType() == 2))
          {
            secondarySprite.findInto(hitBox, frame, 68);

            int maxSize = ScreenMath.toFixed(122880);
            int growth = ScreenMath.toFixed(12288);
            int[] palette = {-2145334176, -2144284592, -2130730432};
            int spreadX = ScreenMath.toFixed(-65536);
            int spreadY = ScreenMath.toFixed(-32768);

            effect = new ParticleSystem(ParticleSystem.MODE_CONTINUOUS_BAND, 40, 40, FixedMath.fromInt(hitBox[0]), FixedMath.fromInt(hitBox[1]), palette, -2145345456, false, 20, growth, maxSize, spreadX, spreadY);
            effect.setHold(0);
          }
          // Unlike the other branches, this one passes false as the first handleAction argument.
          target.handleAction(false, 4, thrustX, thrustY, dt);

          if ((damageBoss(3 * damage / 2, target)) && (target.indexes[29] == 0))
            gfx.addBonusScore(300, target.getType());
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Subtracts damage from progress unless refilling. The first time progress falls below 90% of
   * progressMax during the intro (below 900 of 1000, for example), the intro is cut short and the
   * attack cycle starts. At zero in stage 0, progressMax is replaced, progress refills in
   * updateAll and the transition script begins. At zero in stage 1, the defeat state 4 is entered.
   * Otherwise flagL is raised as getProgress() falls, which shortens attack intervals and widens
   * rings.
   */
  public final void updateProgress(int delta) {
    if ((scriptMode == 1) && (progress < 9 * progressMax / 10)) {
      scriptStep = 0;
      scriptMode = 0;
      setState4(1, 8);
    }
    if (!refilling) {
      progress -= delta;
    }
    // setSubState2(-1) and startAttack(-1) cancel the weak-spot cycle and any running attack
    // before either outcome.
    if ((progress <= 0) && (!refilling)) {
      setSubState2(-1);
      startAttack(-1);
      if (bossPhase == 0) {
        // First defeat: refill and move on to the second stage.
        emitDebris(18, 5);
        progressMax = gfx.getStepSize(3);
        refilling = true;
        flagL = 0;
        playAnimation2(0, 1);
        playAnimation2(1, 7);
        playAnimation2(2, 14);
        playAnimation2(3, 20);
        // State 3 sets scriptMode 2 with a 24-tick wait; targetY -1 and velocityX 0 restart the
        // pattern walk in the new table stage.
        setState4(3, 24);
        bossPhase = 1;
        targetY = -1;
        velocityX = 0;
        return;
      }
      progress = 0;
      flagL = 4;
      playAnimation2(0, 3);
      playAnimation2(1, 5);
      playAnimation2(2, 14);
      playAnimation2(3, 20);
      // setState4(4, 0) runs before lock(); setState4 ignores every state but 4 while locked is
      // set, and advanceAnimationsFrames stops while it is set.
      setState4(4, 0);
      lock();
      return;
    }
    // Debris bursts only when flagL first changes to 2 or 3; the checks on flagL stop a repeat on
    // every call.
    if (getProgress() <= 2) {
      if (flagL != 3) {
        flagL = 3;
        emitDebris(9, 5);
      }
    } else if (getProgress() <= 4) {
      if (flagL != 2) {
        flagL = 2;
        emitDebris(9, 5);
      }
    } else if ((getProgress() <= 6) && 
      (flagL != 1)) {
      flagL = 1;
    }
  }

  public static boolean canPass()
  {
    return false;
  }

  /**
   * Fires four emitSpread bursts at fixed sprite-space points converted by ScreenMath.toFixed.
   */
  private final void emitDebris(int flags, int frameRange) {
    gfx.emitSpread(flags, ScreenMath.toFixed(246), ScreenMath.toFixed(95), ScreenMath.toFixed(82), ScreenMath.toFixed(106), frameRange);

    gfx.emitSpread(flags, ScreenMath.toFixed(188), ScreenMath.toFixed(185), ScreenMath.toFixed(197), ScreenMath.toFixed(75), frameRange);

    gfx.emitSpread(flags, ScreenMath.toFixed(72), ScreenMath.toFixed(41), ScreenMath.toFixed(131), ScreenMath.toFixed(76), frameRange);

    gfx.emitSpread(flags, ScreenMath.toFixed(35), ScreenMath.toFixed(146), ScreenMath.toFixed(73), ScreenMath.toFixed(95), frameRange);
  }

  /**
   * Runs only while area 58 exists on frame 16. It checks the player through frameBuf, or through
   * vehicleBounds and vehicleRect when gfx.isPowerUp() is true, and checks every enemy slot.
   * updateSequence calls it only during the early part of the beam firing phase.
   */
  private final void applyBeamDamage()
  {
    if (secondarySprite.findInto(hitBox, 16, 58) != null)
    {
      if (!gfx.isPowerUp())
      {
        if (sweepCollision(gfx.frameBuf))
        {
          gfx.hurt(getRange(39 + difficulty));
        }
      }
      else
      {
        if ((sweepCollision(gfx.vehicleBounds)) || (sweepCollision(gfx.vehicleRect)))
        {
          gfx.hitVehicle();
        }
      }
      for (int i = 0; i < gfx.enemySlotCount; i++)
      {
        if (sweepCollision(gfx.enemies[i].getBounds()))
        {
          gfx.enemies[i].performAction(128000, 3);
        }
      }
    }
  }

  // Walks the beam segment frame leftwards from its origin and tests each segment against rect.
  private boolean sweepCollision(int[] rect)
  {
    // The beam starts at area 58 of frame 16 in world coordinates.
    if (secondarySprite.findInto(hitBox, 16, 58) != null)
    {
      int sweepX = hitBox[0] + FixedMath.toInt(scrollX);
      int sweepY = hitBox[1] + FixedMath.toInt(scrollY);

      while (sweepX > 0)
      {
        // Entry 38 is reloaded each pass because tempBox's position was shifted on the previous
        // pass; its width and height stay unchanged and give the step.
        secondarySprite.getEntry(38, tempBox);

        tempBox[0] += sweepX;
        tempBox[1] += sweepY;

        if (Rect.intersects(tempBox, rect))
        {
          return true;
        }

        // Each segment steps left by its width and down by its height until x reaches 0 or less,
        // matching the segments drawSprites paints.
        sweepX -= tempBox[2];
        sweepY += tempBox[3];
      }
    }

    return false;
  }

  /**
   * Paints all seven layers at the enemy position; only x is shifted by the camera.
   */
  public final void drawSprites(Graphics g) {
    for (int i = 0; i < 7; i++)
    {
      int destX = FixedMath.toInt(scrollX) - FixedMath.toInt(gfx.cameraX());
      int destY = FixedMath.toInt(scrollY);

      frameSets[i].paintFrame(g, destX, destY, 0);
    }

    // In beam attack mode 2, frameIndex 3 is the firing phase and frameIndex 2 the charge phase.
    if ((bossState == 2) && (attackMode == 2))
    {
      if (frameIndex == 3)
      {
        if (secondarySprite.findInto(hitBox, 16, 58) != null)
        {
          int destX = hitBox[0] + FixedMath.toInt(scrollX) - FixedMath.toInt(gfx.cameraX());
          int destY = hitBox[1] + FixedMath.toInt(scrollY);

          // hitBox is overwritten with entry 38 so that its width and height give the segment
          // step.
          secondarySprite.getEntry(38, hitBox);

          // Starts one segment beyond the left edge. For example, width 16 and destX 100 give
          // count 7, and segX runs -12, 4, … 100 for 8 segments, each moving up by one height.
          int count = destX / hitBox[2] + 1;

          int segX = destX - count * hitBox[2];
          int segY = destY + count * hitBox[3];

          while (segX <= destX)
          {
            secondarySprite.paint(g, 38 + FixedMath.toInt(animTick2), -1, segX, segY, 0);

            segX += hitBox[2];
            segY -= hitBox[3];
          }
        }
      }
      else if ((frameIndex == 2) && 
        (attackTimer <= 0) && 
        (secondarySprite.findInto(hitBox, 16, 58) != null))
      {
        int destX = hitBox[0] + FixedMath.toInt(scrollX) - FixedMath.toInt(gfx.cameraX());
        int destY = hitBox[1] + FixedMath.toInt(scrollY);

        secondarySprite.paint(g, 47 + FixedMath.toInt(animTick2), -1, destX, destY, 0);
      }
    }
  }

  /**
   * During the defeat countdown, draws a white circle of diameter pulse centred on the canvas.
   * When layer 2 shows frame 18, 19 or 20, it overlays sheet animation 21, 22 or 23 and then layer
   * 5 on top.
   */
  public final void drawEffects(Graphics g) {
    if ((bossState == 4) && (elapsed2 > 0)) {
      g.setColor(16777215);
      int size = FixedMath.toInt(pulse);
      int centerX = (canvasWidth - size) / 2;
      int centerY = (canvasHeight - size) / 2;

      g.fillArc(centerX, centerY, size, size, 0, 360);
    }

    int drawAnim = -1;
    int frame;
    if ((frame = frameSets[2].getFrame()) == 20)
    {
      drawAnim = 23;
    }
    else if (frame == 18)
    {
      drawAnim = 21;
    }
    else if (frame == 19)
    {
      drawAnim = 22;
    }
    if (drawAnim >= 0)
    {
      int drawX = FixedMath.toInt(scrollX) - FixedMath.toInt(gfx.cameraX());
      int drawY = FixedMath.toInt(scrollY);

      frameSets[2].getFrames().paint(g, drawAnim, -1, drawX, drawY, 0);
      frameSets[5].paintFrame(g, drawX, drawY, 0);
    }
  }

  /**
   * Runs the intro (mode 1) or stage-transition (mode 2) sequence. Each step waits for an
   * animation that advanceAnimationsFrames chains to, or for stateTimer. Because setState4 resets
   * stateTimer, a step that calls setState4 sets any timer only after that call. Both scripts hand
   * control back with scriptMode 0.
   */
  private final void updateScript(int delta)
  {
    int animMain = frameSets[0].getAnimation();
    int animSub0 = frameSets[1].getAnimation();
    int animSub2 = frameSets[3].getAnimation();

    if (scriptMode == 1)
    {
      switch (scriptStep)
      {
      case 0:
        // Counts down the 50 ticks set by enterIdle before layer 0 starts animation 2, which
        // chains to 3.
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer <= 0)
        {
          playAnimation2(0, 2);
          scriptStep = 1;
        }
        break;
      case 1:
        if (animMain != 3)
          break;
        playAnimation2(1, 4);
        scriptStep = 2;
        break;
      case 2:
        if (animSub0 != 5)
          break;
        playAnimation2(1, 6);
        scriptStep = 3;
        stateTimer = ScreenMath.ticksToMillis(5);
        break;
      case 3:
        if (animSub0 != 7)
          break;
        // The 5-tick pause counts only once layer 1 has reached animation 7.
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer <= 0)
        {
          playAnimation2(1, 4);
          scriptStep = 4;
        }
        break;
      case 4:
        if (animSub0 != 5)
          break;
        playAnimation2(1, 6);
        scriptStep = 8;
        break;
      case 5:
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer <= 0)
        {
          // -10 starts the beam attack directly; updateSequence returns bossState to 0 at the end
          // because scriptMode is still 1, which step 6 waits for.
          setState4(2, -10);
          scriptStep = 6;
        }
        break;
      case 6:
        if (bossState != 0)
          break;
        playAnimation2(0, 0);
        scriptStep = 7;
        break;
      case 7:
        if (animMain != 1)
          break;
        gfx.setBusy(true);
        stateTimer = ScreenMath.ticksToMillis(18);
        scriptStep = 9;
        break;
      case 8:
        if (animSub0 != 7)
          break;
        scriptStep = 5;
        stateTimer = ScreenMath.ticksToMillis(24);
        break;
      case 9:
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer > 0)
          break;
        scriptStep = 0;
        scriptMode = 0;
        // Ends the intro and enters the attack cycle with an 8-tick wait.
        setState4(1, 8);
      }
    }
    else if (scriptMode == 2)
    {
      if (scriptStep == 0)
      {
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer <= 0)
        {
          // The transition opens layer 3 (15 chains to 16), waits 8 ticks, closes it (19 chains to
          // 20), waits 8 ticks and opens it again.
          playAnimation2(3, 15);
          scriptStep = 1;
          stateTimer = ScreenMath.ticksToMillis(8);
        }
      }
      else if (scriptStep == 1)
      {
        if (animSub2 == 16)
        {
          stateTimer -= ScreenMath.identityValue(delta);
          if (stateTimer <= 0)
          {
            playAnimation2(3, 19);
            scriptStep = 2;
            stateTimer = ScreenMath.ticksToMillis(8);
          }
        }
      }
      else if (scriptStep == 2)
      {
        if (animSub2 == 20)
        {
          stateTimer -= ScreenMath.identityValue(delta);
          if (stateTimer <= 0)
          {
            playAnimation2(3, 15);
            scriptStep = 3;
          }
        }
      }
      else if (scriptStep == 3)
      {
        if (animSub2 == 16)
        {
          playAnimation2(0, 2);
          scriptStep = 5;
          stateTimer = ScreenMath.ticksToMillis(24);
        }
      }
      else if (scriptStep == 5)
      {
        if (animMain == 3)
        {
          stateTimer -= ScreenMath.identityValue(delta);
          if (stateTimer <= 0)
          {
            // Beam attack; at its end updateSequence sets bossState 3 because scriptMode is 2, and
            // step 6 then waits a further 12 ticks.
            setState4(2, -10);
            scriptStep = 6;
            stateTimer = ScreenMath.ticksToMillis(12);
          }
        }
      }
      else if (scriptStep == 6)
      {
        if (bossState == 3)
        {
          stateTimer -= ScreenMath.identityValue(delta);
          if (stateTimer <= 0)
          {
            playAnimation2(3, 19);
            scriptStep = 4;
          }
        }
      }
      else if (scriptStep == 4)
      {
        if (animSub2 == 20)
        {
          stateTimer = ScreenMath.ticksToMillis(14);
          scriptStep = 8;
        }
      }
      else if (scriptStep == 8)
      {
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer <= 0)
        {
          scriptStep = 0;
          scriptMode = 0;
          // Starts the weak-spot cycle before returning to the attack cycle with a 6-tick wait.
          setSubState2(0);
          setState4(1, 6);
        }
      }
    }
  }

  /**
   * Advances the attack chosen by startAttack, using frameIndex as its step. Mode 0 fires
   * shotCount shots attackInterval apart in one open animation. Mode 1 opens and closes the
   * launcher once per shot. Mode 2 is the beam: it charges, fires, then recovers. Each mode
   * returns to state 1, or to a script state for the beam while a script is running.
   */
  private final void updateSequence(int delta)
  {
    int animSub2 = frameSets[2].getAnimation();
    int animSub0 = frameSets[1].getAnimation();
    int animMain = frameSets[0].getAnimation();

    if (attackMode == 0)
    {
      switch (frameIndex)
      {
      case 0:
        if (frameSets[2].getAnimation() != 12)
          break;
        frameIndex = 1;
        break;
      case 1:
        attackTimer -= ScreenMath.identityValue(delta);
        if (attackTimer > 0)
          break;
        // shotsFired is read by fireAttackShot before being incremented, so the first shot uses
        // offset 0.
        fireAttackShot();

        shotsFired += 1;
        if (shotsFired >= shotCount)
        {
          playAnimation2(2, 13);
          frameIndex = 2;
        }
        else {
          attackTimer = attackInterval;
        }
        break;
      case 2:
        if (animSub2 != 14)
          break;
        frameIndex = -1;
        setState4(1, 12);
      }
    }
    else if (attackMode == 1)
    {
      switch (frameIndex)
      {
      case 0:
        if (animSub2 != 12)
          break;
        frameIndex = 1;

        break;
      case 1:
        attackTimer -= ScreenMath.identityValue(delta);
        if (attackTimer > 0)
          break;
        fireAttackShot();
        playAnimation2(2, 13);
        frameIndex = 2;
        break;
      case 2:
        if (animSub2 != 14)
          break;
        if (++shotsFired >= shotCount)
        {
          frameIndex = -1;
          setState4(1, 8);
        }
        else {
          attackTimer = attackInterval;
          frameIndex = 0;
          playAnimation2(2, 11);
        }
        break;
      }
    }
    else if (attackMode == 2)
    {
      switch (frameIndex)
      {
      case 0:
        if (animMain != 3)
          break;
        frameIndex = 1;
        playAnimation2(1, 8);
        break;
      case 1:
        if (animSub0 != 9)
          break;
        animTick2 = 0;
        frameIndex = 2;
        break;
      case 2:
        // Charge phase: attackTimer counts down first, then animTick2 ramps through the charge
        // frames for 16 updates.
        if (attackTimer > 0)
        {
          attackTimer -= ScreenMath.identityValue(delta);
        }
        else
        {
          animTick2 += 2048;
          if (animTick2 >= 32768)
          {
            animTick2 = 0;
            frameIndex = 3;

            // During the intro the beam hurts nobody; it calls applyToAll(3) and makes the player,
            // or the vehicle, jump instead.
            if (scriptMode == 1)
            {
              applyToAll(3);

              if (!gfx.isPowerUp())
              {
                gfx.startJump(false, ScreenMath.toFixed(-65536));
              }
              else
              {
                gfx.startVehicleJump();
              }
            }
          }
        }
        break;
      case 3:
        animTick2 += 2048;
        if (animTick2 >= 32768)
        {
          frameIndex = 4;
          playAnimation2(1, 10);
        }

        // Damage applies only while animTick2 is 2048 to 12288, the first 6 updates of firing, and
        // never during the intro.
        if ((animTick2 > 12288) || (scriptMode == 1))
          break;
        applyBeamDamage();
        break;
      case 4:
        // Layer 1 reaches 7 through the 10-to-7 chain started when firing ended.
        if (animSub0 != 7)
          break;
        if (scriptMode == 0)
        {
          setState4(1, 10);
        }
        else
        {
          // Script modes 1 and 2 map to states 0 and 3, which updateScript waits for.
          bossState = (scriptMode == 1 ? 0 :
            3);
        }
      }
    }
  }

  /**
   * Picks a random point from path 69 of sheet 0 and starts a 3000 ms hold particle burst there;
   * the system is not stored in a field.
   */
  private final void spawnBurst()
  {
    int maxSize = ScreenMath.toFixed(12288);
    int growth = ScreenMath.toFixed(8192);
    int[] palette = {-8221087, -15679424, -2182589 };
    int spreadX = ScreenMath.toFixed(2048);
    int spreadY = ScreenMath.toFixed(16384);

    int[][] spawnPoints = BattleStage.readPathPoints(secondarySprite, 0, 69);
    int index = MathUtil.randomUpTo(spawnPoints.length - 1);

    ParticleSystem system = new ParticleSystem(ParticleSystem.MODE_DOUBLE_IMAGE, 0, 200, FixedMath.fromInt(spawnPoints[index][0]), FixedMath.fromInt(spawnPoints[index][1]), palette, -2141099699, false, 70, growth, maxSize, spreadX, spreadY);

    system.setHold(3000);
  }

  /**
   * Order per update: the stage-1 burst timer, refilling progress by multiplyFixed(1024, delta) up
   * to progressMax, scripts, the main state, the weak-spot cycle, animation chaining, and finally
   * effect collision.
   */
  public final void updateAll(int delta) {
    if (bossState == -1) {
      return;
    }
    if (bossPhase == 1) {
      spawnTimer -= ScreenMath.identityValue(delta);
      if (spawnTimer < 0) {
        spawnTimer = ScreenMath.ticksToMillis(200);
        spawnBurst();
      }
    }
    if (refilling) {
      progress += ScreenMath.multiplyFixed(1024, delta);
      if (progress >= progressMax) {
        progress = progressMax;
        refilling = false;
      }
    }
    updateScript(delta);
    if (bossState == 1)
    {
      // With no script and at least one enemy slot, state 1 goes straight to the beam; otherwise
      // it waits out its timer and takes the next table attack.
      if ((scriptMode == 0) && (gfx.enemySlotCount > 0)) {
        setState4(2, -10);
      } else if (stateTimer > 0)
      {
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer <= 0)
          setState4(2, 0); 
      }
    }
    else if (bossState == 2)
    {
      updateSequence(delta);
    } else if (bossState == 4)
    {
      // elapsed2 starts at 10, and stateTimer starts at 0, so the first decrement is immediate. At
      // 9, 8, 7 and 6 it emits debris and waits 5 ticks; at 5, 4 and 3 it waits 8; at 2 it waits
      // 4; at 1 it waits 2; at 0 it clears pulse and plays the final animations.
      if (elapsed2 > 0)
      {
        if (elapsed2 < 5)
        {
          pulse += ScreenMath.multiplyFixed(ScreenMath.toFixed(368640), delta);
          if (pulse > ScreenMath.toFixed(1638400)) {
            pulse = ScreenMath.toFixed(1638400);
          }
        }
        stateTimer -= ScreenMath.identityValue(delta);
        if (stateTimer <= 0)
        {
          elapsed2 -= 1;
          if (elapsed2 > 5) {
            stateTimer = ScreenMath.ticksToMillis(5);
            emitDebris(9, 5);
          }
          else if (elapsed2 > 2) {
            stateTimer = ScreenMath.ticksToMillis(8);
          }
          else if (elapsed2 > 1) {
            stateTimer = ScreenMath.ticksToMillis(4);
          }
          else if (elapsed2 > 0) {
            stateTimer = ScreenMath.ticksToMillis(2);
          }
          else {
            pulse = 0;
            playAnimation2(1, 9);
            playAnimation2(3, 18);
          }
        }
      }
      else
      {
        idleTimer2 -= 1;
        if (idleTimer2 <= 0) {
          setState(3, 1);
        }
      }
    }

    if (subState != -1)
    {
      if (subState == 0) {
        subTimer -= ScreenMath.identityValue(delta);
        if (subTimer <= 0) {
          setSubState2(1);
        }
      }
      else if (subState == 1)
      {
        // The 35-tick open time counts only once layer 3 has chained from 17 to 21.
        if (frameSets[3].getAnimation() == 21)
        {
          subTimer -= ScreenMath.identityValue(delta);
          if (subTimer <= 0) {
            setSubState2(2);
          }
        }
      }
      else if (subState == 2) {
        subTimer -= ScreenMath.identityValue(delta);
        if (subTimer <= 0) {
          setSubState2(3);
        }
      }
      else if (subState == 3) {
        if (frameSets[3].getAnimation() == 20) {
          setSubState2(0);
        }
      }
    }
    advanceAnimationsFrames();

    // The effect's area 65 is converted field by field to fixed-point, width and height included,
    // before collide.
    if ((effect != null) && (effect.active))
    {
      if (frameSets[2].getFrame() == 17)
      {
        secondarySprite.findInto(hitBox, 17, 65);

        hitBox[0] = FixedMath.fromInt(hitBox[0]);
        hitBox[1] = FixedMath.fromInt(hitBox[1]);
        hitBox[2] = FixedMath.fromInt(hitBox[2]);
        hitBox[3] = FixedMath.fromInt(hitBox[3]);

        effect.collide(hitBox);
      }
    }
    else {
      effect = null;
    }
  }

  /**
   * Fires from area 57 of frame 20. In mode 0 the x value passed grows by toFixed(163840) per shot
   * from score2; mode 1 fires one bullet with fixed parameters; other modes fire nothing.
   */
  private final void fireAttackShot() {
    if (secondarySprite.findInto(hitBox, 20, 57) != null)
    {
      int originX = FixedMath.fromInt(hitBox[0]) + scrollX;
      int originY = FixedMath.fromInt(hitBox[1]) + scrollY;

      if (attackMode == 0) {
        gfx.spawnBullet(29, originX, originY, 0, 0, score2 + shotsFired * ScreenMath.toFixed(163840), gfx.absY(), getRange(48 + difficulty));
      } else
      {
        if (attackMode != 1) {
          return;
        }
        gfx.spawnBullet(4, originX, originY, 12867, ScreenMath.toFixed(24576), 0, 0, getRange(42 + difficulty));
      }
    }
  }

  /**
   * Sets up counters for an attack; -1 clears everything. For modes 0–2, flagL 0–1, 2 or higher
   * picks a shorter attackInterval each time.
   */
  public final void startAttack(int attack) {
    attackMode = attack;

    switch (attackMode)
    {
    case -1:
      frameIndex = -1;
      shotCount = 0;
      shotsFired = 0;

      attackInterval = 0;
      attackTimer = 0;
      break;
    case 0:
      shotCount = 2;
      shotsFired = 0;

      switch (flagL)
      {
      case 0:
      case 1:
        attackInterval = ScreenMath.ticksToMillis(10);
        break;
      case 2:
        attackInterval = ScreenMath.ticksToMillis(8);
        break;
      default:
        attackInterval = ScreenMath.ticksToMillis(6);
      }

      attackTimer = ScreenMath.ticksToMillis(4);

      // With range R, spawnX is absX - R/2 + R/4 (that is, absX - R/4) plus random jitter, then
      // clamped. maxX keeps two R steps free for the two shots; if maxX is below minX, maxX wins
      // because min is applied last.
      int range = ScreenMath.toFixed(163840);

      int maxX = ScreenMath.toFixed(872448) - range * 2;
      int minX = ScreenMath.toFixed(122880);
      int spawnX = gfx.absX();
      spawnX -= range / 2;
      spawnX += range / 2 / 2;
      spawnX += ScreenMath.toFixed(MathUtil.randomInRange(-81920, 81920));
      spawnX = Math.max(spawnX, minX);
      spawnX = Math.min(spawnX, maxX);

      score2 = spawnX;

      frameIndex = 0;
      playAnimation2(2, 11);
      break;
    case 1:
      shotCount = 1;
      shotsFired = 0;

      switch (flagL)
      {
      case 0:
      case 1:
        attackInterval = ScreenMath.ticksToMillis(4);
        break;
      case 2:
        attackInterval = ScreenMath.ticksToMillis(3);
        break;
      default:
        attackInterval = ScreenMath.ticksToMillis(2);
      }
      attackTimer = ScreenMath.ticksToMillis(12);

      frameIndex = 0;
      playAnimation2(2, 11);
      break;
    case 2:
      animTick2 = 0;
      shotCount = 0;
      shotsFired = 0;

      switch (flagL)
      {
      case 0:
      case 1:
        attackInterval = ScreenMath.ticksToMillis(6);
        break;
      case 2:
        attackInterval = ScreenMath.ticksToMillis(5);
        break;
      default:
        attackInterval = ScreenMath.ticksToMillis(4);
      }
      attackTimer = attackInterval;
      // frameIndex starts at 1 because animations 3 and 8 are played here directly, skipping the
      // wait in case 0.
      frameIndex = 1;
      playAnimation2(0, 3);
      playAnimation2(1, 8);
    }
  }

  /**
   * While locked, only state 4 is accepted. In state 2, anything but -10 walks transitionTable.
   * For example, phase 0 row 4 {1, 1, 3, -1} gives mode 0, mode 0, then a pause, then a new random
   * row. Codes map as 0 to mode 1, 1 to mode 0, 2 to beam, 3 to pause; 4 draws a code from
   * randomInRange(0, 3).
   */
  private void setState4(int state, int value)
  {
    if ((locked) && (state != 4))
      return;
    bossState = state;
    stateTimer = 0;

    switch (state)
    {
    case 0:
    case 1:
      stateTimer = ScreenMath.ticksToMillis(value);
      break;
    case 4:
      elapsed2 = 10;
      break;
    case 2:
      if (value == -10) {
        startAttack(2);
        return;
      }
      if (targetY < 0) {
        targetY = MathUtil.randomInRange(0, 4);
        velocityX = 0;
      }
      int attack = transitionTable[bossPhase][targetY][velocityX];

      if (attack == 4) {
        attack = MathUtil.randomInRange(0, 3);
      }

      velocityX += 1;
      // The column is advanced after reading, so a row is replaced as soon as its next entry is
      // the -1 terminator.
      if (transitionTable[bossPhase][targetY][velocityX] <= -1) {
        targetY = MathUtil.randomInRange(0, 4);
        velocityX = 0;
      }
      switch (attack)
      {
      case 0:
        startAttack(1);
        break;
      case 1:
        startAttack(0);
        break;
      case 2:
        startAttack(2);
        break;
      case 3:
        startAttack(-1);
        // This nested call overwrites bossState 2 with 1 and its 8-tick timer.
        setState4(1, 8);
      }
      break;
    case 3:
      this.scriptMode = 2;
      scriptStep = 0;
      stateTimer = ScreenMath.ticksToMillis(value);
      break;
    }
  }

  private final void playAnimation2(int index, int animation)
  {
    frameSets[index].playAnimation(animation);
  }

  /**
   * When a layer's advanceFrame returns true, its finished animation is chained to the next one
   * (for example layer 1: 4 to 5, 6 to 7, 8 to 9, 10 to 7). Script and attack steps wait on these
   * chained numbers. While locked, nothing advances.
   */
  private final void advanceAnimationsFrames() {
    if (locked) {
      return;
    }
    for (int i = 0; i < 7; i++)
      if (frameSets[i].advanceFrame())
      {
        int anim = frameSets[i].getAnimation();
        if (i == 0)
        {
          if (anim == 0)
            playAnimation2(0, 1);
          else if (anim == 2)
            playAnimation2(0, 3);
        }
        else if (i == 1)
        {
          if (anim == 4)
            playAnimation2(1, 5);
          else if (anim == 6)
            playAnimation2(1, 7);
          else if (anim == 8)
            playAnimation2(1, 9);
          else if (anim == 10)
            playAnimation2(1, 7);
        }
        else if (i == 2)
        {
          if (anim == 11)
            playAnimation2(2, 12);
          else if (anim == 13)
            playAnimation2(2, 14);
        }
        else if (i == 3)
        {
          if (anim == 17)
            playAnimation2(3, 21);
          else if (anim == 19)
            playAnimation2(3, 20);
          else if (anim == 15)
            playAnimation2(3, 16);
        }
      }
  }

  private final void resetCounters2()
  {
    subTimer = 0;
    health = 768;
  }

  /**
   * Enters weak-spot state and starts its layer-3 animation: 0 waits a random 40–120 ticks, 1
   * opens for 35 ticks, 2 fires spawnRing and holds 8 ticks, and 3 closes until updateAll sees
   * animation 20.
   */
  private final void setSubState2(int subState)
  {
    this.subState = subState;
    switch (this.subState)
    {
    case -1:
      resetCounters2();
      playAnimation2(3, 20);
      break;
    case 0:
      subTimer = ScreenMath.ticksToMillis(MathUtil.randomInRange(40, 120));

      health = 768;
      playAnimation2(3, 20);
      break;
    case 1:
      playAnimation2(3, 17);
      subTimer = ScreenMath.ticksToMillis(35);
      break;
    case 2:
      playAnimation2(3, 18);
      subTimer = ScreenMath.ticksToMillis(8);
      spawnRing();
      break;
    case 3:
      playAnimation2(3, 19);
    }
  }

  /**
   * Fires count bullets from area 56 of frame 37, aimed at the player position through atan2.
   * flagL 0–1 gives 3 shots over 8041, 2 gives 4 over 8041, and higher gives 5 over 9650.
   */
  private final void spawnRing() {
    if (secondarySprite.findInto(hitBox, 37, 56) != null)
    {
      int originX = FixedMath.fromInt(hitBox[0]) + scrollX;
      int originY = FixedMath.fromInt(hitBox[1]) + scrollY;

      int angle = FixedMath.atan2(gfx.absX() - originX, gfx.absY() - originY);

      int count;
      int span;
      switch (flagL)
      {
      case 0:
      case 1:
        count = 3;
        span = 8041;
        break;
      case 2:
        count = 4;
        span = 8041;
        break;
      default:
        count = 5;
        span = 9650;
      }
      // Spread the shots evenly across span, centred on the aim angle.
      int startAngle;
      int angleStep;
      if ((count & 1) == 1)
      {
        // Odd count: 3 shots give step 4020 and offsets -4020, 0, +4020.
        startAngle = angle - (span >> 1);
        angleStep = span / (count - 1);
      }
      else
      {
        angleStep = span / (count - 1);
        // Even count: 4 shots give step 2680 and offsets -4020, -1340, +1340, +4020, symmetric
        // with no centre shot.
        startAngle = angle - angleStep * ((count >> 1) - 1) - (angleStep >> 1);
      }

      // Adding 25735 before the remainder keeps angles non-negative for starts down to -25735,
      // wrapping them into 0 to 25734.
      angle = (startAngle + 25735) % 25735;

      for (int i = 0; i < count; i++)
      {
        gfx.spawnBullet(28, originX, originY, angle, ScreenMath.toFixed(12288), 0, 0, getRange(45 + difficulty));
        angle = (angle + angleStep + 25735) % 25735;
      }
    }
  }
}
