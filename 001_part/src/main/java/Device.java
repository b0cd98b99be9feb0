import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's static layer over MIDP: screen, input, softkeys, resources,
 * texts and record stores.
 *
 * Resources: a resource id is (bank << 16 | index); its data is the jar
 * entry "/" + bank + "/" + index, raw bytes (e.g. 131081 is "/2/9").
 * Images (loadImage, createImage) are PNG files stored under that name.
 *
 * Texts: "/text.txt", UTF-8, one string per line, line N is text id N
 * (empty lines for unused ids). The two characters \n inside a string are
 * kept as they are: they are the texts' line breaks (Menu.wrapText).
 * Placeholders for format are $0 to $9: $n is replaced by argument n.
 * Softkey labels are texts too: command id N is labelled with text N.
 */
public final class Device {

   private Device() {
   }

   //====================================================================
   // lifecycle
   //====================================================================

   //--- remembers the MIDlet and reads its trial limit ----
   static void register(GameMidlet midlet) {
      Device.midlet = midlet;
      trial = new TrialManager(midlet);
   }

   //--- creates the game's Canvas and makes it current ----
   static void start(boolean fullScreen) {
      canvas = new GameCanvas();
      canvas.setFullScreenMode(fullScreen);
      canvas.setCommandListener(canvas);
      Display.getDisplay(midlet).setCurrent(canvas);
   }

   //--- 0 pause, 1 resume, 2 frame done ----
   static void setPhase(int phase) {
      if (phase == 0) {
         clearInput();
      } else if (phase == 1) {
         Display.getDisplay(midlet).setCurrent(canvas);
      } else if (phase == 2) {
         frameReady = true;
      }
   }

   //--- paints the game; a frame lasts at least FRAME_TIME ms (the frame time GameMidlet starts from) ----
   static void flush() {
      canvas.repaint();
      canvas.serviceRepaints();

      // Sleeps away the rest of the 40 ms, e.g. last flush at 1000 and now 1025 sleeps 15 ms. A
      // frame slower than that does not sleep.
      long wait = lastFlush + FRAME_TIME - System.currentTimeMillis();
      if (wait > 0) {
         try {
            Thread.sleep(wait);
         } catch (InterruptedException e) {
         }
      }
      lastFlush = System.currentTimeMillis();
   }

   //--- loads the text table ----
   static void initResources() {
      // Read only once; later calls keep the table already loaded.
      if (texts == null) {
         texts = readLines(readFile("/text.txt"));
      }
   }

   //--- drops input queued for the game (keys held when pausing) and keeps the trial's play time ----
   static void releaseResources() {
      clearInput();
      trial.save();
   }

   //--- stops handing paint and input to the game; safe to repeat ----
   static void shutdown() {
      frameReady = false;
      clearSoftkeys();
      clearInput();
   }

   //--- the game plays no sound: nothing to stop ----
   static void stopAudio() {
   }

   static TrialManager getTrialManager() {
      return trial;
   }

   //====================================================================
   // screen and input
   //====================================================================

   static int getWidth() {
      return canvas.getWidth();
   }

   static int getHeight() {
      return canvas.getHeight();
   }

   //--- the Canvas covers the whole screen ----
   static int getScreenWidth() {
      return canvas.getWidth();
   }

   static int getScreenHeight() {
      return canvas.getHeight();
   }

   //--- maps a key to the digit key of its action: 50 up, 52 left, 53 fire, 54 right, 56 down, else 0 ----
   static int keyToAction(int key) {
      // Digit keys pass unchanged. Only other keys go through getGameAction.
      if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM5
            || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) {
         return key;
      }

      switch (canvas.getGameAction(key)) {
         case Canvas.UP:
            return Canvas.KEY_NUM2;
         case Canvas.LEFT:
            return Canvas.KEY_NUM4;
         case Canvas.FIRE:
            return Canvas.KEY_NUM5;
         case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
         case Canvas.DOWN:
            return Canvas.KEY_NUM8;
      }
      return 0;
   }

   //--- hands the queued events to the game: keys and softkeys to handleInput, pointer to handlePointer ----
   static void pollInput() {
      int[][] pending;

      // Takes a copy under the lock and dispatches outside it, so input callbacks can keep
      // queuing. Events queued during dispatch wait for the next poll.
      synchronized (events) {
         pending = new int[events.size()][];
         events.copyInto(pending);
         events.removeAllElements();
      }

      for (int i = 0; i < pending.length; i++) {
         int[] event = pending[i];

         if (event[0] == EVENT_KEY) {
            midlet.handleInput(event[1], event[2]);
         } else {
            midlet.handlePointer(event[1], event[2], event[3]);
         }
      }
   }

   private static void queue(int kind, int a, int b, int c) {
      synchronized (events) {
         // Keys hold {kind, code, type}: 0 press, 1 release, 3 softkey. Pointers hold {kind, x, y,
         // action}: 0 press, 1 release, 2 drag.
         events.addElement(new int[]{kind, a, b, c});
      }
   }

   private static void clearInput() {
      synchronized (events) {
         events.removeAllElements();
      }
   }

   //====================================================================
   // softkeys: command ids come back to handleInput as input type 3
   //====================================================================

   //--- the commands that go back (CityScreen.onKeyEvent) sit on the phone's back softkey, the others on its select softkey ----
   static void addSoftkey(int id, int priority) {
      boolean back = id == 5 || id == 11 || id == 13 || id == Settings.cancelKey;
      // an expired trial's one softkey (13) quits: it reads Exit
      Command command = new Command(getString(id == 13 && trial.status == 1 ? 233 : id), back ? Command.BACK : Command.SCREEN, priority);
      softkeys.addElement(command);
      softkeyIds.addElement(new Integer(id));
      canvas.addCommand(command);
   }

   static void clearSoftkeys() {
      for (int i = 0; i < softkeys.size(); i++) {
         canvas.removeCommand((Command) softkeys.elementAt(i));
      }
      softkeys.removeAllElements();
      softkeyIds.removeAllElements();
   }

   //====================================================================
   // resources
   //====================================================================

   //--- raw bytes of a resource ----
   static byte[] readResource(int id) {
      // The high 16 bits give the bank and the low 16 bits the index, e.g. 131083 reads "/2/11".
      return readFile("/" + (id >> 16) + "/" + (id & 0xFFFF));
   }

   //--- PNG image of a resource; null for a negative id (no image) ----
   static Image loadImage(int id) {
      if (id < 0) {
         return null;
      }
      return createImage(id);
   }

   //--- PNG image of a resource ----
   static Image createImage(int id) {
      byte[] data = readResource(id);
      return Image.createImage(data, 0, data.length);
   }

   private static byte[] readFile(String name) {
      InputStream in = Device.class.getResourceAsStream(name);

      if (in == null) {
         // A missing resource stops with an unchecked exception instead of returning null.
         throw new RuntimeException("missing resource " + name);
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int count;

         while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
         }
         return out.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException("cannot read resource " + name);
      } finally {
         try {
            in.close();
         } catch (IOException e) {
         }
      }
   }

   //====================================================================
   // texts
   //====================================================================

   static String getString(int id) {
      // Needs initResources first. An id past the last line throws ArrayIndexOutOfBoundsException.
      return texts[id];
   }

   //--- text of a handle; null for a negative handle (no text) ----
   static String loadText(int id) {
      if (id < 0) {
         return null;
      }
      return texts[id];
   }

   //--- replaces $0 to $9 in text by args[0] to args[9] ----
   static String format(String text, String[] args) {
      StringBuffer result = new StringBuffer(text.length() + 32);
      int length = text.length();

      for (int i = 0; i < length; i++) {
         char c = text.charAt(i);

         if (c == '$' && i + 1 < length) {
            // A $ before a non-digit, at the end, or with no matching argument stays literal. E.g.
            // "$1 of $2" with {"a", "b"} gives "b of $2".
            int n = text.charAt(i + 1) - '0';

            if (n >= 0 && n <= 9 && n < args.length) {
               result.append(args[n]);
               i++;
               continue;
            }
         }
         result.append(c);
      }
      return result.toString();
   }

   //--- count line breaks, written as the texts write them (the two characters \n) ----
   static String getSpacer(int count) {
      StringBuffer spacer = new StringBuffer();

      for (int i = 0; i < count; i++) {
         // Appends a backslash and an n, not a newline character.
         spacer.append("\\n");
      }
      return spacer.toString();
   }

   private static String[] readLines(byte[] data) {
      String all;

      try {
         all = new String(data, "UTF-8");
      } catch (IOException e) {
         throw new RuntimeException("text is not UTF-8");
      }

      Vector lines = new Vector(256);
      int start = 0;

      // The <= keeps the final line, even an empty one after a last newline, so line N stays text
      // id N. E.g. "a\nb\n" gives {"a", "b", ""}.
      while (start <= all.length()) {
         int end = all.indexOf('\n', start);

         if (end < 0) {
            end = all.length();
         }

         String line = all.substring(start, end);

         // Strips the CR of CRLF line ends.
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }
         lines.addElement(line);
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   //====================================================================
   // record stores: one record per store
   //====================================================================

   //--- the record of a store, or null when there is none ----
   static byte[] readRecord(String name) {
      RecordStore store = null;

      try {
         // A store that does not exist throws RecordStoreNotFoundException, a
         // RecordStoreException, so it reads as null.
         store = RecordStore.openRecordStore(name, false);

         if (store.getNumRecords() == 0) {
            return null;
         }
         return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
      } catch (RecordStoreException e) {
         return null;
      } finally {
         close(store);
      }
   }

   //--- stores data as the store's record (mode 0 game data, 1 level state: written alike) ----
   static void writeRecord(String name, byte[] data, int mode) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);

         // The first write adds the record; later writes overwrite it, so the store keeps a single
         // record.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
         }
      } catch (RecordStoreException e) {
         // the save is lost; the game goes on
      } finally {
         close(store);
      }
   }

   private static void close(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
      }
   }

   //====================================================================
   // the Canvas
   //====================================================================

   private static final class GameCanvas extends Canvas implements CommandListener {

      protected void paint(Graphics g) {
         // Nothing is painted before phase 2 or after shutdown.
         if (frameReady) {
            midlet.paint(g);
         }
      }

      //--- a phone that hands the full-screen Canvas its soft keys (left -6, right -7) gets the softkeys from them ----
      protected void keyPressed(int keyCode) {
         if (keyCode == -6 || keyCode == -7) {
            for (int i = 0; i < softkeys.size(); i++) {
               // The left key (-6) fires the first BACK command, the right key (-7) the first
               // other one. With no match, the key is queued as a normal press.
               if ((((Command) softkeys.elementAt(i)).getCommandType() == Command.BACK) == (keyCode == -6)) {
                  commandAction((Command) softkeys.elementAt(i), this);
                  return;
               }
            }
         }
         queue(EVENT_KEY, keyCode, 0, 0);
      }

      protected void keyReleased(int keyCode) {
         queue(EVENT_KEY, keyCode, 1, 0);
      }

      protected void pointerPressed(int x, int y) {
         queue(EVENT_POINTER, x, y, 0);
      }

      protected void pointerReleased(int x, int y) {
         queue(EVENT_POINTER, x, y, 1);
      }

      protected void pointerDragged(int x, int y) {
         queue(EVENT_POINTER, x, y, 2);
      }

      public void commandAction(Command command, Displayable displayable) {
         int index = softkeys.indexOf(command);

         if (index >= 0) {
            // Softkeys reach handleInput as input type 3 with the command's id as the key code.
            queue(EVENT_KEY, ((Integer) softkeyIds.elementAt(index)).intValue(), 3, 0);
         }
      }
   }

   private static final int EVENT_KEY = 0;
   private static final int FRAME_TIME = 40;
   private static final int EVENT_POINTER = 1;

   private static GameMidlet midlet;
   private static TrialManager trial;
   private static GameCanvas canvas;
   private static boolean frameReady;
   private static long lastFlush;
   private static String[] texts;

   private static final Vector events = new Vector(16);
   /**
    * softkeys and softkeyIds are parallel: index i of one belongs to index i of the other.
    */
   private static final Vector softkeys = new Vector(4);
   private static final Vector softkeyIds = new Vector(4);
}
