/*
 * Records result callbacks as they arrive and replays them later, in arrival order, to another
 * CommandSink. Each on-method packs its arguments into an Object[] whose slot 0 holds an opcode
 * from 0 to 13. dispatchTo unpacks each array by that opcode and calls the matching sink method.
 * The Vector is the only shared state: enqueue and the removal in dispatchTo both lock on it, so
 * producers on other threads can add commands while a consumer drains.
 */
package unnamed;

import java.util.Vector;

public final class CommandQueue
        implements CommandSink
{
    private Vector queue = new Vector();

    /**
     * Numbers are boxed because the Vector stores objects. The element order here must match the
     * casts in the same opcode's case in dispatchTo, or the replay fails with a
     * ClassCastException.
     */
    public final void onScoreSubmitted(int requestId, int position, String message) {
        enqueue(new Object[] { new Integer(0), new Integer(requestId), new Integer(position), message });
    }

    public final void onScoreRetried(int requestId, int position, String message) {
        enqueue(new Object[] { new Integer(1), new Integer(requestId), new Integer(position), message });
    }

    public final void onScoreFailed(int requestId) {
        enqueue(new Object[] { new Integer(2), new Integer(requestId) });
    }

    public final void onTableLoaded(int requestId, TableReader table, String board, int start) {
        enqueue(new Object[] { new Integer(3), new Integer(requestId), table, board, new Integer(start) });
    }

    public final void onTableFailed(int id) {
        enqueue(new Object[] { new Integer(4), new Integer(id) });
    }

    public final void onNicknameFound(int id, String nickname) {
        enqueue(new Object[] { new Integer(5), new Integer(id), nickname });
    }

    public final void onNicknameMissing(int id, int status) {
        enqueue(new Object[] { new Integer(6), new Integer(id), new Integer(status) });
    }

    public final void onRated(int id, int rating) {
        enqueue(new Object[] { new Integer(7), new Integer(id), new Integer(rating) });
    }

    public final void onRateFailed(int id) {
        enqueue(new Object[] { new Integer(8), new Integer(id) });
    }

    public final void onRecommendations(int id, String[] games) {
        enqueue(new Object[] { new Integer(9), new Integer(id), games });
    }

    public final void onRecommendFailed(int id) {
        enqueue(new Object[] { new Integer(10), new Integer(id) });
    }

    public final void onRegistered(int id, String nickname, String message) {
        enqueue(new Object[] { new Integer(11), new Integer(id), nickname, message });
    }

    public final void onRegisterFailed(int id, String message, int status) {
        enqueue(new Object[] { new Integer(12), new Integer(id), message, new Integer(status) });
    }

    public final void onNickname(String nickname) {
        enqueue(new Object[] { new Integer(13), nickname });
    }

    /**
     * Appends at the tail, and dispatchTo removes from the head, which gives first-in first-out
     * order.
     */
    private void enqueue(Object command) {
        synchronized (this.queue) {
            this.queue.addElement(command);
        }
    }

    /**
     * Drains the queue completely, including commands that the sink's own callbacks enqueue during
     * the drain. The sink is called outside the lock, so other threads are not blocked while it
     * runs.
     */
    public final void dispatchTo(CommandSink sink)
    {
        // op starts at -1, so the first pass only fetches; each later pass dispatches what the
        // previous pass fetched.
        int op = -1;
        Object[] command = null;
        do {
            // An opcode outside 0 to 13 matches no case and is silently dropped.
            switch (op) {
                case 0:
                    sink.onScoreSubmitted(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue(), (String)command[3]);

                    break;
                case 1:
                    sink.onScoreRetried(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue(), (String)command[3]);

                    break;
                case 2:
                    sink.onScoreFailed(((Integer)command[1]).intValue());

                    break;
                case 3:
                    sink.onTableLoaded(((Integer)command[1]).intValue(), (TableReader)command[2], (String)command[3], ((Integer)command[4]).intValue());

                    break;
                case 4:
                    sink.onTableFailed(((Integer)command[1]).intValue());

                    break;
                case 5:
                    sink.onNicknameFound(((Integer)command[1]).intValue(), (String)command[2]);

                    break;
                case 6:
                    sink.onNicknameMissing(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue());

                    break;
                case 7:
                    sink.onRated(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue());

                    break;
                case 8:
                    sink.onRateFailed(((Integer)command[1]).intValue());

                    break;
                case 9:
                    sink.onRecommendations(((Integer)command[1]).intValue(), (String[])command[2]);

                    break;
                case 10:
                    sink.onRecommendFailed(((Integer)command[1]).intValue());

                    break;
                case 11:
                    sink.onRegistered(((Integer)command[1]).intValue(), (String)command[2], (String)command[3]);

                    break;
                case 12:
                    sink.onRegisterFailed(((Integer)command[1]).intValue(), (String)command[2], ((Integer)command[3]).intValue());

                    break;
                case 13:
                    sink.onNickname((String)command[1]);

                    break;
            }

            // Checking for an element and removing the head under one lock keeps two consumers
            // from taking the same command.
            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    command = (Object[])this.queue.elementAt(0);
                    this.queue.removeElementAt(0);
                    op = ((Integer)command[0]).intValue();
                }
                else {
                    // An empty queue ends the drain; nothing waits for later commands.
                    op = -1;
                }
            }
        }
        while (op != -1);
    }
}
