package unnamed;

public abstract class StepQueue extends TextInput
{
    private short[] records;
    private int index;
    
    public final void reset() {
        this.index = -1;
        this.records = new short[35];
    }
    
    public final void push(final int amount, final int limit, final int divisor, final int mode, final boolean paging) {
        this.index = Math.min(this.index + 1, 4);
        final int base = this.index * 7;
        if (divisor != 0) {
            this.records[base + 1] = (short)(amount / divisor);
            this.records[base + 2] = (short)(limit - this.records[base + 1]);
        }
        else {
            this.records[base + 2] = 0;
            this.records[base + 1] = 0;
        }
        this.records[base + 3] = (short)divisor;
        this.records[base + 4] = (short)limit;
        this.records[base + 0] = 0;
        this.records[base + 6] = (short)(paging ? 1 : 0);
        this.records[base + 5] = (short)mode;
    }
    
    public final void pop() {
        this.index = Math.max(this.index - 1, 0);
    }
    
    public final boolean stepToward() {
        boolean changed = false;
        if (this.index != -1) {
            final int base = this.index * 7;
            final boolean alternate = this.records[base + 5] == 1;
            final short start = this.records[base + 0];
            final short upper = this.records[base + 2];
            final short limit = this.records[base + 4];
            final short step = this.records[base + 1];
            final boolean paging = this.records[base + 6] == 1;
            short value = start;
            if (this.hasFlagA(alternate ? 262208 : 65792)) {
                if (value < upper) {
                    value = (short)Math.min(value + 1, upper);
                }
            }
            else if (this.hasFlagA(alternate ? 131088 : 32772)) {
                value = (short)Math.max(value - 1, 0);
            }
            else if (paging && this.hasFlagA(16416) && value < limit - step) {
                value = (short)Math.min(value + step, limit - step);
            }
            this.records[base + 0] = value;
            changed = (start != value);
        }
        return changed;
    }
    
    public final boolean isFull() {
        boolean full = true;
        if (this.index != -1) {
            final int base = this.index * 7;
            full = (this.records[base + 0] >= this.records[base + 4] - this.records[base + 1]);
        }
        return full;
    }
    
    public final boolean isEmpty() {
        return this.index == -1 || this.records[this.index * 7 + 0] == 0;
    }
    
    public final void advance() {
        final int base = this.index * 7;
        short value = this.records[base + 0];
        final short limit = this.records[base + 4];
        final short step = this.records[base + 1];
        if (value < limit - step) {
            value = (short)Math.min(value + step, limit - step);
        }
        this.records[base + 0] = value;
    }
    
    public final int getStep() {
        return this.records[this.index * 7 + 1];
    }
    
    public final int getLimit() {
        return this.records[this.index * 7 + 4];
    }
    
    public final int getValue() {
        return this.records[this.index * 7 + 0];
    }
}
