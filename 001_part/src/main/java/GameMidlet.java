/*
 * Runs the game as a self-rescheduling frame loop. startApp queues run on the display thread with
 * callSerially, and each run call queues the next one until the game is paused or finished. The
 * scheduled flag, guarded by this object's lock, keeps a second chain of queued run calls from
 * starting. Each frame measures its elapsed time, smooths it over the last eight frames, charges
 * trial play time, then polls input and passes the smoothed delta to the subclass's update. Pause,
 * resume and exit reach the subclass and Device as setState codes and Device phases.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet shell driving the game loop, input, timing, and state transitions.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

   //--- Constructs the MIDlet shell and registers it with Device ----
   protected GameMidlet() {
      // The static instance lets openLink and the trial-expiry check, both static code, reach this
      // MIDlet.
      instance = this;
      Device.register(this);
   }

   //---- called by app loader at start and when resuming game --
   protected void startApp()
   {
      // This is the resume path after pauseApp. Resetting lastFrameTime keeps the pause itself out
      // of the next frame's slice, and the state change is left to run, on the display thread,
      // through resumeRequested.
      if ((started) && (paused))
      {
         lastFrameTime = System.currentTimeMillis();
         resumeRequested = true;

         synchronized (this) {
            // If a run call is still queued (scheduled is true), nothing is queued again; that
            // pending run sees resumeRequested, clears paused and keeps the loop going.
            if ((paused) && (scheduled == false)) {
               scheduled = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
         return;
      }

      if (started == false)
      {
         // First start only; started stays true afterwards, so later calls take the resume branch
         // or do nothing.
         Device.start(true);

         synchronized (this) {
            if (scheduled == false)
            {
               scheduled = true;
               Display.getDisplay(this).callSerially(this);
            }
         }

         started = true;
      }
   }

   //----- called by phone to exit game ----------------------
   protected void destroyApp(boolean unconditional)
   {
      Device.releaseResources();
      Device.shutdown();
      // With forcedExit set, the exit block at the end of run is skipped, so it neither repeats
      // the shutdown nor calls notifyDestroyed.
      forcedExit = unconditional;
      finished = true;

      if (unconditional)
      {
         setState(3);
         return;
      }
   }

   protected void pauseApp()
   {
      // The guard makes repeated pauseApp calls do the release and state change only once.
      if (paused == false)
      {
         Device.stopAudio();
         Device.releaseResources();

         setState(0);
         Device.setPhase(0);

         paused = true;
      }
   }

   //---- called every frame (time-scheduled event) --
   public void run()
   {
      try
      {
         if (initialized == false)
         {
            // Resource loading and the first state change happen once, inside the first run call
            // on the display thread.
            frameTimes = new int[8];
            resetFrameTimer();
            Device.initResources();

            setState(2);
            initialized = true;
         }

         if (resumeRequested)
         {
            setState(1);
            Device.setPhase(1);
            paused = false;
            resumeRequested = false;
            Device.flush();
         }

         if (paused == false && finished == false)
         {
            int sliceTime;
            {
               long nowMillis = System.currentTimeMillis();
               sliceTime = (int)(nowMillis - lastFrameTime);
               lastFrameTime = nowMillis;
            }

            // frameTimes keeps raw slice times, while the sum holds each one capped at 500, so the
            // same cap is applied when a slot leaves the window. From the reset sum of 320, a 1000
            // ms slice removes 40 and adds 500, giving 780.
            frameTimeSum -= Math.min(frameTimes[ frameIndex ], 500);
            frameTimeSum += Math.min(sliceTime, 500);
            frameTimes[ frameIndex ] = sliceTime;
            frameIndex = (frameIndex + 1) & 7;

            // Shifting by 3 averages the eight slots: 780 >> 3 is 97 ms.
            int deltaTime = frameTimeSum >> 3;

            {
               // A raw slice over 2000 ms is handled as an interruption with a full pause and
               // resume cycle. The suppressPause flag, set by openLink, skips this for one frame.
               if ((suppressPause == false) && (getLastFrameTime() > 2000))
               {
                  Device.stopAudio();
                  Device.releaseResources();

                  setState(0);
                  Device.setPhase(0);

                  setState(1);
                  Device.setPhase(1);
               }

               suppressPause = false;
            }

            // While skipUpdate is set, that frame's time is not charged to the trial. The flag is
            // cleared again below.
            if (skipUpdate == false)
            {
               TrialManager trial = Device.getTrialManager();
               int elapsedMillis = getLastFrameTime();

               // counts play time while the trial limit is active
               if (trial.running && trial.limit != 0)
               {
                  // Trial time uses the raw last slice, not the smoothed delta.
                  trial.elapsed += elapsedMillis;

                  // kept each whole ten seconds: a program ended without pause or exit loses no more
                  if (trial.elapsed / 10000 != (trial.elapsed - elapsedMillis) / 10000)
                  {
                     // For example, elapsed going from 9990 to 10030 gives quotients 0 and 1, so
                     // one save happens.
                     trial.save();
                  }

                  if (trial.elapsed > trial.limit)
                  {
                     trial.status = 1;
                     trial.running = false;
                     instance.setState(5);
                  }
               }
            }

            skipUpdate = false;
            Device.pollInput();
            update(deltaTime);
            Device.setPhase(2);
            Device.flush();
         }

         Thread.yield();
      }
      catch (Exception unusedFrameError)
      {
         // a failed frame is skipped; the next one is still scheduled below
      }
      finally
      {
         // Clearing scheduled lets a later startApp queue a new chain; otherwise the loop queues
         // itself.
         if ((finished) || (paused))
         {
            synchronized (this) {
               scheduled = false;
            }
         }
         else
         {
            //--- schedule the next frame ----------------
            Display.getDisplay(this).callSerially(this);
         }
      }

      // exit that was not forced by the platform
      if ((finished == true) && (forcedExit == false))
      {
         // Exits not forced by the platform end here, such as destroyApp(false) from openLink:
         // shutdown runs, state 3 is set, and the MIDlet reports itself destroyed.
         Device.releaseResources();
         Device.shutdown();

         setState(3);
         notifyDestroyed();
      }
   }

   public abstract void setState(int gameState);
   public abstract void paint(Graphics gfx);
   public abstract void update(int deltaTime);
   public abstract void handleInput(int keyCode, int inputType);
   public abstract void handlePointer(int screenX, int screenY, int pointerAction);
   public abstract String getString(int textIndex);
   public abstract String[][] getTexts();

   protected final void resetFrameTimer()
   {
      lastFrameTime = System.currentTimeMillis();
      frameIndex = 0;

      for (int k = 0; k < 8; k++)
      {
         frameTimes[k] = 40;
      }

      // Eight slots of 40 ms make 320, so the first deltas average 40.
      frameTimeSum = 320;
   }

   private int getLastFrameTime()
   {
      // The mask wraps index 0 back to 7, the slot written last.
      int lastIndex = (frameIndex - 1) & 7;
      return frameTimes[ lastIndex ];
   }


   public static boolean openLink(String url) {
      boolean hasLink = true;

      try {
         suppressPause = true;

         // platformRequest returns true when the MIDlet must exit before the request can be
         // served. destroyApp(false) then marks the game finished. hasLink becomes false only when
         // the call throws.
         if (instance.platformRequest(url)) {
            instance.destroyApp(false);
         }
      } catch (Exception ex) {
         hasLink = false;
      }

      return hasLink;
   }

   private long lastFrameTime;
   private int  frameIndex;
   private int[]	frameTimes;
   private int frameTimeSum;

   private boolean started;
   private boolean initialized;
   protected boolean finished;
   private boolean forcedExit;
   private boolean paused;
   private boolean resumeRequested;
   private boolean scheduled;

   static GameMidlet instance;
   static boolean suppressPause;
   static boolean skipUpdate;
}
