/*
 * Stores a paged menu in slots 0 to 7: slot 0 is an int array of settings, 1 the lines of each
 * page, 2 a per-page id, 3 a per-page next state, 4 and 5 the title and subtitle, 6 a separate
 * line set and 7 any data. allocate must be called before the page methods, which index the arrays
 * it creates. Navigation keeps indexes[2] as the current page and indexes[7] as an entry offset.
 * When the raw flags equal 2, only the offset moves, one entry at a time across all pages.
 */
package unnamed;

public final class MenuModel extends SlotArray
{
    /**
     * Ten ints: 0 type, 1 flags, 2 current page, 3 and 4 title and subtitle values, 5 time limit,
     * 6 loop interval, 7 entry offset. Indexes 8 and 9 are not used here.
     */
    public MenuModel() {
        super(8);
        this.set(0, new int[10]);
    }
    
    /**
     * Pages start as zero-line arrays, ids as 0, and every next state as -1.
     */
    public final void allocate(final int count) {
        this.set(1, new char[count][0][0]);
        this.set(2, new int[count]);
        final int[] selection = new int[count];
        for (int i = 0; i < count; ++i) {
            selection[i] = -1;
        }
        this.set(3, selection);
    }
    
    public final int[] getIndexes() {
        return (int[])this.get(0);
    }
    
    public final void setNextState(final int page, final int state) {
        ((int[])this.get(3))[page] = state;
    }
    
    public final int[] getNextStates() {
        return (int[])this.get(3);
    }
    
    public final void addPage(final int page, final char[][] lines, final int value) {
        ((char[][][])this.get(1))[page] = lines;
        ((int[])this.get(2))[page] = value;
    }
    
    public final void setPages(final char[][] lines) {
        this.set(6, lines);
    }
    
    public final char[][] getLines() {
        return (char[][])this.get(6);
    }
    
    public final void setTitle(final char[] title, final int value) {
        this.getIndexes()[3] = value;
        this.set(4, title);
    }
    
    public final char[] getTitle() {
        return (char[])this.get(4);
    }
    
    public final void setSubtitle(final char[] subtitle, final int value) {
        this.getIndexes()[4] = value;
        this.set(5, subtitle);
    }
    
    public final char[] getSubtitle() {
        return (char[])this.get(5);
    }
    
    /**
     * Compares references, not contents: only the exact array given to setTitle or setSubtitle
     * matches, with the title checked first. Anything else gives -3.
     */
    public final int indexOfText(final char[] text) {
        final int[] indexes = this.getIndexes();
        final Object title = this.get(4);
        final Object subtitle = this.get(5);
        int result = -3;
        if (title == text) {
            result = indexes[3];
        }
        else if (subtitle == text) {
            result = indexes[4];
        }
        return result;
    }
    
    public final void setTimeLimit(final int limit) {
        this.getIndexes()[5] = limit;
    }
    
    public final int getTimeLimit() {
        return this.getIndexes()[5];
    }
    
    public final void setLoopInterval(final int interval) {
        this.getIndexes()[6] = interval;
    }
    
    public final int getLoopInterval() {
        return this.getIndexes()[6];
    }
    
    public final void setFlags(final int flags) {
        this.getIndexes()[1] = flags;
    }
    
    /**
     * Low 14 bits of the flags. getRawFlags returns the full value.
     */
    public final int getLayoutType() {
        return this.getIndexes()[1] & 0x3FFF;
    }
    
    public final int getRawFlags() {
        return this.getIndexes()[1];
    }
    
    public final int getType() {
        return this.getIndexes()[0];
    }
    
    public final int getPageIndex() {
        return this.getIndexes()[2];
    }
    
    /**
     * Outside flags-2 mode, the offset becomes the number of lines on all earlier pages. Example:
     * pages of 3, 2 and 4 lines with page 2 give offset 5.
     */
    public final void setPageIndex(final int page) {
        final int[] indexes = this.getIndexes();
        indexes[2] = page;
        if (indexes[1] != 2) {
            indexes[7] = this.countEntries(indexes[2]);
        }
    }
    
    /**
     * Id stored for the current page index.
     */
    public final int getCurrentPage() {
        return ((int[])this.get(2))[this.getPageIndex()];
    }

    public final char[][][] getAllPages() {
        return (char[][][])this.get(1);
    }

    public final void setData(final Object data) {
        this.set(7, data);
    }
    
    public final int getEntryId(final int page) {
        return ((int[])this.get(2))[page];
    }
    
    /**
     * Total lines over all pages, not the number of pages.
     */
    public final int getPageCount() {
        return this.countEntries(this.getAllPages().length);
    }
    
    /**
     * Sums the line counts of the first pageCount pages. Pages created by allocate and never
     * filled add 0.
     */
    private int countEntries(final int pageCount) {
        final char[][][] allPages = this.getAllPages();
        int total = 0;
        for (int i = 0; i < pageCount; ++i) {
            total += allPages[i].length;
        }
        return total;
    }
    
    public final void nextPage() {
        final char[][][] allPages = this.getAllPages();
        final int[] indexes = this.getIndexes();
        final int current = indexes[2];
        if (indexes[1] != 2) {
            // Steps forward and wraps from the last page to page 0.
            indexes[2] = ((current + 1 < allPages.length) ? (current + 1) : 0);
            indexes[7] = this.countEntries(indexes[2]);
        }
        else {
            final int total = this.getPageCount();
            // The page stays put while the offset moves forward by one, stopping at total minus
            // one; with no lines that limit is -1.
            indexes[7] = Math.min(total - 1, indexes[7] + 1);
        }
    }
    
    public final void previousPage() {
        final char[][][] allPages = this.getAllPages();
        final int[] indexes = this.getIndexes();
        final int current = indexes[2];
        if (indexes[1] != 2) {
            // Wraps from page 0 to the last page: a current page of 0 uses length, then subtracts
            // 1.
            indexes[2] = ((current - 1 >= 0) ? current : allPages.length) - 1;
            indexes[7] = this.countEntries(indexes[2]);
        }
        else {
            // The offset moves back by one and stops at 0.
            indexes[7] = Math.max(0, indexes[7] - 1);
        }
    }
    
    /**
     * Both page and offset return to 0 in either mode.
     */
    public final void resetPage() {
        final int[] indexes = this.getIndexes();
        indexes[2] = 0;
        indexes[7] = 0;
    }
}
