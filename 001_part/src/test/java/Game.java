import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: a CityMidlet on the emulator. Frames (40 ms each) run on the test thread as GameMidlet.run
 * runs them (queued input, update, paint); keys, softkeys and taps go in through the game's Canvas.
 */
class Game {
   final CityMidlet m;
   final Image screen;

   /** A phone with no saved data, and no game data left from an earlier test in this JVM (CityScreen.reset). */
   static void wipe() throws Exception {
      // A Game is built first so that the device is up before the game data and record stores are
      // cleared.
      Phone.init();
      new Game();
      CityScreen.reset();
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; stores != null && i < stores.length; i++) {
         RecordStore.deleteRecordStore(stores[i]);
      }
   }

   /** Set when the phone runs the MIDlet's frames (startApp) rather than the test. */
   final boolean started;

   /** The MIDlet after its first frame: what GameMidlet.run does before it updates. */
   Game() {
      this(false);
   }

   /** started: the phone starts the MIDlet (startApp) and runs its frames; the map is up on return. */
   Game(boolean started) {
      Phone.init();
      MenuPanel.visible = false;
      CityScreen.updateScreen(0, -1); // the new MIDlet gets the first screen afresh, not the one an earlier test left
      this.started = started;
      m = new CityMidlet();
      if (started) {
         m.startApp();
         // Screen 41 is the city map; waits up to 5 s for the MIDlet's own frames to reach it.
         waitFor(41);
      } else {
         // Here the test runs the frames itself, so the device is restarted and its resources
         // loaded instead of calling startApp.
         Device.shutdown();
         Device.start(true);
         Device.initResources();
         m.setState(2);
      }
      screen = Image.createImage(Device.getWidth(), Device.getHeight());
      next();
   }

   /** Lets the frame that takes the input run, and the next one that shows its result. */
   void next() {
      if (started) {
         try {
            // 200 ms is about five of the MIDlet's 40 ms frames.
            Thread.sleep(200);
         } catch (InterruptedException e) {
         }
      } else {
         frames(2);
      }
   }

   /** Waits (up to 5 s of real time) for the running MIDlet to show a screen. */
   void waitFor(int screenId) {
      for (int t = 0; m.screen != screenId && t < 5000; t += 50) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
         }
      }
   }

   /** n frames, run on the phone's event thread as the MIDlet's own frames are; waits for them. */
   void frames(final int n) {
      final Throwable[] error = new Throwable[1];
      final boolean[] done = new boolean[1];
      // callSerially runs the frames on the event thread, in order with the key and pointer events
      // queued there.
      Display.getDisplay(m).callSerially(new Runnable() {
         public void run() {
            try {
               for (int i = 0; i < n; i++) {
                  Device.pollInput();
                  m.update(40);
                  m.paint(screen.getGraphics());
               }
            } catch (Throwable t) {
               error[0] = t;
            }
            // done is set even when a frame throws, so the test thread never waits forever; the
            // error is rethrown on that thread.
            synchronized (done) {
               done[0] = true;
               done.notifyAll();
            }
         }
      });
      synchronized (done) {
         while (!done[0]) {
            try {
               done.wait();
            } catch (InterruptedException e) {
               throw new RuntimeException(e);
            }
         }
      }
      if (error[0] instanceof RuntimeException) {
         throw (RuntimeException) error[0];
      } else if (error[0] != null) {
         throw (Error) error[0];
      }
   }

   /** Runs frames while the screen stays the same, for at most limitMs, and the first frame of the next; returns the new screen. */
   int framesWhile(int screenId, int limitMs) {
      // t counts game time at 40 ms per frame, not real time.
      for (int t = 0; m.screen == screenId && t < limitMs; t += 40) {
         frames(1);
      }
      frames(1);
      return m.screen;
   }

   DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
   }

   /** Calls the game Canvas's event method as the phone does (on this thread, so that the event is queued at once). */
   void send(String event, int a, int b) {
      try {
         if (event.startsWith("key")) {
            // Canvas declares these event methods protected, hence the reflective call with
            // setAccessible.
            Method method = Canvas.class.getDeclaredMethod(event, int.class);
            method.setAccessible(true);
            method.invoke(display().getCurrent(), a);
         } else {
            Method method = Canvas.class.getDeclaredMethod(event, int.class, int.class);
            method.setAccessible(true);
            method.invoke(display().getCurrent(), a, b);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   void key(int code) {
      send("keyPressed", code, 0);
      // Press and release both go in before the frames run, so the frame sees a full key stroke.
      send("keyReleased", code, 0);
      next();
   }

   void tap(int x, int y) {
      send("pointerPressed", x, y);
      send("pointerReleased", x, y);
      next();
   }

   /** Presses the softkey of command id; fails if the screen does not offer it. */
   void soft(int id) {
      Vector commands = display().getCurrentUI().getCommandsUI();
      String offered = "";
      for (int i = 0; i < commands.size(); i++) {
         offered += " " + ((CommandUI) commands.elementAt(i)).getCommand().getLabel();
         Command c = ((CommandUI) commands.elementAt(i)).getCommand();
         // Commands are matched by label against the game string for id, so a renamed string
         // breaks this lookup.
         if (c.getLabel().equals(Device.getString(id))) {
            ((CommandListener) display().getCurrent()).commandAction(c, display().getCurrent());
            next();
            return;
         }
      }
      throw new AssertionError("no softkey " + id + " (" + Device.getString(id) + ") on screen " + m.screen);
   }

   /** From the city map: enters the selected city and plays its next building. */
   void playNextBuilding() {
      // 53 is the MIDP code of the 5 key.
      key(53);
      soft(19);
   }

   /** Wakes every customer of the level as the player does: select it, key 5. */
   void wakeCustomers() {
      for (int i = 0; i < m.level.customerCount; i++) {
         // The customer is selected first so that key 5 wakes it; customers already awake are not
         // pressed again.
         m.level.selectCustomer(i);
         if (m.level.customers[i].isWaiting()) {
            key(53);
         }
      }
   }
}
