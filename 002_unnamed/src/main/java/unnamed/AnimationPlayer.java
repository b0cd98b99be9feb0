/*
 * Plays frame-timed animations from a TileSet. All playback state lives in one int array kept in
 * item slot 0, and the TileSet is kept in slot 1. initialize builds that array or adopts one from
 * a shared item array. startAnimation switches to an animation or queues one. advanceFrame, which
 * drawAt calls before painting, steps through frames against the midlet's tickCount. The int slots
 * hold: 1 drawn frame, 2 mode, 3 queued mode, 4 animation, 5 queued animation (-1 none), 6
 * position, 7 queued position, 8 frame start tick, 9 step, 10 animated flag, 12 finished flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimationPlayer extends SlotArray
{
    public AnimationPlayer()
    {
    }

    public AnimationPlayer(TileSet tiles, int initialAnim, boolean loop)
    {
        initialize(tiles, initialAnim, loop, 0, 0, null);
    }

    /**
     * sharedArray must hold the int state array in its slot 0, so several players can reuse the
     * same storage. extraIndexes and extraItems reserve room beyond the 13 state ints and 2 items.
     */
    public final void initialize(TileSet tiles, int initialAnim, boolean loop, int extraIndexes, int extraItems, Object[] sharedArray)
    {
        if (sharedArray == null) {
            this.items = new Object[2 + extraItems];
            this.indexes = new int[13 + extraIndexes];

            set(0, this.indexes);
        } else {
            this.items = sharedArray;
            this.indexes = (int[]) sharedArray[0];
        }

        if (tiles != null) {
            set(1, tiles);
        }
        // A non-looping player is static: slot 10 stays 0, so advanceFrame never moves the frame.
        // initialAnim is then used directly as a frame index, with the animation set to -1.
        this.indexes[10] = (loop ? 1 : 0);

        this.indexes[11] = 1;
        if (loop) {
            startAnimation(initialAnim, 1, 0, true);
        } else {
            this.indexes[4] = -1;
            setFrame(initialAnim);
        }

        // Leaves the finished flag set, so isFinished reports true until the next startAnimation
        // clears it.
        this.indexes[12] = 1;
    }

    public final TileSet getFrames() {
        return (TileSet)get(1);
    }

    public final int getFrame() {
        return this.indexes[1];
    }

    public final void setFrame(int frameIndex) {
        this.indexes[1] = frameIndex;
    }

    public final int getAnimation() {
        return this.indexes[4];
    }

    /**
     * Modes 0 (forward once), 1 (forward loop) and 2 (ping-pong) step forward. Modes 3 (backward
     * once) and 4 (backward loop) step back. Any other mode steps by 0, and advanceFrame treats
     * every elapsed frame in that mode as a wrap.
     */
    public final void setPlayMode(int mode)
    {
        this.indexes[2] = mode;

        switch (mode) {
            case 0:
            case 1:
            case 2:
                this.indexes[9] = 1;

                break;
            case 3:
            case 4:
                this.indexes[9] = -1;

                break;
            default:
                this.indexes[9] = 0;
        }
    }

    public final int getPlayMode()
    {
        return this.indexes[2];
    }

    public final void playAnimation(int animIndex) {
        startAnimation(animIndex, 0, 0, true);
    }

    /**
     * A negative animIndex is ignored. startFrame is reduced modulo the frame count, so 7 in a
     * 5-frame animation starts at position 2. With immediate false the request is only stored; it
     * starts the next time advanceFrame reports a wrap.
     */
    public final void startAnimation(int animIndex, int playMode, int startFrame, boolean immediate)
    {
        if (animIndex < 0) {
            return;
        }
        setFinished(false);
        startFrame %= getFrames().getFrameCount(animIndex);

        if (immediate) {
            // Starting now drops any queued animation and restarts frame timing from the current
            // tick.
            this.indexes[5] = -1;
            this.indexes[4] = animIndex;
            this.indexes[6] = startFrame;
            this.indexes[8] = ((ShooterMidlet)AppMidlet.getInstance()).tickCount;
            setPlayMode(playMode);
            setFrame(getFrames().getFrameIndex(this.indexes[4], startFrame));
        }
        else {
            this.indexes[5] = animIndex;
            this.indexes[3] = playMode;
            this.indexes[7] = startFrame;
        }
    }

    /**
     * Returns true when the latest step wrapped or ended the animation. Does nothing and returns
     * false unless the player was set up looping.
     */
    public final boolean advanceFrame()
    {
        boolean wrapped = false;
        if (this.indexes[10] != 0) {
            int now = ((ShooterMidlet)AppMidlet.getInstance()).tickCount;
            int frameCount = getFrames().getFrameCount(this.indexes[4]);
            int currentFrame = this.indexes[6];

            // Catches up through every frame whose time has passed, so a late call can skip
            // frames. With 8-tick frames begun at tick 100 and now 117, frames end at 108 and 116,
            // the position moves twice and slot 8 becomes 116.
            while (true) {
                // TileSet durations are scaled to 80 percent, so a duration of 10 lasts 8 ticks. A
                // duration that scales to 0 holds the current frame.
                int frameDuration = getFrames().getDuration(this.indexes[4], currentFrame) * 80 / 100;

                if (frameDuration == 0)
                    break;
                int endTime = this.indexes[8] + frameDuration;
                int timeLeft = endTime - now;

                if (timeLeft <= 0)
                {
                    currentFrame += this.indexes[9];
                    wrapped = false;

                    switch (this.indexes[2]) {
                        case 0:
                            if (currentFrame >= frameCount) {
                                currentFrame = frameCount - 1;
                                wrapped = true;
                                setFinished(true);
                            }
                            break;
                        case 1:
                            if (currentFrame >= frameCount) {
                                currentFrame = 0;
                                wrapped = true;
                            }
                            break;
                        case 2:
                            // Ping-pong flips the step direction at either end, bouncing between
                            // positions 0 and frameCount-1.
                            if (currentFrame <= 0) {
                                currentFrame = 0;
                                this.indexes[9] = 1;
                                wrapped = true;
                            }
                            else if (currentFrame >= frameCount - 1) {
                                currentFrame = frameCount - 1;
                                this.indexes[9] = -1;
                                wrapped = true;
                            }

                            break;
                        case 3:
                            if (currentFrame < 0) {
                                currentFrame = 0;
                                wrapped = true;
                                setFinished(true);
                            }
                            break;
                        case 4:
                            if (currentFrame < 0) {
                                currentFrame = frameCount - 1;
                                wrapped = true;
                            }
                            break;
                        default:
                            wrapped = true;
                    }

                    // A queued animation replaces this one at the first wrap, and its timing
                    // starts from the current tick.
                    if ((wrapped) && (this.indexes[5] != -1)) {
                        startAnimation(this.indexes[5], this.indexes[3], this.indexes[7], true);
                        return wrapped;
                    }
                    // The next frame is timed from when this one should have ended rather than
                    // from now, so late calls do not add drift.
                    this.indexes[8] = endTime;
                }
                else {
                    this.indexes[6] = currentFrame;
                    setFrame(getFrames().getFrameIndex(this.indexes[4], currentFrame));
                    return wrapped;
                }
            }

            this.indexes[6] = currentFrame;
            setFrame(getFrames().getFrameIndex(this.indexes[4], currentFrame));
        }
        return wrapped;
    }

    private final void setFinished(boolean finished) {
        this.indexes[12] = (finished ? 1 : 0);
    }

    public final boolean isFinished()
    {
        return this.indexes[12] != 0;
    }

    public final void paintFrame(Graphics g, int x, int y, int flip)
    {
        getFrames().paint(g, getFrame(), -1, x, y, flip);
    }

    public final void paintFrameAt(Graphics g, int frame, int x, int y, int flip)
    {
        getFrames().paint(g, frame, -1, x, y, flip);
    }

    /**
     * Fills the current frame's rectangle through TileSet.getEntry. Transform 2 mirrors it
     * horizontally by setting its left edge to the negated right edge; other transforms leave it
     * as is.
     */
    public final int[] getFrameRect(int[] outRect, int transform)
    {
        int frame = getFrame();
        int[] rect = getFrames().getEntry(frame, outRect);

        if (transform == 2) {
            rect[0] = (-Rect.getRight(rect));
        }
        return rect;
    }

    // advances the animation, then paints its frame
    public final void drawAt(Graphics g, int x, int y, int flip) {
        advanceFrame();
        paintFrame(g, x, y, flip);
    }
}
