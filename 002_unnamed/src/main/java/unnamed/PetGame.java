package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetGame extends Creature2 {
    public PetGame() {
    }

    public PetGame(boolean active) {
        super(10, 7, 3);
        this.initState();
    }
    
    private void initState() {
        state[24] = 1;
        state[60] = 0;
        this.requestMove(this.selectFrame(), 1, 0);
        setObject(3, new AnimationPlayer(((StageScreen) MovingSprite.engine).sprites2[25], 9, true));
        setObject(4, new AnimationPlayer(((StageScreen) MovingSprite.engine).sprites2[25], 9, true));
        setObject(5, new AnimationPlayer(((StageScreen) MovingSprite.engine).sprites2[25], 9, true));
    }
    
    public final void updateAction() {
        this.state[92] = ((this.state[23] == 0) ? 0 : 8);
        this.state[93] = this.state[92];
        this.state[91] = 0;
        this.requestMove(this.selectFrame(), 1, 0);
    }
    
    private int selectFrame() {
        this.state[48] = ((this.state[92] >= 4) ? 0 : 1);
        return Monster.levelIndex[this.state[92]];
    }
    
    public final void tickMode() {
        switch (this.state[68]) {
            case 1: {
                break;
            }
            case 4: {
                this.state[46] = 0;
                this.state[90] = 0;
                this.state[70] = ScreenMath.ticksToMillis(this.getFrameValue(this.state[75], 1));
                break;
            }
            case 2: {
                if (this.state[29] == 0) {
                    this.state[93] = 8;
                    if (this.state[93] != this.state[92]) {
                        this.state[90] = 1;
                    }
                }
                else {
                    this.state[93] = 0;
                    if (this.state[93] != this.state[92]) {
                        this.state[90] = 1;
                    }
                }
            }
        }
    }
    
    public final void update(final int elapsed) {
        if (this.state[55] == 1) {
            return;
        }
        if (this.state[87] == 1) {
            this.state[88] -= ScreenMath.identityValue(elapsed);
            if (this.state[88] < 0) {
                this.state[87] = 0;
            }
            else {
                ((AnimationPlayer)this.getObject(3)).advanceFrame();
                ((AnimationPlayer)this.getObject(4)).advanceFrame();
                ((AnimationPlayer)this.getObject(5)).advanceFrame();
                this.state[89] -= ScreenMath.identityValue(elapsed);
                if (this.state[89] < 0) {
                    this.state[89] = ScreenMath.ticksToMillis(10);
                    this.takeDamage(64, 2);
                }
            }
        }
        if (this.state[90] == 1) {
            if (this.state[93] == this.state[92]) {
                this.state[91] = 0;
                this.state[90] = 0;
            }
            else if (this.state[93] > this.state[92]) {
                ++this.state[92];
            }
            else if (this.state[93] < this.state[92]) {
                --this.state[92];
            }
            this.requestMove(this.selectFrame(), 1, 0);
            if (this.state[68] == 4 && this.state[90] == 1) {
                return;
            }
        }
        if (this.state[70] >= 0) {
            this.state[70] -= ScreenMath.identityValue(elapsed);
            if (this.state[70] >= 0 || this.state[68] != 4) {
                if (this.state[46] == 0 && this.state[68] == 4) {
                    if (ScreenMath.toFixed(10) > this.state[31]) {
                        this.state[93] = 4;
                    }
                    else if (ScreenMath.toFixed(20) > this.state[31]) {
                        this.state[93] = ((this.state[29] == 0) ? 5 : 3);
                    }
                    else if (ScreenMath.toFixed(30) > this.state[31]) {
                        this.state[93] = ((this.state[29] == 0) ? 6 : 2);
                    }
                    else if (ScreenMath.toFixed(40) > this.state[31]) {
                        this.state[93] = ((this.state[29] == 0) ? 7 : 1);
                    }
                    else {
                        this.state[93] = ((this.state[29] == 0) ? 8 : 0);
                    }
                    if (this.state[93] != this.state[92]) {
                        this.state[90] = 1;
                    }
                }
                this.state[46] = 1;
                return;
            }
            else {
                this.triggerAction(15);
                this.state[63] = 0;
            }
        }
        this.tickState(true, true, -1, elapsed);
        this.state[47] += ScreenMath.multiplyFixed(((ScreenMath) MovingSprite.engine).fixedValueAlt(4096), elapsed);
    }
    
    public final void syncVisibility() {
        this.setFinished(this.state[87] == 1);
    }
    
    public final void takeDamage(final int damage, final int kind) {
        this.state[18] -= damage;
        if (kind == 1 && this.state[87] == 0) {
            this.state[87] = 1;
            this.state[88] = ScreenMath.ticksToMillis(500);
            ((AnimationPlayer)this.getObject(3)).startAnimation(9, 1, 0, true);
            ((AnimationPlayer)this.getObject(4)).startAnimation(9, 1, 1, true);
            ((AnimationPlayer)this.getObject(5)).startAnimation(9, 1, 2, true);
        }
        if (this.state[18] <= 0) {
            this.getSprite().setRect(14, ((PlayerState) MovingSprite.engine).hitBox);
            ((BattleStage) MovingSprite.engine).spawnExplosion(this.getSprite(), 17, 14, this.state[14], this.state[15]);
            if (!((BattleStage) MovingSprite.engine).fireCannon(this.state[14], this.state[15] + FixedMath.fromInt(Rect.centerY(((PlayerState) MovingSprite.engine).hitBox)))) {
                ((BattleStage) MovingSprite.engine).emitSpread(10, FixedMath.toInt(this.state[14]), FixedMath.toInt(this.state[15]) + Rect.centerY(((PlayerState) MovingSprite.engine).hitBox), ScreenMath.toFixed(35), ScreenMath.toFixed(35), 8);
            }
            ((BattleStage) MovingSprite.engine).createShockwave(false, this.state[14], this.state[15]);
            this.finishAction(1);
            this.state[55] = 1;
            this.state[19] = 1;
        }
    }
    
    public final void onAction(final int action) {
        if (action == 15) {
            this.state[45] = Monster.speedSteps[this.state[92]];
            this.setPendingAttack(13, this.state[45], 24576, 13);
        }
    }
    
    public final void paintCreature(final Graphics graphics, final int x, final int y) {
        final int phase = FixedMath.toInt(this.state[47]);
        final int frame = phase % 6;
        if (this.state[87] == 1) {
            final int[] hitBox = ((PlayerState) MovingSprite.engine).hitBox;
            this.getSprite().setFrameRect(hitBox, frame, 15);
            ((AnimationPlayer)this.getObject(3)).paintFrame(graphics, x + hitBox[0], y + hitBox[1], 0);
            this.getSprite().setFrameRect(hitBox, frame, 16);
            ((AnimationPlayer)this.getObject(4)).paintFrame(graphics, x + hitBox[0], y + hitBox[1], 0);
            this.getSprite().setFrameRect(hitBox, frame, 17);
            ((AnimationPlayer)this.getObject(5)).paintFrame(graphics, x + hitBox[0], y + hitBox[1], 0);
        }
        this.paintBase(graphics, x, y, 0);
        this.getSprite().paintSprite(graphics, frame, -1, x, y, 0);
        this.paintHealthBar(graphics, x, y);
    }
}
