import javax.microedition.midlet.MIDlet;

/**
 * Play-time limit of a trial build. GameMidlet.run counts play time into
 * elapsed while running is set and limit is not 0; once elapsed passes limit
 * it sets status 1 (expired), stops counting and sends the game state 5,
 * where the MIDlet blocks play.
 *
 * The limit comes from the MIDlet property (JAD or manifest attribute)
 * "Trial-Limit": the play time in minutes. A build without the attribute is
 * a full version (limit 0). A value that is not a number is not read as
 * "no limit": it throws, and the MIDlet does not start.
 *
 * A trial keeps its play time in the record store "rmstrial" (4 bytes): read
 * here, written by save() each ten seconds of play, when Device releases its
 * resources (pause, exit) and when the trial runs out, so a restart goes on
 * from it.
 */
public final class TrialManager {

   //--- name of the MIDlet property holding the play-time limit in minutes ----
   static final String LIMIT_PROPERTY = "Trial-Limit";

   //--- record store of the play time ----
   static final String STORE = "rmstrial";

   public boolean running;
   public int limit;
   public int elapsed;
   public int status;

   TrialManager(MIDlet midlet) {
      String minutes = midlet.getAppProperty(LIMIT_PROPERTY);

      if (minutes != null) {
         limit = Integer.parseInt(minutes.trim()) * 60000;
      }

      running = (limit != 0);

      byte[] data = running ? Device.readRecord(STORE) : null;
      if (data != null && data.length == 4) {
         elapsed = AnimationPlayer.readInt(data, 0);
      }
   }

   //--- writes the play time of a trial build ----
   void save() {
      if (limit != 0) {
         Device.writeRecord(STORE, new byte[] {(byte) (elapsed >> 24), (byte) (elapsed >> 16), (byte) (elapsed >> 8), (byte) elapsed}, 0);
      }
   }
}
