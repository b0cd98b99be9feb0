package unnamed;

public abstract class FlagSet extends DebugCanvas
{

    public long expiryTime;

    public int flagsA;        // just-pressed keys

    public int flagsB;        // held keys

    public long flagsLong;


    public static final char keyChars[] =
        {
        '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
            '3', '9'
        };


    private byte bits[];

    private long savedMask;

    private boolean locked;

    public FlagSet()
    {
        savedMask = 0L;
        locked = false;
    }

    public final void refreshFlags() {
        if (expiryTime > 0L && System.currentTimeMillis() > expiryTime) {
            expiryTime = 0L;
        }
        flagsA = 0;
        flagsB = 0;
        for (int i = 0; i < 23; i++) {
            if (this.isJustPressed(i)) {
                flagsA |= 1 << i;
            }
            if (this.isHeld(i)) {
                flagsB |= 1 << i;
            }
        }
    }

    public final boolean hasFlagA(int flag) {
        if ((flagsLong & flag) != 0L) {
            return true;
        }
        return (flagsA & flag) != 0;
    }

    public final boolean hasFlagB(int flag) {
        if ((flagsLong & flag) != 0L) {
            return true;
        }
        return (flagsB & flag) != 0;
    }

    public final boolean anyFlagB()
    {
        for (int i = 0; i < 23; i++) {
            if (this.isHeld(i)) {
                return true;
            }
        }
        return false;
    }

    public final void resetBits() {
        bits = new byte[23];
        locked = false;
        savedMask = 0L;
    }

    public final void setBit(int index) {
        if (index >= 0 && index < 23) {
            bits[index] = 1;
        }
    }

    public final void clearBits() {
        for (int i = 0; i < 23; i++) {
            bits[i] = 0;
        }
    }

    public final void clearBit(int index) {
        if (index >= 0 && index < 23) {
            bits[index] = 0;
        }
    }

    public final void setMask(long mask) {
        clearBits();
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
        return bits[index] == 1;
    }

    public final boolean testMask(long mask) {
        long result = 0L;
        for (int i = bits.length - 1; i >= 0; i--) {
            if (getBit(i)) {
                result |= 1 << i;
            }
        }
        return (result & mask) != 0;
    }

    public final void applyMask(long mask) {
        // while locked, the mask is only remembered for resumeInput()
        if (locked) {
            savedMask = ~mask;
            return;
        }
        setMask(-1L);
        clearMask(mask);
    }

    public final void suspendInput() {
        setMask(-1L);
        locked = true;
    }

    public final void resumeInput() {
        locked = false;
        clearBits();
        setMask(savedMask);
        savedMask = 0L;
    }
}
