/*
 * Keeps the sound and vibration switches as bits 1 and 2 of flags. Changing either bit, on or off,
 * stops the matching output at once.
 */
package unnamed;

public abstract class FlaggedObject extends GameLoop
{
    public int flags = 0;
    
    public final boolean hasFlag(final int mask) {
        // True if any bit of the mask is set, not necessarily all of them.
        return (this.flags & mask) > 0;
    }
    
    public final void setFlags(final int mask, final boolean enabled) {
        if (enabled) {
            this.flags |= mask;
        }
        else {
            this.flags &= ~mask;
        }
        // Even turning sound on stops all players, so whatever was playing is halted. The
        // vibration bit works the same way.
        if ((mask & 0x1) > 0) {
            this.stopAllPlayers();
        }
        if ((mask & 0x2) > 0) {
            this.stopVibration();
        }
    }
    
    public final void setLoopCount(final int soundId, final int count) {
        // Passes the count as the value of operation 8 on soundControl and drops the result.
        this.soundControl(8, soundId, count);
    }
    
    public final void setSoundEnabled(final boolean enabled) {
        this.setFlags(1, enabled);
    }
    
    public final boolean isSoundEnabled() {
        return this.hasFlag(1);
    }
    
    public final void setVibrationEnabled(final boolean enabled) {
        this.setFlags(2, enabled);
    }
    
    public final boolean isVibrationEnabled() {
        return this.hasFlag(2);
    }
    
    public abstract void pauseSounds();
    
    public abstract void resumeSounds();
    
    public abstract void stopAllPlayers();
    
    public abstract void stopVibration();
    
    public abstract long soundControl(final int op, final int soundId, final long value);
}
