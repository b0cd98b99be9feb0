package unnamed;

public abstract class MenuController extends DialogHelper
{

	public final MenuModel getMenu(int index, int returnTo) {
		final MenuModel current = ((Scene) this).timeline;
		MenuModel sm = current;

		switch (index) {
			case 17:
			case 18: sm = ((ScreenMath) this).gfx.setState4(index, returnTo); break;
			case 47: {
				((Scene) this).startSequence(index, 1, getText(26),
						getMenuItems(), -2, getHeaderText(), -1);
				((Scene) this).addSequence(index, 0, getText(25), null, -1);
				((Scene) this).addSequence(index, 1, getText(62), null, 48);
				((Scene) this).addSequence(index, 2, getText(((FlaggedObject) this).isActive() ? 39 : 40), null, -1);
				((Scene) this).addSequence(index, 3, getText(((FlaggedObject) this).isVisible() ? 43 : 44), null, -1);
				((Scene) this).addSequence(index, 4, getText(((StageScreen) ((ScreenMath) this).gfx).autoFire ? 45 : 46), null, -1);
				((Scene) this).addSequence(index, 5, getText(36), null, 50);
				((Scene) this).addSequence(index, 6, getText(24), null, 49);
				sm = ((Scene) this).finishBuild();
				if (returnTo == 47) sm.setPageIndex(current.getPageIndex());
			} break;
			case 48: {
				((Scene) this).startSequence(index, 2, getText(62),
						getOptionItems(), -2, getSubItems(), 47);
				((Scene) this).addSequence(index, 0, getText(63), null, -1);
				sm = ((Scene) this).finishBuild();
			} break;
			case 49: {
				((Scene) this).startSequence(index, 2, getText(24),
						getOptionItems(), -2, getSubItems(), 47);
				((Scene) this).addSequence(index, 0, getText(61), null, -1);
				sm = ((Scene) this).finishBuild();
			} break;
			case 50: sm = ((ScreenMath) this).gfx.setState4(index, 47); break;
		}
		return sm;
	}

	public final void handleKey(int key)
    {
        switch(key)
        {
        case 17:
        case 18:
            ((Scene) this).changeState(key);
            break;
        }
    }

	public final void goBack()
    {
        ((Scene) this).reset();
    }

	public final void closeMenu()
    {
        ((ScreenMath) this).gfx.runNext();
    }

	public final void onSelect(MenuModel setState, int index)
    {
		final int idx = setState.getCurrentPage();

        switch (index)
        {
        default:
            break;

        case 47:
            if (idx == 2)
            {
            	((FlaggedObject) this).setActive(!((FlaggedObject) this).isActive());
	            if (((FlaggedObject) this).isActive())
	            {
	            	if (((LabelTable) this).labels[1] != "")
	            		((SoundManager) this).playSound(1, 0);
	            }
	            ((SaveStore) this).saveSecond(-1);
	            ((Scene) this).changeState(index);
	            break;
	        }

            if (idx == 4)
            {
            	((StageScreen) ((ScreenMath) this).gfx).autoFire = !((StageScreen) ((ScreenMath) this).gfx).autoFire;
            	((SaveStore) this).saveSecond(-1);
	            ((Scene) this).changeState(index);
	            break;
            }

	        if (idx == 3)
	        {
            	((FlaggedObject) this).setVisible(!((FlaggedObject) this).isVisible());
	            if (((FlaggedObject) this).isVisible())
	            	SoundManager.vibrate2(200);
	            ((SaveStore) this).saveSecond(-1);
	            ((Scene) this).changeState(index);
	        }

            if (idx != 0)
            	break;
            else
            {
            	closeMenu();
            }
            break;

        case 48:
        	((ScreenMath) this).gfx.setControlEnabled(false);
        	((StageScreen) ((ScreenMath) this).gfx).resetStage();
        	((ScreenMath) this).gfx.changeScreen(11);
            break;

        case 49:
        	((Scene) this).reset();
        	((StepQueue) this).pop();
        	((ScreenMath) this).gfx.pendingReset = true;
        	((ScreenMath) this).gfx.setControlEnabled(true);
        	((ScreenMath) this).gfx.changeScreen(2);
        	break;

        case 17:
        case 18:
            ((StepQueue) this).advance();
            ((Scene) this).changeState(index);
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

	public abstract char[] getNoticeText();

	public abstract char[] getDetailText();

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
		return ((ScreenMath) this).gfx.getAboutLine1().toCharArray();
	}
}
