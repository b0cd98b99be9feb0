package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
        extends LabelTable {
    public MenuModel timeline;
    private MenuModel builder;
    public int state;
    private int previousState;
    private long pendingDelay;
    private long elapsed;
    private long sinceLoop;
    private Vector pieces;

    public final void init() {
        timeline = new MenuModel();
        onCreate();
        this.reset();
    }

    public final void clearTimeline() {
        pieces = null;

        state = 0;
        previousState = state;

        timeline.setFlags(0);
        timeline.setPages(null);
        timeline.setTitle(null, -3);
        timeline.setSubtitle(null, -3);
        timeline.setTimeLimit(-1);
        timeline.setLoopInterval(-1);
        timeline.resetPage();
    }

    public final void startSequence(int sequenceType, int width, char[] text, char[] title, int titleLabel, char[] subtitle, int subtitleLabel) {
        builder = new MenuModel();
        int[] indexes = builder.getIndexes();
        indexes[0] = sequenceType;
        indexes[1] = width;
        indexes[5] = -1;
        indexes[6] = -1;
        builder.resetPage();

        char[][] lines = (text == null) ? null : layoutText(text, null, width, sequenceType, -1, true);
        builder.setPages(lines);
        builder.setTitle(title, titleLabel);
        builder.setSubtitle(subtitle, subtitleLabel);
        builder.setData(null);
    }

    public final void addSequence(int count, int totalCount, char[] text, char[][] prompt, int texOffset) {
        char[][] lines = layoutText(text, (prompt == null) ? null : prompt, builder.getRawFlags(), count, totalCount, false);
        if (pieces == null) {
            pieces = new Vector(2);
        }
        pieces.addElement(lines);
        pieces.addElement(new int[]{totalCount, texOffset});
    }

    public final MenuModel finishBuild() {
        MenuModel model = builder;
        builder = null;
        if (pieces != null) {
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

    public abstract char[][] layoutText(char[] text, char[][] existing, int width, int totalCount, int count, boolean typewriter);


    public abstract void onStateEnter(MenuModel motionQueue, int state);

    public abstract MenuModel createTimeline(int state, int prevState);

    public void changeState(int state) {
        previousState = this.state;
        this.state = state;

        // A pending delay carries over only into states 3, 4 and 5
        if (state != 3 && state != 5 && state != 4 || pendingDelay <= 0L) {
            elapsed = 0L;
        } else {
            elapsed = pendingDelay;
            pendingDelay = 0L;
        }

        sinceLoop = 0L;

        timeline = createTimeline(state, previousState);

        this.source = timeline.getTitle();
        this.wrapped = timeline.getSubtitle();
        if (state != previousState) {
            onStateChange(timeline, state);
        }
    }


    public abstract void onStateChange(MenuModel motionQueue, int state);


    public abstract void onAction(MenuModel motionQueue, int state);


    public abstract void onEvent(MenuModel motionQueue, int state, Object data);


    public abstract void onTimeLimit(int state);


    public abstract void onLoop(int state);


    public final void paintTimeline(Graphics g) {
        draw(g, timeline, state);
    }


    public abstract void draw(Graphics g, MenuModel motionQueue, int state);


    public abstract void onCreate();

    public final void update(int delta) {
        long last = elapsed;
        if (state == 3 || state == 4 || state == 5) {
            pendingDelay = elapsed;
        }
        elapsed += delta;
        sinceLoop += delta;
        if (last > 0L) {
            int length = timeline.getLength();
            if (length != 1) {
                if (this.scrollByKeys()) {
                    onStateChange(timeline, state);
                }
            }
            boolean wide = (length == 4 || length == 8);

            if (length == 4) {
                this.updateKeys(delta);
            } else if (length == 8) {
                this.updatePinKeys(delta);
            } else if ((wide && this.isKeyHit(65536)) || (!wide && this.isKeyHit(65792))) {
                this.gfx.scrollReset = true;
                timeline.nextPage();
            } else if ((wide && this.isKeyHit(32768)) || (!wide && this.isKeyHit(32772))) {
                this.gfx.scrollReset = true;
                if (state != 14 && state != 15 && state != 42) {
                    timeline.previousPage();
                } else if (timeline.getPageIndex() > 0) {
                    timeline.previousPage();
                }
            } else if (this.isKeyHit(131088) || this.isKeyHit(262208)) {
                onAction(timeline, state);
            }
            if ((wide && this.isKeyHit(16384)) || (!wide && this.isKeyHit(16416))) {
                runNext();
            } else if (this.isKeyHit(2097152)) {
                char[] text = this.source;
                int index;
                if ((index = timeline.indexOfText(text)) != -3) {
                    if (index == -2) {
                        runNext();
                    } else if (index == -1) {
                        onEvent(timeline, state, text);
                    } else {
                        changeState(index);
                    }
                }
            } else if (this.isKeyHit(4194304)) {
                char[] text = this.wrapped;
                int index;

                if ((index = timeline.indexOfText(text)) != -3) {
                    if (index == -2) {
                        runNext();
                    } else if (index == -1) {
                        onEvent(timeline, state, text);
                    } else {
                        changeState(index);
                    }
                }
            }
        }
        int limit;
        if ((limit = timeline.getTimeLimit()) != -1) {
            if (elapsed > limit) {
                onTimeLimit(state);
            }
        }
        if ((limit = timeline.getLoopInterval()) != -1) {
            if (sinceLoop > limit) {
                sinceLoop -= limit;
                onLoop(state);
            }
        }
    }


    private void runNext() {
        int next = timeline.getNextStates()[timeline.getPageIndex()];
        if (next != -3) {
            if (next == -1) {
                onStateEnter(timeline, state);
            } else {
                changeState(next);
            }
        }
    }
}
