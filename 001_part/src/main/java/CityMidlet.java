import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet. At the first frame it creates the game's classes; then it hands paint, update and
 * input to the current screen: 41 city map, 42 city development, 44 level result and 45 the help shown
 * before the first result (CityScreen), 43 the level (Level), and EXPIRED once the trial has run out.
 *
 * Next-screen codes of CityScreen.updateScreen: 28 (a city was entered) and 23 (a result taken) go to
 * the city's development (the special mode's result to the map), 27 (back) and 25 (a city completed or
 * maxed) to the city map, 26 plays the building's level, 44 shows the result, 29 (softkey Menu) leaves
 * the result for the map and opens the map's menu: popup 0 with free play (city 7), more games and exit.
 * More games shows MenuBuilder's link menu as popup 1; its Go opens the link of the MIDlet property
 * (JAD) "More-Games-URL" (without it, Go opens nothing).
 */
public final class CityMidlet extends GameMidlet {

   /** Screen of an expired trial: it blocks play; its softkey quits. */
   static final int EXPIRED = 5;

   /** Text shown on the EXPIRED screen. */
   static final int EXPIRED_TEXT = 232;

   /** Texts of the items of the map's menu: free play, more games, exit. */
   static final int[] MENU_TEXTS = {153, 36, 233};

   /** MIDlet property (JAD) with the address the more games link opens. */
   static final String LINK_PROPERTY = "More-Games-URL";

   /**
    * Stays -1 until setState(2) picks the city map. A next code of -1 always keeps the current
    * screen, so update never stores -1.
    */
   int screen = -1;
   Level level;

   public CityMidlet() {
      super();
   }

   public void setState(int gameState) {
      if (gameState == 2) {
         SpriteCache.loadPalettes();
         ResourceBank small = new ResourceBank(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x202020);
         ResourceBank large = new ResourceBank(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x402000);
         ResourceBank title = new ResourceBank(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x600000);
         level = new Level(small, large, title);
         CityScreen.initLayout();
         CityScreen.init(small, large, title);
         CityScreen.loadGameData();
         Effects.init();
         Hud.init();
         MapRenderer.loadTileSprites();

         // Runs every queued SpriteCache event before the map is first shown, so none is left over
         // for the first frames.
         while (SpriteCache.getEventCount() > 0) {
            SpriteCache.processNextEvent();
         }
         screen = 41;
      } else if (gameState == 5) {
         screen = EXPIRED;
         // Keeps the trial's play time before play is blocked.
         Device.getTrialManager().save();
         MenuPanel.visible = false;
         // Leaves only softkey 13. Device labels it with the Exit text once the trial has run out.
         Device.clearSoftkeys();
         Device.addSoftkey(13, 0);
      }
   }

   public void paint(Graphics g) {
      if (screen == 43) {
         level.paint(g);
      } else if (screen == EXPIRED) {
         g.setColor(0xFFF8E0);
         g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
         String[] lines = Menu.wrapText(getString(EXPIRED_TEXT), Level.largeFont, Effects.getWrapWidth());
         for (int i = 0; i < lines.length; i++) {
            Level.largeFont.drawString(g, lines[i], Device.getWidth() / 2, Device.getHeight() / 3 + i * Level.largeFont.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
         }
      } else {
         CityScreen.paintScreen(g, screen);
      }
   }

   public void update(int deltaTime) {
      int next = -1;

      if (screen == 43) {
         if (level.update(deltaTime)) {
            // A finished level goes to its result once unlock 1 is held. Before that, it goes to
            // the help (45).
            next = CityScreen.hasUnlock(1) ? 44 : 45;
         }
      } else if (screen != EXPIRED) {
         next = CityScreen.updateScreen(deltaTime, screen);
      }

      if (next == 28 || next == 23) {
         // City 7, the special mode, has no development screen, so it returns to the map instead.
         next = CityScreen.getCurrentCity() == 7 ? 41 : 42;
      } else if (next == 27 || next == 25) {
         next = 41;
      } else if (next == 29) {
         // The map's menu opens only when 29 comes while the map itself is shown. From any other
         // screen, 29 only returns to the map.
         if (screen == 41) {
            MenuPanel.open(0, null, new String[] {getString(MENU_TEXTS[0]), getString(MENU_TEXTS[1]), getString(MENU_TEXTS[2])}, null, 0);
            MenuPanel.visible = true;
         }
         next = 41;
      } else if (next == 26) {
         // Can throw a RuntimeException if the level pack cannot be read.
         next = play();
      } else if (next == 45) {
         CityScreen.showHelp();
      }

      if (next != -1) {
         screen = next;
      }
   }

   /**
    * Starts the level of the current city's building (city 7, the special mode, plays building 0) and
    * returns the level's screen.
    */
   int play() {
      int city = CityScreen.getCurrentCity();
      try {
         level.start(city, CityScreen.getBuilding(), CityScreen.getBuildingLevel(city, CityScreen.getBuilding()));
      } catch (IOException e) {
         // The checked exception becomes unchecked and carries the city's number.
         throw new RuntimeException("level pack " + city);
      }
      return 43;
   }

   public void handleInput(int keyCode, int inputType) {
      if (screen == 43) {
         level.handleInput(keyCode, inputType);
      } else if (screen == EXPIRED) {
         // Any softkey quits, since 13 is the only one. Any other input leaves finished false.
         finished = (inputType == 3);
      } else if (MenuPanel.visible && MenuPanel.menuType < 2 && (inputType == 3 ? keyCode == 1 : inputType == 0 && Device.keyToAction(keyCode) == Canvas.KEY_NUM5)) {
         choose();
      } else {
         CityScreen.onKeyEvent(inputType, keyCode);
      }
   }

   /**
    * The map's menu (popup 0) or the link menu (popup 1) is confirmed.
    */
   void choose() {
      if (MenuPanel.menuType == 1) {
         // Runs the link only if the menu has a label. The first label becomes the message.
         if (MenuBuilder.labelCount > 0) {
            MenuBuilder.message = MenuBuilder.labels[0];
            new MenuBuilder().run();
         }
         // Then hands CityScreen the back softkey (id 5), as if it had been pressed.
         CityScreen.onKeyEvent(3, 5);
      } else if (MenuPanel.getSelection() == 0) {
         MenuPanel.visible = false;
         CityScreen.setCurrentCity(7);
         CityScreen.setBuilding(0);
         screen = play();
      } else if (MenuPanel.getSelection() == 1) {
         // Builds one entry with no ids (-1). Its text is the JAD property, which is null when the
         // property is absent.
         MenuBuilder.buildMenu(new int[] {-1}, new int[] {-1}, new int[] {-1}, new int[] {-1}, new String[] {getAppProperty(LINK_PROPERTY)}, 0, 0);
         MenuPanel.show(MenuBuilder.okItem, 1);
      } else {
         finished = true;
      }
   }

   public void handlePointer(int screenX, int screenY, int pointerAction) {
      if (screen == 43) {
         level.handlePointer(screenX, screenY, pointerAction);
      } else if (screen != EXPIRED) {
         CityScreen.onPointerEvent(screen, screenX, screenY, pointerAction);
      }
   }

   public String getString(int textIndex) {
      return Device.getString(textIndex);
   }

   public String[][] getTexts() {
      // Texts come from Device's table through getString.
      return null;
   }
}
