/*
 * Tracks 23 key slots as small bit masks so the game can ask, frame by frame, whether a key was
 * just pressed or is held. keyPressed and keyReleased write liveKeys under keyLock. snapshotKeys,
 * once per frame, copies liveKeys into frameKeys, clears slots that were pressed and released, and
 * marks the rest as reported. Queries read the frozen frameKeys, or liveKeys when the consume bit
 * is set. initBuffers must run before any key arrives.
 */
package unnamed;

public abstract class KeyInputState extends PointerQueueCanvas
{
    // Key state bits: 1 pressed, 2 released, 4 already reported.
    private byte[] liveKeys;
    /**
     * Per-frame copy that queries read, so every check within one frame sees the same state.
     */
    private byte[] frameKeys;
    private Object keyLock;
    
    public final void initBuffers() {
        this.liveKeys = new byte[23];
        this.frameKeys = new byte[23];
        this.keyLock = new Object();
    }
    
    /**
     * Bit 0x8000000 selects consume mode and is masked off to get the slot, so 0x8000000|14 checks
     * slot 14. Consume mode first recurses on the plain slot, so a press already in frameKeys
     * returns true. Otherwise a fresh live press is reported and marked released, so the next
     * snapshot clears it.
     */
    public final boolean isJustPressed(final int key) {
        final boolean consume = (0x8000000 & key) != 0x0;
        final int slot = key & 0xF7FFFFFF;
        final byte[] keys = consume ? this.liveKeys : this.frameKeys;
        if (consume && this.isJustPressed(slot)) {
            return true;
        }
        final boolean pressed = (keys[slot] & 0x1) != 0x0 && (keys[slot] & 0x4) == 0x0;
        if (consume && pressed) {
            this.liveKeys[slot] |= 0x2;
        }
        return pressed;
    }
    
    /**
     * Held means pressed or already reported, except for 7, which is a reported press that has
     * since been released.
     */
    public final boolean isHeld(final int slot) {
        return this.frameKeys[slot] != 7 && ((this.frameKeys[slot] & 0x4) != 0x0 || (this.frameKeys[slot] & 0x1) != 0x0);
    }
    
    /**
     * Digits map to slots 0 to 9, '*' to 10 and '#' to 11, and the listed negative codes fill 14
     * to 22. Any other code gives -1 and is ignored.
     */
    private static int keyToIndex(final int keyCode) {
        int slot = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            slot = keyCode - KEY_NUM0;
        }
        else {
            switch (keyCode) {
                case -1: {
                    slot = 15;
                    break;
                }
                case -2: {
                    slot = 16;
                    break;
                }
                case -3: {
                    slot = 17;
                    break;
                }
                case -4: {
                    slot = 18;
                    break;
                }
                case -5: {
                    slot = 14;
                    break;
                }
                case -6: {
                    slot = 21;
                    break;
                }
                case -7: {
                    slot = 22;
                    break;
                }
                case KEY_STAR: {
                    slot = 10;
                    break;
                }
                case -98: {
                    slot = 19;
                    break;
                }
                case -99: {
                    slot = 20;
                    break;
                }
                case KEY_POUND: {
                    slot = 11;
                    break;
                }
            }
        }
        return slot;
    }
    
    public abstract void onKeyPress(final int keyCode);
    
    public final void keyPressed(final int keyCode) {
        this.onKeyPress(keyCode);
        this.setKeyState(keyCode, 1);
    }
    
    public final void keyReleased(final int keyCode) {
        this.setKeyState(keyCode, 2);
    }
    
    private void setKeyState(final int keyCode, final int bits) {
        final int slot = keyToIndex(keyCode);
        synchronized (this.keyLock) {
            if (slot != -1) {
                // A press overwrites the slot with 1, clearing old bits so a repeat press counts
                // as new. A release only adds bit 2 to a slot that is already active, so a release
                // on an idle slot leaves it 0.
                if (bits == 1) {
                    this.liveKeys[slot] = (byte)bits;
                }
                else if (this.liveKeys[slot] != 0) {
                    this.liveKeys[slot] |= bits;
                }
            }
        }
    }
    
    /**
     * Marks every active slot released, so the next snapshot clears them. For example, 5 becomes
     * 7, then 0.
     */
    public final void markHeldKeys() {
        synchronized (this.keyLock) {
            for (int i = 0; i < 23; ++i) {
                if (this.liveKeys[i] != 0) {
                    this.liveKeys[i] |= 0x2;
                }
            }
        }
    }
    
    public final void snapshotKeys() {
        synchronized (this.keyLock) {
            // The copy is taken before live bits change, so a press released in the same frame is
            // still seen. Example: a press and release between frames leaves 3; frameKeys gets 3,
            // isJustPressed is true for that frame, and the live slot resets to 0.
            System.arraycopy(this.liveKeys, 0, this.frameKeys, 0, 23);
            for (int i = 0; i < 23; ++i) {
                if (this.liveKeys[i] == 7 || this.liveKeys[i] == 3) {
                    this.liveKeys[i] = 0;
                }
                else if (this.liveKeys[i] != 0) {
                    // Keys still down gain bit 4, so 1 becomes 5 and stops reading as just
                    // pressed.
                    this.liveKeys[i] |= 0x4;
                }
            }
        }
    }
}
