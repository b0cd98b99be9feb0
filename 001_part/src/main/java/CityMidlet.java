import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet. At the first frame it creates the game's classes; then it hands paint, update and
 * input to the current screen: 41 city map, 42 city development, 44 level result and 45 the help shown
 * before the first result (CityScreen), 43 the level (Level), and EXPIRED once the trial has run out.
 *
 * Next-screen codes of CityScreen.updateScreen: 28 (a city was entered) and 23 (a result taken) go to
 * the city's development, 27 (back) and 25 (a city completed or maxed) to the city map, 26 plays the
 * building's level, 44 shows the result, 29 (back) leaves the result for the map and the map for good.
 */
public final class CityMidlet extends GameMidlet {

   /** Screen of an expired trial: it blocks play; its softkey quits. */
   static final int EXPIRED = 5;

   /** Text shown on the EXPIRED screen. */
   static final int EXPIRED_TEXT = 232;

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

         while (SpriteCache.getEventCount() > 0) {
            SpriteCache.processNextEvent();
         }
         screen = 41;
      } else if (gameState == 5) {
         screen = EXPIRED;
         MenuPanel.closing = false;
         Device.stopAll();
         Device.playSound(13, 0);
      }
   }

   public void paint(Graphics g) {
      if (screen == 43) {
         level.paint(g);
      } else if (screen == EXPIRED) {
         g.setColor(0xFFF8E0);
         g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
         String[] lines = Menu.wrapText(getString(EXPIRED_TEXT), Level.resourceBankB, Effects.getWrapWidth());
         for (int i = 0; i < lines.length; i++) {
            Level.resourceBankB.drawString(g, lines[i], Device.getWidth() / 2, Device.getHeight() / 3 + i * Level.resourceBankB.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
         }
      } else {
         CityScreen.paintScreen(g, screen);
      }
   }

   public void update(int deltaTime) {
      int next = -1;

      if (screen == 43) {
         if (level.update(deltaTime)) {
            next = CityScreen.hasUnlock(1) ? 44 : 45;
         }
      } else if (screen != EXPIRED) {
         next = CityScreen.updateScreen(deltaTime, screen);
      }

      if (next == 28 || next == 23) {
         next = 42;
      } else if (next == 27 || next == 25) {
         next = 41;
      } else if (next == 29) {
         finished = (screen == 41);
         next = 41;
      } else if (next == 26) {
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
         level.start(city, CityScreen.getDifficulty(), CityScreen.getBuildingLevel(city, CityScreen.getDifficulty()));
      } catch (IOException e) {
         throw new RuntimeException("level pack " + city);
      }
      return 43;
   }

   public void handleInput(int keyCode, int inputType) {
      if (screen == 43) {
         level.handleInput(keyCode, inputType);
      } else if (screen == EXPIRED) {
         finished = (inputType == 3);
      } else {
         CityScreen.onKeyEvent(inputType, keyCode);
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
      return null;
   }
}
