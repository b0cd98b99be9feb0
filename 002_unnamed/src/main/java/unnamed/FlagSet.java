/*
 * Tracks key input as bit masks over 23 key indexes and keeps a per-key block table. refreshFlags
 * rebuilds the just-pressed and held masks each frame. The block methods edit blockedKeys, which
 * exists only after resetBits has run. suspendInput blocks every key, and while suspended
 * allowOnlyKeys only records its mask; resumeInput then applies it.
 */
package unnamed;

public abstract class FlagSet extends DebugCanvas
{

    public long expiryTime;

    public int hitKeys;        // just-pressed keys

    public int downKeys;        // held keys

    /**
     * Any bit set here counts as both hit and down in isKeyHit and isKeyDown, whatever the real
     * key state.
     */
    public long pointerKeys;


    public static final char keyChars[] =
        {
        '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
            '3', '9'
        };


    private byte blockedKeys[];

    private long savedMask;

    private boolean inputSuspended;

    public FlagSet()
    {
        savedMask = 0L;
        inputSuspended = false;
    }

    /**
     * Both masks are rebuilt from scratch, so a bit lasts only until the next call; key i maps to
     * bit 1 << i.
     */
    public final void refreshFlags() {
        if (expiryTime > 0L && System.currentTimeMillis() > expiryTime) {
            expiryTime = 0L;
        }
        hitKeys = 0;
        downKeys = 0;
        for (int i = 0; i < 23; i++) {
            if (this.isJustPressed(i)) {
                hitKeys |= 1 << i;
            }
            if (this.isHeld(i)) {
                downKeys |= 1 << i;
            }
        }
    }

    public final boolean isKeyHit(int keys) {
        if ((pointerKeys & keys) != 0L) {
            return true;
        }
        return (hitKeys & keys) != 0;
    }

    public final boolean isKeyDown(int keys) {
        if ((pointerKeys & keys) != 0L) {
            return true;
        }
        return (downKeys & keys) != 0;
    }

    public final boolean isAnyKeyDown()
    {
        for (int i = 0; i < 23; i++) {
            if (this.isHeld(i)) {
                return true;
            }
        }
        return false;
    }

    public final void resetBits() {
        // blockedKeys is created only here, so setBit, clearBit, getBit and the mask methods need
        // resetBits to have run first.
        blockedKeys = new byte[23];
        inputSuspended = false;
        savedMask = 0L;
    }

    public final void setBit(int index) {
        if (index >= 0 && index < 23) {
            blockedKeys[index] = 1;
        }
    }

    public final void allowAllKeys() {
        for (int i = 0; i < 23; i++) {
            blockedKeys[i] = 0;
        }
    }

    public final void clearBit(int index) {
        if (index >= 0 && index < 23) {
            blockedKeys[index] = 0;
        }
    }

    /**
     * Every key is unblocked first, then the key for each set bit is blocked, e.g. mask 0b101
     * blocks keys 0 and 2; bits from 23 upward fall outside setBit's range and are ignored.
     */
    public final void blockKeys(long mask) {
        allowAllKeys();
        int index = 0;
        while (mask != 0L) {
            if ((mask & 1L) == 1L) {
                setBit(index);
            }
            mask >>>= 1;
            index++;
        }
    }

    public final void clearMask(long mask) {
        int index = 0;
        while (mask != 0L) {
            if ((mask & 1L) == 1L) {
                clearBit(index);
            }
            mask >>>= 1;
            index++;
        }
    }

    public final boolean getBit(int index) {
        return blockedKeys[index] == 1;
    }

    /**
     * The mask is rebuilt from the table on every call and compared with the argument; true if any
     * requested key is blocked.
     */
    public final boolean isKeyBlocked(long mask) {
        long result = 0L;
        for (int i = blockedKeys.length - 1; i >= 0; i--) {
            if (getBit(i)) {
                result |= 1 << i;
            }
        }
        return (result & mask) != 0;
    }

    public final void allowOnlyKeys(long mask) {
        // while inputSuspended, the mask is only remembered for resumeInput()
        if (inputSuspended) {
            // The mask is stored inverted, so resumeInput blocks every key except those in mask.
            savedMask = ~mask;
            return;
        }
        blockKeys(-1L);
        clearMask(mask);
    }

    public final void suspendInput() {
        blockKeys(-1L);
        inputSuspended = true;
    }

    public final void resumeInput() {
        inputSuspended = false;
        allowAllKeys();
        // If allowOnlyKeys was not called while suspended, savedMask is 0 and every key stays
        // unblocked.
        blockKeys(savedMask);
        savedMask = 0L;
    }
}
