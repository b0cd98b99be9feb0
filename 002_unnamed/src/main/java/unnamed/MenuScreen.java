package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class MenuScreen extends FormScreen {

	public Image licensorImage;
	private boolean hasCatalogUrl;
	private int timer2;

	public TileSet[] imageSets = new TileSet[8];
	/** The same array as {@code imageSets} (never reassigned). */
	public final TileSet[] sets = imageSets;

	public int[] scores;
	public char[][] names;
	public int entryIndex;
	public int rank2;

	public Image iconImage;
	public boolean soundOn = true;

	public int selection = -1;

	public final void loadResources() {
		this.licensorImage = ResourceLoader.loadImage("/licensor.png");
		this.hasCatalogUrl = ((MIDlet) AppMidlet.getInstance())
				.getAppProperty("UNITYGAMECATALOGURL") != null;
		this.timer2 = 10;
		((ListPainter) this).gap = ((ScreenMath) this).adjustY(160, 160);
		((ListPainter) this).padding = ((ScreenMath) this).adjustX(80, 80);
		((ListPainter) this).lineGap = ((ScreenMath) this).adjustY(48, 48);
		((ListPainter) this).iconGap = ((ScreenMath) this).adjustX(48, 48);
	}

	public abstract void setBackground(Image image);

	public abstract String getAboutLine1();

	public abstract String getAboutLine2();

	public abstract String getAboutLine3();

	public final boolean isInputLocked() {
		return this.selection != -1;
	}

	public final boolean loadStageAssets(int step) {
		if (step == 6) {
			DialogHelper.loadText(1);
			this.setBackground(ResourceLoader.loadImage("/title.png"));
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

	public final char[][] getCountText() {
		char[][] args;
		(args = new char[1][])[0] = Integer.toString(
				this.timer2 >= 0 ? this.timer2 : 0).toCharArray();
		return ((Scene) this).layoutText(
				(char[]) DialogHelper.getText(((FlaggedObject) this).isActive() ? 65631 : 65630), args,
				16385, 1, -1, false);
	}

	public final MenuModel showMessages(int state, int previousState) {
		MenuModel current = ((Scene) this).timeline;

		MenuModel result;
		switch (state) {
		case 0:
			if (!DialogHelper.hasMultiple()) {
				return current;
			}

			((Scene) this).startSequence(0, 1, DialogHelper.getText(65637), ((MenuController) this).getOkLabel(), -2,
					null, -3);

			for (int i = 0; i < DialogHelper.getLanguageCount(); ++i) {
				((Scene) this).addSequence(0, i, DialogHelper.getLanguageName(i), (char[][]) null,
						-1);
			}
			result = ((Scene) this).finishBuild();
			break;
		case 1:
			((Scene) this).startSequence(1, 16400, DialogHelper.getText(65684), ((MenuController) this).getOkLabel(), -2,
					null, -3);
			((Scene) this).addSequence(1, 0, DialogHelper.getText(27), (char[][]) null, -1);
			((Scene) this).addSequence(1, 1, DialogHelper.getText(28), (char[][]) null, -1);
			(current = ((Scene) this).finishBuild()).setPageIndex(((FlaggedObject) this).isActive() ? 0 : 1);
			current.setCapacity(1000);
			return current;
		case 3:
			((Scene) this).startSequence(3, 589888, null, null, -3,
					null, -3);
			((Scene) this).addSequence(3, 0, DialogHelper.getText(90), (char[][]) null, -1);
			(current = ((Scene) this).finishBuild()).setCapacity(600);
			current.setCount(2000);
			return current;
		case 4:
		case 11:
		case 21:
			return current;
		case 5:
			((Scene) this).startSequence(5, 65664, null, null, -3,
					null, -3);
			((Scene) this).addSequence(5, 0, DialogHelper.getText(90), (char[][]) null, -1);
			(current = ((Scene) this).finishBuild()).setCapacity(600);
			current.setCount(10000);
			return current;
		case 6:
			((Scene) this).startSequence(6, 32769, null, ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getExitLabel(), 20);
			if (((StageScreen) this).cursorIndex != -1) {
				((Scene) this).addSequence(6, 0, DialogHelper.getText(65641), (char[][]) null, -1);
			}

			((Scene) this).addSequence(6, 1, DialogHelper.getText(65686), (char[][]) null, 27);
			((Scene) this).addSequence(6, 2, DialogHelper.getText(65685), (char[][]) null, 25);
			if (((BaseForm) this).shouldUpgrade() && !((BaseForm) this).onlineBlocked) {
				if (((BaseForm) this).communityId == 2) {
					((Scene) this).addSequence(6, 43, DialogHelper.getText(65645), (char[][]) null,
							43);
				} else {
					((Scene) this).addSequence(6, 43, DialogHelper.getText(65665), (char[][]) null,
							43);
				}
			}

			((Scene) this).addSequence(8, 4, DialogHelper.getText(65699), (char[][]) null, 9);
			((Scene) this).addSequence(6, 3, DialogHelper.getText(65640), (char[][]) null, 7);
			if (this.hasCatalogUrl) {
				((Scene) this).addSequence(6, 5, DialogHelper.getText(65642), (char[][]) null, 13);
			}

			if (!((BaseForm) this).shouldUpgrade()) {
				((Scene) this).addSequence(6, 8, DialogHelper.getText(50), (char[][]) null, 14);
			}

			((Scene) this).addSequence(6, 7, DialogHelper.getText(36), (char[][]) null, 16);
			((Scene) this).addSequence(6, 9, DialogHelper.getText(37), (char[][]) null, 20);
			result = ((Scene) this).finishBuild();
			break;
		case 7:
			((Scene) this).startSequence(7, 1, DialogHelper.getText(65640), ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getBackLabel(), 6);

			((Scene) this).addSequence(7, 1, DialogHelper.getText(((FlaggedObject) this).isActive() ? 39 : 40),
					(char[][]) null, -1);
			((Scene) this).addSequence(7, 2, DialogHelper.getText(((FlaggedObject) this).isVisible() ? 43 : 44),
					(char[][]) null, -1);
			char[] difficultyText = null;
			if (((PlayerState) this).difficulty == 0) {
				difficultyText = DialogHelper.getText(47);
			}

			if (((PlayerState) this).difficulty == 1) {
				difficultyText = DialogHelper.getText(48);
			}

			if (((PlayerState) this).difficulty == 2) {
				difficultyText = DialogHelper.getText(49);
			}

			((Scene) this).addSequence(7, 4, difficultyText, (char[][]) null, -1);
			((Scene) this).addSequence(7, 5, DialogHelper.getText(((StageScreen) this).autoFire ? 45 : 46),
					(char[][]) null, -1);
			((Scene) this).addSequence(7, 8,
					DialogHelper.getText(((StageScreen) ((ScreenMath) this).gfx).tipsEnabled ? 65709 : 65710),
					(char[][]) null, -1);
			if (((DialogHelper) this).canContinue()) {
				((Scene) this).addSequence(7, 0, DialogHelper.getText(65637), (char[][]) null, -1);
			}

			if (!((BaseForm) this).isUpgradeBlocked()) {
				((Scene) this).addSequence(7, 6, DialogHelper.getText(65697), (char[][]) null, 12);
			}

			MenuModel optionsMenu = ((Scene) this).finishBuild();
			if (previousState == 7) {
				// keep the cursor where it was when the options menu is rebuilt
				optionsMenu.setPageIndex(current.getPageIndex());
			}
			result = optionsMenu;
			break;
		case 9:
			((Scene) this).startSequence(8, 8192, DialogHelper.getText(65700), null, -3,
					((MenuController) this).getBackLabel(), 6);
			char[][] numberArgs = new char[1][];

			for (int i = 0; i < 4; ++i) {
				numberArgs[0] = Integer.toString(i + 1).toCharArray();
				((Scene) this).addSequence(9, 0, DialogHelper.getText(80), numberArgs, -1);
			}
			result = ((Scene) this).finishBuild();
			break;
		case 10:
			((Scene) this).startSequence(10, 4096, DialogHelper.getText(65701), null,
					-2, ((MenuController) this).getBackLabel(), 6);

			for (int i = 0; i < 7; ++i) {
				int textId = 65 + i;

				if (i <= ((StageScreen) this).rankLevel) {
					((Scene) this).addSequence(10, 0, DialogHelper.getText(textId), (char[][]) null, -1);
				} else {
					((Scene) this).addSequence(10, 1, DialogHelper.getText(textId), (char[][]) null, -1);
				}

				char[][] lines;
				if ((lines = DialogHelper.buildLines(((StageScreen) this).titleFont(),
						DialogHelper.getText(72 + i),
						((SizeTrackingCanvas) this).canvasWidth - ((ListPainter) this).gap,
						(char[][]) null)).length > ((StageScreen) this).maxLineCount) {
					((StageScreen) this).maxLineCount = lines.length;
				}
			}
			result = ((Scene) this).finishBuild();
			break;
		case 12:
			((Scene) this).startSequence(12, 2, DialogHelper.getText(65697), ((MenuController) this).getYesLabel(), -2,
					((MenuController) this).getNoLabel(), 7);
			((Scene) this).addSequence(12, 0, DialogHelper.getText(65698), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 13:
			((Scene) this).startSequence(13, 2, DialogHelper.getText(65642), ((MenuController) this).getYesLabel(), -1,
					((MenuController) this).getNoLabel(), 6);
			((Scene) this).addSequence(13, 0, DialogHelper.getText(65632), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 14:
			if (previousState == state) {
				(current = ((Scene) this).timeline).setTitle((char[]) null, -3);
				return current;
			}

			result = this.buildRankMenu(14, (char[]) null, -2, ((MenuController) this).getBackLabel(),
					6);
			break;
		case 15:
			if (previousState == state) {
				current = ((Scene) this).timeline;
				if (!((StepQueue) this).isFull()) {
					current.setTitle(((MenuController) this).getNextLabel(), -2);
					return current;
				}

				current.setTitle(((MenuController) this).getContinueLabel(), -2);
				return current;
			}

			result = this.buildRankMenu(15, ((MenuController) this).getNextLabel(), -2, (char[]) null,
					-3);
			break;
		case 16:
			result = this.setState4(state, 6);
			break;
		case 17:
		case 18:
			result = this.setState4(state, previousState);
			break;
		case 19:
			char[][] aboutArgs;
			(aboutArgs = new char[3][])[0] = this.getAboutLine1().toCharArray();
			aboutArgs[1] = this.getAboutLine2().toCharArray();
			aboutArgs[2] = this.getAboutLine3().toCharArray();
			result = this.buildDialog(19, 512, 65639,
					DialogHelper.getText(65638), aboutArgs, previousState);
			break;
		case 20:
			((Scene) this).startSequence(20, 2, DialogHelper.getText(37), ((MenuController) this).getYesLabel(), -1,
					((MenuController) this).getNoLabel(), 6);
			((Scene) this).addSequence(20, 0, DialogHelper.getText(65636), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 22:
			((Scene) this).startSequence(22, 1, DialogHelper.getText(65637), ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getBackLabel(), 7);

			for (int i = 0; i < DialogHelper.getLanguageCount(); ++i) {
				((Scene) this).addSequence(22, i, DialogHelper.getLanguageName(i),
						(char[][]) null, -1);
			}
			result = ((Scene) this).finishBuild();
			break;
		case 23:
			((Scene) this).startSequence(23, 2, DialogHelper.getText(65685), ((MenuController) this).getYesLabel(), -1,
					((MenuController) this).getNoLabel(), 25);
			((Scene) this).addSequence(23, 0, DialogHelper.getText(65695), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 24:
			char[] inputText = ((TextInput) this).text;
			if (((TextInput) this).canAppendText()) {
				// show a blinking cursor after the entered text
				char[] withCursor = new char[inputText.length + 1];
				System.arraycopy(inputText, 0, withCursor, 0, inputText.length);
				withCursor[inputText.length] = ((TextInput) this).cursorVisible ? '*'
						: ' ';
				inputText = withCursor;
			}

			((Scene) this).startSequence(24, 4, DialogHelper.getText(65687),
					((TextInput) this).text.length != 0 ? ((MenuController) this).getOkLabel() : null,
					((TextInput) this).text.length != 0 ? -1 : -3,
					((TextInput) this).text.length != 0 ? ((MenuController) this).getClearLabel() : null, -1);
			((Scene) this).addSequence(24, 0, DialogHelper.getText(65633), (char[][]) null, -3);
			((Scene) this).addSequence(24, 1, inputText, (char[][]) null, -3);
			(current = ((Scene) this).finishBuild()).setPageIndex(1);
			return current;
		case 25:
			((Scene) this).startSequence(25, 1024, DialogHelper.getText(79), ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getBackLabel(), 6);
			char[][] stageArgs = new char[3][];

			for (int i = 0; i < 4; ++i) {
				stageArgs[0] = Integer.toString(i + 1).toCharArray();
				stageArgs[1] = "".toCharArray();
				stageArgs[2] = "".toCharArray();
				if (i <= BattleStage.stageOf(((StageScreen) this).maxCursorIndex)) {
					int percent = BattleStage.subStageOf(((StageScreen) this).cursorIndex) * 100
							/ ((BattleStage) this).countFreeInStage(i);
					if (i == BattleStage.stageOf(((StageScreen) this).cursorIndex) && percent > 0) {
						stageArgs[2] = "~1".toCharArray();
						stageArgs[1] = Integer
								.toString(((StageScreen) this).cursorIndex != -1 ? percent : 0)
								.toCharArray();
						((Scene) this).addSequence(25, 0, DialogHelper.getText(81), stageArgs, -1);
					} else {
						((Scene) this).addSequence(25, 0, DialogHelper.getText(80), stageArgs, -1);
					}
				} else {
					((Scene) this).addSequence(25, 1, DialogHelper.getText(80), stageArgs, -3);
				}
			}
			current = ((Scene) this).finishBuild();
			if (previousState != 6) {
				current.setPageIndex(BattleStage.stageOf(((StageScreen) this).cursorIndex));
			}

			if (previousState != 51 && previousState != 52 && previousState != 53) {
				return current;
			}

			((SoundManager) this).playSound(0, 0);
			return current;
		case 26:
			((Scene) this).startSequence(26, 1, DialogHelper.getText(79), ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getBackLabel(), 25);
			((Scene) this).addSequence(26, 0, DialogHelper.getText(65707), (char[][]) null, -1);
			((Scene) this).addSequence(26, 1, DialogHelper.getText(65708), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 27:
			((Scene) this).startSequence(27, 1, DialogHelper.getText(82), ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getBackLabel(), 6);
			char[][] levelArgs = new char[2][];

			for (int i = 0; i <= ((StageScreen) this).maxCursorIndex; ++i) {
				if (!BattleStage.isBlocked()) {
					levelArgs[0] = Integer.toString(BattleStage.stageOf(i)
							+ 1).toCharArray();
					levelArgs[1] = Integer.toString(BattleStage.subStageOf(i)
							+ 1).toCharArray();
					((Scene) this).addSequence(27, 0, DialogHelper.getText(83), levelArgs, -1);
				}
			}
			result = ((Scene) this).finishBuild();
			break;
		case 28:
			((Scene) this).startSequence(28, 2048, DialogHelper.getText(86), ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getBackLabel(), -1);
			((Scene) this).addSequence(28, 0, DialogHelper.getText(87), (char[][]) null, -1);
			((Scene) this).addSequence(28, 1, DialogHelper.getText(88), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 29:
			((Scene) this).startSequence(29, 2, DialogHelper.getText(65704), ((MenuController) this).getContinueLabel(), -2,
					null, -3);
			((Scene) this).addSequence(29, 0, DialogHelper.getText(65635), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		default:
			if (!((BaseForm) this).shouldUpgrade()) {
				return current;
			}
			result = ((FormScreen) this).buildView(state, previousState);
		}

		return result;
	}

	public final void handleAction(MenuModel menu, int state) {
		if (state != 18 && state != 17 && state != 19 && state != 14
				&& state != 15) {
			((FormScreen) this).repaintIfNeeded(state);
		} else {
			this.changeState(state);
		}

	}

	public final void toggleOption(int state) {
		if (state == 9) {
			this.changeState(10);
		} else if (state == 10) {
			this.changeState(9);
		} else if (state == 28) {
			if (((BattleStage) this).mode2 == 1) {
				if (((PlayerState) this).modeIndex == 0) {
					((StageScreen) this).setModeIndex(1);
				} else {
					((StageScreen) this).setModeIndex(0);
				}

			} else {
				((PlayerState) this).modeIndex = ((PlayerState) this).modeIndex == 0 ? 1 : 0;
			}
		}
	}

	public final MenuModel setState4(int state, int previousState) {
		MenuModel result = null;
		switch (state) {
		case 16:
		case 50:
			((Scene) this).startSequence(state, 1, DialogHelper.getText(36), ((MenuController) this).getOkLabel(), -2,
					((MenuController) this).getBackLabel(), previousState);
			((Scene) this).addSequence(state, 0, DialogHelper.getText(52), (char[][]) null, 17);
			((Scene) this).addSequence(state, 1, DialogHelper.getText(51), (char[][]) null, 18);
			if (state == 16) {
				((Scene) this).addSequence(state, 2, DialogHelper.getText(65639),
						(char[][]) null, 19);
			}

			result = ((Scene) this).finishBuild();
			break;
		case 17:
			String firstLine = "" + new String(DialogHelper.getText(53)) + "\n";
			String twoLines = firstLine + new String(DialogHelper.getText(54)) + "\n";
			result = this.buildDialog(state, 512, 52, (twoLines + new String(DialogHelper.getText(55)))
					.toCharArray(), (char[][]) null, previousState);
			break;
		case 18:
			result = this.playAnimation2(state, previousState);
		}

		return result;
	}

	public final MenuModel playAnimation2(int state, int previousState) {
		char[][] args;
		(args = new char[2][])[0] = (char[]) ((MenuController) this).getVersionText();
		args[1] = "~1".toCharArray();
		String firstLine = new String(DialogHelper.getText(91)) + "\n";
		String text = firstLine + "\n";
		text += new String(DialogHelper.getText(60));
		return this.buildDialog(state, 512, 51, text.toCharArray(), args, previousState);
	}

	public final MenuModel buildDialog(int state, int flags, int titleId,
			char[] body, char[][] bodyArgs, int backState) {
		MenuModel menu;
		if (backState == state) {
			(menu = ((Scene) this).timeline).setTitle((char[]) null, -3);
		} else {
			((Scene) this).startSequence(state, flags, DialogHelper.getText(titleId),
					null, -2, ((MenuController) this).getBackLabel(), backState);
			((Scene) this).addSequence(state, 0, body, bodyArgs, -1);
			menu = ((Scene) this).finishBuild();
		}
		return menu;
	}

	public final MenuModel buildRankMenu(int state, char[] leftLabel, int leftType,
			char[] rightLabel, int backState) {
		((Scene) this).startSequence(state, 256, DialogHelper.getText(50), leftLabel, leftType, rightLabel,
				backState);
		int count = this.countEntries();

		for (int i = 0; i < count; ++i) {
			((Scene) this).addSequence(state, i + 1, this.localize(i + 1, this.names[i],
					this.scores[i]), (char[][]) null, -1);
		}

		return ((Scene) this).finishBuild();
	}

	public final void unloadResources() {
		DialogHelper.unloadText(1);
		this.setBackground((Image) null);
		((Scene) this).clearTimeline();
		TiledLayer.clearCache();
		this.licensorImage = null;
		((ScreenMath) this).gfx.splashImage = null;
		for (int i = 0; i < this.imageSets.length; i++) {
			// sets 0, 6 and 7 stay loaded
			if (i != 0 && i != 6 && i != 7) {
				StageScreen.dispose(this.imageSets[i]);
				this.imageSets[i] = null;
			}
		}
	}

	public final void handleSelect(MenuModel menu, int state) {
		int selected = menu.getSelectedId();
		switch (state) {
		case 0:
			if (DialogHelper.hasMultiple()) {
				DialogHelper.showMessage(selected);
				((SaveStore) this).saveSecond(-1);
				((ScreenMath) this).gfx.drawTrail(13);
				return;
			}
			break;
		case 1:
			((FlaggedObject) this).setActive(selected == 0);
			if (((SaveStore) this).saveFirst(-1) && ((SaveStore) this).saveSecond(-1)) {
				if (((BaseForm) this).shouldUpgrade()) {
					this.changeState(31);
					if (((BaseForm) this).getDisplayText(false) != null
							&& ((BaseForm) this).getDisplayText(false).length != 0) {
						return;
					}
					this.applyState(30);
					super.state = 30;
					((BaseForm) this).requestQueue.enqueueLogin(((BaseForm) this).listener);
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
				((BattleStage) this).mode2 = 1;
				((BattleStage) this).progress2 = ((StageScreen) this).cursorIndex;
				((PlayerState) this).modeIndex = ((StageScreen) this).savedMode;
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
				((FlaggedObject) this).setActive(!((FlaggedObject) this).isActive());
				if (((FlaggedObject) this).isActive()) {
					if (((LabelTable) this).labels[0] != "" && ((SoundManager) this).hasData(0)) {
						((SoundManager) this).playSound(0, 0);
					} else if (((LabelTable) this).labels[1] != "") {
						((SoundManager) this).playSound(1, 1);
					}
				} else {
					((SoundManager) this).stop(0);
				}
				((SaveStore) this).saveSecond(-1);
				this.changeState(7);
				return;
			}
			if (selected == 2) {
				((FlaggedObject) this).setVisible(!((FlaggedObject) this).isVisible());
				if (((FlaggedObject) this).isVisible()) {
					SoundManager.vibrate2(200);
				}
				((SaveStore) this).saveSecond(-1);
				this.changeState(7);
				return;
			}
			if (selected == 3) {
				return;
			}
			if (selected == 4) {
				((PlayerState) this).difficulty = (((PlayerState) this).difficulty + 1) % 3;
				((SaveStore) this).saveSecond(-1);
				this.changeState(7);
				return;
			}
			if (selected == 5) {
				((StageScreen) this).autoFire = !((StageScreen) this).autoFire;
				((SaveStore) this).saveSecond(-1);
				this.changeState(7);
				return;
			}
			if (selected == 8) {
				((StageScreen) this).tipsEnabled = !((StageScreen) this).tipsEnabled;
				((SaveStore) this).saveSecond(-1);
				this.changeState(7);
				return;
			}
			break;
		case 12:
			this.spawnBurst();
			((SaveStore) this).saveSecond(-1);
			((SaveStore) this).saveFirst(-1);
			this.changeState(6);
			return;
		case 14:
		case 17:
		case 18:
		case 19:
			return;
		case 15:
			if (!((StepQueue) this).isFull()) {
				((StepQueue) this).advance();
				this.changeState(state);
				return;
			}
			this.entryIndex = -1;
			this.changeState(25);
			return;
		case 22:
			if (DialogHelper.hasMultiple()) {
				DialogHelper.showMessage(selected);
				((ScreenMath) this).gfx.drawTrail(12);
				((SaveStore) this).saveSecond(-1);
				return;
			}
			break;
		case 25:
			((BattleStage) this).mode2 = 1;
			((BattleStage) this).setProgress(menu.getPageIndex());
			if (((StageScreen) this).cursorIndex == -1) {
				this.changeState(28);
				return;
			}
			if (BattleStage.stageOf(((BattleStage) this).progress2) != BattleStage.stageOf(((StageScreen) this).cursorIndex)) {
				this.changeState(23);
				return;
			}
			if (((BattleStage) this).progress2 != ((StageScreen) this).cursorIndex) {
				this.changeState(26);
				return;
			}
			((BattleStage) this).progress2 = ((StageScreen) this).cursorIndex;
			this.changeState(28);
			return;
		case 26:
			if (selected == 0) {
				((BattleStage) this).mode2 = 1;
				((BattleStage) this).progress2 = ((StageScreen) this).cursorIndex;
				((PlayerState) this).modeIndex = ((StageScreen) this).savedMode;
				((StageScreen) this).prepareLevel();
				((ScreenMath) this).gfx.drawTrail(10);
				return;
			}
			if (selected == 1) {
				this.changeState(23);
				return;
			}
			break;
		case 27:
			if (selected != 1) {
				((BattleStage) this).mode2 = 0;
				((BattleStage) this).progress2 = ((BattleStage) this).findNthFree(menu.getPageIndex());
				this.changeState(28);
				return;
			}
			break;
		case 28:
			if (((BattleStage) this).mode2 == 1 && ((BaseForm) this).shouldUpgrade()
					&& !((BaseForm) this).onlineBlocked) {
				this.showMessage(((BaseForm) this).getDisplayText(false));
			}
			if (((BattleStage) this).mode2 == 1) {
				((StageScreen) this).cursorIndex = ((BattleStage) this).progress2;
			}
			((StageScreen) this).prepareLevel();
			this.resetInput();
			return;
		case 29:
			if (((BaseForm) this).shouldUpgrade()) {
				if (((BaseForm) this).getDisplayText(false).length != 0) {
					this.changeState(31);
					return;
				}
				((FormScreen) this).enterState(31);
				((BaseForm) this).requestQueue.enqueueLogin(((BaseForm) this).listener);
				return;
			}
			this.changeState(3);
			return;
		default:
			if (((BaseForm) this).shouldUpgrade()) {
				((FormScreen) this).handleOnlineSelect(state, selected);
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
			if (((BaseForm) this).isUpgradeBlocked()) {
				this.resetInput();
				return;
			}
			if (((LabelTable) this).labels[0] != "" && ((SoundManager) this).hasData(0)) {
				((StageScreen) this).stopAllSounds();
				((SoundManager) this).playSound(0, 0);
			}
			this.changeState(6);
			return;
		case 21:
			return;
		default:
			if (((BaseForm) this).shouldUpgrade()) {
				((FormScreen) this).handleOnlineTimeout(state);
			}
			return;
		}
	}

	public final void updateState(int state) {
		if (state != 3 && state != 5) {
			if (state == 1) {
				this.timer2--;
				if (this.timer2 < 0) {
					this.timer2 = 0;
					if (((SaveStore) this).saveFirst(-1) && ((SaveStore) this).saveSecond(-1)) {
						if (((BaseForm) this).shouldUpgrade()) {
							if (((BaseForm) this).getDisplayText(false).length == 0) {
								((FormScreen) this).enterState(31);
								((BaseForm) this).requestQueue.enqueueLogin(((BaseForm) this).listener);
							} else {
								this.changeState(31);
							}
						} else {
							this.changeState(3);
						}
					} else {
						this.changeState(29);
					}
					this.timer2 = 0;
				}
			}
			return;
		}
		this.soundOn = !this.soundOn;
	}

	public final void handleCommand(MenuModel menu, int state, Object command) {
		switch (state) {
		case 11:
			this.changeState(7);
			return;
		case 13:
			if (command == ((MenuController) this).getYesLabel()) {
				((SaveStore) this).saveSecond(-1);
				((SaveStore) this).saveFirst(-1);
				PlatformLink.openUrl(((MIDlet) AppMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
				this.changeState(6);
				return;
			}
			break;
		case 20:
			if (command == ((MenuController) this).getYesLabel()) {
				((GameLoop) this).stop();
				return;
			}
			break;
		case 23:
			if (command == ((MenuController) this).getYesLabel()) {
				this.changeState(28);
				return;
			}
			if (command == ((MenuController) this).getNoLabel()) {
				this.changeState(6);
				return;
			}
			break;
		case 24:
			if (command == ((MenuController) this).getOkLabel()) {
				if (((TextInput) this).text.length > 0) {
					this.showMessage(((TextInput) this).text);
					this.showRoundResult(((StageScreen) this).getPlayerName(), this.entryIndex);
					this.changeState(15);
					return;
				}
				break;
			}
			if (command == ((MenuController) this).getClearLabel()) {
				((TextInput) this).deleteLastChar();
				return;
			}
			break;
		case 28:
			if (command == ((MenuController) this).getBackLabel()) {
				if (((BattleStage) this).mode2 == 1) {
					this.changeState(25);
					return;
				}
				this.changeState(27);
				return;
			}
			if (((BattleStage) this).mode2 == 1) {
				((StageScreen) this).cursorIndex = ((BattleStage) this).progress2;
				return;
			}
			break;
		default:
			if (((BaseForm) this).shouldUpgrade()) {
				((FormScreen) this).handleOnlineCommand(menu, state, command);
			}
			break;
		}
	}

	public final void onTextChanged() {
		this.changeState(((Scene) this).state);
	}

	public final void onLeftSoftKey() {
		this.runNext();
	}

	public final void onRightSoftKey() {
		this.runNext();
	}

	// switches between states 33 and 34 while connected
	private final void runNext() {
		if (((BaseForm) this).communityId == 2) {
			if (((Scene) this).state == 33) {
				this.changeState(34);
			} else {
				if (((Scene) this).state != 34) {
					return;
				}

				this.changeState(33);
			}

		}
	}

	public final void applyState(int state) {
		super.changeState(state);
	}

	public final void changeState(int state) {
		this.applyState(state);
	}

	public abstract void spawnBurst();

	public abstract void showMessage(char[] text);

	public final void showRoundResult(char[] name, int score) {
		if (((BaseForm) this).shouldUpgrade()) {
			this.entryIndex = score;
			return;
		}

		if (name == null || name.length == 0) {
			name = "DEFAULT".toCharArray();
		}

		this.rank2 = this.insertScore(name, score);
		this.entryIndex = score;
		if (this.rank2 != -1) {
			((SaveStore) this).saveFirst(-1);
		}
	}

	// returns the 1-based rank of the new entry, or -1 if it did not make the table
	public final int insertScore(char[] name, int score) {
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

	public final int countEntries() {
		int count;
		for (count = 0; count < 8 && this.names[count] != null; ++count) {
		}

		return count;
	}

	public final int[] getRankThresholds() {
		return this.scores;
	}

	public final void sweepCollision(int[] newScores) {
		this.scores = newScores;
		this.entryIndex = 0;
		this.rank2 = 0;
	}

	public final int itemCount() {
		return this.entryIndex;
	}

	public final void saveScore(int index) {
		this.entryIndex = index;
	}

	public final char[] localize(int rank, char[] name, int score) {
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

	public final void resetInput() {
		((PlayerState) this).paused = false;
		((ScreenMath) this).gfx.drawTrail(10);
	}
}
