/*
 * Drives a menu-style state machine over MenuModel pages. Subclasses build each state's menu in
 * createMenu, typically with startSequence, one addSequence per page and then finishBuild.
 * changeState installs that menu as currentMenu and copies its title and subtitle into source and
 * wrapped. update is called with elapsed time: it handles paging and selection keys, then fires
 * time-limit and loop callbacks. Action codes share one scheme: -3 does nothing, -2 follows the
 * page's next state, -1 hands control to a subclass callback, and any other value is a state to
 * enter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
        extends LabelTable {
    public MenuModel currentMenu;
    private MenuModel builder;
    public int state;
    private int previousState;
    /**
     * Elapsed time saved while in states 3, 4 or 5, and restored by changeState on entering one of
     * them.
     */
    private long pendingDelay;
    private long elapsed;
    /**
     * Time since the last state change, reduced by the loop interval each time onLoop fires.
     */
    private long sinceLoop;
    private Vector pieces;

    public final void init() {
        // The menu is created before onCreate runs, so currentMenu is already set during it.
        currentMenu = new MenuModel();
        onCreate();
        this.reset();
    }

    public final void clearMenu() {
        // Drops any pages added by addSequence that finishBuild has not yet consumed.
        pieces = null;

        state = 0;
        previousState = state;

        currentMenu.setFlags(0);
        currentMenu.setPages(null);
        currentMenu.setTitle(null, -3);
        currentMenu.setSubtitle(null, -3);
        currentMenu.setTimeLimit(-1);
        currentMenu.setLoopInterval(-1);
        currentMenu.resetPage();
    }

    public final void startSequence(int sequenceType, int flags, char[] text, char[] title, int titleLabel, char[] subtitle, int subtitleLabel) {
        // Starts a new builder and discards any previous one; addSequence and finishBuild both
        // need this call first.
        builder = new MenuModel();
        int[] indexes = builder.getIndexes();
        indexes[0] = sequenceType;
        indexes[1] = flags;
        indexes[5] = -1;
        indexes[6] = -1;
        builder.resetPage();

        char[][] lines = (text == null) ? null : layoutText(text, null, flags, sequenceType, -1, true);
        builder.setPages(lines);
        builder.setTitle(title, titleLabel);
        builder.setSubtitle(subtitle, subtitleLabel);
        builder.setData(null);
    }

    public final void addSequence(int menuState, int entryId, char[] text, char[][] args, int nextState) {
        char[][] lines = layoutText(text, args, builder.getRawFlags(), menuState, entryId, false);
        if (pieces == null) {
            pieces = new Vector(2);
        }
        pieces.addElement(lines);
        // pieces alternates a page's laid-out lines with an {entryId, nextState} pair, so each
        // page takes two elements.
        pieces.addElement(new int[]{entryId, nextState});
    }

    public final MenuModel finishBuild() {
        MenuModel model = builder;
        builder = null;
        if (pieces != null) {
            // For example, two addSequence calls leave four elements and give two pages; page 1
            // takes its lines from element 2 and its ids from element 3.
            model.allocate(pieces.size() / 2);
            for (int i = 0; i < pieces.size(); i += 2) {
                int[] meta = (int[]) pieces.elementAt(i + 1);

                model.addPage(i / 2, (char[][]) pieces.elementAt(i + 0), meta[0]);
                model.setNextState(i / 2, meta[1]);
            }
            pieces = null;
        }
        return model;
    }

    public abstract char[][] layoutText(char[] text, char[][] args, int flags, int menuState, int itemId, boolean isTitle);


    public abstract void onStateEnter(MenuModel model, int state);

    public abstract MenuModel createMenu(int state, int prevState);

    public void changeState(int state) {
        previousState = this.state;
        this.state = state;

        // A pending delay carries over only into states 3, 4 and 5
        if (state != 3 && state != 5 && state != 4 || pendingDelay <= 0L) {
            // With elapsed at 0, the next update skips input handling.
            elapsed = 0L;
        } else {
            elapsed = pendingDelay;
            pendingDelay = 0L;
        }

        sinceLoop = 0L;

        currentMenu = createMenu(state, previousState);

        this.source = currentMenu.getTitle();
        this.wrapped = currentMenu.getSubtitle();
        // Re-entering the same state rebuilds the menu but does not call onStateChange.
        if (state != previousState) {
            onStateChange(currentMenu, state);
        }
    }


    public abstract void onStateChange(MenuModel model, int state);


    public abstract void onAction(MenuModel model, int state);


    public abstract void onEvent(MenuModel model, int state, Object data);


    public abstract void onTimeLimit(int state);


    public abstract void onLoop(int state);


    public final void paintMenu(Graphics g) {
        draw(g, currentMenu, state);
    }


    public abstract void draw(Graphics g, MenuModel model, int state);


    public abstract void onCreate();

    public final void update(int delta) {
        long last = elapsed;
        // Recorded before delta is added, so a later changeState back into 3, 4 or 5 resumes from
        // the previous update's time.
        if (state == 3 || state == 4 || state == 5) {
            pendingDelay = elapsed;
        }
        elapsed += delta;
        sinceLoop += delta;
        // Input is ignored on the first update after a state change unless a delay was carried
        // over, because elapsed is 0 then.
        if (last > 0L) {
            int layout = currentMenu.getLayoutType();
            if (layout != 1) {
                if (this.scrollByKeys()) {
                    onStateChange(currentMenu, state);
                }
            }
            // Layouts 4 and 8 use their own key handlers and narrower key masks for paging and for
            // the next action.
            boolean keyEntry = (layout == 4 || layout == 8);

            if (layout == 4) {
                this.updateKeys(delta);
            } else if (layout == 8) {
                this.updatePinKeys(delta);
            } else if ((keyEntry && this.isKeyHit(65536)) || (!keyEntry && this.isKeyHit(65792))) {
                this.gfx.scrollReset = true;
                currentMenu.nextPage();
            } else if ((keyEntry && this.isKeyHit(32768)) || (!keyEntry && this.isKeyHit(32772))) {
                this.gfx.scrollReset = true;
                // In states 14, 15 and 42, going back stops at the first page.
                if (state != 14 && state != 15 && state != 42) {
                    currentMenu.previousPage();
                } else if (currentMenu.getPageIndex() > 0) {
                    currentMenu.previousPage();
                }
            } else if (this.isKeyHit(131088) || this.isKeyHit(262208)) {
                onAction(currentMenu, state);
            }
            if ((keyEntry && this.isKeyHit(16384)) || (!keyEntry && this.isKeyHit(16416))) {
                runNext();
            } else if (this.isKeyHit(2097152)) {
                char[] text = this.source;
                int index;
                if ((index = currentMenu.indexOfText(text)) != -3) {
                    if (index == -2) {
                        runNext();
                    } else if (index == -1) {
                        onEvent(currentMenu, state, text);
                    } else {
                        changeState(index);
                    }
                }
            } else if (this.isKeyHit(4194304)) {
                char[] text = this.wrapped;
                int index;

                if ((index = currentMenu.indexOfText(text)) != -3) {
                    if (index == -2) {
                        runNext();
                    } else if (index == -1) {
                        onEvent(currentMenu, state, text);
                    } else {
                        changeState(index);
                    }
                }
            }
        }
        int limit;
        if ((limit = currentMenu.getTimeLimit()) != -1) {
            // This fires on each update while elapsed exceeds the limit; nothing in update resets
            // elapsed.
            if (elapsed > limit) {
                onTimeLimit(state);
            }
        }
        if ((limit = currentMenu.getLoopInterval()) != -1) {
            if (sinceLoop > limit) {
                // Subtracting rather than zeroing keeps the remainder. With a limit of 100 and
                // sinceLoop at 250, onLoop fires once and leaves 150, then fires again on the next
                // update.
                sinceLoop -= limit;
                onLoop(state);
            }
        }
    }


    private void runNext() {
        // Indexed by the current page, so finishBuild must have set a next state for every page.
        int next = currentMenu.getNextStates()[currentMenu.getPageIndex()];
        if (next != -3) {
            if (next == -1) {
                onStateEnter(currentMenu, state);
            } else {
                changeState(next);
            }
        }
    }
}
