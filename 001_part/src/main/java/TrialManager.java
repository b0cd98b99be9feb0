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
 */
public final class TrialManager {

   //--- name of the MIDlet property holding the play-time limit in minutes ----
   static final String LIMIT_PROPERTY = "Trial-Limit";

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
   }
}
