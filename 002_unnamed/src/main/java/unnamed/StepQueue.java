/*
 * Keeps a stack of up to five scroll states, seven shorts each, and every method acts on the top
 * one. An entry holds the first visible line, visible lines, the largest first line, line height,
 * total lines, key mode and paging flag. reset must run before push, and scrollByKeys moves the
 * first line with keys read through isKeyHit.
 */
package unnamed;

public abstract class StepQueue extends TextInput
{
    private short[] scrollStates;
    /**
     * Index of the top entry, or -1 when empty. push stops at 4, so a sixth push overwrites the
     * fifth entry.
     */
    private int top;
    
    public final void reset() {
        this.top = -1;
        this.scrollStates = new short[35];
    }
    
    public final void push(final int height, final int lineCount, final int lineHeight, final int mode, final boolean paging) {
        this.top = Math.min(this.top + 1, 4);
        final int base = this.top * 7;
        // Visible lines is height over line height, and the largest first line is total minus
        // visible. Example: height 100, line height 12 and 20 lines give 8 visible and a limit of
        // 12. A line height of 0 sets both to 0 instead of dividing.
        if (lineHeight != 0) {
            this.scrollStates[base + 1] = (short)(height / lineHeight);
            this.scrollStates[base + 2] = (short)(lineCount - this.scrollStates[base + 1]);
        }
        else {
            this.scrollStates[base + 2] = 0;
            this.scrollStates[base + 1] = 0;
        }
        this.scrollStates[base + 3] = (short)lineHeight;
        this.scrollStates[base + 4] = (short)lineCount;
        this.scrollStates[base + 0] = 0;
        this.scrollStates[base + 6] = (short)(paging ? 1 : 0);
        this.scrollStates[base + 5] = (short)mode;
    }
    
    public final void pop() {
        // Never drops below 0, so only reset empties the stack.
        this.top = Math.max(this.top - 1, 0);
    }
    
    public final boolean scrollByKeys() {
        boolean changed = false;
        if (this.top != -1) {
            final int base = this.top * 7;
            final boolean alternate = this.scrollStates[base + 5] == 1;
            final short start = this.scrollStates[base + 0];
            final short upper = this.scrollStates[base + 2];
            final short limit = this.scrollStates[base + 4];
            final short step = this.scrollStates[base + 1];
            final boolean paging = this.scrollStates[base + 6] == 1;
            short value = start;
            // The key masks depend on whether mode is 1. The first mask moves forward one line up
            // to the limit, the second moves back one line to 0, and in paging mode a third jumps
            // a page.
            if (this.isKeyHit(alternate ? 262208 : 65792)) {
                if (value < upper) {
                    value = (short)Math.min(value + 1, upper);
                }
            }
            else if (this.isKeyHit(alternate ? 131088 : 32772)) {
                value = (short)Math.max(value - 1, 0);
            }
            else if (paging && this.isKeyHit(16416) && value < limit - step) {
                value = (short)Math.min(value + step, limit - step);
            }
            this.scrollStates[base + 0] = value;
            changed = (start != value);
        }
        return changed;
    }
    
    public final boolean isAtEnd() {
        boolean full = true;
        if (this.top != -1) {
            final int base = this.top * 7;
            // True when the stack is empty or the first line has reached total minus visible. When
            // all lines fit that bound is 0 or less, so it is true at once.
            full = (this.scrollStates[base + 0] >= this.scrollStates[base + 4] - this.scrollStates[base + 1]);
        }
        return full;
    }
    
    public final boolean isAtTop() {
        return this.top == -1 || this.scrollStates[this.top * 7 + 0] == 0;
    }
    
    public final void pageDown() {
        // Requires at least one push since reset.
        final int base = this.top * 7;
        short value = this.scrollStates[base + 0];
        final short limit = this.scrollStates[base + 4];
        final short step = this.scrollStates[base + 1];
        if (value < limit - step) {
            value = (short)Math.min(value + step, limit - step);
        }
        this.scrollStates[base + 0] = value;
    }
    
    public final int getVisibleLines() {
        return this.scrollStates[this.top * 7 + 1];
    }
    
    public final int getLineCount() {
        return this.scrollStates[this.top * 7 + 4];
    }
    
    public final int getFirstLine() {
        return this.scrollStates[this.top * 7 + 0];
    }
}
