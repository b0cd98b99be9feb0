/*
 * Exercises the online requests of one GameScreen shared by all tests. The class setup installs
 * local.jad, builds the MIDlet and initializes the screen once, while each test starts its own
 * server process and points COMMUNITY-URL at it. A request is enqueued on game.requestQueue with
 * game.listener as its answer target, and next() blocks on the RecordingSink until the answer
 * arrives, giving its callback name, request id and arguments. Switching COMMUNITY-SUBSCRIBER
 * between requests acts as a different phone. Tests that stop the server before a request check
 * the failure callbacks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs (login and registration, leaderboard, score submission, rating,
 * recommended games) through the game's own path: the GameScreen's BaseForm part sets the
 * layer up from the JAD (local.jad), its NetworkQueue sends the requests over
 * ConnectionFactory/NetClient HTTP to the stand-in server (stubs/CommunityServer.java,
 * started per test on a free loopback port), and the answers come back through its
 * CommandQueue the way BaseForm.registerListener reads them.
 */
public class OnlineTest {
   /**
    * Static so that all tests share one screen and one request queue; the queue is stopped only
    * after the last test.
    */
   private static GameScreen game;
   /**
    * The live properties AppProperties serves. Changes here take effect on later requests, as the
    * subscriber and MIDlet-Name switches in the tests show.
    */
   private static Properties jad;
   private CommunityServerProcess server;
   private final RecordingSink sink = new RecordingSink();

   @BeforeClass
   public static void startGame() throws Exception {
      Phone.init();
      jad = AppProperties.install(new File(System.getProperty("basedir", System.getProperty("user.dir")), "local.jad").getPath());
      new ShooterMidlet();
      game = (GameScreen) AppMidlet.getScreen();
      DialogHelper.setLanguage(0);      // as at start-up: hands the MIDlet to ConnectionFactory
      // Builds the online layer from the JAD: the community id, requestQueue and the CommandQueue
      // listener checked in jadSwitchesTheOnlineLayerOn.
      game.initialize();
   }

   @AfterClass
   public static void stopGame() {
      // Stops the queue, which is shared across all tests, once the last test has run.
      game.requestQueue.stop();
      AppProperties.uninstall();
   }

   @Before
   public void startServer() throws Exception {
      server = new CommunityServerProcess();
      // The port is new for every server, so the URL is set again before each test.
      jad.setProperty("COMMUNITY-URL", server.url);
   }

   @After
   public void stopServer() throws Exception {
      server.stop();
   }

   private RecordingSink.Call next() throws InterruptedException {
      // The listener is the CommandQueue the answers are posted to; next() takes the next one off
      // it.
      return sink.next((CommandQueue) game.listener);
   }

   private void as(String subscriber) {
      jad.setProperty("COMMUNITY-SUBSCRIBER", subscriber);
   }

   /**
    * Switches the phone and registers it, failing the test at once unless registration succeeds.
    */
   private void register(String subscriber, String nickname) throws InterruptedException {
      as(subscriber);
      game.requestQueue.enqueueRegister(nickname, null, game.listener);
      assertEquals("onRegistered", next().name);
   }

   @Test
   public void jadSwitchesTheOnlineLayerOn() {
      assertEquals(1, game.communityId);            // OPERATORCOMMUNITY: IPC
      assertTrue(game.shouldUpgrade());
      assertNotNull(game.requestQueue);
      assertTrue(game.listener instanceof CommandQueue);
   }

   @Test
   public void demoBuildHasNoOnline() {
      // Set before the new screen is built, and removed in the finally so that the shared JAD is
      // left as it was.
      jad.setProperty("UNITYDEMOMODE", "1");
      try {
         GameScreen demo = new GameScreen();
         demo.initialize();
         assertTrue(demo.isUpgradeBlocked());
         assertFalse(demo.shouldUpgrade());
         assertNull(demo.requestQueue);
      } finally {
         jad.remove("UNITYDEMOMODE");
      }
   }

   @Test
   public void loginAndRegistration() throws Exception {
      as("15550101");
      game.requestQueue.enqueueNicknameLookup(game.listener);          // menu: no saved nickname
      RecordingSink.Call call = next();
      assertEquals("onNicknameMissing", call.name);                    // -> state 32 "register now?"
      assertEquals(new Integer(-40), call.args[0]);

      game.requestQueue.enqueueRegister("Ace", null, game.listener);   // state 33 -> submit
      call = next();
      assertEquals("onRegistered", call.name);                     // -> state 37
      assertEquals("Ace", call.args[0]);
      assertEquals("You are registered as Ace.", call.args[1]);

      game.requestQueue.enqueueNicknameLookup(game.listener);
      call = next();
      assertEquals("onNicknameFound", call.name);                     // -> state 31 "welcome"
      assertEquals("Ace", call.args[0]);

      as("15550102");                                         // another phone
      // The lowercase nickname is refused, with a message naming "Ace", so the nickname check
      // ignores case.
      game.requestQueue.enqueueRegister("ace", null, game.listener);
      call = next();
      assertEquals("onRegisterFailed", call.name);               // -> state 35 with the server's text
      assertEquals("The nickname Ace is taken.", call.args[0]);
      assertEquals(new Integer(-40), call.args[1]);

      // An empty nickname fails with a different code (-41) than a taken one (-40).
      game.requestQueue.enqueueRegister("", null, game.listener);
      call = next();
      assertEquals("onRegisterFailed", call.name);
      assertEquals(new Integer(-41), call.args[1]);

      // with a PIN (the SPR form): the nickname follows its owner to a new phone
      as("15550103");
      game.requestQueue.enqueueRegister("Bee", "1234", game.listener);
      assertEquals("onRegistered", next().name);
      as("15550104");
      game.requestQueue.enqueueRegister("Bee", "9999", game.listener);
      call = next();
      assertEquals("onRegisterFailed", call.name);
      assertEquals("Wrong PIN for Bee.", call.args[0]);
      // The right PIN moves Bee to the new phone, and the lookup then finds Bee for this
      // subscriber.
      game.requestQueue.enqueueRegister("Bee", "1234", game.listener);
      call = next();
      assertEquals("onRegistered", call.name);
      assertEquals("Welcome back, Bee!", call.args[1]);
      game.requestQueue.enqueueNicknameLookup(game.listener);
      call = next();
      assertEquals("onNicknameFound", call.name);
      assertEquals("Bee", call.args[0]);
   }

   @Test
   public void submittingAScore() throws Exception {
      as("15550201");
      int id = game.requestQueue.enqueueScore(1200, "", null, game.listener);   // BaseForm.requestNext
      RecordingSink.Call call = next();
      assertEquals("onScoreFailed", call.name);                       // not registered -> state 52
      assertEquals(id, call.id);

      // Same subscriber as the refused submission, now registered as Cat.
      register("15550201", "Cat");
      id = game.requestQueue.enqueueScore(1200, "", null, game.listener);
      call = next();
      assertEquals("onScoreSubmitted", call.name);                    // -> state 53 with the server's text
      assertEquals(id, call.id);
      assertEquals(new Integer(1), call.args[0]);
      assertEquals("Your score 1200 was sent. You are number 1.", call.args[1]);

      // Dog's 3000 beats Cat's 1200, so Dog is number 1.
      register("15550202", "Dog");
      game.requestQueue.enqueueScore(3000, "", null, game.listener);
      call = next();
      assertEquals(new Integer(1), call.args[0]);

      as("15550201");
      // Cat's retry with 900 is below Cat's best of 1200, which stays; Cat is now number 2 behind
      // Dog's 3000.
      id = game.requestQueue.enqueueScoreRetry(900, "", game.listener);                // BaseForm.retryRequest
      call = next();
      assertEquals("onScoreRetried", call.name);
      assertEquals(id, call.id);
      assertEquals(new Integer(2), call.args[0]);
      assertEquals("Your best score 1200 stays. You are number 2.", call.args[1]);
      assertTrue(server.output().indexOf("M7SubmitScore 900 -> 2") >= 0);
   }

   @Test
   public void leaderboard() throws Exception {
      as("15550301");
      game.requestQueue.enqueueTable("", 0, game.listener);      // online menu item 0
      RecordingSink.Call call = next();
      assertEquals("onTableLoaded", call.name);                           // -> state 42
      TableReader empty = (TableReader) call.args[0];
      assertEquals(0, empty.count);                               // "No scores yet."
      assertEquals(0, empty.playerPosition);                             // not on the leaderboard

      String[] nicknames = { "Eel", "Fox", "Gnu", "Hen" };
      int[] scores = { 500, 2500, 1500, 2500 };
      for (int i = 0; i < nicknames.length; i++) {
         // Subscribers 15550310 to 15550313 in array order, so Gnu (index 2) is 15550312.
         register("1555031" + i, nicknames[i]);
         game.requestQueue.enqueueScore(scores[i], "", null, game.listener);
         assertEquals("onScoreSubmitted", next().name);
      }

      as("15550312");                                             // Gnu asks
      game.requestQueue.enqueueTable("", 0, game.listener);
      call = next();
      assertEquals("onTableLoaded", call.name);
      TableReader table = (TableReader) call.args[0];
      assertEquals(4, table.count);
      // Sorted by score, highest first. Fox and Hen tie at 2500 and keep their submission order;
      // keys number the rows from 1.
      assertArrayEquals(new String[] { "Fox", "Hen", "Gnu", "Eel" }, table.names);
      assertArrayEquals(new int[] { 2500, 2500, 1500, 500 }, table.scores);
      assertArrayEquals(new int[] { 1, 2, 3, 4 }, table.keys);
      assertEquals(3, table.playerPosition);                             // "Your position: 3"
   }

   @Test
   public void leaderboardFailure() throws Exception {
      // Stopped before the request, so the table load can only fail.
      server.stop();
      game.requestQueue.enqueueTable("", 0, game.listener);
      assertEquals("onTableFailed", next().name);                        // -> state 41
   }

   @Test
   public void rating() throws Exception {
      as("15550401");
      // The rating sent is 10 minus the entry index: the first entry gives 10 and the sixth gives
      // 5, so the two ratings average (10 + 5) / 2 = 7.5.
      game.requestQueue.enqueueRateGame(10 - 0, null, game.listener);   // state 38, first entry
      RecordingSink.Call call = next();
      assertEquals("onRated", call.name);                         // -> state 39 "thank you"
      assertEquals(new Integer(10), call.args[0]);
      as("15550402");
      game.requestQueue.enqueueRateGame(10 - 5, null, game.listener);
      assertEquals("onRated", next().name);
      assertTrue(server.output(), server.output().indexOf("M7RateGame 5 -> recorded, 2 ratings, average 7.5") >= 0);

      // The server refuses a rating of 0.
      game.requestQueue.enqueueRateGame(0, null, game.listener);
      assertEquals("onRateFailed", next().name);                        // refused -> state 40

      server.stop();
      game.requestQueue.enqueueRateGame(7, null, game.listener);
      assertEquals("onRateFailed", next().name);
   }

   @Test
   public void recommendedGames() throws Exception {
      as("15550501");
      game.requestQueue.enqueueRecommend(game.listener);          // online menu item 3
      RecordingSink.Call call = next();
      assertEquals("onRecommendations", call.name);                      // -> state 45
      List games = Arrays.asList((String[]) call.args[0]);
      assertEquals(4, games.size());
      // The list leaves out the asking game, which is taken from MIDlet-Name; renaming the game
      // brings Shooter back and drops the new name.
      assertFalse(games.contains("Shooter"));                     // the asking game (MIDlet-Name)
      assertTrue(games.contains("Desert Tanks"));

      jad.setProperty("MIDlet-Name", "Pocket Golf");
      try {
         game.requestQueue.enqueueRecommend(game.listener);
         games = Arrays.asList((String[]) next().args[0]);
         assertTrue(games.contains("Shooter"));
         assertFalse(games.contains("Pocket Golf"));
      } finally {
         // Restored in the finally so that later tests still ask as Shooter.
         jad.setProperty("MIDlet-Name", "Shooter");
      }

      server.stop();
      game.requestQueue.enqueueRecommend(game.listener);
      assertEquals("onRecommendFailed", next().name);                        // -> state 46
   }

   @Test
   public void loginWithoutServer() throws Exception {
      // With no server the lookup gives the same callback as a missing nickname, but with
      // NetClient.ERROR as its code in place of -40.
      server.stop();
      as("15550601");
      game.requestQueue.enqueueNicknameLookup(game.listener);
      RecordingSink.Call call = next();
      assertEquals("onNicknameMissing", call.name);                        // -> state 36 "connection error"
      assertEquals(new Integer(NetClient.ERROR), call.args[0]);
   }
}
