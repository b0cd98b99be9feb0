package unnamed;

public abstract class MenuController extends DialogHelper
{

	public final MenuModel getMenu(int index, int returnTo) {
		final MenuModel current = ((MenuBuilder) this).timeline;
		MenuModel sm = current;

		switch (index) {
			case 17:
			case 18: sm = ((ScreenMath) this).gfx.buildMenu(index, returnTo); break;
			case 47: {
				((MenuBuilder) this).startSequence(index, 1, getText(26),
						getMenuItems(), -2, getHeaderText(), -1);
				((MenuBuilder) this).addSequence(index, 0, getText(25), null, -1);
				((MenuBuilder) this).addSequence(index, 1, getText(62), null, 48);
				((MenuBuilder) this).addSequence(index, 2, getText(((GameSettings) this).isActive() ? 39 : 40), null, -1);
				((MenuBuilder) this).addSequence(index, 3, getText(((GameSettings) this).isVisible() ? 43 : 44), null, -1);
				((MenuBuilder) this).addSequence(index, 4, getText(((StageScreen) ((ScreenMath) this).gfx).optionEnabled ? 45 : 46), null, -1);
				((MenuBuilder) this).addSequence(index, 5, getText(36), null, 50);
				((MenuBuilder) this).addSequence(index, 6, getText(24), null, 49);
				sm = ((MenuBuilder) this).finishBuild();
				if (returnTo == 47) sm.setPageIndex(current.getPageIndex());
			} break;
			case 48: {
				((MenuBuilder) this).startSequence(index, 2, getText(62),
						getOptionItems(), -2, getSubItems(), 47);
				((MenuBuilder) this).addSequence(index, 0, getText(63), null, -1);
				sm = ((MenuBuilder) this).finishBuild();
			} break;
			case 49: {
				((MenuBuilder) this).startSequence(index, 2, getText(24),
						getOptionItems(), -2, getSubItems(), 47);
				((MenuBuilder) this).addSequence(index, 0, getText(61), null, -1);
				sm = ((MenuBuilder) this).finishBuild();
			} break;
			case 50: sm = ((ScreenMath) this).gfx.buildMenu(index, 47); break;
		}
		return sm;
	}

	public final void handleKey(int key)
    {
        switch(key)
        {
        case 17:
        case 18:
            ((MenuBuilder) this).changeState(key);
            break;
        }
    }

	public final void goBack()
    {
        ((MenuBuilder) this).reset();
    }

	public final void closeMenu()
    {
        ((ScreenMath) this).gfx.runNext();
    }

	public final void onSelect(MenuModel setState, int index)
    {
		final int idx = setState.getLength();

        switch (index)
        {
        default:
            break;

        case 47:
            if (idx == 2)
            {
            	((GameSettings) this).setActive(!((GameSettings) this).isActive());
	            if (((GameSettings) this).isActive())
	            {
	            	if (((TrackList) this).trackNames[1] != "")
	            		((SoundManager) this).playSound(1, 0);
	            }
	            ((SaveData) this).saveSecond(-1);
	            ((MenuBuilder) this).changeState(index);
	            break;
	        }

            if (idx == 4)
            {
            	((StageScreen) ((ScreenMath) this).gfx).optionEnabled = !((StageScreen) ((ScreenMath) this).gfx).optionEnabled;
            	((SaveData) this).saveSecond(-1);
	            ((MenuBuilder) this).changeState(index);
	            break;
            }

	        if (idx == 3)
	        {
            	((GameSettings) this).setVisible(!((GameSettings) this).isVisible());
	            if (((GameSettings) this).isVisible())
	            	SoundManager.vibrate2(200);
	            ((SaveData) this).saveSecond(-1);
	            ((MenuBuilder) this).changeState(index);
	        }

            if (idx != 0)
            	break;
            else
            {
            	closeMenu();
            }
            break;

        case 48:
        	((ScreenMath) this).gfx.setEnabled(false);
        	((StageScreen) ((ScreenMath) this).gfx).resetStage();
        	((ScreenMath) this).gfx.changeScreen(11);
            break;

        case 49:
        	((MenuBuilder) this).reset();
        	((StepHandler) this).popStep();
        	((ScreenMath) this).gfx.resumeFlag = true;
        	((ScreenMath) this).gfx.setEnabled(true);
        	((ScreenMath) this).gfx.setMode(2);
        	break;

        case 17:
        case 18:
            ((StepHandler) this).advanceStep();
            ((MenuBuilder) this).changeState(index);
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
}
