/*
 * Holds one popup menu in static state. open builds a Menu from names and icons, or show installs
 * one built elsewhere, and both restart the slide-in timer. Each frame the game calls tick to
 * advance the menu and the timer, and paint to draw it sliding up into place. onKey and onPointer
 * move its cursor. The popup box is read once from CityScreen and cached. menuType selects the
 * softkeys and decides what isMenuShown reports.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {

	public static void open(int menuType, String menuTitleText, String[] itemNames,
            SpritePlayer[] itemIcons, int defaultCursor) {
		// Each open replaces the previous menu outright.
		menu = new Menu();

		int itemCount = itemNames.length;
		// Without icons, an array of nulls gives every item a null icon, so addItem always
		// receives an entry.
		SpritePlayer[] itemIconReferences =
            itemIcons != null ? itemIcons : new SpritePlayer[ itemCount ];

		menu.allocate(1, itemCount, 0);
		menu.setSpacing(5);

		for (int i = 0; i < itemCount; i++) {
			menu.addItem(i, 1, itemNames[i], itemIconReferences[i], -1);
		}

        // The box is fetched only while width or slideDistance is still 0; after that the cached
        // values are reused.
        if (width == 0 || slideDistance == 0) {
            int[] layout = CityScreen.getLayoutBounds();
            originX = layout[0];
            originY = layout[1];
            width = layout[2];
            slideDistance = layout[3];
        }

		menu.show(width, slideDistance, false);
        MenuPanel.menuType = menuType;
        // Resetting timeDelay restarts both the slide-in and the isTimeUp countdown.
        timeDelay = 0;
	}

	public static void paint(Graphics g) {
		int animY = originY;

        // slide in during the first 500 ms
        if (timeDelay < 500){
            // The offset shrinks linearly to 0 over 500 ms. With slideDistance 200 and timeDelay
            // 250, the menu is drawn 200 - 100 = 100 pixels below originY.
            animY += (slideDistance - ((timeDelay * slideDistance) / 500));
        }

        menu.draw(g, originX, animY);
	}

    public static void tick(int deltaTime) {
		menu.step(deltaTime);
        // timeDelay keeps growing after the slide ends, which isTimeUp relies on.
        timeDelay += deltaTime;
	}

    public static boolean isTimeUp() {
        // Only strictly more than 1000 ms since the last open or show counts as time up.
        if (timeDelay > 1000) {
            return true;
        }
        return false;
    }

    public static void moveSelection(int dx, int dy) {
		menu.moveCursor(dx, dy);
    }


    public static boolean isMenuShown() {
        // Types 0 to 99 count as a menu; larger types return false.
        if (menuType < 100) {
            return true;
        }
            return false;
    }

	public static void close(boolean withSoftkeys) {
        menu.dismiss();
        visible = true;

		if (withSoftkeys) {
            applySoftkeys();
		}
	}

    public static void applySoftkeys() {
        Device.clearSoftkeys();

            // Types 0, 1, 2 and 4 get softkeys 1 and 11. Type 3 gets 20 and 11. Types 5 to 15 get
            // only 1. Types above 100 get only 5.
            if(menuType==0){
                Device.addSoftkey(1,0);
                Device.addSoftkey(11,0);
            }
            
            if(menuType==1){
                Device.addSoftkey(1,0);
                Device.addSoftkey(11,0);
            }
            if(menuType==2){
                Device.addSoftkey(1,0);
                Device.addSoftkey(11,0);
            }           
 		    if(menuType==4){                   
                Device.addSoftkey(1,0);
                Device.addSoftkey(11,0);
            }  
			 if(menuType==5|| menuType==7
					 || menuType==6|| menuType==8
 				|| menuType==9 || menuType==10
 				|| menuType==12 || menuType==13
				 || menuType==11|| menuType==15
				 || menuType==14){                   
                Device.addSoftkey(1,0);
            }
            
            if(menuType==3){
                Device.addSoftkey(20,0);
                Device.addSoftkey(11,0);
            }
            if(menuType>100)
               Device.addSoftkey(5,0);
            
    }

    /**
     * Keys while the popup is up: the direction keys move its cursor or scroll its text.
     */
    public static void onKey(int key, int type) {
        // Only type 0 events move the cursor. The action from keyToAction is compared with the
        // Canvas digit-key codes: 2 up, 8 down, 4 left, 6 right.
        if (type == 0) {
            int action = Device.keyToAction(key);
            if (action == Canvas.KEY_NUM2) {
                moveSelection(0, -1);
            }
            if (action == Canvas.KEY_NUM8) {
                moveSelection(0, 1);
            }
            if (action == Canvas.KEY_NUM4) {
                moveSelection(-1, 0);
            }
            if (action == Canvas.KEY_NUM6) {
                moveSelection(1, 0);
            }
        }
    }

    /**
     * A press on the upper half of the popup moves up, on the lower half down.
     */
    public static void onPointer(int x, int y, int type) {
        if (type == 0 && x >= originX && x < originX + width) {
            // The split uses the resting originY, not the slid position, and half of the menu's
            // extents[3].
            if (y < originY + menu.extents[3] / 2) {
                moveSelection(0, -1);
            } else {
                moveSelection(0, 1);
            }
        }
    }

    /**
     * The item under the popup's cursor.
     */
    public static int getSelection() {
        return menu.value;
    }

    /**
     * Shows a menu built elsewhere (MenuBuilder's link menu) in the popup's box, as popup type menuType.
     */
    public static void show(Menu built, int menuType) {
        // The built menu is shown in the box cached by an earlier open. Before any open, width and
        // slideDistance are still 0.
        menu = built;
        menu.show(width, slideDistance, false);
        MenuPanel.menuType = menuType;
        timeDelay = 0;
        visible = true;
        applySoftkeys();
    }

	public static void setItemValue(int item, int field, int value) {
        menu.setValue(item, field, value);
	}

    private static Menu menu;
	private static int originX;
	private static int originY;
    private static int slideDistance;
    private static int width;
    static boolean visible;
    static int menuType;
    /**
     * Milliseconds since the last open or show, added up by tick.
     */
    private static int timeDelay;
}
