package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class MenuScreen extends FormScreen {

	public Image licensorImage;
	private boolean hasCatalogUrl;
	private int timer2;

	public TileSet[] imageSets = new TileSet[8];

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
		((StageScreen) this).wideBox = ((ScreenMath) this).adjustY(160, 160);
		((StageScreen) this).mediumBox = ((ScreenMath) this).adjustX(80, 80);
		((StageScreen) this).smallBox = ((ScreenMath) this).adjustY(48, 48);
		((StageScreen) this).smallBox2 = ((ScreenMath) this).adjustX(48, 48);
	}

	public abstract void setBackground(Image image);

	public abstract String getAboutLine1();

	public abstract String getAboutLine2();

	public abstract String getAboutLine3();

	public final boolean hasSelection() {
		return this.selection != -1;
	}

	public final boolean loadStageAssets(int step) {
		if (step == 6) {
			TextUtil.loadTextGroup(1);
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
		return ((Scene) this).formatText(
				(char[]) TextUtil.getText(((Settings) this).isSoundEnabled() ? 65631 : 65630), args,
				16385, 1, -1, false);
	}

	public final MenuModel showMessages(int state, int previousState) {
		MenuModel current = ((Scene) this).timeline;

		MenuModel result;
		switch (state) {
		case 0:
			if (!TextUtil.hasLanguages()) {
				return current;
			}

			((Scene) this).startSequence(0, 1, TextUtil.getText(65637), ((SoftkeyScreen) this).getOkLabel(), -2,
					null, -3);

			for (int i = 0; i < TextUtil.getLanguageCount(); ++i) {
				((Scene) this).addSequence(0, i, TextUtil.getLanguageName(i), (char[][]) null,
						-1);
			}
			result = ((Scene) this).finishBuild();
			break;
		case 1:
			((Scene) this).startSequence(1, 16400, TextUtil.getText(65684), ((SoftkeyScreen) this).getOkLabel(), -2,
					null, -3);
			((Scene) this).addSequence(1, 0, TextUtil.getText(27), (char[][]) null, -1);
			((Scene) this).addSequence(1, 1, TextUtil.getText(28), (char[][]) null, -1);
			(current = ((Scene) this).finishBuild()).setPageIndex(((Settings) this).isSoundEnabled() ? 0 : 1);
			current.setCapacity(1000);
			return current;
		case 3:
			((Scene) this).startSequence(3, 589888, null, null, -3,
					null, -3);
			((Scene) this).addSequence(3, 0, TextUtil.getText(90), (char[][]) null, -1);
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
			((Scene) this).addSequence(5, 0, TextUtil.getText(90), (char[][]) null, -1);
			(current = ((Scene) this).finishBuild()).setCapacity(600);
			current.setCount(10000);
			return current;
		case 6:
			((Scene) this).startSequence(6, 32769, null, ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getExitLabel(), 20);
			if (((StageScreen) this).currentLevel != -1) {
				((Scene) this).addSequence(6, 0, TextUtil.getText(65641), (char[][]) null, -1);
			}

			((Scene) this).addSequence(6, 1, TextUtil.getText(65686), (char[][]) null, 27);
			((Scene) this).addSequence(6, 2, TextUtil.getText(65685), (char[][]) null, 25);
			if (((OnlineScreen) this).isOnlineMode() && !((OnlineScreen) this).onlineBlocked) {
				if (((OnlineScreen) this).connectionState == 2) {
					((Scene) this).addSequence(6, 43, TextUtil.getText(65645), (char[][]) null,
							43);
				} else {
					((Scene) this).addSequence(6, 43, TextUtil.getText(65665), (char[][]) null,
							43);
				}
			}

			((Scene) this).addSequence(8, 4, TextUtil.getText(65699), (char[][]) null, 9);
			((Scene) this).addSequence(6, 3, TextUtil.getText(65640), (char[][]) null, 7);
			if (this.hasCatalogUrl) {
				((Scene) this).addSequence(6, 5, TextUtil.getText(65642), (char[][]) null, 13);
			}

			if (!((OnlineScreen) this).isOnlineMode()) {
				((Scene) this).addSequence(6, 8, TextUtil.getText(50), (char[][]) null, 14);
			}

			((Scene) this).addSequence(6, 7, TextUtil.getText(36), (char[][]) null, 16);
			((Scene) this).addSequence(6, 9, TextUtil.getText(37), (char[][]) null, 20);
			result = ((Scene) this).finishBuild();
			break;
		case 7:
			((Scene) this).startSequence(7, 1, TextUtil.getText(65640), ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getBackLabel(), 6);

			((Scene) this).addSequence(7, 1, TextUtil.getText(((Settings) this).isSoundEnabled() ? 39 : 40),
					(char[][]) null, -1);
			((Scene) this).addSequence(7, 2, TextUtil.getText(((Settings) this).isVibrationEnabled() ? 43 : 44),
					(char[][]) null, -1);
			char[] difficultyText = null;
			if (((PlayerState) this).difficulty == 0) {
				difficultyText = TextUtil.getText(47);
			}

			if (((PlayerState) this).difficulty == 1) {
				difficultyText = TextUtil.getText(48);
			}

			if (((PlayerState) this).difficulty == 2) {
				difficultyText = TextUtil.getText(49);
			}

			((Scene) this).addSequence(7, 4, difficultyText, (char[][]) null, -1);
			((Scene) this).addSequence(7, 5, TextUtil.getText(((StageScreen) this).musicOn ? 45 : 46),
					(char[][]) null, -1);
			((Scene) this).addSequence(7, 8,
					TextUtil.getText(((StageScreen) ((ScreenMath) this).gfx).fxOn ? 65709 : 65710),
					(char[][]) null, -1);
			if (((TextUtil) this).hasLanguageChoice()) {
				((Scene) this).addSequence(7, 0, TextUtil.getText(65637), (char[][]) null, -1);
			}

			if (!((OnlineScreen) this).isRestrictedMode()) {
				((Scene) this).addSequence(7, 6, TextUtil.getText(65697), (char[][]) null, 12);
			}

			MenuModel optionsMenu = ((Scene) this).finishBuild();
			if (previousState == 7) {
				// keep the cursor where it was when the options menu is rebuilt
				optionsMenu.setPageIndex(current.getPageIndex());
			}
			result = optionsMenu;
			break;
		case 9:
			((Scene) this).startSequence(8, 8192, TextUtil.getText(65700), null, -3,
					((SoftkeyScreen) this).getBackLabel(), 6);
			char[][] numberArgs = new char[1][];

			for (int i = 0; i < 4; ++i) {
				numberArgs[0] = Integer.toString(i + 1).toCharArray();
				((Scene) this).addSequence(9, 0, TextUtil.getText(80), numberArgs, -1);
			}
			result = ((Scene) this).finishBuild();
			break;
		case 10:
			((Scene) this).startSequence(10, 4096, TextUtil.getText(65701), null,
					-2, ((SoftkeyScreen) this).getBackLabel(), 6);

			for (int i = 0; i < 7; ++i) {
				int textId = 65 + i;

				if (i <= ((StageScreen) this).rankLevel) {
					((Scene) this).addSequence(10, 0, TextUtil.getText(textId), (char[][]) null, -1);
				} else {
					((Scene) this).addSequence(10, 1, TextUtil.getText(textId), (char[][]) null, -1);
				}

				char[][] lines;
				if ((lines = TextUtil.wrapText(((StageScreen) this).getStageData(),
						TextUtil.getText(72 + i),
						((DisplayScreen) this).canvasWidth - ((StageScreen) this).wideBox,
						(char[][]) null)).length > ((StageScreen) this).maxLineCount) {
					((StageScreen) this).maxLineCount = lines.length;
				}
			}
			result = ((Scene) this).finishBuild();
			break;
		case 12:
			((Scene) this).startSequence(12, 2, TextUtil.getText(65697), ((SoftkeyScreen) this).getYesLabel(), -2,
					((SoftkeyScreen) this).getNoLabel(), 7);
			((Scene) this).addSequence(12, 0, TextUtil.getText(65698), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 13:
			((Scene) this).startSequence(13, 2, TextUtil.getText(65642), ((SoftkeyScreen) this).getYesLabel(), -1,
					((SoftkeyScreen) this).getNoLabel(), 6);
			((Scene) this).addSequence(13, 0, TextUtil.getText(65632), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 14:
			if (previousState == state) {
				(current = ((Scene) this).timeline).setTitle((char[]) null, -3);
				return current;
			}

			result = this.buildRankMenu(14, (char[]) null, -2, ((SoftkeyScreen) this).getBackLabel(),
					6);
			break;
		case 15:
			if (previousState == state) {
				current = ((Scene) this).timeline;
				if (!((RankingScreen) this).isFull()) {
					current.setTitle(((SoftkeyScreen) this).getNextLabel(), -2);
					return current;
				}

				current.setTitle(((SoftkeyScreen) this).getContinueLabel(), -2);
				return current;
			}

			result = this.buildRankMenu(15, ((SoftkeyScreen) this).getNextLabel(), -2, (char[]) null,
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
					TextUtil.getText(65638), aboutArgs, previousState);
			break;
		case 20:
			((Scene) this).startSequence(20, 2, TextUtil.getText(37), ((SoftkeyScreen) this).getYesLabel(), -1,
					((SoftkeyScreen) this).getNoLabel(), 6);
			((Scene) this).addSequence(20, 0, TextUtil.getText(65636), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 22:
			((Scene) this).startSequence(22, 1, TextUtil.getText(65637), ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getBackLabel(), 7);

			for (int i = 0; i < TextUtil.getLanguageCount(); ++i) {
				((Scene) this).addSequence(22, i, TextUtil.getLanguageName(i),
						(char[][]) null, -1);
			}
			result = ((Scene) this).finishBuild();
			break;
		case 23:
			((Scene) this).startSequence(23, 2, TextUtil.getText(65685), ((SoftkeyScreen) this).getYesLabel(), -1,
					((SoftkeyScreen) this).getNoLabel(), 25);
			((Scene) this).addSequence(23, 0, TextUtil.getText(65695), (char[][]) null, -1);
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

			((Scene) this).startSequence(24, 4, TextUtil.getText(65687),
					((TextInput) this).text.length != 0 ? ((SoftkeyScreen) this).getOkLabel() : null,
					((TextInput) this).text.length != 0 ? -1 : -3,
					((TextInput) this).text.length != 0 ? ((SoftkeyScreen) this).getClearLabel() : null, -1);
			((Scene) this).addSequence(24, 0, TextUtil.getText(65633), (char[][]) null, -3);
			((Scene) this).addSequence(24, 1, inputText, (char[][]) null, -3);
			(current = ((Scene) this).finishBuild()).setPageIndex(1);
			return current;
		case 25:
			((Scene) this).startSequence(25, 1024, TextUtil.getText(79), ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getBackLabel(), 6);
			char[][] stageArgs = new char[3][];

			for (int i = 0; i < 4; ++i) {
				stageArgs[0] = Integer.toString(i + 1).toCharArray();
				stageArgs[1] = "".toCharArray();
				stageArgs[2] = "".toCharArray();
				if (i <= BattleStage.stageOf(((StageScreen) this).maxLevel)) {
					int percent = BattleStage.subStageOf(((StageScreen) this).currentLevel) * 100
							/ ((BattleStage) this).countFreeInStage(i);
					if (i == BattleStage.stageOf(((StageScreen) this).currentLevel) && percent > 0) {
						stageArgs[2] = "~1".toCharArray();
						stageArgs[1] = Integer
								.toString(((StageScreen) this).currentLevel != -1 ? percent : 0)
								.toCharArray();
						((Scene) this).addSequence(25, 0, TextUtil.getText(81), stageArgs, -1);
					} else {
						((Scene) this).addSequence(25, 0, TextUtil.getText(80), stageArgs, -1);
					}
				} else {
					((Scene) this).addSequence(25, 1, TextUtil.getText(80), stageArgs, -3);
				}
			}
			current = ((Scene) this).finishBuild();
			if (previousState != 6) {
				current.setPageIndex(BattleStage.stageOf(((StageScreen) this).currentLevel));
			}

			if (previousState != 51 && previousState != 52 && previousState != 53) {
				return current;
			}

			((AudioScreen) this).playSound(0, 0);
			return current;
		case 26:
			((Scene) this).startSequence(26, 1, TextUtil.getText(79), ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getBackLabel(), 25);
			((Scene) this).addSequence(26, 0, TextUtil.getText(65707), (char[][]) null, -1);
			((Scene) this).addSequence(26, 1, TextUtil.getText(65708), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 27:
			((Scene) this).startSequence(27, 1, TextUtil.getText(82), ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getBackLabel(), 6);
			char[][] levelArgs = new char[2][];

			for (int i = 0; i <= ((StageScreen) this).maxLevel; ++i) {
				if (!BattleStage.isBlocked()) {
					levelArgs[0] = Integer.toString(BattleStage.stageOf(i)
							+ 1).toCharArray();
					levelArgs[1] = Integer.toString(BattleStage.subStageOf(i)
							+ 1).toCharArray();
					((Scene) this).addSequence(27, 0, TextUtil.getText(83), levelArgs, -1);
				}
			}
			result = ((Scene) this).finishBuild();
			break;
		case 28:
			((Scene) this).startSequence(28, 2048, TextUtil.getText(86), ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getBackLabel(), -1);
			((Scene) this).addSequence(28, 0, TextUtil.getText(87), (char[][]) null, -1);
			((Scene) this).addSequence(28, 1, TextUtil.getText(88), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		case 29:
			((Scene) this).startSequence(29, 2, TextUtil.getText(65704), ((SoftkeyScreen) this).getContinueLabel(), -2,
					null, -3);
			((Scene) this).addSequence(29, 0, TextUtil.getText(65635), (char[][]) null, -1);
			result = ((Scene) this).finishBuild();
			break;
		default:
			if (!((OnlineScreen) this).isOnlineMode()) {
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
					((StageScreen) this).setMode(1);
				} else {
					((StageScreen) this).setMode(0);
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
			((Scene) this).startSequence(state, 1, TextUtil.getText(36), ((SoftkeyScreen) this).getOkLabel(), -2,
					((SoftkeyScreen) this).getBackLabel(), previousState);
			((Scene) this).addSequence(state, 0, TextUtil.getText(52), (char[][]) null, 17);
			((Scene) this).addSequence(state, 1, TextUtil.getText(51), (char[][]) null, 18);
			if (state == 16) {
				((Scene) this).addSequence(state, 2, TextUtil.getText(65639),
						(char[][]) null, 19);
			}

			result = ((Scene) this).finishBuild();
			break;
		case 17:
			String firstLine = "" + new String(TextUtil.getText(53)) + "\n";
			String twoLines = firstLine + new String(TextUtil.getText(54)) + "\n";
			result = this.buildDialog(state, 512, 52, (twoLines + new String(TextUtil.getText(55)))
					.toCharArray(), (char[][]) null, previousState);
			break;
		case 18:
			result = this.playAnimation2(state, previousState);
		}

		return result;
	}

	public final MenuModel playAnimation2(int state, int previousState) {
		char[][] args;
		(args = new char[2][])[0] = (char[]) ((SoftkeyScreen) this).getVersionText();
		args[1] = "~1".toCharArray();
		String firstLine = new String(TextUtil.getText(91)) + "\n";
		String text = firstLine + "\n";
		text += new String(TextUtil.getText(60));
		return this.buildDialog(state, 512, 51, text.toCharArray(), args, previousState);
	}

	public final MenuModel buildDialog(int state, int flags, int titleId,
			char[] body, char[][] bodyArgs, int backState) {
		MenuModel menu;
		if (backState == state) {
			(menu = ((Scene) this).timeline).setTitle((char[]) null, -3);
		} else {
			((Scene) this).startSequence(state, flags, TextUtil.getText(titleId),
					null, -2, ((SoftkeyScreen) this).getBackLabel(), backState);
			((Scene) this).addSequence(state, 0, body, bodyArgs, -1);
			menu = ((Scene) this).finishBuild();
		}
		return menu;
	}

	public final MenuModel buildRankMenu(int state, char[] leftLabel, int leftType,
			char[] rightLabel, int backState) {
		((Scene) this).startSequence(state, 256, TextUtil.getText(50), leftLabel, leftType, rightLabel,
				backState);
		int count = this.countEntries();

		for (int i = 0; i < count; ++i) {
			((Scene) this).addSequence(state, i + 1, this.localize(i + 1, this.names[i],
					this.scores[i]), (char[][]) null, -1);
		}

		return ((Scene) this).finishBuild();
	}

	public final void unloadResources() {
		TextUtil.unloadTextGroup(1);
		this.setBackground((Image) null);
		((Scene) this).releaseMenus();
		TiledLayer.clearCache();
		this.licensorImage = null;
		((ScreenMath) this).gfx.backgroundImage = null;
		for (int i = 0; i < this.imageSets.length; i++) {
			// sets 0, 6 and 7 stay loaded
			if (i != 0 && i != 6 && i != 7) {
				StageScreen.releaseTileSet(this.imageSets[i]);
				this.imageSets[i] = null;
			}
		}
	}

	public final void handleSelect(MenuModel menu, int state) {
		int selected = menu.getSelectedId();
		switch (state) {
		case 0:
			if (TextUtil.hasLanguages()) {
				TextUtil.setLanguage(selected);
				((StorageScreen) this).saveSettings(-1);
				((ScreenMath) this).gfx.notify(13);
				return;
			}
			break;
		case 1:
			((Settings) this).setSoundEnabled(selected == 0);
			if (((StorageScreen) this).saveScores(-1) && ((StorageScreen) this).saveSettings(-1)) {
				if (((OnlineScreen) this).isOnlineMode()) {
					this.changeState(31);
					if (((OnlineScreen) this).getPlayerName(false) != null
							&& ((OnlineScreen) this).getPlayerName(false).length != 0) {
						return;
					}
					this.applyState(30);
					super.nextState = 30;
					((OnlineScreen) this).requestQueue.submit(((OnlineScreen) this).loginRequest);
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
				((BattleStage) this).selectedLevel = ((StageScreen) this).currentLevel;
				((PlayerState) this).modeIndex = ((StageScreen) this).savedMode;
				this.resetInput();
				return;
			}
			break;
		case 7:
			if (TextUtil.hasLanguages() && selected == 0) {
				this.changeState(22);
				return;
			}
			if (selected == 1) {
				((Settings) this).setSoundEnabled(!((Settings) this).isSoundEnabled());
				if (((Settings) this).isSoundEnabled()) {
					if (((AudioResources) this).soundPaths[0] != "" && ((AudioScreen) this).isSoundLoaded(0)) {
						((AudioScreen) this).playSound(0, 0);
					} else if (((AudioResources) this).soundPaths[1] != "") {
						((AudioScreen) this).playSound(1, 1);
					}
				} else {
					((AudioScreen) this).stopSound(0);
				}
				((StorageScreen) this).saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 2) {
				((Settings) this).setVibrationEnabled(!((Settings) this).isVibrationEnabled());
				if (((Settings) this).isVibrationEnabled()) {
					AudioScreen.vibrate(200);
				}
				((StorageScreen) this).saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 3) {
				return;
			}
			if (selected == 4) {
				((PlayerState) this).difficulty = (((PlayerState) this).difficulty + 1) % 3;
				((StorageScreen) this).saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 5) {
				((StageScreen) this).musicOn = !((StageScreen) this).musicOn;
				((StorageScreen) this).saveSettings(-1);
				this.changeState(7);
				return;
			}
			if (selected == 8) {
				((StageScreen) this).fxOn = !((StageScreen) this).fxOn;
				((StorageScreen) this).saveSettings(-1);
				this.changeState(7);
				return;
			}
			break;
		case 12:
			this.spawnBurst();
			((StorageScreen) this).saveSettings(-1);
			((StorageScreen) this).saveScores(-1);
			this.changeState(6);
			return;
		case 14:
		case 17:
		case 18:
		case 19:
			return;
		case 15:
			if (!((RankingScreen) this).isFull()) {
				((RankingScreen) this).fetchMore();
				this.changeState(state);
				return;
			}
			this.entryIndex = -1;
			this.changeState(25);
			return;
		case 22:
			if (TextUtil.hasLanguages()) {
				TextUtil.setLanguage(selected);
				((ScreenMath) this).gfx.notify(12);
				((StorageScreen) this).saveSettings(-1);
				return;
			}
			break;
		case 25:
			((BattleStage) this).mode2 = 1;
			((BattleStage) this).selectStage(menu.getPageIndex());
			if (((StageScreen) this).currentLevel == -1) {
				this.changeState(28);
				return;
			}
			if (BattleStage.stageOf(((BattleStage) this).selectedLevel) != BattleStage.stageOf(((StageScreen) this).currentLevel)) {
				this.changeState(23);
				return;
			}
			if (((BattleStage) this).selectedLevel != ((StageScreen) this).currentLevel) {
				this.changeState(26);
				return;
			}
			((BattleStage) this).selectedLevel = ((StageScreen) this).currentLevel;
			this.changeState(28);
			return;
		case 26:
			if (selected == 0) {
				((BattleStage) this).mode2 = 1;
				((BattleStage) this).selectedLevel = ((StageScreen) this).currentLevel;
				((PlayerState) this).modeIndex = ((StageScreen) this).savedMode;
				((StageScreen) this).prepareLevel();
				((ScreenMath) this).gfx.notify(10);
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
				((BattleStage) this).selectedLevel = ((BattleStage) this).getLevelAt(menu.getPageIndex());
				this.changeState(28);
				return;
			}
			break;
		case 28:
			if (((BattleStage) this).mode2 == 1 && ((OnlineScreen) this).isOnlineMode()
					&& !((OnlineScreen) this).onlineBlocked) {
				this.showMessage(((OnlineScreen) this).getPlayerName(false));
			}
			if (((BattleStage) this).mode2 == 1) {
				((StageScreen) this).currentLevel = ((BattleStage) this).selectedLevel;
			}
			((StageScreen) this).prepareLevel();
			this.resetInput();
			return;
		case 29:
			if (((OnlineScreen) this).isOnlineMode()) {
				if (((OnlineScreen) this).getPlayerName(false).length != 0) {
					this.changeState(31);
					return;
				}
				((FormScreen) this).enterState(31);
				((OnlineScreen) this).requestQueue.submit(((OnlineScreen) this).loginRequest);
				return;
			}
			this.changeState(3);
			return;
		default:
			if (((OnlineScreen) this).isOnlineMode()) {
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
			if (((OnlineScreen) this).isRestrictedMode()) {
				this.resetInput();
				return;
			}
			if (((AudioResources) this).soundPaths[0] != "" && ((AudioScreen) this).isSoundLoaded(0)) {
				((AudioScreen) this).stopAllSounds();
				((AudioScreen) this).playSound(0, 0);
			}
			this.changeState(6);
			return;
		case 21:
			return;
		default:
			if (((OnlineScreen) this).isOnlineMode()) {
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
					if (((StorageScreen) this).saveScores(-1) && ((StorageScreen) this).saveSettings(-1)) {
						if (((OnlineScreen) this).isOnlineMode()) {
							if (((OnlineScreen) this).getPlayerName(false).length == 0) {
								((FormScreen) this).enterState(31);
								((OnlineScreen) this).requestQueue.submit(((OnlineScreen) this).loginRequest);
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
			if (command == ((SoftkeyScreen) this).getYesLabel()) {
				((StorageScreen) this).saveSettings(-1);
				((StorageScreen) this).saveScores(-1);
				PlatformHelper.openUrl(((MIDlet) AppMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
				this.changeState(6);
				return;
			}
			break;
		case 20:
			if (command == ((SoftkeyScreen) this).getYesLabel()) {
				((AppScreen) this).exitApp();
				return;
			}
			break;
		case 23:
			if (command == ((SoftkeyScreen) this).getYesLabel()) {
				this.changeState(28);
				return;
			}
			if (command == ((SoftkeyScreen) this).getNoLabel()) {
				this.changeState(6);
				return;
			}
			break;
		case 24:
			if (command == ((SoftkeyScreen) this).getOkLabel()) {
				if (((TextInput) this).text.length > 0) {
					this.showMessage(((TextInput) this).text);
					this.recordScore(((StageScreen) this).getEnteredName(), this.entryIndex);
					this.changeState(15);
					return;
				}
				break;
			}
			if (command == ((SoftkeyScreen) this).getClearLabel()) {
				((TextInput) this).deleteChar();
				return;
			}
			break;
		case 28:
			if (command == ((SoftkeyScreen) this).getBackLabel()) {
				if (((BattleStage) this).mode2 == 1) {
					this.changeState(25);
					return;
				}
				this.changeState(27);
				return;
			}
			if (((BattleStage) this).mode2 == 1) {
				((StageScreen) this).currentLevel = ((BattleStage) this).selectedLevel;
				return;
			}
			break;
		default:
			if (((OnlineScreen) this).isOnlineMode()) {
				((FormScreen) this).handleOnlineCommand(menu, state, command);
			}
			break;
		}
	}

	public final void refreshState() {
		this.changeState(((Scene) this).state);
	}

	public final void onPreviousPage() {
		this.runNext();
	}

	public final void onNextPage() {
		this.runNext();
	}

	// switches between states 33 and 34 while connected
	private final void runNext() {
		if (((OnlineScreen) this).connectionState == 2) {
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

	public final void recordScore(char[] name, int score) {
		if (((OnlineScreen) this).isOnlineMode()) {
			this.entryIndex = score;
			return;
		}

		if (name == null || name.length == 0) {
			name = "DEFAULT".toCharArray();
		}

		this.rank2 = this.insertScore(name, score);
		this.entryIndex = score;
		if (this.rank2 != -1) {
			((StorageScreen) this).saveScores(-1);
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

	public final int[] getScores() {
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

	public final void setEntryIndex(int index) {
		this.entryIndex = index;
	}

	public final char[] localize(int rank, char[] name, int score) {
		StringBuffer buffer;
		buffer = new StringBuffer();
		buffer.append(rank);
		buffer.append(TextUtil.getText(65689));
		buffer.append(" ");
		buffer.append(this.truncateName(name, 6));
		buffer.append(" ");
		buffer.append(TextUtil.getText(65688));
		buffer.append(" ");
		buffer.append(score);

		return buffer.toString().toCharArray();
	}

	private char[] truncateName(char[] name, int maxLength) {
		StringBuffer buffer = new StringBuffer();
		if (name.length > maxLength) {
			buffer.append(name, 0, maxLength);
			buffer.append(TextUtil.getText(57));
		} else if (name.length != 0) {
			buffer.append(name, 0, name.length);
		}

		return buffer.toString().toCharArray();
	}

	public final void resetInput() {
		((PlayerState) this).paused = false;
		((ScreenMath) this).gfx.notify(10);
	}
}
