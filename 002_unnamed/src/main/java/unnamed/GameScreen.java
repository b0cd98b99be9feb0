/*
 * Drives a screen-based game shell: a stack of numeric screen ids picks what each frame updates
 * and paints, and every screen change runs onScreenChanged, which queues numbered loading actions.
 * updateFrame drains that queue in slices of about 100 ms per frame through runAction, and screens
 * 0–5 and 10–13 wait until getLoadProgress reports an empty queue before moving on. While they
 * wait, paintCurrentScreen draws a progress bar from the same queue counters. The class also holds
 * the save format for progress and settings, routes menu callbacks to the inherited handlers by
 * current screen, and loads and releases sound slots in four groups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ListPainter {

    // ring buffer of pending loading actions
    private int[] actionQueue;
    /**
     * Index of the oldest pending action in actionQueue; reset to 0 when a fresh queue is created
     * or the buffer grows.
     */
    private int queueHead;
    /**
     * Number of actions still pending; when it reaches 0 the array is dropped, so the next
     * enqueueAction allocates a new one.
     */
    private int queueCount;
    /**
     * Actions enqueued since the queue was last empty, used as the denominator of the progress
     * ratio; cleared by enqueueAction on a fresh queue or by updateFrame once the queue has stayed
     * empty for a frame.
     */
    private int queueTotal;
    /**
     * Starting offset for the progress ratio; while it is 0, getLoadProgress returns the plain
     * completed share.
     */
    private int progressBase;
    private boolean progressHeld;
    // stack of screen ids, the top one is the current screen
    private int[] screenStack = new int[10];
    /**
     * Index of the top entry in screenStack; 0 means only the base screen is present, and
     * pushScreen and popScreen move it by one.
     */
    private int screenDepth = 0;
    public BitmapFont fontWhite;
    public BitmapFont fontYellow;
    public BitmapFont fontWhiteBig;
    public BitmapFont fontScore;
    public Image logoImage;
    private Image titleImage;
    public char[] hintText;
    public char[] headerText;
    public char[] menuKeySymbol;
    public char[] optionItems;
    public char[] subItems;
    public char[] footerText;
    public char[] titleText;
    public char[] promptText;
    public char[] statusText;
    public char[] errorText;
    public char[] altText;
    public char[] scrollUpSymbol;
    public char[] scrollDownSymbol;
    public char[] playerName;
    /**
     * onlineState saved when onPause pushes screen 14, restored by onScreenChanged when screen 6
     * is re-entered from 14.
     */
    private int pausedMenuState;
    /**
     * Running sum of every frame delta, copied to the midlet's tickCount each frame.
     */
    private int elapsedTime;
    public Image splashImage;
    /**
     * Counter that selects the loading tip: it grows by one per stage start up to 15, then is
     * re-rolled to 16 plus a random value.
     */
    private int level = 0;
    /**
     * Set after the first stage start with progress2 at 0; until then screens 10 and 11 show tip
     * text 17 in place of a level tip.
     */
    private boolean tutorialShown = false;
    /**
     * Milliseconds accumulated toward the next 500 ms blink toggle on screens 10 and 11.
     */
    private long blinkTimer = 0L;
    private boolean blinkVisible = true;
    /**
     * When set, returning from screen 8 to 9 skips restarting stage music; onScreenChanged clears
     * it on that transition.
     */
    public boolean pendingReset = false;
    // cheat toggle (#3468)
    public boolean debugGrid = false;

    /**
     * Reads saved progress in exactly the order writeProgress writes it, so a field added to one
     * must be added to the other at the same position. The high-score table length comes from the
     * stream; names gets a new array of that size, setHighScores is given a fresh int array of the
     * same size, and the loop fills names and scores pairwise. Ten cooldown ints follow, then four
     * stage records of an int best score and a short rank count.
     */
    public final void readProgress(DataInputStream stream) throws IOException {
        this.tutorialShown = stream.readBoolean();
        this.level = stream.readInt();
        super.maxCursorIndex = stream.readInt();
        super.cursorIndex = stream.readInt();
        super.progress2 = stream.readInt();
        super.scoreTotal = stream.readInt();
        super.rankLevel = stream.readInt();
        super.hitsTotal = stream.readInt();
        super.hitsOnTarget = stream.readInt();
        super.shotsTotal = stream.readInt();
        super.shotsHit = stream.readInt();
        super.damageTotal = stream.readInt();
        super.damageDealt = stream.readInt();
        super.bonusTotal = stream.readInt();
        super.bonusGained = stream.readInt();
        // Player name is stored as a modified-UTF-8 string and converted back to a char array.
        this.playerName = stream.readUTF().toCharArray();
        int count = stream.readInt();
        super.names = new char[count][];
        this.setHighScores(new int[count]);

        for (int index = 0; index < count; ++index) {
            super.names[index] = stream.readUTF().toCharArray();
            super.scores[index] = stream.readInt();
        }

        // Counterpart of the getDisplayText(false) value that writeProgress stores.
        super.text = stream.readUTF().toCharArray();
        super.requestId = stream.readInt();

        for (int index = 0; index < 10; ++index) {
            super.cooldowns[index] = stream.readInt();
        }

        for (int index = 0; index < 4; ++index) {
            super.setStageBestScore(index, stream.readInt());
            super.rankCounts[index] = stream.readShort();
        }

        super.finalStageShown = stream.readBoolean();
    }

    /**
     * Settings record in fixed order: vibration, auto-fire, sound, difficulty, language index,
     * tips. It must stay in step with writeSettings.
     */
    public final void readSettings(DataInputStream stream) throws IOException {
        this.setVibrationEnabled(stream.readBoolean());
        super.autoFire = stream.readBoolean();
        this.setSoundEnabled(stream.readBoolean());
        super.difficulty = stream.readInt();
        DialogHelper.setLanguage(stream.readInt());
        super.tipsEnabled = stream.readBoolean();
    }

    /**
     * Writes progress in the field order readProgress expects; a null scores array is written as a
     * count of 0, so the reader then builds empty tables. The method returns true whenever it does
     * not throw.
     */
    public final boolean writeProgress(DataOutputStream stream) throws IOException {
        stream.writeBoolean(this.tutorialShown);
        stream.writeInt(this.level);
        stream.writeInt(super.maxCursorIndex);
        stream.writeInt(super.cursorIndex);
        stream.writeInt(super.progress2);
        stream.writeInt(super.scoreTotal);
        stream.writeInt(super.rankLevel);
        stream.writeInt(super.hitsTotal);
        stream.writeInt(super.hitsOnTarget);
        stream.writeInt(super.shotsTotal);
        stream.writeInt(super.shotsHit);
        stream.writeInt(super.damageTotal);
        stream.writeInt(super.damageDealt);
        stream.writeInt(super.bonusTotal);
        stream.writeInt(super.bonusGained);
        stream.writeUTF(new String(this.playerName));
        // When scores is null the loop below is skipped, so names is not read on that path.
        int count = super.scores == null ? 0 : super.scores.length;
        stream.writeInt(count);

        for (int index = 0; index < count; ++index) {
            stream.writeUTF(new String(super.names[index]));
            stream.writeInt(super.scores[index]);
        }

        stream.writeUTF(new String(super.getDisplayText(false)));
        stream.writeInt(super.requestId);

        for (int index = 0; index < 10; ++index) {
            stream.writeInt(super.cooldowns[index]);
        }

        for (int index = 0; index < 4; ++index) {
            stream.writeInt(super.getStageBestScore(index));
            // Stored as a short, so only the low 16 bits of each rank count survive a save and
            // load.
            stream.writeShort(super.rankCounts[index]);
        }

        stream.writeBoolean(super.finalStageShown);
        return true;
    }

    /**
     * Mirror of readSettings; the language is taken from DialogHelper instead of a field on this
     * class.
     */
    public final boolean writeSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(this.isVibrationEnabled());
        stream.writeBoolean(super.autoFire);
        stream.writeBoolean(this.isSoundEnabled());
        stream.writeInt(super.difficulty);
        stream.writeInt(DialogHelper.getLanguage());
        stream.writeBoolean(super.tipsEnabled);
        return true;
    }

    /**
     * Per-frame update. It refreshes and commits input flags, advances the shared tick count, and
     * spends up to 100 ms of this frame on queued loading actions unless screen 8 is current. It
     * then runs the current screen's logic, which mostly means switching screens once the queue is
     * empty.
     */
    private void updateFrame(int delta) {
        // refreshFlags must come before commitFlags; both run before any screen code reads key
        // state this frame.
        this.refreshFlags();
        this.commitFlags();
        this.elapsedTime += delta;
        ((ShooterMidlet) AppMidlet.getInstance()).tickCount = this.elapsedTime;
        // checking the action queue
        boolean inGame = this.currentScreen() == 8;
        // Queued actions run only off screen 8, so loading work queued while that screen is shown
        // waits until it is left.
        if (!inGame && this.queueCount > 0) {
            long start = System.currentTimeMillis();

            // Several short actions can finish inside one 100 ms slice; an action that takes
            // longer, such as the 1-second sleep of action 18, ends the slice after it completes.
            do {
                if (!this.runAction(this.actionQueue[this.queueHead])) {
                    continue;   // not finished: the same action runs again
                }
                // Head advances modulo the buffer length, so a queue that wrapped, for example
                // head 9 of 10, continues at 0.
                this.queueHead = (this.queueHead + 1) % this.actionQueue.length;
                if (--this.queueCount <= 0) {
                    this.queueCount = 0;
                    // Dropping the array marks the queue as empty; the next enqueueAction
                    // allocates a new 10-slot buffer.
                    this.actionQueue = null;
                    break;
                }
            } while (System.currentTimeMillis() - start < 100L);
        } else if (!inGame) {
            // queueTotal is cleared only on the frame after the queue empties. On the frame that
            // drains it, getLoadProgress still sees total > 0 with count 0 and reports a full bar;
            // one frame later it returns -4096 and the waiting screen moves on.
            this.queueTotal = 0;
        }

        super.registerListener();
        switch (this.currentScreen()) {
            // Start screen: on the first frame queueTotal is 0, so it loads the logo, loads the
            // loading-bar tiles into imageSets[7] and switches straight to screen 1, whose entry
            // queues the startup actions.
            case 0:
                if (this.logoImage == null) {
                    this.logoImage = ResourceLoader.loadImage("/iplay.png");
                }

                if (this.getLoadProgress() == -4096) {
                    // Cache is cleared before loading the bar tiles so the bar is fetched fresh;
                    // the null check keeps an existing bar.
                    TiledLayer.clearCache();
                    if (super.imageSets[7] == null) {
                        super.imageSets[7] = TiledLayer.loadLevel("/loadingbar.uspac", "/loadingbar.png");
                    }

                    this.setScreen(1);
                    return;
                }
                break;
            case 1:
            // Screens 1, 2 and 12 go to the base screen 6 once loading is done; screens 3, 4, 5
            // and 13 below do the same with different targets or menu states.
            case 2:
            case 12:
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(6);
                    return;
                }
                break;
            case 3:
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(7);
                    return;
                }
                break;
            case 4:
                if (this.getLoadProgress() == -4096) {
                    // Menu state is changed before setScreen, so onScreenChanged for screen 6 sees
                    // a previous screen of 4. That path only plays sound slot 0 and does not
                    // change state again.
                    super.changeState(27);
                    this.setScreen(6);
                    return;
                }
                break;
            case 5:
                if (this.getLoadProgress() == -4096) {
                    super.changeState(25);
                    this.setScreen(6);
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 14:
                // Screens 6, 7, 8 and 14 delegate to the inherited update and skip the loading
                // checks.
                super.update(delta);
                return;
            case 9:
                // Screen 9 uses updateLogic in place of the update used by the screens above.
                super.updateLogic(delta);
                return;
            case 10:
            case 11:
                if (this.getLoadProgress() == -4096) {
                    // After loading, screens 10 and 11 wait for this key mask. paintCurrentScreen
                    // adds the same mask to the flags when the screen is touched anywhere, so a
                    // tap also continues. Clearing source before setScreen(9) discards the prompt
                    // before play starts.
                    if (super.isKeyHit(16416)) {
                        super.source = null;
                        this.setScreen(9);
                        return;
                    }

                    // Blink phase: with 60 ms frames the prompt toggles about every nine frames,
                    // since 9 × 60 = 540 ≥ 500. The timer restarts at 0, not at the overshoot.
                    this.blinkTimer += delta;
                    if (this.blinkTimer >= 500L) {
                        this.blinkVisible = !this.blinkVisible;
                        this.blinkTimer = 0L;
                    }
                }
                break;
            case 13:
                if (this.getLoadProgress() == -4096) {
                    this.setScreen(6);
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Public per-tick entry; forwards the delta unchanged.
     */
    public final void onTick(int delta) {
        this.updateFrame(delta);
    }

    /**
     * Public paint entry; all drawing goes through paintCurrentScreen.
     */
    public final void drawOverlay(Graphics graphics) {
        this.paintCurrentScreen(graphics);
    }

    /**
     * Paints the current screen. The loading screens draw a background or the logo, then either a
     * progress bar with loading text while the queue runs, or the tip and blinking prompt once it
     * is empty. Screens 6, 7, 8 and 14 draw the menu, and screen 9 draws the game screen.
     */
    private void paintCurrentScreen(Graphics graphics) {
        int screen = this.currentScreen();
        switch (screen) {
            case 0:
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 13: {
                // Only screen 1 skips the shared background: it clears to white and centres the
                // logo, which may still be null if screen 0 could not load it.
                if (screen != 1) {
                    this.paintBackground(graphics);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, super.canvasWidth, super.canvasHeight);
                    if (this.logoImage != null) {
                        graphics.drawImage(this.logoImage, super.canvasWidth / 2, super.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                // Positions are derived from the canvas size at a scale of 1000: barY =
                // canvasHeight × 85 / 100. For example, a height of 320 gives heightUnit 3200 and
                // barY 272.
                int heightUnit = super.canvasHeight * 1000 / 100;
                int barY = heightUnit * 85 / 1000;
                int textBottom = barY;
                int textLimit = super.canvasHeight;
                BitmapFont font = this.fontWhite;
                // For the tip screens the text block is shifted up by the height of the prompt
                // lines so the tip sits above the prompt. textLimit also keeps it clear of the
                // bottom edge.
                if (screen == 10 || screen == 11) {
                    char[][] lines = DialogHelper.buildLines(this.fontWhiteBig, DialogHelper.getText(90), super.canvasWidth, null);
                    textBottom -= this.fontWhite.getLineHeight() * lines.length;
                    textLimit = super.canvasHeight - font.getLineHeight() * lines.length - this.adjustX(384, 384);
                }

                int progress;
                // Progress is assigned inside the condition and reused below for the bar width.
                if ((progress = this.getLoadProgress()) != -4096) {
                    if (screen != 1) {
                        char[] loadingText = DialogHelper.getText(0);
                        graphics.setColor(0);
                        this.fontWhite.drawChars(graphics, loadingText, super.canvasWidth / 2, barY, Graphics.HCENTER | Graphics.BOTTOM);
                    }

                    if (screen == 10 || screen == 11) {
                        // Tip selection: text 17 while progress2 is 0 and the tutorial has not
                        // been shown, otherwise text 1 + level mod 16. For example, level 3 gives
                        // text 4 and level 20 gives text 5.
                        this.drawWrappedText(graphics, DialogHelper.getText(super.progress2 == 0 && !this.tutorialShown ? 17 : 1 + this.level % 16), super.canvasWidth / 2, Math.min(textLimit, textBottom));
                    }

                    if (super.imageSets[7] != null) {
                        int barTop = barY + 1;
                        TiledLayer bar = super.imageSets[7];
                        // Draws the bar frame chosen by screen, 2 for screen 1 and 1 for the
                        // others, then clips to the area right of clipX and draws frame 0 there,
                        // so the split point moves right with progress. For example, width 240,
                        // bar width 200 and progress 2048 give clipX = 20 + 100 = 120.
                        bar.paint(graphics, screen != 1 ? 1 : 2, -1, super.canvasWidth / 2, barTop, 0);
                        bar.getEntry(0, super.hitBox);
                        int barWidth = super.hitBox[2];
                        int clipX = (super.canvasWidth - barWidth) / 2 + barWidth * progress / 4096;
                        // The clip is saved before setClip and restored after, so later drawing is
                        // not limited to the bar area.
                        super.pushClip(graphics);
                        graphics.setClip(clipX, barTop, super.canvasWidth - clipX, super.canvasHeight - barTop);
                        bar.paint(graphics, 0, -1, super.canvasWidth / 2, barTop, 0);
                        super.popClip(graphics);
                        // Leaves the switch, skipping the rectangle fallback below and the tip and
                        // prompt code that follows.
                        break;
                    }

                    // Fallback bar used when the bar tiles are missing. With a 240 × 320 canvas
                    // the outline is at x 36, width 168, height 12, and the fill is 165 × progress
                    // / 4096 pixels wide.
                    int widthUnit = super.canvasWidth * 1000 / 100;
                    int rectY = barY + 1;
                    int rectX = widthUnit * 15 / 1000;
                    int rectWidth = widthUnit * 70 / 1000;
                    int rectHeight = heightUnit * 4 / 1000;
                    graphics.setColor(0);
                    graphics.drawRect(rectX, rectY, rectWidth, rectHeight);
                    int fillY = rectY + 2;
                    int fillX = rectX + 2;
                    int fillWidth = rectWidth - 3;
                    int fillHeight = rectHeight - 3;
                    graphics.setColor(11206665);
                    graphics.fillRect(fillX, fillY, fillWidth * progress / 4096, fillHeight);
                    break;
                }

                // Reached only when no loading is in progress; the same tip as during loading is
                // drawn, then the prompt if the blink phase is visible.
                if (screen == 10 || screen == 11) {
                    this.drawWrappedText(graphics, DialogHelper.getText(super.progress2 == 0 && !this.tutorialShown ? 17 : 1 + this.level % 16), super.canvasWidth / 2, Math.min(textLimit, textBottom));
                    if (this.blinkVisible) {
                        char[][] lines = DialogHelper.buildLines(this.fontWhiteBig, DialogHelper.getText(90), super.canvasWidth, null);

                        for (int line = 0; line < lines.length; ++line) {
                            // Lines are stacked upward from barY: the last line sits on barY and
                            // each earlier one is one line height higher.
                            int offset = (lines.length - (line + 1)) * font.getLineHeight();
                            font.drawChars(graphics, lines[line], super.canvasWidth / 2, barY - offset, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }

                    // A touch anywhere after loading sets the same flag mask that updateFrame
                    // checks to continue to screen 9.
                    if (this.getLoadProgress() == -4096 && super.hitsRegion(null)) {
                        super.addFlags(16416L);
                    }
                }

                return;
            }
            case 6:
            case 7:
            case 8:
            case 14:
                super.paintMenu(graphics);
                return;
            case 9:
                super.paintScreen(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Pause handler. It stops all players, then either refreshes the HUD on screens 9, 10 and 11,
     * or on screen 6 in menu states 1, 3 or 5 remembers the state and pushes screen 14, from which
     * onScreenChanged later restores it. Other screens only stop the players.
     */
    public final void onPause() {
        super.stopAllPlayers();
        int screen = this.currentScreen();
        if (screen != 10 && screen != 9 && screen != 11) {
            int menuState = super.onlineState;
            if (screen == 6 && (menuState == 3 || menuState == 5 || menuState == 1)) {
                this.pausedMenuState = super.onlineState;
                this.pushScreen(14);
            }
            return;
        }

        super.refreshHud(true);
    }

    /**
     * Left empty; nothing is saved or restored here, and onDestroy does its own saving.
     */
    public final void saveState() {
    }

    public final void onWaiting() {
    }

    public final void restoreState() {
    }

    /**
     * Resumes sound slot 0 only on screen 6 with onlineState above 5 and outside 30–37, and only
     * if that slot has a URL and loaded data.
     */
    public final void logPause(long pauseStart, long duration) {
        if (this.currentScreen() == 6 && super.onlineState > 5 && (super.onlineState < 30 || super.onlineState > 37)
                && super.soundUrls[0] != "" && super.hasData(0)) {
            super.playSound(0, 0);
        }

    }

    /**
     * Both saves use -1 as their argument, as every other save call in this class does.
     */
    public final void onDestroy() {
        super.saveProgress(-1);
        super.saveSettings(-1);
    }

    /**
     * Fixed delay of 60 between frames; the blink timing above is based on this.
     */
    public final int getFrameDelay() {
        return 60;
    }

    /**
     * Handles the codes registered by action 1. "#3000" clears the stored text and saves, "#3484"
     * completes the stage, "#3855" and "#3468" toggle godMode and debugGrid, "#2552" and "#2557"
     * set rankLevel and maxCursorIndex, and "#2559" sets ammo for slots 1–4 to 100 and switchCount
     * to 4. "#6736" is accepted but does nothing, and unknown codes are ignored.
     */
    public final void onCheatCode(String code) {
        if (code.equals("#3000")) {
            super.text = null;
            super.saveProgress(-1);
            return;
        }

        if (code.equals("#6736")) {
            return;
        }

        if (code.equals("#3484")) {
            super.completeStage();
            return;
        }

        if (code.equals("#3855")) {
            super.godMode = !super.godMode;
            return;
        }

        if (code.equals("#3468")) {
            this.debugGrid = !this.debugGrid;
            return;
        }

        if (code.equals("#2552")) {
            super.rankLevel = 6;
            return;
        }

        if (code.equals("#2557")) {
            super.maxCursorIndex = 15;
            return;
        }

        if (code.equals("#2559")) {
            for (int weapon = 1; weapon < 5; ++weapon) {
                super.slotAmmo[weapon] = 100;
            }

            super.switchCount = 4;
        }

    }

    /**
     * Loads one sound group. Groups 0 and 1 load slots 0 and 1 once each, skipping slots that
     * already hold data. Group 2 picks a single looping track. Group 3 loads effect slots 9–26
     * plus one of slots 27 and 28; groups 2 and 3 reload even if data is present.
     */
    private void loadGroup(int group) {
        int slot;
        if (group == 0) {
            for (slot = 0; slot < 1; ++slot) {
                if (super.soundUrls[slot] != "" && !super.hasData(slot)) {
                    super.loadUrl(super.soundUrls[slot], StageScreen.getMime(slot), slot);
                    this.setLoopCount(slot, 1);
                }
            }
        } else if (group == 1) {
            for (slot = 1; slot < 2; ++slot) {
                if (super.soundUrls[slot] != "" && !super.hasData(slot)) {
                    super.loadUrl(super.soundUrls[slot], StageScreen.getMime(slot), slot);
                    this.setLoopCount(slot, 1);
                }
            }
        } else if (group == 2) {
            // Slot 2 is the default track. A boss stage takes slot 6 first; otherwise stages 1–3
            // take slots 3–5. A chosen slot with an empty URL is passed over, and if every
            // candidate is empty nothing loads.
            slot = -1;
            if (super.soundUrls[2] != "") {
                slot = 2;
            }

            if (super.isBossStage(super.progress2) && super.soundUrls[6] != "") {
                slot = 6;
            } else if (super.getStage() == 1 && super.soundUrls[3] != "") {
                slot = 3;
            } else if (super.getStage() == 2 && super.soundUrls[4] != "") {
                slot = 4;
            } else if (super.getStage() == 3 && super.soundUrls[5] != "") {
                slot = 5;
            }

            if (slot != -1) {
                super.loadUrl(super.soundUrls[slot], StageScreen.getMime(slot), slot);
                // Loop count -1 is used only for this single track; every other slot gets 1.
                this.setLoopCount(slot, -1);
            }
        } else if (group == 3) {
            for (slot = 9; slot < 27; ++slot) {
                if (super.soundUrls[slot] != "") {
                    super.loadUrl(super.soundUrls[slot], StageScreen.getMime(slot), slot);
                    this.setLoopCount(slot, 1);
                }
            }

            // modeIndex 1 selects slot 28; any other mode, or an empty URL in 28, falls back to
            // slot 27.
            if (super.modeIndex == 1 && super.soundUrls[28] != "") {
                super.loadUrl(super.soundUrls[28], StageScreen.getMime(28), 28);
                this.setLoopCount(28, 1);
            } else if (super.soundUrls[27] != "") {
                super.loadUrl(super.soundUrls[27], StageScreen.getMime(27), 27);
                this.setLoopCount(27, 1);
            }
        }

    }

    /**
     * Releases the loaded slots of one group. The ranges cover at least what loadGroup fills:
     * group 2 frees 2–8 and group 3 frees 9–28.
     */
    private void releaseGroup(int group) {
        int slot;
        if (group == 0) {
            for (slot = 0; slot < 1; ++slot) {
                if (super.hasData(slot)) {
                    super.unloadSound(slot);
                }
            }
        } else if (group == 1) {
            for (slot = 1; slot < 2; ++slot) {
                if (super.hasData(slot)) {
                    super.unloadSound(slot);
                }
            }
        } else if (group == 2) {
            for (slot = 2; slot < 9; ++slot) {
                if (super.hasData(slot)) {
                    super.unloadSound(slot);
                }
            }
        } else if (group == 3) {
            for (slot = 9; slot < 29; ++slot) {
                if (super.hasData(slot)) {
                    super.unloadSound(slot);
                }
            }
        }

    }

    private void releaseAllGroups() {
        this.releaseGroup(0);
        this.releaseGroup(1);
        this.releaseGroup(2);
        this.releaseGroup(3);
    }

    /**
     * Replaces the top screen without changing depth and runs onScreenChanged with the old and new
     * ids; updateSequence below does the same.
     */
    public final void setScreen(int screen) {
        int previous = this.screenStack[this.screenDepth];
        this.screenStack[this.screenDepth] = screen;
        this.onScreenChanged(previous, screen);
    }

    public final void updateSequence(int screen) {
        int previous = this.screenStack[this.screenDepth];
        this.screenStack[this.screenDepth] = screen;
        this.onScreenChanged(previous, screen);
    }

    // leaves the pushed screens (the pause menu) for a new base screen
    public final void changeScreen(int screen) {
        int previous = this.screenStack[this.screenDepth];
        this.screenDepth = 0;
        this.screenStack[this.screenDepth] = screen;
        this.onScreenChanged(previous, screen);
    }

    /**
     * Pushes a screen over the current one, such as screen 14 over 6 in onPause. Depth grows by
     * one, and screenStack holds 10 entries.
     */
    public final void pushScreen(int screen) {
        int previous = this.screenStack[this.screenDepth];
        ++this.screenDepth;
        this.screenStack[this.screenDepth] = screen;
        this.onScreenChanged(previous, screen);
    }

    public final int popScreen() {
        return this.popScreen(true);
    }

    /**
     * With notify false the depth drops silently and no screen-change logic runs; the default
     * overload notifies, passing the popped screen as previous.
     */
    public final int popScreen(boolean notify) {
        --this.screenDepth;
        if (notify) {
            this.onScreenChanged(this.screenStack[this.screenDepth + 1], this.screenStack[this.screenDepth]);
        }

        return this.screenStack[this.screenDepth];
    }

    private int currentScreen() {
        return this.screenStack[this.screenDepth];
    }

    /**
     * Runs the side effects of entering a screen. Loading screens queue actions in a fixed order,
     * and menu and game screens pick a menu state from where they came from. Only screens 10 and
     * 11 fall through to the trailing stop of slot 0 and the clearing of source and wrapped.
     */
    private void onScreenChanged(int previous, int screen) {
        switch (screen) {
            case 1:
                // Startup order: fonts and languages first (17), then initialize (13),
                // loadResources (5) and defaults (1) before settings (15) and progress (14) are
                // read. Text and symbols (0, 16), init (10) and initSlots (2) must precede the
                // sound loads (3) and the menu assets (6–9).
                this.enqueueAction(17);
                this.enqueueAction(13);
                this.enqueueAction(5);
                this.enqueueAction(1);
                this.enqueueAction(15);
                this.enqueueAction(14);
                this.enqueueAction(0);
                this.enqueueAction(16);
                this.enqueueAction(10);
                this.enqueueAction(2);
                this.enqueueAction(3);
                this.enqueueAction(6);
                this.enqueueAction(7);
                this.enqueueAction(8);
                this.enqueueAction(9);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                // Leaving game-related screens 8–11 finalizes and unwinds the game state and
                // collects garbage before the menu reload.
                if (previous == 8 || previous == 9 || previous == 10 || previous == 11) {
                    super.startFinalize();
                    super.goBack();
                    ScreenMath.collectGarbage();
                }

                super.source = null;
                super.wrapped = null;
                // Any pending work is discarded before queuing. The 1-second action 18 brackets
                // the sound and menu-asset loads, so the loading screen stays up at least about 2
                // seconds.
                this.clearQueue();
                this.enqueueAction(18);
                this.enqueueAction(3);
                this.enqueueAction(6);
                this.enqueueAction(7);
                this.enqueueAction(8);
                this.enqueueAction(9);
                this.enqueueAction(18);
                super.stopAllPlayers();
                this.logoImage = null;
                return;
            case 6:
                if (previous == 5 || previous == 4) {
                    super.playSound(0, 0);
                }

                if (previous == 7) {
                    super.changeState(6);
                    return;
                }

                if (previous == 2) {
                    super.playSound(0, 0);
                    super.changeState(6);
                    return;
                }

                if (previous == 1) {
                    // Language choice after startup: with one language, or with several, none
                    // chosen and no saved game to continue, language 0 is forced. Only several
                    // languages, none chosen, with a game to continue, leads to state 0; every
                    // other case opens state 1.
                    if (DialogHelper.hasMultiple() && DialogHelper.getLanguage() == -1 && !super.canContinue() || !DialogHelper.hasMultiple()) {
                        DialogHelper.setLanguage(0);
                    }

                    if (DialogHelper.hasMultiple() && DialogHelper.getLanguage() == -1) {
                        super.changeState(0);
                        return;
                    }

                    super.changeState(1);
                    return;
                }

                if (previous == 12) {
                    if (super.soundUrls[0] != "") {
                        super.playSound(0, 0);
                    }

                    super.changeState(7);
                    return;
                }

                if (previous == 13) {
                    super.changeState(1);
                    return;
                }

                if (previous == 14) {
                    // Returning from the pause overlay restores the menu state saved by onPause.
                    super.changeState(this.pausedMenuState);
                    return;
                }
                return;
            case 7:
                // communityId 2 enters state 51 and requests the next step with pendingScore;
                // other ids switch to state 51 directly; without an upgrade the menu goes to state
                // 24.
                if (super.shouldUpgrade()) {
                    if (super.communityId == 2) {
                        super.enterState(51);
                        super.requestNext(super.pendingScore);
                        return;
                    }

                    super.changeState(51);
                    return;
                }

                super.changeState(24);
                return;
            case 8:
                // Screen 8 sets state 47 only when entered from 9, 10 or 11, and entering from 9
                // also stops all sounds.
                if (previous != 9 && previous != 10 && previous != 11) {
                    return;
                }

                if (previous == 9) {
                    super.stopAllSounds();
                }

                super.changeState(47);
                return;
            case 9:
                if (previous == 10) {
                    super.playStageMusic();
                    super.imageSets[6] = null;
                    // First start with progress2 at 0 only marks the tutorial as shown and keeps
                    // level unchanged. Later starts count level up to 15, then pick 16 plus a
                    // random value so tip selection keeps cycling.
                    if (super.progress2 == 0 && !this.tutorialShown) {
                        this.tutorialShown = true;
                    } else if (this.level < 15) {
                        this.level = this.level + 1;
                    } else {
                        this.level = 16 + MathUtil.randomUpTo(15);
                    }

                    super.refreshState(false);
                    return;
                }

                if (previous == 11) {
                    super.playStageMusic();
                    super.imageSets[6] = null;
                    if (this.level < 15) {
                        this.level = this.level + 1;
                    } else {
                        this.level = 16 + MathUtil.randomUpTo(15);
                    }

                    super.refreshState(true);
                    return;
                }

                if (previous == 8) {
                    // Coming back from screen 8, music restarts unless a reset is pending or the
                    // level is being exited; the pending flag is consumed either way.
                    if (!this.pendingReset && !super.exitingLevel) {
                        super.playStageMusic();
                    }

                    this.pendingReset = false;
                    super.reapplyState();
                    return;
                }
                return;
            case 10:
                // Full stage load unless returning from screen 8. Progress is saved first (12),
                // then the stage steps run. Sound groups 0, 2 and 3 are freed at once while group
                // 1 stays, and action 4 reloads groups 2, 3 and 1 near the end of the queue.
                if (previous != 8) {
                    super.reset();
                    super.pop();
                    if (previous == 6 || previous == 7) {
                        super.unloadResources();
                    }

                    this.enqueueAction(12);
                    this.enqueueAction(19);
                    this.enqueueAction(22);
                    this.enqueueAction(23);
                    this.enqueueAction(24);
                    this.enqueueAction(25);
                    this.enqueueAction(26);
                    this.enqueueAction(27);
                    this.enqueueAction(29);
                    this.enqueueAction(30);
                    this.enqueueAction(31);
                    this.enqueueAction(28);
                    this.enqueueAction(32);
                    this.enqueueAction(33);
                    this.enqueueAction(34);
                    this.enqueueAction(35);
                    this.enqueueAction(36);
                    this.enqueueAction(37);
                    this.enqueueAction(20);
                    this.releaseGroup(0);
                    this.releaseGroup(2);
                    this.releaseGroup(3);
                    this.enqueueAction(4);
                    this.enqueueAction(18);
                }
                break;
            case 11:
                // Retry path: when not coming from screen 8, every sound group is freed and action
                // 4 is queued first. The save and the shorter list of stage steps below are queued
                // in every case.
                if (previous != 8) {
                    super.reset();
                    super.pop();
                    if (previous == 6 || previous == 7) {
                        super.unloadResources();
                    }

                    this.releaseAllGroups();
                    this.enqueueAction(4);
                }

                this.enqueueAction(12);
                this.enqueueAction(22);
                this.enqueueAction(32);
                this.enqueueAction(33);
                this.enqueueAction(34);
                this.enqueueAction(35);
                this.enqueueAction(36);
                this.enqueueAction(37);
                this.enqueueAction(18);
                break;
            case 12:
            case 13:
                this.enqueueAction(0);
                this.enqueueAction(3);
                this.enqueueAction(6);
                this.enqueueAction(7);
                this.enqueueAction(8);
                this.enqueueAction(9);
                this.enqueueAction(18);
                // Slot 0 is stopped only when it has a URL; the URL test uses the same != "" check
                // as elsewhere in this class.
                if (super.soundUrls[0] != "") {
                    super.stop(0);
                }
                return;
            case 14:
                super.changeState(2);
                return;
            default:
                return;
        }

        super.stop(0);
        super.source = null;
        super.wrapped = null;
    }

    private void clearQueue() {
        this.queueCount = 0;
        this.actionQueue = null;
    }

    /**
     * Appends to the ring buffer. An empty queue starts a new 10-slot array and resets queueTotal,
     * so progress counts only this batch. A full buffer grows by 10 and is unwrapped: with length
     * 10 and head 4, slots 4–9 move to 0–5 and 0–3 to 6–9, head becomes 0 and the new action lands
     * in slot 10.
     */
    private void enqueueAction(int action) {
        this.progressHeld = false;
        if (this.queueCount == 0) {
            this.actionQueue = new int[10];
            this.queueHead = 0;
            this.queueTotal = 0;
        }

        int length = this.actionQueue.length;
        if (this.queueCount == length) {
            int tail = length - this.queueHead;
            int[] grown = new int[length + 10];
            System.arraycopy(this.actionQueue, this.queueHead, grown, 0, tail);
            System.arraycopy(this.actionQueue, 0, grown, tail, this.queueHead);
            this.actionQueue = grown;
            this.queueHead = 0;
            length += 10;
        }

        int slot = (this.queueHead + this.queueCount) % length;
        this.actionQueue[slot] = action;
        ++this.queueCount;
        ++this.queueTotal;
    }

    // fixed-point loading progress (4096 = done), -4096 when nothing is queued
    private int getLoadProgress() {
        if (this.queueTotal == 0) {
            return -4096;
        }

        // Completed share of the batch, with both operands shifted by 12 bits before
        // FixedMath.div. For example, 10 of 15 done gives about 2730 of 4096.
        int done = FixedMath.div(this.queueTotal - this.queueCount << 12, this.queueTotal << 12);
        if (this.progressBase == 0) {
            return done;
        }

        if (this.progressHeld) {
            return this.progressBase;
        }

        return this.progressBase + FixedMath.mulLong(4096 - this.progressBase, done);
    }

    /**
     * Runs one queued action and returns false when it needs another call; updateFrame then keeps
     * it at the head and repeats it. Only the menu asset steps (6–9) and stage steps can return
     * false, and unknown ids count as finished.
     */
    private boolean runAction(int action) {
        boolean finished = true;
        switch (action) {
            case 0:
                DialogHelper.loadText(0);
                break;
            case 1:
                this.splashImage = ResourceFallback.loadImage("/splash.png");
                // Sound starts disabled and the save data is reset to defaults. Actions 15 and 14
                // run later in the startup queue and read the stored settings and progress.
                this.setSoundEnabled(false);
                super.addCheatCode("#3000");
                super.addCheatCode("#6736");
                super.addCheatCode("#3484");
                super.addCheatCode("#3855");
                super.addCheatCode("#3468");
                super.addCheatCode("#2552");
                super.addCheatCode("#2557");
                super.addCheatCode("#2559");
                super.initKeyTables();
                super.maxLength = 8;
                this.resetSaveData();
                break;
            case 2:
                // 29 slots, matching indices 0–28 used by loadGroup and releaseGroup.
                super.initSlots(29);
                break;
            case 3:
                this.loadGroup(0);
                this.loadGroup(1);
                break;
            case 4:
                this.loadGroup(2);
                this.loadGroup(3);
                this.loadGroup(1);
                break;
            case 5:
                super.loadResources();
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                finished = super.loadMenuAssets(action);
                break;
            case 10:
                super.init();
                break;
            case 11:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                finished = super.loadStageStep(action);
                break;
            case 12:
                super.saveProgress(-1);
                break;
            case 13:
                super.initialize();
                break;
            case 14:
                super.loadProgress();
                break;
            case 15:
                super.loadSettings();
                break;
            case 16:
                this.hintText = SymbolCodec.indexToSymbol(0);
                this.headerText = SymbolCodec.indexToSymbol(3);
                this.menuKeySymbol = SymbolCodec.indexToSymbol(0);
                this.optionItems = SymbolCodec.indexToSymbol(0);
                this.subItems = SymbolCodec.indexToSymbol(1);
                this.footerText = SymbolCodec.indexToSymbol(1);
                this.titleText = SymbolCodec.indexToSymbol(4);
                this.promptText = SymbolCodec.indexToSymbol(2);
                this.statusText = SymbolCodec.indexToSymbol(0);
                this.errorText = SymbolCodec.indexToSymbol(1);
                this.altText = SymbolCodec.indexToSymbol(7);
                this.scrollUpSymbol = SymbolCodec.indexToSymbol(6);
                this.scrollDownSymbol = SymbolCodec.indexToSymbol(7);
                break;
            case 17:
                DialogHelper.loadLanguages();
                this.loadFonts();
                // Ids 74, 73, 81 and 82 must match the ids registered in loadFonts, which runs
                // just before. The white and yellow fonts name each other as fallbacks.
                this.fontYellow = new BitmapFont(74);
                this.fontWhite = new BitmapFont(73);
                this.fontWhite.setFallbackFonts(new BitmapFont[]{this.fontYellow});
                this.fontYellow.setFallbackFonts(new BitmapFont[]{this.fontWhite});
                this.fontWhiteBig = new BitmapFont(81);
                this.fontScore = new BitmapFont(82);
                super.debugFont = this.fontYellow;
                break;
            case 18:
                try {
                    // Blocks the update thread for one second; an interrupt simply ends the wait
                    // early and the action still counts as finished.
                    Thread.sleep(1000L);
                    break;
                } catch (InterruptedException interrupted) {
                    break;
                }
            default:
                break;
        }

        return finished;
    }

    /**
     * Restores defaults: a fresh 8-entry high-score table seeded through insertScore, empty player
     * name, cleared ids, stats, level, cursor and rank, zeroed stage records, and default
     * settings. Action 1 runs it at startup.
     */
    public final void resetSaveData() {
        super.names = new char[8][];
        this.setHighScores(new int[8]);
        super.insertScore("ACE".toCharArray(), 1500000);
        super.insertScore("MAX".toCharArray(), 1440000);
        super.insertScore("ZED".toCharArray(), 1400000);
        super.insertScore("ROX".toCharArray(), 1300000);
        super.insertScore("KAI".toCharArray(), 1200000);
        super.insertScore("REX".toCharArray(), 1100000);
        super.insertScore("JAX".toCharArray(), 740000);
        super.insertScore("VIC".toCharArray(), 460000);
        super.insertScore("LEO".toCharArray(), 200000);
        this.playerName = new char[0];
        super.requestId = -1;
        super.pendingScore = -1;
        super.resetStats();
        this.level = 0;
        super.maxCursorIndex = 0;
        super.cursorIndex = -1;
        super.progress2 = 0;
        super.rankLevel = -1;

        for (int index = 0; index < 4; ++index) {
            super.setStageBestScore(index, 0);
            super.rankCounts[index] = 0;
        }

        this.setVibrationEnabled(false);
        super.autoFire = true;
        this.setSoundEnabled(false);
        super.difficulty = 0;
        super.tipsEnabled = true;
        super.finalStageShown = false;
    }

    /**
     * Builds the menu model for a state. Screens 1–7 use buildMenu, 8 and 10 use getMenu, and 14
     * builds a two-item pause dialog from texts 26 and 90. Other screens yield null, which is
     * still passed to updateLayout.
     */
    public final MenuModel createMenu(int state, int previousState) {
        super.gfx.resetScrollState();
        int screen = this.currentScreen();
        MenuModel model = null;
        MenuModel previous = super.currentMenu;
        if (screen != 1 && screen != 2 && screen != 3 && screen != 4 && screen != 5 && screen != 6 && screen != 7) {
            if (screen == 8 || screen == 10) {
                model = super.getMenu(state, previousState);
            } else if (screen == 14) {
                super.startSequence(2, 2, DialogHelper.getText(26), null, -3, null, -3);
                super.addSequence(2, 0, DialogHelper.getText(90), null, -1);
                model = super.finishBuild();
            }
        } else {
            model = super.buildMenu(state, previousState);
        }

        this.updateLayout(model, previous);
        // A menu built for state 6 while another screen is current also switches to screen 6,
        // running its entry logic.
        if (state == 6 && screen != 6) {
            this.setScreen(6);
        }

        return model;
    }

    /**
     * Routes state changes by screen: screens 1–7 go to handleAction, 8 and 10 to
     * onMenuStateChange, and others are ignored.
     */
    public final void onStateChange(MenuModel model, int state) {
        int screen = this.currentScreen();
        if (screen == 1 || screen == 2 || screen == 3 || screen == 4 || screen == 5 || screen == 6 || screen == 7) {
            super.handleAction(model, state);
        } else if (screen == 8 || screen == 10) {
            super.onMenuStateChange(state);
        }

    }

    public final void onAction(MenuModel model, int state) {
        int screen = this.currentScreen();
        if (screen == 1 || screen == 2 || screen == 3 || screen == 4 || screen == 5 || screen == 6 || screen == 7) {
            super.toggleOption(state);
        }

    }

    /**
     * Selecting on screen 14 pops the pause overlay, which notifies onScreenChanged so screen 6
     * restores pausedMenuState.
     */
    public final void onStateEnter(MenuModel model, int state) {
        int screen = this.currentScreen();
        if (screen != 6 && screen != 7) {
            if (screen == 8) {
                super.onSelect(model, state);
            } else if (screen == 14) {
                this.popScreen();
            }
        } else {
            super.handleSelect(model, state);
        }

    }

    public final void onTimeLimit(int state) {
        int screen = this.currentScreen();
        if (screen == 6 || screen == 7) {
            super.onStateFinished(state);
        }

    }

    public final void onLoop(int state) {
        int screen = this.currentScreen();
        if (screen == 6 || screen == 7) {
            super.updateState(state);
        }

    }

    /**
     * Screens 6 and 7 pass the event with its data to handleCommand, screen 8 passes only the
     * state to onAction, and others ignore it.
     */
    public final void onEvent(MenuModel model, int state, Object data) {
        int screen = this.currentScreen();
        if (screen != 6 && screen != 7) {
            if (screen == 8) {
                super.onAction(state);
            }

        } else {
            super.handleCommand(model, state, data);
        }
    }

    private void loadFonts() {
        BitmapFont.registerFont(new int[]{74}, "/fontmetalyellow.font", "/fontmetalyellow.png");
        BitmapFont.registerFont(new int[]{73}, "/fontmetalwhite.font", "/fontmetalwhite.png");
        BitmapFont.registerFont(new int[]{81}, "/fontmetalwhitebig.font", "/fontmetalwhitebig.png");
        BitmapFont.registerFont(new int[]{82}, "/fontscorewhitebig.font", "/fontscorewhitebig.png");
    }

    /**
     * Wraps formatted text in the yellow font to the canvas width minus padding on both sides,
     * then draws from half of y minus the block height. For example, y 272 with 3 lines of height
     * 14 and gap 2 starts at (272 − 48) / 2 = 112.
     */
    private void drawWrappedText(Graphics graphics, char[] chars, int x, int y) {
        BitmapFont font = this.fontYellow;
        // Three empty arguments fill any placeholders in the text before wrapping.
        char[][] args = { "".toCharArray(), "".toCharArray(), "".toCharArray() };
        String formatted = new String(TextResources.formatArgs(chars, args));
        int top = y;
        char[][] lines;
        if ((lines = TextResources.wrapText(font, formatted.toCharArray(), super.canvasWidth - 2 * super.padding)) != null) {
            top -= (font.getLineHeight() + super.lineGap) * lines.length;
        }

        int lineY = top / 2;
        if (lines != null) {
            for (int line = 0; line < lines.length; ++line) {
                font.drawChars(graphics, lines[line], x, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += font.getLineHeight() + super.lineGap;
            }
        }

    }

    /**
     * Height of frame 11 in imageSets[0] when the HUD tiles are loaded, otherwise one line of the
     * big font.
     */
    public final int getSoftKeyBarHeight() {
        if (super.imageSets[0] != null) {
            super.imageSets[0].getEntry(11, super.hitBox);
            return super.hitBox[3];
        } else {
            return this.fontWhiteBig.getLineHeight();
        }
    }

    public final int drawHud(Graphics graphics, char[] leftLabel, char[] rightLabel) {
        return this.drawHudAt(graphics, 0, 0, leftLabel, rightLabel);
    }

    /**
     * Draws the soft-key bar centred at the bottom, shifted by the offsets, and returns its
     * height. With tiles present and no labels, it still draws on screens 6 and 8; on other
     * screens it returns 0. Without tiles, labels are drawn as text in the corners.
     */
    public final int drawHudAt(Graphics graphics, int offsetX, int offsetY, char[] leftLabel, char[] rightLabel) {
        if (super.imageSets[0] != null) {
            if (leftLabel != null || rightLabel != null || this.currentScreen() == 6 || this.currentScreen() == 8) {
                int[] barRect = Rect.create();
                super.imageSets[0].getEntry(11, barRect);
                int barX = super.canvasWidth / 2 - barRect[2] / 2 + offsetX;
                int barY = super.canvasHeight - barRect[3] + offsetY;
                super.imageSets[0].paint(graphics, 11, -1, barX, barY, 0);
                if (leftLabel != null) {
                    // Label symbols map to icon frames by adding 18 to their symbol index; frame
                    // 11's anchors 20 and 21 give the left and right icon positions inside the
                    // bar.
                    int icon = 18 + SymbolCodec.symbolToIndex(leftLabel);
                    int[] iconSlot = Rect.create();
                    super.imageSets[0].findInto(iconSlot, 11, 20);
                    if (icon != -1) {
                        super.imageSets[0].paint(graphics, icon, -1, barX + iconSlot[0], barY + iconSlot[1], 0);
                        super.imageSets[0].getEntry(icon, super.hitBox);
                        // Touch area is a fixed 45 × 45 square in the bottom-left corner,
                        // independent of where the icon was drawn; the right label below uses the
                        // bottom-right square.
                        super.hitBox[0] = 0;
                        super.hitBox[1] = super.canvasHeight - 45;
                        super.hitBox[2] = 45;
                        super.hitBox[3] = 45;
                        if (super.hitsRegion(super.hitBox)) {
                            super.addFlags(2097152L);
                        }
                    }
                }

                if (rightLabel != null) {
                    int icon = 18 + SymbolCodec.symbolToIndex(rightLabel);
                    int[] iconSlot = Rect.create();
                    super.imageSets[0].findInto(iconSlot, 11, 21);
                    if (icon != -1) {
                        super.imageSets[0].paint(graphics, icon, -1, barX + iconSlot[0], barY + iconSlot[1], 0);
                        super.hitBox[0] = super.canvasWidth - 45;
                        super.hitBox[1] = super.canvasHeight - 45;
                        super.hitBox[2] = 45;
                        super.hitBox[3] = 45;
                        if (super.hitsRegion(super.hitBox)) {
                            super.addFlags(4194304L);
                        }
                    }
                }

                // Returns the bar frame height even when only one or neither label is set.
                return barRect[3];
            }
        } else {
            int lineHeight = this.fontWhiteBig.getLineHeight();
            int textY = super.canvasHeight - lineHeight;
            graphics.setColor(16777215);
            if (leftLabel != null) {
                this.fontWhiteBig.drawChars(graphics, leftLabel, 1, textY, Graphics.TOP | Graphics.LEFT);
            }

            if (rightLabel != null) {
                this.fontWhiteBig.drawChars(graphics, rightLabel, super.canvasWidth - 1, textY, Graphics.TOP | Graphics.RIGHT);
            }

            if (leftLabel != null || rightLabel != null) {
                return lineHeight;
            }
        }

        return 0;
    }

    /**
     * Draws title frame 0 centred at y and returns its height plus its frame offset. The optional
     * title image is centred on that height.
     */
    public final int paintTitle(Graphics graphics, int y) {
        int[] rect = Rect.create();
        super.imageSets[0].getEntry(0, rect);
        int height = rect[3] + rect[1];
        super.imageSets[0].paint(graphics, 0, -1, super.canvasWidth / 2 - rect[2] / 2, y, 0);
        if (this.titleImage != null) {
            graphics.drawImage(this.titleImage, super.canvasWidth / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        return height;
    }

    public final String getAboutLine1() {
        // Read from the application descriptor; "?.?.?" is returned when the property is absent,
        // and the next two getters fall back to "??".
        String property = AppMidlet.getInstance().getAppProperty("MIDlet-Version");
        return property == null ? "?.?.?" : property;
    }

    public final String getAboutLine2() {
        String property = AppMidlet.getInstance().getAppProperty("MIDlet-Vendor");
        return property == null ? "??" : property;
    }

    public final String getAboutLine3() {
        String property = AppMidlet.getInstance().getAppProperty("MIDlet-Name");
        return property == null ? "??" : property;
    }

    public final BitmapFont textFont() {
        return this.fontWhite;
    }

    public final BitmapFont valueFont() {
        return this.fontYellow;
    }

    public final BitmapFont titleFont() {
        return this.fontWhiteBig;
    }

    public final BitmapFont scoreFont() {
        return this.fontScore;
    }

    public final char[] getHeaderText() {
        return this.headerText;
    }

    public final char[] getFooterText() {
        return this.footerText;
    }

    public final char[] getSubItems() {
        return this.subItems;
    }

    public final char[] getHintText() {
        return this.hintText;
    }

    public final char[] getMenuItems() {
        return this.menuKeySymbol;
    }

    public final char[] getOptionItems() {
        return this.optionItems;
    }

    public final char[] getTitleText() {
        return this.titleText;
    }

    public final char[] getPlayerName() {
        return this.playerName;
    }

    public final void setPlayerName(char[] playerName) {
        this.playerName = playerName;
    }

    public final char[] getPromptText() {
        return this.promptText;
    }

    public final char[] getStatusText() {
        return this.statusText;
    }

    public final char[] getErrorText() {
        return this.errorText;
    }

    public final void setTitleImage(Image titleImage) {
        this.titleImage = titleImage;
    }

    public final char[] getScrollDownSymbol() {
        return this.scrollDownSymbol;
    }

    public final char[] getScrollUpSymbol() {
        return this.scrollUpSymbol;
    }

    public final char[] getAltText() {
        return this.altText;
    }

    public final Image getPreviewImage() {
        return this.splashImage;
    }

    /**
     * Registers this instance in the static engine references of the sprite, particle and screen
     * classes, and builds their lookup tables. Those classes can only reach the game after this
     * constructor has run.
     */
    public GameScreen() {
        super.gfx = this;
        MovingSprite.engine = this;
        ParticleSystem.game = this;
        GameCharacter.initAngleSteps();
        Monster.initTables();
        TiledLayer.initFlipMap();
    }
}
