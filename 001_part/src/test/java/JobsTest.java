import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;

/**
 * The jobs of part 1 (notes part1.md section 4), each played through CityMidlet and the real classes
 * it joins, with the real resources.
 */
public class JobsTest {

   /**
    * MIDP key codes of the 4, 6, 8 and 5 keys.
    */
   static final int LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53;

   @Before
   public void freshPhone() throws Exception {
      Game.wipe();
   }

   /** Job 1: the phone starts the game on the city map, pauses and resumes it; the soft keys work the softkeys; the map's menu quits. */
   @Test(timeout = 30000)
   public void startsPausesResumesAndQuits() {
      Game g = new Game(true);
      try {
         assertEquals(41, g.m.screen);
         int time = Effects.effectTime;
         g.next();
         g.next();
         // Two next() calls sleep at least 400 ms of real time, so 200 leaves room for timer
         // slack.
         assertTrue("game time runs with the clock", Effects.effectTime - time >= 200);
         g.m.pauseApp();
         g.next();
         g.m.startApp();
         g.key(RIGHT);
         g.key(FIRE);
         assertTrue("a key after resuming reaches the map", MenuPanel.visible);
         g.key(-6);
         assertFalse("the left soft key is the popup's back softkey", MenuPanel.visible);
         g.key(-6);
         assertEquals("the left soft key is the map's menu softkey", 0, MenuPanel.menuType);
         g.key(DOWN);
         g.key(DOWN);
         g.key(FIRE);
         assertTrue("the menu's last item quits", g.m.finished);
      } finally {
         // Setting finished lets the frames started by startApp end before the next test builds
         // its own MIDlet.
         g.m.finished = true;
         g.next();
      }
   }

   /** Job 2: once the trial's play time (JAD Trial-Limit) is used up the game shows the expired screen; keys do nothing, its softkey (Exit) quits; a restart stays expired; a program ended without pause or exit goes on from its last ten seconds. */
   @Test(timeout = 30000)
   public void trialLimitBlocksPlay() throws Exception {
      Field field = Common.class.getDeclaredField("jad");
      field.setAccessible(true);
      Attributes jad = ((Manifest) field.get(Phone.init())).getMainAttributes();
      // A Trial-Limit of "1" becomes 60000 ms (checked below), so the limit is given in minutes.
      jad.putValue(TrialManager.LIMIT_PROPERTY, "1");
      Game g = new Game(true);
      TrialManager trial = Device.getTrialManager();
      try {
         assertEquals(60000, trial.limit);
         // Starts just under 10 s and runs until elapsed passes 10000, so the ten-second keeping
         // of play time has happened once.
         trial.elapsed = 9900;
         while (trial.elapsed <= 10000) {
            g.next();
         }
         field = GameMidlet.class.getDeclaredField("paused");
         field.setAccessible(true);
         field.setBoolean(g.m, true);                       // its frames stop: the program ends with no pause or exit
         g = new Game(true);
         trial = Device.getTrialManager();
         assertTrue("the play time is kept each ten seconds", trial.elapsed > 10000);
         // 500 ms of play time left, so the limit is reached well within waitFor's 5 s.
         trial.elapsed = trial.limit - 500;
         g.waitFor(CityMidlet.EXPIRED);
         assertEquals(CityMidlet.EXPIRED, g.m.screen);
         assertEquals(1, trial.status);
         g.key(FIRE);
         assertEquals(CityMidlet.EXPIRED, g.m.screen);
         g.soft(233);
         assertTrue(g.m.finished);
         g = new Game(true);                                // started again on the same phone
         g.waitFor(CityMidlet.EXPIRED);
         assertEquals("the used play time is kept", CityMidlet.EXPIRED, g.m.screen);
      } finally {
         // The JAD attribute lives on in the JVM, so it is removed here or later tests would run
         // limited.
         jad.remove(new Attributes.Name(TrialManager.LIMIT_PROPERTY));
         g.m.finished = true;
         g.next();
      }
   }

   /** Job 3: on the city map a locked city answers with a popup; an owned one opens its development screen. */
   @Test
   public void cityMap() {
      Game g = new Game();
      g.key(RIGHT);
      g.key(FIRE);
      assertTrue(MenuPanel.visible);
      assertEquals(203, MenuPanel.menuType);
      g.soft(5);
      g.key(LEFT);
      g.key(FIRE);
      assertEquals(42, g.m.screen);
      assertEquals(0, CityScreen.getCurrentCity());
   }

   /** Job 4: the development screen plays the city's next building, or goes back to the map. */
   @Test
   public void cityDevelopment() {
      Game g = new Game();
      g.key(FIRE);
      g.soft(5);
      assertEquals(41, g.m.screen);
      g.playNextBuilding();
      assertEquals(43, g.m.screen);
      assertEquals(1, PlayerStats.party);
      assertEquals(0, PlayerStats.level);
      assertEquals(GameTables.levelTable[0][1][0][2], PlayerStats.levelTarget);
      // Level length is in seconds and timeLimit is in ms, e.g. 120 gives 120000.
      assertEquals(GameTables.levelTable[0][1][0][0] * 1000, g.m.level.timeLimit);
   }

   /** Job 7: a level plays to its end: units come, woken customers serve them, the reward goes to the city. */
   @Test
   public void levelPlayedToItsResult() {
      Game g = new Game();
      int gold = CityScreen.getCityGold(0);
      g.playNextBuilding();
      g.wakeCustomers();
      // The 200000 ms cap is 5000 frames, well past the 120 s level.
      assertEquals(45, g.framesWhile(43, 200000));
      assertTrue("units were served", PlayerStats.getEnergy(false) > 0);
      assertEquals(gold + PlayerStats.getEnergy(false), CityScreen.getCityGold(0));
   }

   /** Jobs 5, 6: the first result comes after the help; a met target raises the building and the next one is offered. */
   @Test
   public void resultScreen() {
      Game g = new Game();
      g.playNextBuilding();
      g.wakeCustomers();
      g.framesWhile(43, 200000);
      assertTrue(PlayerStats.getScore(false) >= PlayerStats.levelTarget);
      g.soft(1);
      assertEquals(44, g.m.screen);
      g.frames(100);
      g.key(FIRE);
      assertEquals(42, g.m.screen);
      // A met target raises building 1 of city 0 to level 1 and offers building 2.
      assertEquals(1, CityScreen.getBuildingLevel(0, 1));
      assertEquals(2, CityScreen.getBuilding());
      g.soft(19);
      assertFalse("the city's booths keep their marks in its next building", g.m.level.customers[0].isWaiting());
   }

   /** Job 6: a missed target shows the hint once, then the city's development again. */
   @Test
   public void missedTargetHintsOnce() {
      Game g = new Game();
      for (int round = 0; round < 2; round++) {
         g.playNextBuilding();
         g.framesWhile(43, 200000);
         if (g.m.screen == 45) {
            g.soft(1);
         }
         g.frames(100);
         g.key(FIRE);
         // The hint popup (menu 15) is expected only in round 0; round 1 goes straight back to the
         // development screen.
         assertEquals(round == 0, MenuPanel.visible);
         if (round == 0) {
            assertEquals(15, MenuPanel.menuType);
            g.frames(30);
            g.key(FIRE);
         }
         assertEquals(42, g.m.screen);
         assertEquals(0, CityScreen.getBuildingLevel(0, 1));
         g.soft(5);
      }
   }

   /** Job 8: the map's menu plays the special city 7 until missed units use up its bonus timer; it saves no progress. */
   @Test
   public void endlessMode() {
      Game g = new Game();
      int gold = CityScreen.getCityGold(0);
      g.soft(13);
      g.soft(1);
      assertEquals(43, g.m.screen);
      assertEquals(7, CityScreen.getCurrentCity());
      assertEquals(0, PlayerStats.party);
      assertTrue(PlayerStats.getBonus() > 0);
      // The mode ends only when missed units use up the bonus timer, hence the longer 600000 ms
      // cap.
      assertTrue(g.framesWhile(43, 600000) != 43);
      assertEquals(0, PlayerStats.getBonus());
      assertEquals(gold, CityScreen.getCityGold(0));
      // The special mode must leave no record named "rmslevel7".
      assertNull(Device.readRecord("rmslevel7"));
      g.soft(1);
      g.frames(100);
      g.key(FIRE);
      assertEquals("the result goes back to the map", 41, g.m.screen);
   }

   /** Job 9: gold, buildings, seen hints and the customers' idle marks are saved and come back in a new session. */
   @Test
   public void savingAndLoading() {
      Game g = new Game();
      g.playNextBuilding();
      // Runs to 25 frames (1 s) before the time limit; only customer 0 is woken, so customer 1 is
      // still waiting after loading.
      g.frames(g.m.level.timeLimit / 40 - 25);
      g.m.level.selectCustomer(0);
      g.key(53);
      g.framesWhile(43, 200000);
      g.soft(1);
      int gold = CityScreen.getCityGold(0);

      Game again = new Game();
      assertTrue("the help before the first result is not shown again", CityScreen.hasUnlock(1));
      assertEquals(gold, CityScreen.getCityGold(0));
      assertEquals(0, CityScreen.getBuildingLevel(0, 1));
      again.playNextBuilding();
      assertFalse(again.m.level.customers[0].isWaiting());
      assertTrue(again.m.level.customers[1].isWaiting());
   }

   /** Jobs 10, 12: popups stop the level until closed: the map's city info, the level's help, the troublemaker hint (once). */
   @Test
   public void popupsAndHelp() {
      Game g = new Game();
      g.key(48);
      assertEquals(102, MenuPanel.menuType);
      g.soft(5);
      g.playNextBuilding();
      g.soft(9);
      assertTrue(MenuPanel.visible);
      int time = g.m.level.playTime;
      g.frames(50);
      assertEquals(time, g.m.level.playTime);
      g.soft(1);
      assertFalse(MenuPanel.visible);
      assertTrue(g.m.level.playTime > time);

      Level level = g.m.level;
      // No frame runs in between, so the popup must be raised while the kind 7 unit is built.
      level.units[63] = new Unit(7, 0, level.pickRandomMovePoint(), -1, -1, level);
      assertEquals("the first troublemaker is explained", 13, MenuPanel.menuType);
      g.soft(1);
      level.units[62] = new Unit(7, 0, level.pickRandomMovePoint(), -1, -1, level);
      assertFalse("only once", MenuPanel.visible);
   }

   /** Job 11: the map's menu shows the link menu; Go gives the JAD's link to the phone; when the phone does not take it the game goes on. */
   @Test
   public void links() throws Exception {
      Field jad = Common.class.getDeclaredField("jad");
      jad.setAccessible(true);
      ((Manifest) jad.get(Phone.init())).getMainAttributes().putValue(CityMidlet.LINK_PROPERTY, "http://example.com/");
      Game g = new Game();
      g.soft(13);
      g.key(DOWN);
      g.soft(1);
      assertEquals(1, MenuPanel.menuType);
      MenuBuilder.state = 1;
      g.soft(1);
      assertEquals("http://example.com/", MenuBuilder.message);
      assertEquals(1, MenuBuilder.state);
      assertFalse(MenuPanel.visible);
      assertFalse(g.m.finished);
   }

   /** Job 13: a tap on the map's info button opens the city info; in a level a tap selects a customer, a second wakes it. */
   @Test
   public void touch() {
      Game g = new Game();
      // The info button is taken to sit at the right edge, just below the height of the first
      // effect sprite.
      g.tap(Device.getWidth() - 1, Effects.sprites[0].getBoundsHeight() + 1);
      assertEquals(102, MenuPanel.menuType);
      g.soft(5);
      g.playNextBuilding();
      Level level = g.m.level;
      int c = level.customerCount - 1;
      // Customer positions are fixed point; pixelScale turns them into map pixels and the map
      // offset turns those into screen pixels.
      g.tap(TileMap.pixelScale(level.customers[c].getFixedX()) - MapRenderer.getOffsetX(),
            TileMap.pixelScale(level.customers[c].getFixedY()) - MapRenderer.getOffsetY());
      assertEquals(c, level.selectedCustomer);
      assertTrue(level.customers[c].isWaiting());
      g.tap(TileMap.pixelScale(level.customers[c].getFixedX()) - MapRenderer.getOffsetX(),
            TileMap.pixelScale(level.customers[c].getFixedY()) - MapRenderer.getOffsetY());
      assertFalse(level.customers[c].isWaiting());
   }
}
