package unnamed;

public abstract class FlaggedObject extends GameLoop
{
    public int flags = 0;
    
    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) > 0;
    }
    
    public final void setFlags(final int mask, final boolean enabled) {
        if (enabled) {
            this.flags |= mask;
        }
        else {
            this.flags &= ~mask;
        }
        if ((mask & 0x1) > 0) {
            this.onActiveChanged();
        }
        if ((mask & 0x2) > 0) {
            this.onVisibleChanged();
        }
    }
    
    public final void postEvent(final int first, final int second) {
        this.computeValue(8, first, second);
    }
    
    public final void setActive(final boolean active) {
        this.setFlags(1, active);
    }
    
    public final boolean isActive() {
        return this.hasFlag(1);
    }
    
    public final void setVisible(final boolean visible) {
        this.setFlags(2, visible);
    }
    
    public final boolean isVisible() {
        return this.hasFlag(2);
    }
    
    public abstract void onStart();
    
    public abstract void onStop();
    
    public abstract void onActiveChanged();
    
    public abstract void onVisibleChanged();
    
    public abstract long computeValue(final int type, final int value, final long argument);
}
