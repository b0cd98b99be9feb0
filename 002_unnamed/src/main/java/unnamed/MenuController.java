/*
 * Builds menu models by id and reacts to selections in them. getMenu assembles menu 47 from seven
 * entries whose labels reflect the current sound, vibration and auto-fire settings, plus two
 * single-entry submenus, 48 and 49. onSelect maps the selected entry of each menu to setting
 * toggles, screen changes or closing. Most soft-key labels return the same arrays that are passed
 * into the menus.
 */
package unnamed;

public abstract class MenuController extends DialogHelper
{

	public final MenuModel getMenu(int index, int previousState) {
		final MenuModel current = this.currentMenu;
		MenuModel model = current;

		// For ids not listed here, the current menu is returned unchanged.
		switch (index) {
			case 17:
			case 18: model = this.gfx.buildHelpMenu(index, previousState); break;
			case 47: {
				// The fifth argument of each addSequence call is the menu id that entry leads to,
				// or -1. onSelect handles entries 0, 2, 3 and 4 of this menu itself.
				this.startSequence(index, 1, getText(26),
						getMenuItems(), -2, getHeaderText(), -1);
				this.addSequence(index, 0, getText(25), null, -1);
				this.addSequence(index, 1, getText(62), null, 48);
				// The toggle labels are chosen when the menu is built, so onSelect calls
				// changeState after each toggle so that getMenu runs again with the new text.
				this.addSequence(index, 2, getText(this.isSoundEnabled() ? 39 : 40), null, -1);
				this.addSequence(index, 3, getText(this.isVibrationEnabled() ? 43 : 44), null, -1);
				this.addSequence(index, 4, getText(this.gfx.autoFire ? 45 : 46), null, -1);
				this.addSequence(index, 5, getText(36), null, 50);
				this.addSequence(index, 6, getText(24), null, 49);
				model = this.finishBuild();
				// When menu 47 is rebuilt from itself after a toggle, the previous page index is
				// kept, so the selection does not jump back to the top.
				if (previousState == 47) model.setPageIndex(current.getPageIndex());
			} break;
			case 48: {
				this.startSequence(index, 2, getText(62),
						getOptionItems(), -2, getSubItems(), 47);
				this.addSequence(index, 0, getText(63), null, -1);
				model = this.finishBuild();
			} break;
			case 49: {
				this.startSequence(index, 2, getText(24),
						getOptionItems(), -2, getSubItems(), 47);
				this.addSequence(index, 0, getText(61), null, -1);
				model = this.finishBuild();
			} break;
			case 50: model = this.gfx.buildHelpMenu(index, 47); break;
		}
		return model;
	}

	public final void onMenuStateChange(int state)
    {
        switch(state)
        {
        case 17:
        case 18:
            this.changeState(state);
            break;
        }
    }

	public final void goBack()
    {
        this.reset();
    }

	public final void closeMenu()
    {
        this.gfx.popScreen();
    }

	public final void onSelect(MenuModel model, int index)
    {
		// The current page of the model is the position of the selected entry, matching the order
		// in which getMenu added them.
		final int entryId = model.getCurrentPage();

        switch (index)
        {
        default:
            break;

        case 47:
            if (entryId == 2)
            {
            	this.setSoundEnabled(!this.isSoundEnabled());
	            if (this.isSoundEnabled())
	            {
	            	if (this.soundUrls[1] != "")
	            		this.playSound(1, 0);
	            }
	            this.saveSettings(-1);
	            this.changeState(index);
	            break;
	        }

            if (entryId == 4)
            {
            	this.gfx.autoFire = !this.gfx.autoFire;
            	this.saveSettings(-1);
	            this.changeState(index);
	            break;
            }

	        // This branch has no break of its own; it falls through to the entryId check below,
	        // which is false for 3.
	        if (entryId == 3)
	        {
            	this.setVibrationEnabled(!this.isVibrationEnabled());
	            if (this.isVibrationEnabled())
	            	SoundManager.vibrate(200);
	            this.saveSettings(-1);
	            this.changeState(index);
	        }

            if (entryId == 0)
            	closeMenu();
            break;

        case 48:
        	// Selecting in submenu 48 disables controls, resets the stage and moves to screen 11.
        	this.gfx.setControlEnabled(false);
        	this.gfx.resetStage();
        	this.gfx.changeScreen(11);
            break;

        case 49:
        	// Selecting in submenu 49 clears and pops the menu stack, asks for a reset, re-enables
        	// controls and moves to screen 2.
        	this.reset();
        	this.pop();
        	this.gfx.pendingReset = true;
        	this.gfx.setControlEnabled(true);
        	this.gfx.changeScreen(2);
        	break;

        case 17:
        case 18:
            this.pageDown();
            this.changeState(index);
            break;
        }
    }

	public final void onAction(int index)
    {
        switch(index)
        {
        case 47:
        	closeMenu();
            break;
        }
    }

	/**
	 * Each subclass supplies these text arrays; several of them double as soft-key labels below.
	 */
	public abstract char[] getHeaderText();

	public abstract char[] getFooterText();

	public abstract char[] getSubItems();

	public abstract char[] getHintText();

	public abstract char[] getMenuItems();

	public abstract char[] getOptionItems();

	public abstract char[] getTitleText();

	public abstract char[] getPromptText();

	public abstract char[] getStatusText();

	public abstract char[] getErrorText();

	public abstract char[] getScrollUpSymbol();

	public abstract char[] getScrollDownSymbol();

	public abstract char[] getAltText();

	// Soft-key labels: the same arrays that go into the menus, so that a
	// command can be compared with == against them.

	public final char[] getOkLabel() {
		return getHintText();
	}

	public final char[] getBackLabel() {
		return getHeaderText();
	}

	public final char[] getYesLabel() {
		return getStatusText();
	}

	public final char[] getNoLabel() {
		return getFooterText();
	}

	public final char[] getNextLabel() {
		return getAltText();
	}

	public final char[] getContinueLabel() {
		return getOptionItems();
	}

	public final char[] getClearLabel() {
		return getPromptText();
	}

	public final char[] getExitLabel() {
		return getTitleText();
	}

	public final char[] getVersionText() {
		// Unlike the other labels, this builds a new array on each call, so it cannot be compared
		// by reference.
		return this.gfx.getAboutLine1().toCharArray();
	}
}
