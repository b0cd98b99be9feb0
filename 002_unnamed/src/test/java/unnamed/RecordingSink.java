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

   private final Vector calls = new Vector();

   /** Dispatches the queue into this sink until a call other than log arrives; fails after 15 s. */
   public Call next(CommandQueue queue) throws InterruptedException {
      long end = System.currentTimeMillis() + 15000;
      while (System.currentTimeMillis() < end) {
         queue.dispatchTo(this);
         for (int i = 0; i < calls.size(); i++) {
            Call call = (Call) calls.elementAt(i);
            if (!call.name.equals("log")) {
               calls.removeElementAt(i);
               return call;
            }
         }
         Thread.sleep(20);
      }
      throw new AssertionError("no answer from the network queue; calls: " + calls);
   }

   private void add(String name, int id, Object[] args) {
      calls.addElement(new Call(name, id, args));
   }

   public void drawText(int id, int result, String text) { add("drawText", id, new Object[] { new Integer(result), text }); }
   public void drawTextAt(int id, int result, String text) { add("drawTextAt", id, new Object[] { new Integer(result), text }); }
   public void flush(int id) { add("flush", id, new Object[0]); }
   public void spawn(int id, TableReader reader, String text, int params) { add("spawn", id, new Object[] { reader, text, new Integer(params) }); }
   public void remove(int id) { add("remove", id, new Object[0]); }
   public void setName(int id, String text) { add("setName", id, new Object[] { text }); }
   public void setValue(int id, int value) { add("setValue", id, new Object[] { new Integer(value) }); }
   public void addValue(int id, int value) { add("addValue", id, new Object[] { new Integer(value) }); }
   public void setFlag(int id) { add("setFlag", id, new Object[0]); }
   public void setOptions(int id, String[] options) { add("setOptions", id, new Object[] { options }); }
   public void toggle(int id) { add("toggle", id, new Object[0]); }
   public void setPair(int id, String left, String right) { add("setPair", id, new Object[] { left, right }); }
   public void setNamedValue(int id, String text, int value) { add("setNamedValue", id, new Object[] { text, new Integer(value) }); }
   public void log(String text) { add("log", -1, new Object[] { text }); }
}
