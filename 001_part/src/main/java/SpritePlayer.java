/*
 * Plays animation sequences (Sprite objects whose frames are FrameData) and paints the current
 * frame. Installing sequences adds 1 to each one's count in SpriteCache, and release subtracts 1
 * and then lets the cache drop unused data. Playback state is the current sequence, the frame
 * index, the time inside that frame and a repeat counter. advanceTime moves through frames, and
 * paint replays the frame's draw commands, recursing into nested players kept in SpriteCache
 * slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePlayer {
    private Sprite[] sequences;
    private Sprite currentSequence;
    private int frameIndex;
    private int frameTime;
    /**
     * When true, time left over after a frame ends is discarded, so a large time step moves on by
     * one frame instead of skipping several.
     */
    private boolean holdFrame;
    /**
     * -2 takes looping from the sequence, -1 loops forever, and a positive value is a repeat
     * count.
     */
    private int playMode;
    /**
     * -1 means endless and 0 means finished; a positive value counts the plays still to come.
     */
    private int repeatsLeft;

    /**
     * Mode -2 lets each sequence's own looping flag decide whether it repeats.
     */
    private SpritePlayer(Sprite[] sequences) {
        this.setSequences(sequences, -2);

    }

    public SpritePlayer(Sprite sequence) {
        this(new Sprite[]{sequence});
    }

    public SpritePlayer(Sprite[] sequences, boolean loop) {
        this.setSequences(sequences, loop ? -1 : 1);

    }

    public SpritePlayer(Sprite sequence, boolean loop) {
        this(new Sprite[]{sequence}, loop);
    }

    public SpritePlayer() {
    }

    /**
     * The copy keeps the same sequences and starts at sequence 0, frame 0. Mode -2 is kept; any
     * other mode becomes looping (-1) or a single play, so a count such as 3 becomes 1.
     */
    public final SpritePlayer copy() {
        if (this.playMode == -2) {
            return new SpritePlayer(this.sequences);
        }
        return new SpritePlayer(this.sequences, this.playMode == -1);
    }

    /**
     * Old sequences are released first so SpriteCache counts stay balanced when a player is
     * reused.
     */
    private void setSequences(Sprite[] sequences, int mode) {
        if (this.sequences != null) {
            this.release();
        }

        this.sequences = sequences;
        int index = sequences.length;

        while (--index >= 0) {
            SpriteCache.applySpriteDelta(sequences[index], 1);
        }

        this.play(0, mode, true);
    }

    public final int getFrameCount() {
        return this.currentSequence.frames.length;
    }

    public final int getSpan() {
        return this.currentSequence.totalDuration;
    }

    /**
     * The time since the start of the sequence, not since the start of the current frame.
     */
    private int getAbsoluteTime() {
        return this.currentSequence.frameStarts[this.frameIndex] + this.frameTime;
    }

    public final Part[] getParts() {
        return this.currentSequence.frames[this.frameIndex].parts;
    }

    public final Part findPart(int id) {
        FrameData frameData = this.currentSequence.frames[this.frameIndex];
        int index = frameData.parts.length;

        while (--index >= 0) {
            if (frameData.parts[index].id == id) {
                return frameData.parts[index];
            }
        }

        return null;
    }

    /**
     * Rewinds to frame 0 and advances with hold off, so the given time can cross several frames;
     * paint uses this to put a nested player at the parent's time.
     */
    public final void advanceNoHold(int time) {
        this.restart(0);
        boolean savedHold = this.holdFrame;
        this.holdFrame = false;
        this.advanceTime(time);
        this.holdFrame = savedHold;
    }

    /**
     * Leftover time carries over from one frame to the next. For example, with durations 100, 100,
     * 100, frame 0 at time 50 plus 180 gives 230, then 130 in frame 1, then 30 in frame 2.
     */
    public final void advanceTime(int time) {
        Sprite sequence = this.currentSequence;
        int frame = this.frameIndex;
        int duration = sequence.frameDurations[frame];
        this.frameTime += time;

        while (this.frameTime >= duration) {
            this.frameTime -= duration;

            if (this.holdFrame) {
                this.frameTime = 0;
            }

            int frameCount = this.currentSequence.frames.length;
            ++this.frameIndex;

            if (this.frameIndex >= frameCount) {
                // Only positive counts go down, so -1 keeps looping forever.
                if (this.repeatsLeft > 0) {
                    --this.repeatsLeft;
                }

                this.frameIndex = 0;

                // On the last allowed pass, playback parks one unit before the end of the final
                // frame; duration still holds that frame's length here.
                if (this.repeatsLeft == 0) {
                    this.frameIndex = frameCount - 1;
                    this.frameTime = duration - 1;
                    return;
                }
            }

            sequence = this.currentSequence;
            frame = this.frameIndex;
            duration = sequence.frameDurations[frame];
        }

    }

    /**
     * True when any of the first six tracks has keyframes.
     */
    private boolean hasOverlays() {
        Sprite sequence = this.currentSequence;
        if (sequence.tracks != null) {
            int index = 6;

            while (--index >= 0) {
                if (sequence.tracks[index].times.length > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void paint(Graphics g, int x, int y) {
        // The time is read before the track offsets move the anchor.
        int time = this.getAbsoluteTime();

        if (this.hasOverlays()) {
            // Tracks 1 and 2 shift the drawing position in x and y at the current time.
            x += this.currentSequence.getTrackValue(1, this.getAbsoluteTime(),
                    this.hasMoreFrames());
            y += this.currentSequence.getTrackValue(2, this.getAbsoluteTime(),
                    this.hasMoreFrames());
        }

        Sprite sequence = this.currentSequence;

        // last frame whose start time is not after the current time, -1 if none
        int frame = sequence.frameDurations.length;
        while (--frame >= 0) {
            if (time >= sequence.frameStarts[frame]) {
                break;
            }
        }

        // Without a tile grid, the time is made relative to the frame's start, and that is the
        // time nested players receive.
        if (!sequence.hasTileGrid) {
            time -= sequence.frameStarts[frame];
        }

        FrameData frameData = sequence.frames[frame];

        // The sequence origin is the anchor, so commands are placed relative to the sequence's
        // top-left.
        int originX = x - sequence.originX;
        int originY = y - sequence.originY;
        int commandCount = frameData.commands.length;

        boolean clipSaved = false;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;

        for (int index = 0; index < commandCount; ++index) {
            int[] command = frameData.commands[index];
            int type = command[0];

            if (type == 1) {
                // image
                int drawX = command[1] + originX;
                int drawY = command[2] + originY;
                int imageId = command[3];
                int flags = command[4];
                Image image = SpriteCache.getImage(imageId);

                // Bit 0 selects the MIDP mirror transform (2) and bit 1 the mirror-rotate-180
                // transform (1); with both bits set the value is 3, a 180-degree rotation.
                if (flags == 0) {
                    g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    int transform = 0;
                    if ((flags & 0x1) != 0) {
                        transform = 2;
                    }

                    if ((flags & 0x2) != 0) {
                        transform |= 1;
                    }

                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }

            } else if (type == 7) {
                // clip rectangle, intersected with the clip at the start of painting
                if (!clipSaved) {
                    // The clip in force when painting began is saved once, so every clip command
                    // is intersected with that clip rather than with the previous command's clip.
                    clipSaved = true;
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipWidth = g.getClipWidth();
                    clipHeight = g.getClipHeight();
                }

                int left = command[1] + originX;
                int top = command[2] + originY;
                int right = left + command[3];
                int bottom = top + command[4];

                // For example, a clip of 0, 0, 240, 320 and a command rectangle at -10, 5 with
                // width 50 and height 20 give setClip(0, 5, 40, 20).
                if (right > clipX && bottom > clipY && left < clipX + clipWidth && top < clipY + clipHeight) {
                    if (left < clipX) {
                        left = clipX;
                    }

                    if (right > clipX + clipWidth) {
                        right = clipX + clipWidth;
                    }

                    if (top < clipY) {
                        top = clipY;
                    }

                    if (bottom > clipY + clipHeight) {
                        bottom = clipY + clipHeight;
                    }

                    g.setClip(left, top, right - left, bottom - top);
                } else {
                    // With no overlap, a zero-size clip hides every draw until the next clip
                    // command or the end of the frame.
                    g.setClip(clipX, clipY, 0, 0);
                }

            } else if (type == 9) {
                // nested sprite
                int childX = command[1] + originX;
                int childY = command[2] + originY;
                int slot = command[4];
                SpritePlayer child = SpriteCache.getSlot(slot);
                Sprite childSequence = child.currentSequence;

                // A child is played and painted only when its bounds overlap the current clip.
                if (childX - childSequence.boundsOriginX + childSequence.boundsWidth > g.getClipX()
                        && childY - childSequence.boundsOriginY + childSequence.boundsHeight > g.getClipY()
                        && childX - childSequence.boundsOriginX < g.getClipX() + g.getClipWidth()
                        && childY - childSequence.boundsOriginY < g.getClipY() + g.getClipHeight()) {
                    // The child is rewound to its first sequence and fast-forwarded to this
                    // frame's time on every paint, so its own earlier playback state is ignored.
                    child.play(0, -2, false);
                    child.advanceNoHold(time);
                    child.paint(g, childX, childY);
                }

            } else {
                // Every shape command sets its color first; a type that is not one of the four
                // shapes only changes the color.
                g.setColor(command[1]);

                if (type == 4) {
                    g.drawLine(originX + command[2], originY + command[3], originX + command[4], originY + command[5]);
                } else if (type == 3) {
                    g.drawRect(originX + command[2], originY + command[3], command[4], command[5]);
                } else if (type == 2) {
                    g.fillRect(originX + command[2], originY + command[3], command[4], command[5]);
                } else if (type == 5) {
                    SpriteCache.fillEllipse(g, originX + command[2], originY + command[3], command[4], command[5]);
                }
            }
        }

        if (clipSaved) {
            // Puts back the clip saved at the first clip command.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Selecting a sequence always restarts it at frame 0 with a fresh repeat count.
     */
    public final void play(int sequenceIndex, int mode, boolean hold) {
        this.currentSequence = this.sequences[sequenceIndex];
        this.playMode = mode;
        this.holdFrame = hold;
        this.restart(0);
    }

    /**
     * Takes effect at the next restart or play; repeatsLeft and the frame position are left
     * unchanged.
     */
    public final void playOnce() {
        this.playMode = 1;
        this.holdFrame = true;
    }

    /**
     * A linear search through the sequences array for the current sequence.
     */
    public final int getSequenceIndex() {
        int index;
        for (index = 0; this.currentSequence != this.sequences[index]; ++index) {
        }

        return index;
    }

    public final int getSequenceCount() {
        return this.sequences.length;
    }

    public final void restart(int frame) {
        this.frameIndex = frame;
        this.repeatsLeft = this.playMode;
        // Mode -2 becomes a single play, or endless looping when the sequence is marked as
        // looping.
        if (this.playMode == -2) {
            this.repeatsLeft = 1;
            if (this.currentSequence.looping) {
                this.repeatsLeft = -1;
            }
        }

        this.frameTime = 0;
    }

    public final boolean isFinished() {
        // A looping player (-1) never reports finished.
        return this.repeatsLeft == 0;
    }

    public final int getOriginX() {
        return this.currentSequence.boundsOriginX;
    }

    public final int getOriginY() {
        return this.currentSequence.boundsOriginY;
    }

    public final int getBoundsWidth() {
        return this.currentSequence.boundsWidth;
    }

    public final int getBoundsHeight() {
        return this.currentSequence.boundsHeight;
    }

    public final void release() {
        // The null check makes a second call do nothing, so counts are never subtracted twice.
        if (this.sequences != null) {
            int index = this.sequences.length;

            while (--index >= 0) {
                SpriteCache.applySpriteDelta(this.sequences[index], -1);
            }

            SpriteCache.releaseUnused();
            this.sequences = null;
        }
    }

    private boolean hasMoreFrames() {
        // False when playback is finished or is on the last frame of its last pass.
        if (this.repeatsLeft != 0 && (this.repeatsLeft != 1 || this.frameIndex != this.getFrameCount() - 1)) {
            return true;
        }

        return false;
    }
}
