/*
 * Drives the game's front-end menus as a numbered state machine. buildMenu turns each state number
 * into a MenuModel by calling startSequence, then addSequence once per item, then finishBuild.
 * handleSelect, handleCommand, onStateFinished and updateState react to picks, soft-key commands,
 * timeouts and ticks, mostly by calling changeState with the next state. Settings, progress and
 * the high-score table are written through saveSettings and saveProgress as they change.
 * loadResources and loadMenuAssets load images before the menus are shown, and unloadResources
 * frees most of them again; states not handled here go to the online handlers only when
 * shouldUpgrade returns true.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends FormScreen {

	public Image licensorImage;
	/**
	 * Set in loadResources when the catalog URL application property exists; it decides whether
	 * the main menu offers the catalog entry that state 13 opens.
	 */
	private boolean hasCatalogUrl;
	/**
	 * Ticks left on the sound prompt in state 1: starts at 10 in loadResources, drops by one per
	 * updateState call, and is shown to the player through getCountText.
	 */
	private int soundPromptCountdown;

	/**
	 * Eight image-set slots filled in stages by loadMenuAssets; unloadResources keeps slots 0, 6
	 * and 7 and disposes the rest.
	 */
	public TileSet[] imageSets = new TileSet[8];

	/**
	 * Scores and names are parallel arrays kept in descending score order by insertScore; a null
	 * name marks the end of the filled entries for countEntries.
	 */
	public int[] scores;
	public char[][] names;
	/**
	 * Score waiting to be entered or shown; set to -1 when the player leaves the rank table in
	 * state 15 and to 0 by setHighScores.
	 */
	public int pendingScore;
	/**
	 * 1-based rank from the latest insertScore call, -1 when the score missed the table, 0 after
	 * setHighScores.
	 */
	public int newEntryRank;

	public Image iconImage;
	/**
	 * Flipped on every updateState call while in state 3 or 5.
	 */
	public boolean soundOn = true;

	/**
	 * -1 means no selection is in progress; any other value makes isInputLocked return true.
	 */
	public int selection = -1;

	/**
	 * Loads the licensor image, notes whether a catalog URL is configured, restarts the sound
	 * prompt countdown at 10 and sets the list spacing; adjustY and adjustX get the same value for
	 * both arguments, for example 160 for the gap.
	 */
	public final void loadResources() {
		this.licensorImage = ResourceLoader.loadImage("/licensor.png");
		this.hasCatalogUrl = AppMidlet.getInstance()
				.getAppProperty("UNITYGAMECATALOGURL") != null;
		this.soundPromptCountdown = 10;
		((ListPainter) this).gap = this.adjustY(160, 160);
		((ListPainter) this).padding = this.adjustX(80, 80);
		((ListPainter) this).lineGap = this.adjustY(48, 48);
		((ListPainter) this).iconGap = this.adjustX(48, 48);
	}

	public abstract void setTitleImage(Image image);

	public abstract String getAboutLine1();

	public abstract String getAboutLine2();

	public abstract String getAboutLine3();

	public final boolean isInputLocked() {
		return this.selection != -1;
	}

	/**
	 * Loads menu images in stages so the work can be spread over loading steps: step 6 brings text
	 * bank 1, the title image and the main menu set, step 7 the first three stage icon sets, step
	 * 8 the fourth stage set and the character select set, and step 9 the loading bar, only when
	 * slot 7 is still empty. Any other step loads nothing, and the method returns true in every
	 * case.
	 */
	public final boolean loadMenuAssets(int step) {
		if (step == 6) {
			DialogHelper.loadText(1);
			this.setTitleImage(ResourceLoader.loadImage("/title.png"));
			this.imageSets[0] = TiledLayer.loadLevel("?241?",
					"/menu.png,/menu0metalplate.png,/menu0darkmetal.png,/menu0transitionpattern.png");
		}

		if (step == 7) {
			this.imageSets[1] = TiledLayer.loadLevel("?231?",
					"/stageselectionframe.png,/stage01icon.png,/stage01icongrey.png");
			this.imageSets[2] = TiledLayer.loadLevel("?232?",
					"/stageselectionframe.png,/stage02icon.png,/stage02icongrey.png");
			this.imageSets[3] = TiledLayer.loadLevel("?233?",
					"/stageselectionframe.png,/stage03icon.png,/stage03icongrey.png");
		}

		if (step == 8) {
			this.imageSets[4] = TiledLayer.loadLevel("?234?",
					"/stageselectionframe.png,/stage04icon.png,/stage04icongrey.png");
			this.imageSets[5] = TiledLayer.loadLevel("/charselect.uspac",
					"/charselect.png");
		}

		if (step == 9 && this.imageSets[7] == null) {
			this.imageSets[7] = TiledLayer.loadLevel("/loadingbar.uspac",
					"/loadingbar.png");
		}

		return true;
	}

	/**
	 * Formats the countdown as the only argument of the sound prompt, choosing text 65631 when
	 * sound is on and 65630 when off; a negative countdown is shown as 0.
	 */
	public final char[][] getCountText() {
		char[][] args = new char[1][];
		args[0] = Integer.toString(
				this.soundPromptCountdown >= 0 ? this.soundPromptCountdown : 0).toCharArray();
		return this.layoutText(
				DialogHelper.getText(this.isSoundEnabled() ? 65631 : 65630), args,
				16385, 1, -1, false);
	}

	/**
	 * Most cases open a sequence with startSequence, add one item per addSequence call and close
	 * with finishBuild; some instead return the current menu untouched or only change its title.
	 * previousState lets a rebuild of the same screen keep its position, such as the options
	 * cursor or the rank table title.
	 */
	public final MenuModel buildMenu(int state, int previousState) {
		MenuModel current = this.currentMenu;

		MenuModel result;
		switch (state) {
		case 0:
			// With a single language there is nothing to choose, so the current menu is kept.
			if (!DialogHelper.hasMultiple()) {
				return current;
			}

			this.startSequence(0, 1, DialogHelper.getText(65637), this.getOkLabel(), -2,
					null, -3);

			for (int i = 0; i < DialogHelper.getLanguageCount(); ++i) {
				this.addSequence(0, i, DialogHelper.getLanguageName(i), null,
						-1);
			}
			result = this.finishBuild();
			break;
		case 1:
			this.startSequence(1, 16400, DialogHelper.getText(65684), this.getOkLabel(), -2,
					null, -3);
			this.addSequence(1, 0, DialogHelper.getText(27), null, -1);
			this.addSequence(1, 1, DialogHelper.getText(28), null, -1);
			current = this.finishBuild();
			// Preselects the item matching the current setting, 0 for sound on and 1 for off,
			// which handleSelect case 1 reads back as selected == 0.
			current.setPageIndex(this.isSoundEnabled() ? 0 : 1);
			current.setLoopInterval(1000);
			return current;
		case 3:
			this.startSequence(3, 589888, null, null, -3,
					null, -3);
			this.addSequence(3, 0, DialogHelper.getText(90), null, -1);
			current = this.finishBuild();
			current.setLoopInterval(600);
			// When this limit runs out, onStateFinished moves state 3 to 5, whose 10000 limit then
			// leads on to the main menu in state 6.
			current.setTimeLimit(2000);
			return current;
		case 4:
		case 11:
		case 21:
			return current;
		case 5:
			this.startSequence(5, 65664, null, null, -3,
					null, -3);
			this.addSequence(5, 0, DialogHelper.getText(90), null, -1);
			current = this.finishBuild();
			current.setLoopInterval(600);
			current.setTimeLimit(10000);
			return current;
		case 6:
			this.startSequence(6, 32769, null, this.getOkLabel(), -2,
					this.getExitLabel(), 20);
			// Item 0 is offered only while cursorIndex holds a level; handleSelect case 6 resumes
			// play from it.
			if (this.cursorIndex != -1) {
				this.addSequence(6, 0, DialogHelper.getText(65641), null, -1);
			}

			// In this list the last addSequence argument is a state number this method also
			// builds: 27, 25, 7, 13, 14, 16 and 20.
			this.addSequence(6, 1, DialogHelper.getText(65686), null, 27);
			this.addSequence(6, 2, DialogHelper.getText(65685), null, 25);
			// Item 43 is added only when shouldUpgrade is true and online play is not blocked; its
			// text depends on whether communityId is 2.
			if (this.shouldUpgrade() && !this.onlineBlocked) {
				if (this.communityId == 2) {
					this.addSequence(6, 43, DialogHelper.getText(65645), null,
							43);
				} else {
					this.addSequence(6, 43, DialogHelper.getText(65665), null,
							43);
				}
			}

			this.addSequence(8, 4, DialogHelper.getText(65699), null, 9);
			this.addSequence(6, 3, DialogHelper.getText(65640), null, 7);
			if (this.hasCatalogUrl) {
				this.addSequence(6, 5, DialogHelper.getText(65642), null, 13);
			}

			// The local rank table, state 14, is offered only when shouldUpgrade is false.
			if (!this.shouldUpgrade()) {
				this.addSequence(6, 8, DialogHelper.getText(50), null, 14);
			}

			this.addSequence(6, 7, DialogHelper.getText(36), null, 16);
			this.addSequence(6, 9, DialogHelper.getText(37), null, 20);
			result = this.finishBuild();
			break;
		case 7:
			this.startSequence(7, 1, DialogHelper.getText(65640), this.getOkLabel(), -2,
					this.getBackLabel(), 6);

			// These item ids are what handleSelect case 7 compares against: 1 sound, 2 vibration,
			// 4 difficulty, 5 auto-fire, 8 tips, 0 language; each label shows the current value.
			this.addSequence(7, 1, DialogHelper.getText(this.isSoundEnabled() ? 39 : 40),
					null, -1);
			this.addSequence(7, 2, DialogHelper.getText(this.isVibrationEnabled() ? 43 : 44),
					null, -1);
			// Each difficulty 0, 1 and 2 has its own text; handleSelect cycles through exactly
			// these three values.
			char[] difficultyText = null;
			if (this.difficulty == 0) {
				difficultyText = DialogHelper.getText(47);
			}

			if (this.difficulty == 1) {
				difficultyText = DialogHelper.getText(48);
			}

			if (this.difficulty == 2) {
				difficultyText = DialogHelper.getText(49);
			}

			this.addSequence(7, 4, difficultyText, null, -1);
			this.addSequence(7, 5, DialogHelper.getText(this.autoFire ? 45 : 46),
					null, -1);
			this.addSequence(7, 8,
					DialogHelper.getText(this.gfx.tipsEnabled ? 65709 : 65710),
					null, -1);
			// The language item, id 0, is added only when canContinue returns true.
			if (this.canContinue()) {
				this.addSequence(7, 0, DialogHelper.getText(65637), null, -1);
			}

			// The reset item leads to the confirmation in state 12, which handleSelect answers by
			// resetting and saving the data.
			if (!this.isUpgradeBlocked()) {
				this.addSequence(7, 6, DialogHelper.getText(65697), null, 12);
			}

			MenuModel optionsMenu = this.finishBuild();
			if (previousState == 7) {
				// keep the cursor where it was when the options menu is rebuilt
				optionsMenu.setPageIndex(current.getPageIndex());
			}
			result = optionsMenu;
			break;
		case 9:
			this.startSequence(8, 8192, DialogHelper.getText(65700), null, -3,
					this.getBackLabel(), 6);
			char[][] numberArgs = new char[1][];

			// Adds four items from text 80, each given its position 1 to 4 as argument.
			for (int i = 0; i < 4; ++i) {
				numberArgs[0] = Integer.toString(i + 1).toCharArray();
				this.addSequence(9, 0, DialogHelper.getText(80), numberArgs, -1);
			}
			result = this.finishBuild();
			break;
		case 10:
			this.startSequence(10, 4096, DialogHelper.getText(65701), null,
					-2, this.getBackLabel(), 6);

			// Seven entries with title texts 65 to 71; entries up to rankLevel get id 0, later
			// ones id 1. Each description text 72 + i is wrapped to the canvas width minus the
			// list gap, and maxLineCount keeps the largest line count seen, e.g. 5 when the
			// longest description wraps to five lines.
			for (int i = 0; i < 7; ++i) {
				int textId = 65 + i;

				if (i <= this.rankLevel) {
					this.addSequence(10, 0, DialogHelper.getText(textId), null, -1);
				} else {
					this.addSequence(10, 1, DialogHelper.getText(textId), null, -1);
				}

				char[][] lines = DialogHelper.buildLines(this.titleFont(),
						DialogHelper.getText(72 + i),
						this.canvasWidth - ((ListPainter) this).gap,
						null);
				if (lines.length > this.maxLineCount) {
					this.maxLineCount = lines.length;
				}
			}
			result = this.finishBuild();
			break;
		case 12:
			this.startSequence(12, 2, DialogHelper.getText(65697), this.getYesLabel(), -2,
					this.getNoLabel(), 7);
			this.addSequence(12, 0, DialogHelper.getText(65698), null, -1);
			result = this.finishBuild();
			break;
		case 13:
			this.startSequence(13, 2, DialogHelper.getText(65642), this.getYesLabel(), -1,
					this.getNoLabel(), 6);
			this.addSequence(13, 0, DialogHelper.getText(65632), null, -1);
			result = this.finishBuild();
			break;
		case 14:
			// Rebuilding the rank table over itself keeps the list and only clears the title.
			if (previousState == state) {
				current = this.currentMenu;
				current.setTitle(null, -3);
				return current;
			}

			result = this.buildRankMenu(14, null, -2, this.getBackLabel(),
					6);
			break;
		case 15:
			// On a repeat build the left label becomes Continue once isAtEnd is true, matching
			// handleSelect case 15, which then leaves the table instead of paging down.
			if (previousState == state) {
				current = this.currentMenu;
				if (!this.isAtEnd()) {
					current.setTitle(this.getNextLabel(), -2);
					return current;
				}

				current.setTitle(this.getContinueLabel(), -2);
				return current;
			}

			result = this.buildRankMenu(15, this.getNextLabel(), -2, null,
					-3);
			break;
		case 16:
			// Help opened from the main menu backs out to state 6; states 17 and 18 back out to
			// whatever state came before.
			result = this.buildHelpMenu(state, 6);
			break;
		case 17:
		case 18:
			result = this.buildHelpMenu(state, previousState);
			break;
		case 19:
			// The three abstract about lines become the arguments of text 65638.
			char[][] aboutArgs = new char[3][];
			aboutArgs[0] = this.getAboutLine1().toCharArray();
			aboutArgs[1] = this.getAboutLine2().toCharArray();
			aboutArgs[2] = this.getAboutLine3().toCharArray();
			result = this.buildDialog(19, 512, 65639,
					DialogHelper.getText(65638), aboutArgs, previousState);
			break;
		case 20:
			this.startSequence(20, 2, DialogHelper.getText(37), this.getYesLabel(), -1,
					this.getNoLabel(), 6);
			this.addSequence(20, 0, DialogHelper.getText(65636), null, -1);
			result = this.finishBuild();
			break;
		case 22:
			this.startSequence(22, 1, DialogHelper.getText(65637), this.getOkLabel(), -2,
					this.getBackLabel(), 7);

			for (int i = 0; i < DialogHelper.getLanguageCount(); ++i) {
				this.addSequence(22, i, DialogHelper.getLanguageName(i),
						null, -1);
			}
			result = this.finishBuild();
			break;
		case 23:
			this.startSequence(23, 2, DialogHelper.getText(65685), this.getYesLabel(), -1,
					this.getNoLabel(), 25);
			this.addSequence(23, 0, DialogHelper.getText(65695), null, -1);
			result = this.finishBuild();
			break;
		case 24:
			char[] inputText = ((TextInput) this).text;
			// The cursor goes on a copy, so the text held by TextInput never grows; cursorVisible
			// picks '*' or a space for this frame.
			if (this.canAppendText()) {
				// show a blinking cursor after the entered text
				char[] withCursor = new char[inputText.length + 1];
				System.arraycopy(inputText, 0, withCursor, 0, inputText.length);
				withCursor[inputText.length] = this.cursorVisible ? '*'
						: ' ';
				inputText = withCursor;
			}

			// OK and Clear soft keys appear only once some text exists; with empty text both
			// labels are null and the left type is -3.
			this.startSequence(24, 4, DialogHelper.getText(65687),
					((TextInput) this).text.length != 0 ? this.getOkLabel() : null,
					((TextInput) this).text.length != 0 ? -1 : -3,
					((TextInput) this).text.length != 0 ? this.getClearLabel() : null, -1);
			this.addSequence(24, 0, DialogHelper.getText(65633), null, -3);
			this.addSequence(24, 1, inputText, null, -3);
			current = this.finishBuild();
			// Page 1 is the input line, the item after the prompt text.
			current.setPageIndex(1);
			return current;
		case 25:
			this.startSequence(25, 1024, DialogHelper.getText(79), this.getOkLabel(), -2,
					this.getBackLabel(), 6);
			char[][] stageArgs = new char[3][];

			// One row per stage 1 to 4. Stages up to the one holding maxCursorIndex are open with
			// id 0, later ones get id 1 and -3. The stage holding the cursor, when its progress is
			// above 0, uses text 81 with a percent: a sub-stage of 2 in a stage with 4 free levels
			// gives 2 * 100 / 4 = 50.
			for (int i = 0; i < 4; ++i) {
				stageArgs[0] = Integer.toString(i + 1).toCharArray();
				stageArgs[1] = "".toCharArray();
				stageArgs[2] = "".toCharArray();
				if (i <= BattleStage.stageOf(this.maxCursorIndex)) {
					int percent = BattleStage.subStageOf(this.cursorIndex) * 100
							/ this.countFreeInStage(i);
					if (i == BattleStage.stageOf(this.cursorIndex) && percent > 0) {
						stageArgs[2] = "~1".toCharArray();
						stageArgs[1] = Integer
								.toString(this.cursorIndex != -1 ? percent : 0)
								.toCharArray();
						this.addSequence(25, 0, DialogHelper.getText(81), stageArgs, -1);
					} else {
						this.addSequence(25, 0, DialogHelper.getText(80), stageArgs, -1);
					}
				} else {
					this.addSequence(25, 1, DialogHelper.getText(80), stageArgs, -3);
				}
			}
			current = this.finishBuild();
			// Focuses the stage holding the cursor, except when arriving straight from the main
			// menu.
			if (previousState != 6) {
				current.setPageIndex(BattleStage.stageOf(this.cursorIndex));
			}

			// Returning from states 51, 52 or 53 restarts sound 0; every other route returns
			// without sound.
			if (previousState != 51 && previousState != 52 && previousState != 53) {
				return current;
			}

			this.playSound(0, 0);
			return current;
		case 26:
			this.startSequence(26, 1, DialogHelper.getText(79), this.getOkLabel(), -2,
					this.getBackLabel(), 25);
			this.addSequence(26, 0, DialogHelper.getText(65707), null, -1);
			this.addSequence(26, 1, DialogHelper.getText(65708), null, -1);
			result = this.finishBuild();
			break;
		case 27:
			this.startSequence(27, 1, DialogHelper.getText(82), this.getOkLabel(), -2,
					this.getBackLabel(), 6);
			char[][] levelArgs = new char[2][];

			// One row per level index from 0 through maxCursorIndex, labelled with 1-based stage
			// and sub-stage numbers from BattleStage.
			for (int i = 0; i <= this.maxCursorIndex; ++i) {
				if (!BattleStage.isBlocked()) {
					levelArgs[0] = Integer.toString(BattleStage.stageOf(i)
							+ 1).toCharArray();
					levelArgs[1] = Integer.toString(BattleStage.subStageOf(i)
							+ 1).toCharArray();
					this.addSequence(27, 0, DialogHelper.getText(83), levelArgs, -1);
				}
			}
			result = this.finishBuild();
			break;
		case 28:
			this.startSequence(28, 2048, DialogHelper.getText(86), this.getOkLabel(), -2,
					this.getBackLabel(), -1);
			this.addSequence(28, 0, DialogHelper.getText(87), null, -1);
			this.addSequence(28, 1, DialogHelper.getText(88), null, -1);
			result = this.finishBuild();
			break;
		case 29:
			this.startSequence(29, 2, DialogHelper.getText(65704), this.getContinueLabel(), -2,
					null, -3);
			this.addSequence(29, 0, DialogHelper.getText(65635), null, -1);
			result = this.finishBuild();
			break;
		default:
			// Unhandled states keep the current menu unless online features are on, in which case
			// buildView builds them.
			if (!this.shouldUpgrade()) {
				return current;
			}
			result = this.buildView(state, previousState);
		}

		return result;
	}

	/**
	 * States 14, 15, 17, 18 and 19 are rebuilt through changeState; any other state goes to
	 * repaintIfNeeded.
	 */
	public final void handleAction(MenuModel menu, int state) {
		if (state != 18 && state != 17 && state != 19 && state != 14
				&& state != 15) {
			this.repaintIfNeeded(state);
		} else {
			this.changeState(state);
		}

	}

	/**
	 * Swaps between states 9 and 10, and in state 28 flips modeIndex between 0 and 1, through
	 * setModeIndex when mode2 is 1 and by direct assignment otherwise; other states do nothing.
	 */
	public final void toggleOption(int state) {
		if (state == 9) {
			this.changeState(10);
		} else if (state == 10) {
			this.changeState(9);
		} else if (state == 28) {
			if (this.mode2 == 1) {
				if (this.modeIndex == 0) {
					this.setModeIndex(1);
				} else {
					this.setModeIndex(0);
				}

			} else {
				this.modeIndex = this.modeIndex == 0 ? 1 : 0;
			}
		}
	}

	/**
	 * States 16 and 50 share one list whose items lead to 17 and 18, and only 16 adds the about
	 * item leading to 19. State 17 joins texts 53, 54 and 55 with newlines into one dialog body,
	 * and 18 builds the about dialog; any other state returns null.
	 */
	public final MenuModel buildHelpMenu(int state, int previousState) {
		MenuModel result = null;
		switch (state) {
		case 16:
		case 50:
			this.startSequence(state, 1, DialogHelper.getText(36), this.getOkLabel(), -2,
					this.getBackLabel(), previousState);
			this.addSequence(state, 0, DialogHelper.getText(52), null, 17);
			this.addSequence(state, 1, DialogHelper.getText(51), null, 18);
			if (state == 16) {
				this.addSequence(state, 2, DialogHelper.getText(65639),
						null, 19);
			}

			result = this.finishBuild();
			break;
		case 17:
			String firstLine = "" + new String(DialogHelper.getText(53)) + "\n";
			String twoLines = firstLine + new String(DialogHelper.getText(54)) + "\n";
			result = this.buildDialog(state, 512, 52, (twoLines + new String(DialogHelper.getText(55)))
					.toCharArray(), null, previousState);
			break;
		case 18:
			result = this.buildAboutDialog(state, previousState);
		}

		return result;
	}

	/**
	 * The body is text 91, an empty line, then text 60, with the version text and the literal ~1
	 * as its two arguments.
	 */
	public final MenuModel buildAboutDialog(int state, int previousState) {
		char[][] args = new char[2][];
		args[0] = this.getVersionText();
		args[1] = "~1".toCharArray();
		String firstLine = new String(DialogHelper.getText(91)) + "\n";
		String text = firstLine + "\n";
		text += new String(DialogHelper.getText(60));
		return this.buildDialog(state, 512, 51, text.toCharArray(), args, previousState);
	}

	/**
	 * When backState equals state the screen is being rebuilt over itself, so the current menu is
	 * kept and only its title cleared; otherwise a new one-item dialog is built whose right key
	 * returns to backState.
	 */
	public final MenuModel buildDialog(int state, int flags, int titleId,
			char[] body, char[][] bodyArgs, int backState) {
		MenuModel menu;
		if (backState == state) {
			menu = this.currentMenu;
			menu.setTitle(null, -3);
		} else {
			this.startSequence(state, flags, DialogHelper.getText(titleId),
					null, -2, this.getBackLabel(), backState);
			this.addSequence(state, 0, body, bodyArgs, -1);
			menu = this.finishBuild();
		}
		return menu;
	}

	/**
	 * Lists the filled high-score entries with ids starting at 1, so each item id equals its rank.
	 */
	public final MenuModel buildRankMenu(int state, char[] leftLabel, int leftType,
			char[] rightLabel, int backState) {
		this.startSequence(state, 256, DialogHelper.getText(50), leftLabel, leftType, rightLabel,
				backState);
		int count = this.countEntries();

		for (int i = 0; i < count; ++i) {
			this.addSequence(state, i + 1, this.formatScoreLine(i + 1, this.names[i],
					this.scores[i]), null, -1);
		}

		return this.finishBuild();
	}

	/**
	 * Releases text bank 1, the title, licensor and splash images, the current menu and the tile
	 * cache, then disposes the image sets outside the kept slots, so loadMenuAssets must run again
	 * before the stage and character menus are drawn.
	 */
	public final void unloadResources() {
		DialogHelper.unloadText(1);
		this.setTitleImage(null);
		this.clearMenu();
		TiledLayer.clearCache();
		this.licensorImage = null;
		this.gfx.splashImage = null;
		for (int i = 0; i < this.imageSets.length; i++) {
			// sets 0, 6 and 7 stay loaded
			if (i != 0 && i != 6 && i != 7) {
				StageScreen.dispose(this.imageSets[i]);
				this.imageSets[i] = null;
			}
		}
	}

	/**
	 * selected is compared against the item ids given to addSequence in buildMenu for the same
	 * state.
	 */
	public final void handleSelect(MenuModel menu, int state) {
		int selected = menu.getCurrentPage();
		switch (state) {
		case 0:
			if (DialogHelper.hasMultiple()) {
				DialogHelper.setLanguage(selected);
				this.saveSettings(-1);
				this.gfx.setScreen(13);
				return;
			}
			break;
		case 1:
			this.setSoundEnabled(selected == 0);
			// Both saves must succeed, and saveSettings is skipped when saveProgress fails; a
			// failure shows state 29. With online features on, a non-empty display name stops at
			// state 31, otherwise state 30 starts a nickname lookup through the request queue.
			if (this.saveProgress(-1) && this.saveSettings(-1)) {
				if (this.shouldUpgrade()) {
					this.changeState(31);
					if (this.getDisplayText(false) != null
							&& this.getDisplayText(false).length != 0) {
						return;
					}
					this.changeState(30);
					super.onlineState = 30;
					this.requestQueue.enqueueNicknameLookup(this.listener);
					return;
				}
				this.changeState(3);
				return;
			}
			this.changeState(29);
			return;
		case 3:
		case 4:
		case 5:
			this.onStateFinished(state);
			return;
		case 6:
			if (selected == 0) {
				// Resumes in mode 1 from the saved cursor and saved mode index; resetInput then
				// switches to screen 10.
				this.mode2 = 1;
				this.progress2 = this.cursorIndex;
				this.modeIndex = this.savedMode;
				this.resetInput();
				return;
			}
			break;
		case 7:
			if (DialogHelper.hasMultiple() && selected == 0) {
				this.changeState(22);
				return;
			}
			if (selected == 1) {
				this.setSoundEnabled(!this.isSoundEnabled());
				if (this.isSoundEnabled()) {
					if (this.soundUrls[0] != "" && this.hasData(0)) {
						this.playSound(0, 0);
					} else if (this.soundUrls[1] != "") {
						this.playSound(1, 1);
					}
				} else {
					this.stop(0);
				}
				// Every toggle in the options list saves settings and rebuilds state 7 so the
				// label shows the new value.
				this.saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 2) {
				this.setVibrationEnabled(!this.isVibrationEnabled());
				if (this.isVibrationEnabled()) {
					SoundManager.vibrate(200);
				}
				this.saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 3) {
				return;
			}
			if (selected == 4) {
				// Cycles 0 to 1 to 2 and back to 0.
				this.difficulty = (this.difficulty + 1) % 3;
				this.saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 5) {
				this.autoFire = !this.autoFire;
				this.saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 8) {
				this.tipsEnabled = !this.tipsEnabled;
				this.saveSettings(-1);
				this.changeState(7);
				return;
			}
			break;
		case 12:
			this.resetSaveData();
			this.saveSettings(-1);
			this.saveProgress(-1);
			this.changeState(6);
			return;
		case 14:
		case 17:
		case 18:
		case 19:
			return;
		case 15:
			// Before the last page, pages down and rebuilds the same state; at the end, clears the
			// pending score to -1 and opens the stage list.
			if (!this.isAtEnd()) {
				this.pageDown();
				this.changeState(state);
				return;
			}
			this.pendingScore = -1;
			this.changeState(25);
			return;
		case 22:
			if (DialogHelper.hasMultiple()) {
				DialogHelper.setLanguage(selected);
				this.gfx.setScreen(12);
				this.saveSettings(-1);
				return;
			}
			break;
		case 25:
			this.mode2 = 1;
			// setProgress takes the focused stage row. A stage other than the one holding the
			// cursor asks for confirmation in state 23, another level in the same stage offers a
			// choice in state 26, and otherwise, or with no cursor at all, play goes on to state
			// 28.
			this.setProgress(menu.getPageIndex());
			if (this.cursorIndex == -1) {
				this.changeState(28);
				return;
			}
			if (BattleStage.stageOf(this.progress2) != BattleStage.stageOf(this.cursorIndex)) {
				this.changeState(23);
				return;
			}
			if (this.progress2 != this.cursorIndex) {
				this.changeState(26);
				return;
			}
			this.progress2 = this.cursorIndex;
			this.changeState(28);
			return;
		case 26:
			if (selected == 0) {
				this.mode2 = 1;
				this.progress2 = this.cursorIndex;
				this.modeIndex = this.savedMode;
				this.prepareLevel();
				this.gfx.setScreen(10);
				return;
			}
			if (selected == 1) {
				this.changeState(23);
				return;
			}
			break;
		case 27:
			if (selected != 1) {
				this.mode2 = 0;
				// Mode 0 plays the level picked from the flat list, mapped from its row index
				// through findNthFree.
				this.progress2 = this.findNthFree(menu.getPageIndex());
				this.changeState(28);
				return;
			}
			break;
		case 28:
			// The online name is stored only in mode 1 with online features on and not blocked;
			// mode 1 also moves the cursor to the chosen level before prepareLevel.
			if (this.mode2 == 1 && this.shouldUpgrade()
					&& !this.onlineBlocked) {
				this.setPlayerName(this.getDisplayText(false));
			}
			if (this.mode2 == 1) {
				this.cursorIndex = this.progress2;
			}
			this.prepareLevel();
			this.resetInput();
			return;
		case 29:
			// Mirrors the success path of case 1: an existing display name goes to state 31, an
			// empty one enters 31 and starts a nickname lookup.
			if (this.shouldUpgrade()) {
				if (this.getDisplayText(false).length != 0) {
					this.changeState(31);
					return;
				}
				this.enterState(31);
				this.requestQueue.enqueueNicknameLookup(this.listener);
				return;
			}
			this.changeState(3);
			return;
		default:
			if (this.shouldUpgrade()) {
				this.handleOnlineSelect(state, selected);
			}
			break;
		}
	}

	public final void onStateFinished(int state) {
		switch (state) {
		case 3:
			this.changeState(5);
			return;
		case 4:
			return;
		case 5:
			// Ends state 5 by going to the main menu with sound 0 restarted when present, unless
			// upgrades are blocked, in which case play starts at once through resetInput.
			if (this.isUpgradeBlocked()) {
				this.resetInput();
				return;
			}
			if (this.soundUrls[0] != "" && this.hasData(0)) {
				this.stopAllSounds();
				this.playSound(0, 0);
			}
			this.changeState(6);
			return;
		case 21:
			return;
		default:
			if (this.shouldUpgrade()) {
				this.handleOnlineTimeout(state);
			}
			return;
		}
	}

	/**
	 * Called per tick with the current state. States 3 and 5 only flip soundOn. State 1 counts the
	 * prompt down: from 10, the eleventh call takes it below zero, after which settings and
	 * progress are saved and the same route as handleSelect case 1 follows, with state 29 when a
	 * save fails.
	 */
	public final void updateState(int state) {
		if (state != 3 && state != 5) {
			if (state == 1) {
				this.soundPromptCountdown--;
				if (this.soundPromptCountdown < 0) {
					this.soundPromptCountdown = 0;
					if (this.saveProgress(-1) && this.saveSettings(-1)) {
						if (this.shouldUpgrade()) {
							if (this.getDisplayText(false).length == 0) {
								this.enterState(31);
								this.requestQueue.enqueueNicknameLookup(this.listener);
							} else {
								this.changeState(31);
							}
						} else {
							this.changeState(3);
						}
					} else {
						this.changeState(29);
					}
					this.soundPromptCountdown = 0;
				}
			}
			return;
		}
		this.soundOn = !this.soundOn;
	}

	/**
	 * Commands are compared by identity with the label objects returned by the getters; a command
	 * matched by no branch does nothing unless the default online path takes it.
	 */
	public final void handleCommand(MenuModel menu, int state, Object command) {
		switch (state) {
		case 11:
			this.changeState(7);
			return;
		case 13:
			if (command == this.getYesLabel()) {
				this.saveSettings(-1);
				this.saveProgress(-1);
				// Saves settings and progress before opening the catalog link, then returns to the
				// main menu.
				PlatformLink.openUrl(AppMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
				this.changeState(6);
				return;
			}
			break;
		case 20:
			if (command == this.getYesLabel()) {
				this.stop();
				return;
			}
			break;
		case 23:
			if (command == this.getYesLabel()) {
				this.changeState(28);
				return;
			}
			if (command == this.getNoLabel()) {
				this.changeState(6);
				return;
			}
			break;
		case 24:
			if (command == this.getOkLabel()) {
				// Empty text leaves OK without effect; otherwise the name is stored, the score
				// recorded through showRoundResult and the rank table shown in state 15.
				if (((TextInput) this).text.length > 0) {
					this.setPlayerName(((TextInput) this).text);
					this.showRoundResult(this.getPlayerName(), this.pendingScore);
					this.changeState(15);
					return;
				}
				break;
			}
			if (command == this.getClearLabel()) {
				this.deleteLastChar();
				return;
			}
			break;
		case 28:
			if (command == this.getBackLabel()) {
				// Back returns to the list the level came from: the stage list in mode 1, the
				// level list otherwise.
				if (this.mode2 == 1) {
					this.changeState(25);
					return;
				}
				this.changeState(27);
				return;
			}
			if (this.mode2 == 1) {
				this.cursorIndex = this.progress2;
				return;
			}
			break;
		default:
			if (this.shouldUpgrade()) {
				this.handleOnlineCommand(menu, state, command);
			}
			break;
		}
	}

	/**
	 * Rebuilds the current state so the edited text and its cursor are shown.
	 */
	public final void onTextChanged() {
		this.changeState(this.state);
	}

	public final void onUpKey() {
		this.switchInputField();
	}

	public final void onDownKey() {
		this.switchInputField();
	}

	// switches between states 33 and 34 (the nickname and PIN fields) when the form has a PIN
	private final void switchInputField() {
		if (this.communityId == 2) {
			if (this.state == 33) {
				this.changeState(34);
			} else {
				if (this.state != 34) {
					return;
				}

				this.changeState(33);
			}

		}
	}

	public abstract void resetSaveData();

	public abstract void setPlayerName(char[] name);

	/**
	 * With online features on, only the pending score is kept. Otherwise a null or empty name
	 * becomes DEFAULT, the score is inserted, and progress is saved only when it made the table.
	 */
	public final void showRoundResult(char[] name, int score) {
		if (this.shouldUpgrade()) {
			this.pendingScore = score;
			return;
		}

		if (name == null || name.length == 0) {
			name = "DEFAULT".toCharArray();
		}

		this.newEntryRank = this.insertScore(name, score);
		this.pendingScore = score;
		if (this.newEntryRank != -1) {
			this.saveProgress(-1);
		}
	}

	// returns the 1-based rank of the new entry, or -1 if it did not make the table
	public final int insertScore(char[] name, int score) {
		// A score goes in before the first strictly lower entry, so a tie ranks below the existing
		// score; lower entries shift down one place and the last falls off. Example: scores 500,
		// 300, 100 and a new 300 give rank 3 with the old 100 overwritten, while a new 50 returns
		// -1 and changes nothing.
		int rank = -1;

		for (int i = 0; i < this.scores.length; ++i) {
			if (score > this.scores[i]) {
				System.arraycopy(this.names, i, this.names, i + 1,
						this.names.length - i - 1);
				System.arraycopy(this.scores, i, this.scores, i + 1,
						this.scores.length - i - 1);
				this.names[i] = name;
				this.scores[i] = score;
				rank = i + 1;
				break;
			}
		}

		return rank;
	}

	/**
	 * Counts leading non-null names, at most 8; an empty table gives 0.
	 */
	public final int countEntries() {
		int count;
		for (count = 0; count < 8 && this.names[count] != null; ++count) {
		}

		return count;
	}

	public final int[] getHighScores() {
		return this.scores;
	}

	/**
	 * Replaces the score array and zeroes the pending score and new-entry rank.
	 */
	public final void setHighScores(int[] newScores) {
		this.scores = newScores;
		this.pendingScore = 0;
		this.newEntryRank = 0;
	}

	public final int getPendingScore() {
		return this.pendingScore;
	}

	public final void setPendingScore(int score) {
		this.pendingScore = score;
	}

	/**
	 * Joins rank, text 65689, a space, the name cut to six characters, a space, text 65688, a
	 * space and the score; for rank 2, name PLAYERONE and score 450 the name part becomes PLAYER
	 * followed by text 57.
	 */
	public final char[] formatScoreLine(int rank, char[] name, int score) {
		StringBuffer buffer;
		buffer = new StringBuffer();
		buffer.append(rank);
		buffer.append(DialogHelper.getText(65689));
		buffer.append(" ");
		buffer.append(this.truncateName(name, 6));
		buffer.append(" ");
		buffer.append(DialogHelper.getText(65688));
		buffer.append(" ");
		buffer.append(score);

		return buffer.toString().toCharArray();
	}

	/**
	 * Names longer than maxLength are cut and followed by text 57; an empty name gives an empty
	 * array.
	 */
	private char[] truncateName(char[] name, int maxLength) {
		StringBuffer buffer = new StringBuffer();
		if (name.length > maxLength) {
			buffer.append(name, 0, maxLength);
			buffer.append(DialogHelper.getText(57));
		} else if (name.length != 0) {
			buffer.append(name, 0, name.length);
		}

		return buffer.toString().toCharArray();
	}

	/**
	 * Unpauses and switches to screen 10; the resume, start-level and blocked-upgrade paths all
	 * end here.
	 */
	public final void resetInput() {
		this.paused = false;
		this.gfx.setScreen(10);
	}
}
