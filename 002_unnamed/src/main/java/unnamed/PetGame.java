/*
 * Drives a creature that turns through aim steps 0 to 8 toward a target step, fires when a
 * countdown ends, and shows a timed effect drawn by three animation players after one kind of hit.
 * indexes[92] holds the current step and [93] the target; while [90] is 1, update moves [92] one
 * step per call and requests the matching animation. Mode 4 in tickMode arms the countdown in
 * [70]. update picks the target from [31] and [29], and on expiry triggers action 15, which
 * onAction turns into an attack. Health in [18] reaching zero spawns effects and finishes the
 * creature.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetGame extends Creature2 {
    public PetGame() {
    }

    /**
     * The boolean is not read. This constructor passes fixed sizes to the superclass and builds
     * the initial state.
     */
    public PetGame(boolean active) {
        super(10, 7, 3);
        this.initState();
    }
    
    /**
     * Slots 3, 4 and 5 get separate players on the same sheet, so takeDamage can start each with
     * its own third value, 0, 1 and 2.
     */
    private void initState() {
        indexes[24] = 1;
        indexes[60] = 0;
        this.requestMove(this.selectFrame(), 1, 0);
        setObject(3, new AnimationPlayer(MovingSprite.engine.spriteSheets[25], 9, true));
        setObject(4, new AnimationPlayer(MovingSprite.engine.spriteSheets[25], 9, true));
        setObject(5, new AnimationPlayer(MovingSprite.engine.spriteSheets[25], 9, true));
    }
    
    public final void updateAction() {
        // Aim starts at step 0 or 8 depending on [23], with the target equal to it so no turn is
        // pending.
        this.indexes[92] = ((this.indexes[23] == 0) ? 0 : 8);
        this.indexes[93] = this.indexes[92];
        this.indexes[91] = 0;
        this.requestMove(this.selectFrame(), 1, 0);
    }
    
    private int selectFrame() {
        // Steps 4 and above set [48] to 0 and lower steps set it to 1. The animation comes from
        // aimAnims for the current step.
        this.indexes[48] = ((this.indexes[92] >= 4) ? 0 : 1);
        return Creature2.aimAnims[this.indexes[92]];
    }
    
    public final void tickMode() {
        // Mode 1 does nothing. Mode 4 arms the countdown. Mode 2 sets the target to 8 or 0
        // according to [29] and starts turning if the current step differs.
        switch (this.indexes[68]) {
            case 1: {
                break;
            }
            case 4: {
                this.indexes[46] = 0;
                this.indexes[90] = 0;
                // The countdown length is frame value 1 of entry [75], converted by ticksToMillis.
                // Clearing [46] lets update choose a new target for this countdown.
                this.indexes[70] = ScreenMath.ticksToMillis(this.getFrameValue(this.indexes[75], 1));
                break;
            }
            case 2: {
                if (this.indexes[29] == 0) {
                    this.indexes[93] = 8;
                    if (this.indexes[93] != this.indexes[92]) {
                        this.indexes[90] = 1;
                    }
                }
                else {
                    this.indexes[93] = 0;
                    if (this.indexes[93] != this.indexes[92]) {
                        this.indexes[90] = 1;
                    }
                }
            }
        }
    }
    
    public final void update(final int elapsed) {
        // Nothing runs once [55] is set by a fatal hit in takeDamage.
        if (this.indexes[55] == 1) {
            return;
        }
        // The effect lasts for the time in [88]. Each time [89] runs out it is reset to 10 ticks
        // and 64 damage of kind 2 is dealt; kind 2 never restarts the effect.
        if (this.indexes[87] == 1) {
            this.indexes[88] -= ScreenMath.identityValue(elapsed);
            if (this.indexes[88] < 0) {
                this.indexes[87] = 0;
            }
            else {
                ((AnimationPlayer)this.getObject(3)).advanceFrame();
                ((AnimationPlayer)this.getObject(4)).advanceFrame();
                ((AnimationPlayer)this.getObject(5)).advanceFrame();
                this.indexes[89] -= ScreenMath.identityValue(elapsed);
                if (this.indexes[89] < 0) {
                    this.indexes[89] = ScreenMath.ticksToMillis(10);
                    this.takeDamage(64, 2);
                }
            }
        }
        // Turning moves one step per update. Example: [92] at 5 with target 8 needs three updates
        // to reach 8 and a fourth to clear [90] and [91].
        if (this.indexes[90] == 1) {
            if (this.indexes[93] == this.indexes[92]) {
                this.indexes[91] = 0;
                this.indexes[90] = 0;
            }
            else if (this.indexes[93] > this.indexes[92]) {
                ++this.indexes[92];
            }
            else if (this.indexes[93] < this.indexes[92]) {
                --this.indexes[92];
            }
            this.requestMove(this.selectFrame(), 1, 0);
            // In mode 4 the countdown is not decremented while turning, so the shot waits for the
            // aim to settle.
            if (this.indexes[68] == 4 && this.indexes[90] == 1) {
                return;
            }
        }
        if (this.indexes[70] >= 0) {
            this.indexes[70] -= ScreenMath.identityValue(elapsed);
            // Before expiry, or in any mode but 4, this returns early, so tickState and the [47]
            // advance are skipped while a countdown runs.
            if (this.indexes[70] >= 0 || this.indexes[68] != 4) {
                // The target is chosen once per countdown from the fixed-point value in [31]: the
                // smaller it is, the nearer the target is to step 4, and [29] picks the side.
                // Example: [31] at 25 with [29] 0 gives target 6.
                if (this.indexes[46] == 0 && this.indexes[68] == 4) {
                    if (ScreenMath.toFixed(10) > this.indexes[31]) {
                        this.indexes[93] = 4;
                    }
                    else if (ScreenMath.toFixed(20) > this.indexes[31]) {
                        this.indexes[93] = ((this.indexes[29] == 0) ? 5 : 3);
                    }
                    else if (ScreenMath.toFixed(30) > this.indexes[31]) {
                        this.indexes[93] = ((this.indexes[29] == 0) ? 6 : 2);
                    }
                    else if (ScreenMath.toFixed(40) > this.indexes[31]) {
                        this.indexes[93] = ((this.indexes[29] == 0) ? 7 : 1);
                    }
                    else {
                        this.indexes[93] = ((this.indexes[29] == 0) ? 8 : 0);
                    }
                    if (this.indexes[93] != this.indexes[92]) {
                        this.indexes[90] = 1;
                    }
                }
                this.indexes[46] = 1;
                return;
            }
            else {
                // Countdown expired in mode 4: fire with action 15, clear [63], then fall through
                // to the normal state update.
                this.triggerAction(15);
                this.indexes[63] = 0;
            }
        }
        this.tickState(true, true, -1, elapsed);
        // Advances the phase in [47] with elapsed time. paintCreature uses its integer part modulo
        // 6 as the frame.
        this.indexes[47] += ScreenMath.multiplyFixed(MovingSprite.engine.fixedValueAlt(4096), elapsed);
    }
    
    public final void postUpdate() {
        // The contact check is told whether the timed effect is active.
        this.checkHeroContact(this.indexes[87] == 1);
    }
    
    public final void takeDamage(final int damage, final int kind) {
        // Every kind lowers health, but only kind 1 starts the effect, and only when it is not
        // running, so repeat hits do not reset its 500-tick length.
        this.indexes[18] -= damage;
        if (kind == 1 && this.indexes[87] == 0) {
            this.indexes[87] = 1;
            this.indexes[88] = ScreenMath.ticksToMillis(500);
            ((AnimationPlayer)this.getObject(3)).startAnimation(9, 1, 0, true);
            ((AnimationPlayer)this.getObject(4)).startAnimation(9, 1, 1, true);
            ((AnimationPlayer)this.getObject(5)).startAnimation(9, 1, 2, true);
        }
        if (this.indexes[18] <= 0) {
            this.getFrames().getEntry(14, MovingSprite.engine.hitBox);
            MovingSprite.engine.spawnExplosion(this.getFrames(), 17, 14, this.indexes[14], this.indexes[15]);
            // If fireCannon returns false, emitSpread is called at the same point, using the
            // centre height of the hit box.
            if (!MovingSprite.engine.fireCannon(this.indexes[14], this.indexes[15] + FixedMath.fromInt(Rect.centerY(MovingSprite.engine.hitBox)))) {
                MovingSprite.engine.emitSpread(10, FixedMath.toInt(this.indexes[14]), FixedMath.toInt(this.indexes[15]) + Rect.centerY(MovingSprite.engine.hitBox), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
            }
            MovingSprite.engine.createShockwave(false, this.indexes[14], this.indexes[15]);
            this.finishAction(1);
            // [55] stops all further updates.
            this.indexes[55] = 1;
            this.indexes[19] = 1;
        }
    }
    
    public final void onAction(final int action) {
        if (action == 15) {
            // The angle comes from the current step, not the target, so the shot matches the drawn
            // aim.
            this.indexes[45] = Creature2.aimAngles[this.indexes[92]];
            this.setPendingAttack(13, this.indexes[45], 24576, 13);
        }
    }
    
    public final void paintCreature(final Graphics graphics, final int x, final int y) {
        // The frame cycles 0 to 5 from the phase in [47]. It sets both the effect offsets and the
        // body overlay frame.
        final int phase = FixedMath.toInt(this.indexes[47]);
        final int frame = phase % 6;
        // Effect players are drawn first at offsets from entries 15, 16 and 17, so the body is
        // painted over them.
        if (this.indexes[87] == 1) {
            final int[] hitBox = MovingSprite.engine.hitBox;
            this.getFrames().findInto(hitBox, frame, 15);
            ((AnimationPlayer)this.getObject(3)).paintFrame(graphics, x + hitBox[0], y + hitBox[1], 0);
            this.getFrames().findInto(hitBox, frame, 16);
            ((AnimationPlayer)this.getObject(4)).paintFrame(graphics, x + hitBox[0], y + hitBox[1], 0);
            this.getFrames().findInto(hitBox, frame, 17);
            ((AnimationPlayer)this.getObject(5)).paintFrame(graphics, x + hitBox[0], y + hitBox[1], 0);
        }
        this.paintFrame(graphics, x, y, 0);
        this.getFrames().paint(graphics, frame, -1, x, y, 0);
        this.paintHealthBar(graphics, x, y);
    }
}
