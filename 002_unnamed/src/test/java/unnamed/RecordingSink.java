/*
 * Collects CommandSink callbacks as named Call records in a Vector, in the order they arrive. A
 * test calls next with the queue under test; next pulls pending work into this sink with
 * dispatchTo and polls every 20 ms until a call other than onNickname is recorded. Each next
 * consumes only the call it returns.
 */
package unnamed;

import java.util.Vector;

/**
 * Test helper: a CommandSink that records the calls it gets, the way BaseForm gets them
 * from its CommandQueue (BaseForm.registerListener -> CommandQueue.dispatchTo).
 */
public class RecordingSink implements CommandSink {
   /** One call: its name, request id and arguments. */
   public static class Call {
      public final String name;
      public final int id;
      public final Object[] args;

      Call(String name, int id, Object[] args) {
         this.name = name;
         this.id = id;
         this.args = args;
      }

      public String toString() {
         StringBuffer sb = new StringBuffer(name).append('(').append(id);
         for (int i = 0; i < args.length; i++) {
            sb.append(", ").append(args[i]);
         }
         return sb.append(')').toString();
      }
   }

   /**
    * Raw Vector of Call; the callbacks and next both touch it, and unreturned calls, including
    * every onNickname, stay here.
    */
   private final Vector calls = new Vector();

   /** Dispatches the queue into this sink until a call other than onNickname arrives; fails after 15 s. */
   public Call next(CommandQueue queue) throws InterruptedException {
      // The deadline is checked between polls, so a failure comes after about 15 seconds plus one
      // poll.
      long end = System.currentTimeMillis() + 15000;
      while (System.currentTimeMillis() < end) {
         queue.dispatchTo(this);
         // Returns the earliest non-nickname call. With [onNickname, onRated], it returns onRated
         // and leaves onNickname at index 0, where every later scan skips it.
         for (int i = 0; i < calls.size(); i++) {
            Call call = (Call) calls.elementAt(i);
            if (!call.name.equals("onNickname")) {
               calls.removeElementAt(i);
               return call;
            }
         }
         Thread.sleep(20);
      }
      // The message lists the calls still held, which often shows nickname traffic that arrived
      // instead.
      throw new AssertionError("no answer from the network queue; calls: " + calls);
   }

   private void add(String name, int id, Object[] args) {
      calls.addElement(new Call(name, id, args));
   }

   /**
    * Primitive arguments are boxed so that every callback's arguments fit one Object array.
    */
   public void onScoreSubmitted(int id, int result, String text) { add("onScoreSubmitted", id, new Object[] { new Integer(result), text }); }
   public void onScoreRetried(int id, int result, String text) { add("onScoreRetried", id, new Object[] { new Integer(result), text }); }
   public void onScoreFailed(int id) { add("onScoreFailed", id, new Object[0]); }
   public void onTableLoaded(int id, TableReader reader, String text, int params) { add("onTableLoaded", id, new Object[] { reader, text, new Integer(params) }); }
   public void onTableFailed(int id) { add("onTableFailed", id, new Object[0]); }
   public void onNicknameFound(int id, String text) { add("onNicknameFound", id, new Object[] { text }); }
   public void onNicknameMissing(int id, int value) { add("onNicknameMissing", id, new Object[] { new Integer(value) }); }
   public void onRated(int id, int value) { add("onRated", id, new Object[] { new Integer(value) }); }
   public void onRateFailed(int id) { add("onRateFailed", id, new Object[0]); }
   public void onRecommendations(int id, String[] options) { add("onRecommendations", id, new Object[] { options }); }
   public void onRecommendFailed(int id) { add("onRecommendFailed", id, new Object[0]); }
   public void onRegistered(int id, String left, String right) { add("onRegistered", id, new Object[] { left, right }); }
   public void onRegisterFailed(int id, String text, int value) { add("onRegisterFailed", id, new Object[] { text, new Integer(value) }); }
   /**
    * This callback carries no request id, so it is recorded with -1.
    */
   public void onNickname(String text) { add("onNickname", -1, new Object[] { text }); }
}
