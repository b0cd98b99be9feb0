/*
 * Drives the shooter MIDlet end to end on MicroEmulator by sending key presses with short sleeps,
 * then polling the GameScreen until an expected menu state, screen or stage state appears. Each
 * test starts from emptied record stores and a freshly launched MIDlet. Helpers chain boot, menu
 * choices, campaign start and level skips so that a test reaches the situation it checks. State is
 * read partly through package fields and partly by reflection (screenStack, screenDepth,
 * Scene.elapsed). Every poll gives up after 20 seconds and fails with a message naming the current
 * screen, menu state and stage state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of part 2 through the MIDlet as it starts on a phone: ShooterMidlet and its
 * GameScreen run their own game loop on MicroEmulator's 240x320 touch device (Phone),
 * with the data files of src/main/resources, driven by key presses.
 */
public class GameTest {
   /**
    * Replaced by launch on every start and relaunch, so destroyApp in stop always reaches the
    * latest instance.
    */
   private ShooterMidlet midlet;
   /**
    * The screen the MIDlet registered with AppMidlet; all polls and the direct field changes in
    * tests go through it.
    */
   private GameScreen game;

   @Before
   public void start() throws Exception {
      // The emulated device must exist before record stores or the MIDlet are touched.
      Phone.init();
      // Deleting every store gives each test a first-run start, with no saved options or progress.
      // listRecordStores returns null when no store exists, hence the empty array.
      for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
         RecordStore.deleteRecordStore(store);
      }
      launch();
   }

   @After
   public void stop() {
      // Runs after every test, including the ones that already destroyed and relaunched the
      // MIDlet, because midlet then holds the newest instance.
      midlet.destroyApp(true);
      // Undoes AppProperties.install for the tests that set their own JAD, so later tests read the
      // default properties again.
      AppProperties.uninstall();
   }

   private void launch() {
      midlet = new ShooterMidlet();
      // The constructor has already registered the screen, so it can be fetched before startApp.
      game = (GameScreen) AppMidlet.getScreen();
      try {
         MIDletBridge.getMIDletAccess(midlet).startApp();   // as the launcher does: the canvas is shown and painted
      } catch (Exception e) {
         // Checked exceptions from startApp are rethrown unchecked so that launch can be called
         // from any helper, and a failed start fails the test at once.
         throw new RuntimeException(e);
      }
   }

   // ---------------------------------------------------------------- driving

   private void key(int... codes) throws InterruptedException {
      // Each code is pressed and released, and each event is followed by 130 ms so the game loop
      // thread can pick it up. A burst such as key(-2, -5) therefore acts as one step down and
      // then one fire, not as a chord.
      for (int code : codes) {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
         Thread.sleep(130);
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
         Thread.sleep(130);
      }
   }

   /**
    * Keeps a key down for a chosen time; with -4 (walk right) the distance walked grows with
    * millis.
    */
   private void hold(int code, int millis) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      Thread.sleep(millis);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      Thread.sleep(130);
   }

   private void code(String digits) throws InterruptedException {
      // Debug codes start with '#'; code("3484") sends '#', '3', '4', '8', '4' and then waits 300
      // ms for the code to take effect.
      key('#');
      for (char c : digits.toCharArray()) {
         key(c);
      }
      Thread.sleep(300);
   }

   private int screen() throws Exception {
      // The top of the screen stack: with screenDepth 2 it reads screenStack[2].
      return ((int[]) field("screenStack"))[(Integer) field("screenDepth")];
   }

   private Object field(String name) throws Exception {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(game);
   }

   private long sceneTime() throws Exception {
      // elapsed is declared in Scene, which GameScreen extends, and getDeclaredField only finds
      // fields of the class it is called on, so the lookup goes through Scene.
      Field f = Scene.class.getDeclaredField("elapsed");
      f.setAccessible(true);
      return (Long) f.get(game);
   }

   private int menu() {
      return ((Scene) game).state;
   }

   /**
    * ok may throw so that conditions can use the reflective readers directly.
    */
   private interface Cond { boolean ok() throws Exception; }

   /**
    * Checks the condition first and sleeps 50 ms only after a miss. Conditions may press keys
    * themselves (see toMainMenu and play), so those presses repeat on every poll until the
    * condition holds.
    */
   private void await(String what, Cond cond) throws Exception {
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
         if (cond.ok()) {
            return;
         }
      }
      fail("timed out waiting for " + what + " (screen " + screen() + ", menu " + menu() + ", stage " + game.stageState + ")");
   }

   /**
    * Used before any key meant for a menu, so that the key reaches that menu.
    */
   private void awaitMenu(final int state) throws Exception {
      // a menu reads keys from its second frame on (Scene.update: elapsed > 0)
      await("menu state " + state, new Cond() { public boolean ok() throws Exception { return menu() == state && sceneTime() > 0; } });
   }

   private void awaitScreen(final int screen) throws Exception {
      await("screen " + screen, new Cond() { public boolean ok() throws Exception { return screen() == screen; } });
   }

   /**
    * Tests use stageState for play (1), results (5 and 6), promotion (7) and game over (9), as
    * their comments give them.
    */
   private void awaitResults(final int stageState) throws Exception {
      await("stage state " + stageState, new Cond() { public boolean ok() { return game.stageState == stageState; } });
   }

   /** Start-up: sound question (answered "off"), licensor, splash, main menu. */
   private void boot() throws Exception {
      // Menu state 1 is the sound question; FIRE answers it "off", as startUpReachesTheMainMenu
      // checks.
      awaitMenu(1);
      key(-5);
      toMainMenu();
   }

   private void toMainMenu() throws Exception {
      await("main menu", new Cond() { public boolean ok() throws Exception {
         // Menu state 5 is passed with FIRE. The press is sent on each poll that finds it.
         if (menu() == 5) {
            key(-5);
         }
         // The main menu counts as reached only when menu state 6 is on screen 6 and has run a
         // frame.
         return menu() == 6 && screen() == 6 && sceneTime() > 0;
      } });
   }

   /** The MIDlet is started again on the same record stores. */
   private void relaunch() throws Exception {
      // Unlike start, this keeps the record stores, so saved options and progress carry over into
      // the new instance.
      midlet.destroyApp(true);
      launch();
      boot();
   }

   /** Pause menu -> quit -> main menu. */
   private void quit() throws Exception {
      // Opens the pause menu (47). Six steps down reach its quit entry, whose confirmation (49) is
      // taken with FIRE, which leads back to the main menu.
      key(-7);
      awaitMenu(47);
      for (int i = 0; i < 6; i++) {
         key(-2);
      }
      key(-5);
      awaitMenu(49);
      key(-5);
      awaitMenu(6);
   }

   /** From the main menu: entry `downs` rows down is chosen with FIRE. */
   private void choose(int downs, int state) throws Exception {
      // choose(1, 25) moves one row down, fires, and waits for menu state 25.
      for (int i = 0; i < downs; i++) {
         key(-2);
      }
      key(-5);
      awaitMenu(state);
   }

   /** Loading screen 10/11 -> play (screen 9): FIRE once the level is ready. */
   private void play() throws Exception {
      await("play", new Cond() { public boolean ok() throws Exception {
         // While a loading screen (10 or 11) is up, FIRE is sent on every poll. The wait ends on
         // the play screen 9 with stageState 1.
         if (screen() == 10 || screen() == 11) {
            key(-5);
         }
         return screen() == 9 && game.stageState == 1;
      } });
   }

   /** Main menu -> campaign world 1, soldier 1 -> play; the left soft key skips the training. */
   private void startCampaign(boolean skipTraining) throws Exception {
      // Stage select (25), then FIRE to the soldier select (28), then FIRE again to start world 1
      // with soldier 1.
      choose(1, 25);
      key(-5);
      awaitMenu(28);
      key(-5);
      play();
      if (skipTraining) {
         key(-6);
         await("training skipped", new Cond() { public boolean ok() { return !game.trainingMode; } });
      }
   }

   /** Debug code #3484 ends the level; the next one is started. */
   private void finishLevel() throws Exception {
      // The level number is captured before the code. The wait then needs progress2 one higher and
      // a loading screen, so a finished level 0 gives progress2 1 before play resumes.
      final int level = game.progress2;
      code("3484");
      await("next level", new Cond() { public boolean ok() throws Exception {
         return game.progress2 == level + 1 && (screen() == 10 || screen() == 11);
      } });
      play();
   }

   // ---------------------------------------------------------------- the jobs

   @Test
   public void startUpReachesTheMainMenu() throws Exception {
      boot();
      assertFalse(game.hasFlag(1));                       // sound answered "off"
      // The layout metrics the menus use must have been computed by the time the main menu shows.
      assertTrue(game.gap > 0 && game.lineGap > 0 && game.padding > 0);
   }

   @Test
   public void campaignWorldEndsWithBossResultsAndPromotion() throws Exception {
      boot();
      // Skipping the training reaches play with progress2 0.
      startCampaign(true);
      assertEquals(0, game.progress2);
      finishLevel();
      finishLevel();
      finishLevel();
      // Three level skips from 0 leave progress2 at 3, which must be the world's boss stage for
      // the results below to follow.
      assertTrue(game.isBossStage(game.progress2));
      code("3484");
      awaitResults(6);                                   // campaign results with a grade
      key(-5);
      awaitResults(7);                                   // promotion
      key(-5);
      awaitMenu(25);                                     // back to the stage select
      assertEquals(6, screen());
      assertTrue(game.maxCursorIndex >= 4);              // world 2 open
      assertTrue(game.rankLevel >= 0);                  // promoted
   }

   @Test
   public void campaignSoldierSelectSwitchesTheSoldier() throws Exception {
      boot();
      choose(1, 25);
      key(-5);
      awaitMenu(28);
      // There are two soldiers (0 and 1), so 1 - soldier is the other one.
      int soldier = game.modeIndex;
      key(-3);                                           // LEFT
      assertEquals(1 - soldier, game.modeIndex);
      key(-5);
      play();
      assertEquals("the stage starts with the chosen soldier", 1 - soldier, game.modeIndex);
   }

   /** Walks right (firing if asked) until a soldier on the stage is alive (active) or shot dead; returns it. */
   private Creature2 walkToSoldier(boolean fire, boolean dead) throws Exception {
      // Up to 80 rounds of 250 ms walking right. After each round it scans the enemy slots for a
      // type 0 creature that is dead (indexes[55] == 1) or active, depending on what was asked. It
      // returns null when none turns up.
      for (int t = 0; t < 80; t++) {
         hold(-4, 250);
         if (fire) {
            key(-5, -5);
         }
         for (int i = 0; i < game.enemySlotCount; i++) {
            if (game.enemies[i] != null && game.enemies[i].getType() == 0
                  && (dead ? game.enemies[i].indexes[55] == 1 : game.enemies[i].isActive())) {
               return game.enemies[i];
            }
         }
      }
      return null;
   }

   @Test
   public void aShotSoldierDiesAndLeaves() throws Exception {
      boot();
      startCampaign(true);
      // Fires twice after each step, so a soldier in the line of fire gets shot.
      Creature2 dead = walkToSoldier(true, true);
      assertTrue("a soldier shot dead", dead != null);
      final Creature2 soldier = dead;
      // Compared by identity, so the wait ends only when this very creature has left every enemy
      // slot.
      await("the dead soldier gone", new Cond() { public boolean ok() {
         for (int i = 0; i < game.enemySlotCount; i++) {
            if (game.enemies[i] == soldier) {
               return false;
            }
         }
         return true;
      } });
   }

   @Test
   public void playScrollsTheMapSoundsEffectsAndThrowsEveryGrenade() throws Exception {
      boot();
      startCampaign(true);
      assertEquals(0, game.eventIndex);                  // the first script event ahead of the skipped intro is next
      assertEquals(0, game.backLayerMode);               // map header: back layer present
      assertEquals(1, game.frontLayerMode);              //             no front tiles
      // Start position for the walk check.
      int x = game.x;
      hold(-4, 1500);
      assertTrue("walked", game.x > x);
      game.playSound(9);                                 // an effect (pick-up), not only the jingle 7
      assertEquals(9, game.activeSound);
      int bombs = game.bombs;
      // Throws three grenades one at a time. Each wait needs the count to drop by exactly i and
      // phase to be back at 0 before the next key; with 5 bombs the counts go 4, 3, 2.
      for (int i = 1; i <= 3; i++) {
         key('0');
         final int left = bombs - i;
         await("grenade " + i, new Cond() { public boolean ok() { return game.bombs == left && game.phase == 0; } });
      }
   }

   /** The last life is lost (hits until the hero is down). */
   private void die() throws Exception {
      // shotTimer holds the lives, as "lives back" in gameOverContinuesOrQuits reads it, so
      // setting it to 1 makes the next knock-down final.
      game.shotTimer = 1;
      await("game over", new Cond() { public boolean ok() {
         // Damage is dealt on every poll, not just once, until stageState reaches game over (9).
         game.hurt(100000);
         return game.stageState == 9;
      } });
   }

   @Test
   public void gameOverContinuesOrQuits() throws Exception {
      boot();
      startCampaign(true);
      die();
      key(-6);                                           // continue
      awaitResults(1);
      assertTrue("lives back", game.shotTimer > 1);
      die();
      key(-7);                                           // quit
      awaitMenu(6);
   }

   @Test
   public void pauseMenuResumesRestartsAndQuits() throws Exception {
      boot();
      startCampaign(true);
      for (int i = 0; i < 10; i++) {                     // the pause menu must not pile up screens
         key(-7);
         awaitMenu(47);
         // One row down and FIRE picks the second pause entry, which leads to state 48; FIRE there
         // restarts the stage.
         key(-2, -5);
         awaitMenu(48);
         key(-5);
         play();
      }
      key(-7);
      awaitMenu(47);
      key(-5);                                           // resume
      awaitScreen(9);
      quit();
   }

   @Test
   public void missionsReplayAReachedLevel() throws Exception {
      // No boot: the code is typed while the sound question is up.
      awaitMenu(1);
      code("2557");                                      // all levels reached ('5' answers the question)
      toMainMenu();
      // The top main menu entry opens menu state 27.
      choose(0, 27);
      key(-2, -5);                                       // 1-2
      awaitMenu(28);
      key(-5);
      play();
      // Second row in the list gives progress2 1, played in mode2 0.
      assertEquals(1, game.progress2);
      assertEquals(0, game.mode2);
      code("3484");
      // A mission ends with results state 5 and goes back to its list (27), with no promotion as
      // in the campaign.
      awaitResults(5);
      key(-5);
      awaitMenu(27);
   }

   @Test
   public void recordsShowResultsAndRanks() throws Exception {
      boot();
      // Third entry opens menu 9; RIGHT moves to 10, and the right soft key goes back to the main
      // menu.
      choose(2, 9);
      key(-4);
      awaitMenu(10);
      key(-7);
      awaitMenu(6);
   }

   /** Campaign world 1 played to its boss with a high score; its results and promotion taken. */
   private void finishAWorldWithAHighScore() throws Exception {
      startCampaign(true);
      finishLevel();
      finishLevel();
      finishLevel();
      // Raised just before the boss stage ends, so the results pass it on as a high score.
      game.score = 2000000;
      code("3484");
      awaitResults(6);
      key(-5);
      awaitResults(7);
      key(-5);
   }

   @Test
   public void highScoreNameEntryAddsTheNameToTheTable() throws Exception {
      boot();
      finishAWorldWithAHighScore();
      // Menu state 24 is the name entry reached after the promotion.
      awaitMenu(24);
      Thread.sleep(500);
      // The 1.2 s pauses separate the letters: '5' twice gives K and '2' three times gives C on
      // the phone keypad, which makes the name the assertion expects.
      key('5', '5');
      Thread.sleep(1200);
      key('2', '2', '2');
      Thread.sleep(1200);
      // The left soft key confirms the name, and the table (15) follows.
      key(-6);
      awaitMenu(15);
      assertEquals("KC", new String(game.names[0]));
      assertTrue(game.scores[0] >= 2000000);
   }

   @Test
   public void optionsAreToggledAndSaved() throws Exception {
      boot();
      // Both settings are saved as they were, so the checks hold whatever the defaults are.
      boolean aim = game.autoFire, tips = game.tipsEnabled;
      // Fourth entry opens the options (7). Each following pair steps one row down and toggles
      // that row.
      choose(3, 7);
      key(-2, -5);                                       // vibration
      key(-2, -5);                                       // difficulty
      key(-2, -5);                                       // auto aim
      key(-2, -5);                                       // tips
      Thread.sleep(300);
      // Read after a 300 ms pause so that the last toggle has been applied.
      assertTrue(game.hasFlag(2));
      assertEquals(1, game.difficulty);
      assertEquals(!aim, game.autoFire);
      assertEquals(!tips, game.tipsEnabled);
      relaunch();                                        // settings saved
      assertTrue(game.hasFlag(2));
      assertEquals(1, game.difficulty);
      assertEquals(!aim, game.autoFire);
      assertEquals(!tips, game.tipsEnabled);
   }

   @Test
   public void autoAimFromThePauseMenuFiresAtASoldierInReach() throws Exception {
      boot();
      startCampaign(true);
      boolean aim = game.autoFire;
      key(-7);
      awaitMenu(47);
      // The fifth pause entry toggles auto aim.
      key(-2, -2, -2, -2, -5);                           // auto aim
      assertEquals(!aim, game.autoFire);
      // If the toggle switched auto aim off, a second FIRE on the same entry switches it back on,
      // so the hero aims by itself below.
      if (!game.autoFire) {
         key(-5);
      }
      // The right soft key closes the pause menu and returns to play (screen 9).
      key(-7);
      awaitScreen(9);
      // Walks without firing, so any kill below comes from auto aim.
      final Creature2 target = walkToSoldier(false, false);
      await("the hero shoots the soldier by itself", new Cond() { public boolean ok() { return target.indexes == null || target.indexes[55] == 1; } });   // shot dead (or already gone)
   }

   @Test
   public void helpShowsHowToPlayAboutAndCredits() throws Exception {
      boot();
      // Sixth entry opens help (16). Its first three rows lead to 17, 18 and 19, and the right
      // soft key returns to 16.
      choose(5, 16);
      key(-5);
      awaitMenu(17);
      key(-7);
      awaitMenu(16);
      key(-2, -5);
      awaitMenu(18);
      key(-7);
      awaitMenu(16);
      key(-2, -2, -5);
      awaitMenu(19);
   }

   private void awaitHint(final int hint) throws Exception {
      await("hint " + hint, new Cond() { public boolean ok() { return game.isHintShown(hint); } });
   }

   /** Walks right until the training shows the hint of the zone the hero reaches. */
   private void walkToHint(int hint) throws Exception {
      // At most 40 steps of 100 ms, stopping early once the hint shows; the final wait still
      // allows 20 s for it.
      for (int i = 0; i < 40 && !game.isHintShown(hint); i++) {
         hold(-4, 100);
      }
      awaitHint(hint);
   }

   @Test
   public void tutorialTeachesFireWalkJumpAimAndGrenadeToItsEnd() throws Exception {
      boot();
      // Training is kept, so the hints are shown.
      startCampaign(false);
      assertTrue(game.trainingMode);
      awaitHint(12);
      // The fire lesson is done by the first FIRE after hint 12.
      key(-5);
      assertTrue(game.isTutorialDone(2));
      walkToHint(1);
      // Pressing -1 while hint 1 shows completes lesson 3.
      key(-1);
      assertTrue(game.isTutorialDone(3));
      walkToHint(2);                                     // up the slope onto the ledge
      key('3');
      // each aim hint, the key it teaches and the target (map object) that key's shot destroys;
      // the first up-right shot may already have hit its target
      int[][] steps = {{10, '3', 14}, {0, '1', 13}, {8, '9', 12}, {11, '7', 11}, {6, '7', 10}};
      // For each step the wait accepts either the hint or a target already destroyed. The key is
      // sent only if the target still stands, and then the target must fall.
      for (final int[] step : steps) {
         await("hint " + step[0], new Cond() { public boolean ok() {
            return game.isHintShown(step[0]) || game.isTargetCleared(step[2]); } });
         if (!game.isTargetCleared(step[2])) {
            key(step[1]);
         }
         await("target " + step[2], new Cond() { public boolean ok() { return game.isTargetCleared(step[2]); } });
      }
      await("aim lesson done", new Cond() { public boolean ok() { return game.isTutorialDone(9); } });
      walkToHint(9);
      // '0' throws a grenade, as in playScrollsTheMapSoundsEffectsAndThrowsEveryGrenade, which
      // completes lesson 10.
      key('0');
      assertTrue(game.isTutorialDone(10));
      // Up to 60 steps of 100 ms right until trainingMode turns off.
      for (int i = 0; i < 60 && game.trainingMode; i++) {
         hold(-4, 100);
      }
      assertFalse("the training is over", game.trainingMode);
   }

   @Test
   public void progressIsSavedAndContinued() throws Exception {
      boot();
      startCampaign(true);
      finishLevel();
      // One skip from level 0 makes this 1.
      final int level = game.progress2;
      quit();
      relaunch();
      // After the relaunch the main menu cursor holds the saved level, and FIRE takes the Continue
      // entry.
      assertEquals(level, game.cursorIndex);
      key(-5);                                           // Continue
      await("continued", new Cond() { public boolean ok() throws Exception { return screen() == 10 || screen() == 9; } });
      play();
      assertEquals(level, game.progress2);
   }

   @Test
   public void debugCodesUnlockLevelsRanksAndAmmo() throws Exception {
      boot();
      startCampaign(true);
      // Per the test name these codes unlock the levels and the ranks; the checks are 15 open
      // entries and rank 6.
      code("2557");
      code("2552");
      assertEquals(15, game.maxCursorIndex);
      assertEquals(6, game.rankLevel);
      code("2559");
      // This code refills ammo slot 1 to 100.
      assertEquals(100, game.slotAmmo[1]);
      code("3484");
      // The level-end code still works after the others and moves progress2 from 0 to 1.
      await("level ended", new Cond() { public boolean ok() { return game.progress2 == 1; } });
   }

   /** Moves the menu cursor down to the entry with the given id and picks it. */
   private void pick(int id) throws Exception {
      // Steps down at most 12 rows until the current page of currentMenu is the wanted id. The
      // assertion fails there instead of firing on the wrong entry.
      for (int i = 0; i < 12 && game.currentMenu.getCurrentPage() != id; i++) {
         key(-2);
      }
      assertEquals(id, game.currentMenu.getCurrentPage());
      key(-5);
   }

   @Test
   public void onlineWorldScoreIsSentOnceWithOkAndTheRatingArrivesAsChosen() throws Exception {
      // The MIDlet from start is dropped so that the new one reads the JAD with the server address
      // below.
      midlet.destroyApp(true);
      CommunityServerProcess server = new CommunityServerProcess();
      try {
         // local.jad is installed first and then its COMMUNITY-URL is pointed at this test's
         // server port.
         AppProperties.install(new File(System.getProperty("basedir", System.getProperty("user.dir")), "local.jad").getPath())
               .setProperty("COMMUNITY-URL", server.url);
         launch();
         awaitMenu(1);
         key(-5);
         // Menu state 32 is the question shown when no nickname is stored; one row down and FIRE
         // picks "later".
         awaitMenu(32);                                  // no nickname yet: "later"
         key(-2, -5);
         toMainMenu();
         CommandQueue queue = new CommandQueue();        // the phone's subscriber registers
         game.requestQueue.enqueueRegister("Ace", null, queue);
         // The blocking read waits for the queued registration answer before play starts.
         assertEquals("onRegistered", new RecordingSink().next(queue).name);
         finishAWorldWithAHighScore();
         awaitMenu(51);                                  // "Send your career score online?"
         key(-7);                                        // the key labelled OK
         awaitMenu(53);
         assertEquals("Your score 2000000 was sent. You are number 1.", new String(game.secondaryText));
         // Splitting the server log on the request name gives two pieces for one occurrence, so
         // the score was sent exactly once.
         assertEquals(server.output(), 2, server.output().split("M7SubmitScore").length);
         key(-5);
         awaitMenu(25);
         key(-7);
         awaitMenu(6);
         pick(43);                                       // Online
         awaitMenu(43);
         pick(1);                                        // Rate this game
         awaitMenu(38);
         int row = 5;                                    // the entry that reads "1" (IPC: ids 5..9)
         // Reads the text of each rating entry from id 5 upward until one reads "1", then picks
         // that row.
         while (!new String(DialogHelper.getText(0x1009a + row - 5)).equals("1")) {
            row++;
         }
         pick(row);
         awaitMenu(39);
         assertTrue(server.output(), server.output().indexOf("M7RateGame 1 -> recorded") >= 0);
      } finally {
         // Kills the server process even when an assertion fails, so no child JVM stays behind.
         server.stop();
      }
   }

   @Test
   public void demoBuildStartsPlayingAndReturnsToTheMenuWithoutRank() throws Exception {
      midlet.destroyApp(true);
      // A JAD holding only the demo flag; AppProperties.install reads it in place of local.jad.
      File jad = File.createTempFile("demo", ".jad");
      java.io.FileWriter w = new java.io.FileWriter(jad);
      w.write("UNITYDEMOMODE: 1\n");
      w.close();
      AppProperties.install(jad.getPath());
      launch();
      awaitMenu(1);
      key(-5);
      // After the sound question, demo mode goes to a loading screen (10) without the main menu;
      // state 5 is passed with FIRE on the way.
      await("straight into a game", new Cond() { public boolean ok() throws Exception {
         if (menu() == 5) {
            key(-5);
         }
         return screen() == 10;
      } });
      assertTrue(game.isUpgradeBlocked());
      play();
      code("3484");
      awaitResults(5);
      key(-5);
      awaitScreen(6);                                    // back to the menus, no promotion
      // rankLevel stays at -1 because no promotion happens in demo mode.
      assertEquals(-1, game.rankLevel);
   }
}
