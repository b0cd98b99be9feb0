/*
 * Runs an online-services dialog as a numbered state machine on top of StageScreen. buildView
 * turns a state number into a MenuModel through startSequence, addSequence and finishBuild; for
 * some paged screens it only retitles currentMenu when the state is rebuilt over itself.
 * handleOnlineSelect and handleOnlineCommand react to a picked entry or a command by queuing a
 * request on requestQueue, and enterState then records the awaited state in onlineState and shows
 * waiting screen 30. handleOnlineTimeout, also reached from a command on screen 30, reads
 * onlineState to choose which failure callback to fire. Subclasses supply score-line formatting
 * and the score to submit.
 */
package unnamed;

public abstract class FormScreen extends StageScreen{
	/**
	 * The state whose request is pending; enterState writes it, and handleOnlineTimeout and
	 * getNextState read it.
	 */
	public int onlineState;
	/**
	 * List position picked on rating screen 38; screen 39 uses it to look up the label of the
	 * chosen rating.
	 */
	public int ratingIndex;
	/**
	 * Wrapped lines shown under the score table of state 42, holding either the player's position
	 * or the no-position text.
	 */
	public char[][] footerLines;
	
	/**
	 * Only state 30 acts: the queue is cleared, then the pending onlineState picks a failure
	 * callback with -1 codes, e.g. onlineState 42 leads to onTableFailed(-1); any state not listed
	 * falls back to onNicknameMissing.
	 */
	public final void handleOnlineTimeout(int state) {
		switch(state){
		case 30:
			resetQueue();
			if(this.onlineState == 30 || this.onlineState == 31) {
				onNicknameMissing(-1,-1);
			}else if(this.onlineState == 33 || this.onlineState == 34) {
				onRegisterFailed(-1,null,-1);
			}else if(this.onlineState == 38) {
				onRateFailed(-1);
			}else if(this.onlineState == 42) {
				onTableFailed(-1);
			}else if(this.onlineState == 45) {
				onRecommendFailed(-1);
			}else if(this.onlineState == 51) {
				onScoreFailed(-1);
			}else {
				onNicknameMissing(-1,-1);
			}
		}
	}
	
	public final int getNextState() {
		return onlineState;
	}
	
	/**
	 * The awaited state is stored before switching, so screen 30 and handleOnlineTimeout can tell
	 * which request is pending.
	 */
	public final void enterState(int state) {
		this.onlineState = state;
		changeState(30);
	}
	
	/**
	 * previousState equal to state means a refresh, where several paged screens only retitle
	 * currentMenu; states not listed return currentMenu unchanged.
	 */
	public final MenuModel buildView(int state,int previousState) {
		MenuModel e = currentMenu;
		switch(state) {
			case 30:
				startSequence(30, 2, DialogHelper.getText(0x100a6), null, -3, getErrorText(), -1);
				addSequence(30, 0, DialogHelper.getText(0x10087), null, -3);
				e = this.finishBuild();
				e.setTimeLimit(60000);
				break;
			case 31:
				startSequence(31, 2, DialogHelper.getText(0x10090), getHintText(), -2, null, -3);
				addSequence(31, 0, super.getDisplayText(true), null, -1);
				e = finishBuild();
				break;
			case 32:
				startSequence(32, 1, DialogHelper.getText(0x1008f), getMenuItems(), -1, null, -3);
				addSequence(32, 0, DialogHelper.getText(super.communityId == 2 ? 0x1006f : 0x10082), null, -1);
				addSequence(32, 1, DialogHelper.getText(0x10091), null, -1);
				e = finishBuild();
				break;
			case 33:
			case 34:
				// While more input may be appended, the edited field gets one extra cursor char
				// that alternates with cursorVisible, e.g. text "AB" is shown as "AB*" or "AB ".
				char[] nickname = ((TextInput) this).text;
				char[] pin = pinText;
				boolean canSubmit;
				if(state == 33) {
					if(canAppendText()) {
						nickname = new char[((TextInput) this).text.length + 1];
						System.arraycopy(((TextInput) this).text, 0, nickname, 0, ((TextInput) this).text.length);
						nickname[((TextInput) this).text.length] = cursorVisible ? '*' : ' ';
					}
					// canSubmit looks only at the field being edited and picks getPromptText
					// (delete) or getHeaderText as the second command.
					canSubmit = ((TextInput) this).text.length != 0;
				}else {
					if(canAppendPinChar()) {
						pin = new char[pinText.length + 1];
						System.arraycopy(pinText, 0, pin, 0, pinText.length);
						pin[pinText.length] = cursorVisible ? '*' : ' ';
					}
					canSubmit = this.pinText.length != 0;
				}
				// The submit command getHintText needs a nickname and, only in community 2, a PIN
				// as well.
				boolean readyToSubmit = ((TextInput) this).text.length > 0 && (super.communityId != 2 || this.pinText.length > 0);
				startSequence(state, state == 33 ? 4 : 8, DialogHelper.getText(0x10088), readyToSubmit ? getHintText() : null, canSubmit ? -1 : -3,  canSubmit ? getPromptText() : getHeaderText(), -1);
				addSequence(state, 0, DialogHelper.getText(0x10089), null, -3);
				addSequence(state, 1, nickname, null, -3);
				// PIN rows exist only in community 2, matching handleOnlineCommand, which sends a
				// PIN only there.
				if(super.communityId == 2) {
					addSequence(state, 2, DialogHelper.getText(0x1008a), null, -3);
					addSequence(state, 3, pin, null, -3);
				}
				e = finishBuild();
				// Page 1 or 3 is the nickname or PIN row added above, so focus lands on the field
				// being edited.
				e.setPageIndex(state == 33 ? 1 : 3);
				break;
			case 35:
				// For selectedIndex in -39..0 a fixed message replaces secondaryText and the final
				// OK leads to state 3; e.g. selectedIndex 2 keeps secondaryText and OK returns to
				// nickname entry 33.
				int okTarget = 33;
				char[] message = super.secondaryText;
				if(super.selectedIndex <= 0 && super.selectedIndex > -40) {
					okTarget = 3;
					message = DialogHelper.getText(super.communityId == 2 ? 0x1006c : 0x10083);
				}
				// On a refresh the last page offers getHintText leading to okTarget, while earlier
				// pages offer getAltText; screens 36, 37, 52 and 53 follow the same pattern.
				if(previousState == state){
					if(isAtEnd()) {
						currentMenu.setTitle(getHintText(), okTarget);
						return currentMenu;
					}else {
						currentMenu.setTitle(getAltText(), -2);
						return currentMenu;
					}
				}else {
					startSequence(35, 2, DialogHelper.getText(0x100a7), null, -3, null, -3);
					addSequence(35, 0, message, null, -1);
					return finishBuild();
				}
			case 36:
				if(previousState == state){
					if(isAtEnd()) {
						currentMenu.setTitle(getHintText(),3);
						return currentMenu;
					}else {
						currentMenu.setTitle(getAltText(),-2);
						return currentMenu;
					}
				}else {
					startSequence(36, 2, DialogHelper.getText(0x100a7), null, -3, null, -3);
					addSequence(36, 0, DialogHelper.getText(super.communityId == 2 ? 0x1006b : 0x10084), null, -1);
					e = finishBuild();
					break;
				}
			case 37:
				if(previousState == state){
					if(isAtEnd()) {
						currentMenu.setTitle(getHintText(),3);
						return currentMenu;
					}else {
						currentMenu.setTitle(getAltText(),-2);
						return currentMenu;
					}
				}else {
					startSequence(37, 2, DialogHelper.getText(0x100a9), null, -3, null, -3);
					addSequence(37, 0, super.secondaryText, null, -1);
					e = finishBuild();
					break;
				}
			case 38:
				// Community 1 gets rows 5..9, others rows 0..9; handleOnlineSelect turns a row
				// index into rating 10 - index.
				startSequence(38, 1, DialogHelper.getText(0x10086), getMenuItems(), -2, getHeaderText(), 43);
				if(super.communityId == 1) {
					addSequence(38, 5, DialogHelper.getText(0x1009a), null, -1);
					addSequence(38, 6, DialogHelper.getText(0x1009b), null, -1);
					addSequence(38, 7, DialogHelper.getText(0x1009c), null, -1);
					addSequence(38, 8, DialogHelper.getText(0x1009d), null, -1);
					addSequence(38, 9, DialogHelper.getText(0x1009e), null, -1);
				}else {
					addSequence(38, 0, DialogHelper.getText(0x10077), null, -1);
					addSequence(38, 1, DialogHelper.getText(0x10078), null, -1);
					addSequence(38, 2, DialogHelper.getText(0x10079), null, -1);
					addSequence(38, 3, DialogHelper.getText(0x1007a), null, -1);
					addSequence(38, 4, DialogHelper.getText(0x1007b), null, -1);
					addSequence(38, 5, DialogHelper.getText(0x1007c), null, -1);
					addSequence(38, 6, DialogHelper.getText(0x1007d), null, -1);
					addSequence(38, 7, DialogHelper.getText(0x1007e), null, -1);
					addSequence(38, 8, DialogHelper.getText(0x1007f), null, -1);
					addSequence(38, 9, DialogHelper.getText(0x10080), null, -1);
				}
				e = finishBuild();
				break;
			case 39:
				// Community 1 entries are numbered from 5
				char[][] ratingArgs = { DialogHelper.getText(super.communityId == 2 ? (0x10077) + this.ratingIndex : (0x1009a) +  this.ratingIndex - 5) };
				startSequence(39, 2, DialogHelper.getText(0x10086), getStatusText(), -2, getHeaderText(), 38);
				addSequence(39, 0, DialogHelper.getText(0x10074), ratingArgs, 43);
				e = finishBuild();
				break;
			case 40:
				startSequence(40, 2, DialogHelper.getText(0x100a7), getHintText(), -2, null, -3);
				addSequence(40, 0, DialogHelper.getText(0x1008d), null, 43);
				e = finishBuild();
				break;
			case 41:
				startSequence(41, 2, DialogHelper.getText(0x100a7), getHintText(), -2, null, -3);
				addSequence(41, 0, DialogHelper.getText(0x1008c), null, 43);
				e = finishBuild();
				break;
			case 42:
				if(previousState == state){
					e = super.currentMenu;
					e.setTitle(null, -3);
					return e;
				}else {
					startSequence(42, 0x20100, DialogHelper.getText(0x32), null, -3, getHeaderText(), 43);
					// An empty table shows one no-entries row at index 0; otherwise row i+1 holds
					// rank i+1.
					if(super.pendingData.count == 0) {
						addSequence(42, 0, DialogHelper.getText(0x1008e), null, -1);
					}else {
						for(int i = 0; i < super.pendingData.count; ++i) {
							addSequence(42, i+1, formatScoreLine(i+1,super.pendingData.names[i].toCharArray(), super.pendingData.scores[i]), null, -1);
						}
					}
					// A nonzero playerPosition is formatted into the footer, e.g. 12 becomes "12";
					// zero selects the other footer text.
					if(super.pendingData.playerPosition != 0) {
						char[][] positionArgs = { Integer.toString(super.pendingData.playerPosition).toCharArray() };
						this.footerLines = DialogHelper.buildLines(titleFont(), DialogHelper.getText(0x10092), super.canvasWidth, positionArgs);
					}else {
						this.footerLines = DialogHelper.buildLines(titleFont(), DialogHelper.getText(0x10093), super.canvasWidth, null);
					}
					e = finishBuild();
					break;
				}
			case 43:
				// Row indices are what handleOnlineSelect matches: 0 table, 1 rating, 3 recommend,
				// 2 lobby link; rows 2 and 3 exist only in community 2.
				startSequence(43, 1, DialogHelper.getText(super.communityId == 2 ? 0x1006d : 0x10081), getMenuItems(), -2, getHeaderText(), 6);
				addSequence(43, 0, DialogHelper.getText(0x1008b), null, -1);
				addSequence(43, 1, DialogHelper.getText(0x10071), null, -1);
				if(super.communityId == 2) {
					addSequence(43, 3, DialogHelper.getText(0x10070), null, -1);
					addSequence(43, 2, DialogHelper.getText(0x1006e), null, -1);
				}
				e = finishBuild();
				break;
			case 44:
				startSequence(44, 2, DialogHelper.getText(0x10070), null, -3, getHeaderText(), -2);
				addSequence(44, 0, DialogHelper.getText(0x100a0), null, 43);
				e = finishBuild();
				break;
			case 45:
				startSequence(45, 2, DialogHelper.getText(0x10070), null, -3, getHeaderText(), -2);
				// The text is a header, a blank line, then the menuItems with a space before the
				// first and a comma before each later one, e.g. items A and B give " A,B".
				StringBuffer text = new StringBuffer();
				text.insert(0, DialogHelper.getText(0x10072));
				text.append("\n\n");
				for(int i = 0; i < super.menuItems.length; ++i) {
					text.append(i == 0 ? ' ' : ',');
					text.append(super.menuItems[i]);
				}
				// Copied out as a char array because addSequence takes char arrays.
				char[] temp = new char[text.length()];
				text.getChars(0, text.length(), temp, 0);
				addSequence(45, 0, temp, null, 43);
				e = finishBuild();
				break;
			case 46:
				startSequence(46, 2, DialogHelper.getText(0x100a7), getHintText(), 43, null, -3);
				addSequence(46, 0, DialogHelper.getText(0x10073), null, 43);
				e = finishBuild();
				break;
			case 51:
				startSequence(51, 2, DialogHelper.getText(0x100aa), getSubItems(), -1, getOptionItems(), -1);
				addSequence(51, 0, DialogHelper.getText(0x10085), null, -1);
				e = finishBuild();
				break;
			case 52:
				if(previousState == state){
					e = super.currentMenu;
					if(isAtEnd()) {
						e.setTitle(getHintText(), -2);
						return e;
					}else {
						e.setTitle(getAltText(), -2);
						return e;
					}
				}else {
					startSequence(52, 2, DialogHelper.getText(0x100a7), null, -3, null, -3);
					addSequence(52, 0, DialogHelper.getText(0x10075), null, -1);
					e = finishBuild();
					break;
				}
			case 53:
				if(previousState == state){
					e = super.currentMenu;
					if(isAtEnd()) {
						e.setTitle(getHintText(), -2);
						return e;
					}else {
						e.setTitle(getAltText(), -2);
						return e;
					}
				}else {
					startSequence(53, 2, DialogHelper.getText(0x100a9), getAltText(), -2, null, -3);
					// A null secondaryText falls back to a fixed text.
					addSequence(53, 0, super.secondaryText == null ? DialogHelper.getText(0x10076) : super.secondaryText, null, -1);
					e = finishBuild();
					break;
				}
		}
		return e;
	}
	
	public final void handleOnlineSelect(int state, int selected) {
		switch(state) {
			case 31:
				// Both exits lead to state 3; ready records whether the flow there was declined
				// (false) or chosen (true).
				super.ready = false;
				changeState(3);
				return;
			case 32:
				if(selected == 0) {
					changeState(33);
					return;
				}else {
					changeState(3);
					super.ready = true;
					return;
				}
			case 35:
			case 36:
			case 37:
			case 42:
				// Paged screens advance one page and are rebuilt in the same state.
				pageDown();
				changeState(state);
				return;
			case 38:
				retryRequest();
				ratingIndex = selected;
				// Top row rates highest: index 0 gives 10, index 9 gives 1.
				int rating = 10 - selected;
				requestQueue.enqueueRateGame(rating, null, super.listener);
				// Recording 38 makes a timeout report onRateFailed.
				enterState(38);
				return;
			case 43:
				if(selected == 1) {
					changeState(38);
					return;
				}
				if(selected == 0) {
					retryRequest();
					requestQueue.enqueueTable("",0,super.listener);
					enterState(42);
					return;
				} else if(selected == 3) {
					retryRequest();
					requestQueue.enqueueRecommend(super.listener);
					enterState(45);
					return;
				}else if(selected == 2) {
					StringBuffer lobbyUrl = new StringBuffer();
					// A missing property comes back as null and is appended as the text "null".
					lobbyUrl.append(AppMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
					lobbyUrl.append(AppMidlet.getInstance().getAppProperty("PCS-Game-Main"));
					PlatformLink.openUrl(lobbyUrl.toString());
					return;
				}
				return;
			case 52:
			case 53:
				// Paged screens 52 and 53 go to state 25 only once the last page is shown.
				if(!isAtEnd()) {
					pageDown();
					changeState(state);
					return;
				}else {
					changeState(25);
					return;
				}
		}
	}
	
	/**
	 * Commands are compared by identity, so a getter here matches only if it returns the same
	 * object that buildView passed in.
	 */
	public final void handleOnlineCommand(MenuModel menu, int state, Object command) {
		switch(state) {
			case 30:
				handleOnlineTimeout(state);
				return;
			case 31:
				super.ready = false;
				changeState(3);
				return;
			case 32: 
				if(command == getMenuItems()) {
					// The current page serves as the chosen entry, mirroring case 32 of
					// handleOnlineSelect.
					int currPage = menu.getCurrentPage();
					if(currPage == 0) {
						changeState(33);
						return;
					}else {
						super.ready = true;
						changeState(3);
						return;
					}
				}
				return;
			case 33:
			case 34:
				if(command == getHintText()) {
					// A PIN is sent only in community 2; other communities pass null.
					String pin = super.communityId == 2 ? new String(pinText) : null;
					requestQueue.enqueueRegister(new String(((TextInput) this).text),pin,super.listener);
					// Recording 33 or 34 makes a timeout report onRegisterFailed.
					enterState(state);
					return;
				}
				else if(command == getPromptText()) {
					if(state == 34) {
						deleteLastPinChar();
					}else {
						deleteLastChar();
					}
					return;
				}else if(command == getHeaderText()) {
					changeState(32);
				}
				return;
			case 38:
				if(command == getMenuItems()) {
					int currPage = menu.getCurrentPage();
					retryRequest();
					// Same mapping as selection: page 0 gives rating 10.
					int rating = 10 - currPage;
					requestQueue.enqueueRateGame(rating, null, super.listener);
					enterState(38);
					return;
				}else {
					changeState(43);
					return;
				}
			case 51: 
				if(command == getOptionItems()) {
					// onlineState becomes 51 before the pending score is passed to requestNext, so
					// a timeout reports onScoreFailed.
					enterState(51);
					requestNext(getPendingScore());
					return;
				}
				changeState(25);
				return;
		}
	}
	
	public final void repaintIfNeeded(int type) {
		// Only the paged screens are re-entered in their own state; other types are ignored.
		if(type == 35 || type == 36 || type == 37 || type == 42 || type == 52 || type == 53) {
			changeState(type);
		}
	}
	
	/**
	 * Returns the text of one ranked row for table state 42.
	 */
	public abstract char[] formatScoreLine(int rank, char[] name, int score);
	
	/**
	 * The score submitted from state 51.
	 */
	public abstract int getPendingScore();
}
