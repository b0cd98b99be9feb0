package unnamed;

public abstract class FormScreen extends StageScreen{
	public int state;
	public int selectedIndex2;
	public char[][] options;
	
	public final void handleOnlineTimeout(int state) {
		switch(state){
		case 30:
			resetQueue();
			if(this.state == 30 || this.state == 31) {
				onNicknameMissing(-1,-1);
			}else if(this.state == 33 || this.state == 34) {
				onRegisterFailed(-1,null,-1);
			}else if(this.state == 38) {
				onRateFailed(-1);
			}else if(this.state == 42) {
				onTableFailed(-1);
			}else if(this.state == 45) {
				onRecommendFailed(-1);
			}else if(this.state == 51) {
				onScoreFailed(-1);
			}else {
				onNicknameMissing(-1,-1);
			}
		}
	}
	
	public final int getNextState() {
		return state;
	}
	
	public final void enterState(int state) {
		this.state = state;
		changeState(30);
	}
	
	public final MenuModel buildView(int state,int queueIndex) {
		MenuModel e = timeline;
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
				char[] buff = ((TextInput) this).text;
				char[] buff2 = pinText;
				boolean canSubmit;
				if(state == 33) {
					if(canAppendText()) {
						buff = new char[((TextInput) this).text.length + 1];
						System.arraycopy(((TextInput) this).text, 0, buff, 0, ((TextInput) this).text.length);
						buff[((TextInput) this).text.length] = cursorVisible ? '*' : ' ';
					}
					canSubmit = ((TextInput) this).text.length != 0;
				}else {
					if(canAppendPinChar()) {
						buff2 = new char[pinText.length + 1];
						System.arraycopy(pinText, 0, buff2, 0, pinText.length);
						buff2[pinText.length] = cursorVisible ? '*' : ' ';
					}
					canSubmit = this.pinText.length != 0;
				}
				boolean readyToSubmit = ((TextInput) this).text.length > 0 && (super.communityId != 2 || this.pinText.length > 0);
				startSequence(state, state == 33 ? 4 : 8, DialogHelper.getText(0x10088), readyToSubmit ? getHintText() : null, canSubmit ? -1 : -3,  canSubmit ? getPromptText() : getHeaderText(), -1);
				addSequence(state, 0, DialogHelper.getText(0x10089), null, -3);
				addSequence(state, 1, buff, null, -3);
				if(super.communityId == 2) {
					addSequence(state, 2, DialogHelper.getText(0x1008a), null, -3);
					addSequence(state, 3, buff2, null, -3);
				}
				e = finishBuild();
				e.setPageIndex(state == 33 ? 1 : 3);
				break;
			case 35:
				int num = 33;
				char[] buff3 = super.secondaryText;
				if(super.selectedIndex <= 0 && super.selectedIndex > -40) {
					num = 3;
					buff3 = DialogHelper.getText(super.communityId == 2 ? 0x1006c : 0x10083);
				}
				if(queueIndex == state){
					MenuModel m = timeline;
					if(isAtEnd()) {
						m.setTitle(getHintText(), num);
						return m;
					}else {
						m.setTitle(getAltText(), -2);
						return m;
					}
				}else {
					startSequence(35, 2, DialogHelper.getText(0x100a7), null, -3, null, -3);
					addSequence(35, 0, buff3, null, -1);
					return finishBuild();
				}
			case 36:
				if(queueIndex == state){
					MenuModel m = timeline;
					if(isAtEnd()) {
						m.setTitle(getHintText(),3);
						return m;
					}else {
						m.setTitle(getAltText(),-2);
						return m;
					}
				}else {
					startSequence(36, 2, DialogHelper.getText(0x100a7), null, -3, null, -3);
					addSequence(36, 0, DialogHelper.getText(super.communityId == 2 ? 0x1006b : 0x10084), null, -1);
					e = finishBuild();
					break;
				}
			case 37:
				if(queueIndex == state){
					MenuModel m = super.timeline;
					if(isAtEnd()) {
						m.setTitle(getHintText(),3);
						return m;
					}else {
						m.setTitle(getAltText(),-2);
						return m;
					}
				}else {
					startSequence(37, 2, DialogHelper.getText(0x100a9), null, -3, null, -3);
					addSequence(37, 0, super.secondaryText, null, -1);
					e = finishBuild();
					break;
				}
			case 38:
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
				char[][] buff4 = new char[][] {null};
				// Community 1 entries are numbered from 5
				buff4[0] = DialogHelper.getText(super.communityId == 2 ? (0x10077) + this.selectedIndex2 : (0x1009a) +  this.selectedIndex2 - 5);
				startSequence(39, 2, DialogHelper.getText(0x10086), getStatusText(), -2, getHeaderText(), 38);
				addSequence(39, 0, DialogHelper.getText(0x10074), buff4, 43);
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
				if(queueIndex == state){
					e = super.timeline;
					e.setTitle(null, -3);
					return e;
				}else {
					startSequence(42, 0x20100, DialogHelper.getText(0x32), null, -3, getHeaderText(), 43);
					if(super.pendingData.count == 0) {
						addSequence(42, 0, DialogHelper.getText(0x1008e), null, -1);
					}else {
						for(int i = 0; i < super.pendingData.count; ++i) {
							addSequence(42, i+1, localize(i+1,super.pendingData.names[i].toCharArray(), super.pendingData.scores[i]), null, -1);
						}
					}
					if(super.pendingData.playerPosition != 0) {
						char[][] buff5 = new char[][] {null};
						StringBuffer numberText = new StringBuffer();
						numberText.append(super.pendingData.playerPosition);
						buff5[0] = numberText.toString().toCharArray();
						this.options = DialogHelper.buildLines(titleFont(), DialogHelper.getText(0x10092), super.canvasWidth, buff5);
					}else {
						this.options = DialogHelper.buildLines(titleFont(), DialogHelper.getText(0x10093), super.canvasWidth, null);
					}
					e = finishBuild();
					break;
				}
			case 43:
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
				StringBuffer building = new StringBuffer();
				building.insert(0, DialogHelper.getText(0x10072));
				building.append("\n\n");
				for(int i = 0; i < super.menuItems.length; ++i) {
					building.append(i == 0 ? ' ' : ',');
					building.append(super.menuItems[i]);
				}
				char[] temp = new char[building.length()];
				building.getChars(0, building.length(), temp, 0);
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
				if(queueIndex == state){
					e = super.timeline;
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
				if(queueIndex == state){
					e = super.timeline;
					if(isAtEnd()) {
						e.setTitle(getHintText(), -2);
						return e;
					}else {
						e.setTitle(getAltText(), -2);
						return e;
					}
				}else {
					startSequence(53, 2, DialogHelper.getText(0x100a9), getAltText(), -2, null, -3);
					addSequence(53, 0, super.secondaryText == null ? DialogHelper.getText(0x10076) : super.secondaryText, null, -1);
					e = finishBuild();
					break;
				}
		}
		return e;
	}
	
	public final void handleOnlineSelect(int state, int type) {
		switch(state) {
			case 31:
				super.ready = false;
				changeState(3);
				return;
			case 32:
				if(type == 0) {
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
				pageDown();
				changeState(state);
				return;
			case 38:
				retryRequest();
				selectedIndex2 = type;
				int action = 10 - type;
				requestQueue.enqueueRateGame(action, null, super.listener);
				enterState(38);
				return;
			case 43:
				if(type == 1) {
					changeState(38);
					return;
				}
				if(type == 0) {
					retryRequest();
					requestQueue.enqueueTable("",0,super.listener);
					enterState(42);
					return;
				} else if(type == 3) {
					retryRequest();
					requestQueue.enqueueRecommend(super.listener);
					enterState(45);
					return;
				}else if(type == 2) {
					StringBuffer buff = new StringBuffer();
					buff.append(AppMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
					buff.append(AppMidlet.getInstance().getAppProperty("PCS-Game-Main"));
					PlatformLink.openUrl(buff.toString());
					return;
				}
				return;
			case 52:
			case 53:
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
	
	public final void handleOnlineCommand(MenuModel e, int type, Object index) {
		switch(type) {
			case 30:
				handleOnlineTimeout(type);
				return;
			case 31:
				super.ready = false;
				changeState(3);
				return;
			case 32: 
				if(index == getMenuItems()) {
					int currPage = e.getCurrentPage();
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
				if(index == getHintText()) {
					String buff2 = super.communityId == 2 ? new String(pinText) : null;
					requestQueue.enqueueRegister(new String(((TextInput) this).text),buff2,super.listener);
					enterState(type);
					return;
				}
				else if(index == getPromptText()) {
					if(type == 34) {
						deleteLastPinChar();
					}else {
						deleteLastChar();
					}
					return;
				}else if(index == getHeaderText()) {
					changeState(32);
				}
				return;
			case 38:
				if(index == getMenuItems()) {
					int currPage = e.getCurrentPage();
					retryRequest();
					int action = 10 - currPage;
					requestQueue.enqueueRateGame(action, null, super.listener);
					enterState(38);
					return;
				}else {
					changeState(43);
					return;
				}
			case 51: 
				if(index == getOptionItems()) {
					enterState(51);
					requestNext(itemCount());
					return;
				}
				changeState(25);
				return;
		}
	}
	
	public final void repaintIfNeeded(int type) {
		if(type == 35 || type == 36 || type == 37 || type == 42 || type == 52 || type == 53) {
			changeState(type);
		}
	}
	
	public abstract char[] localize(int slot, char[] label, int itemId);
	
	public abstract int itemCount();
}
