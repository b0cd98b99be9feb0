/*
 * Runs network requests one at a time, in the order they were queued, on one background thread
 * that the constructor starts. Each synchronized enqueue method appends one entry to four parallel
 * Vectors and wakes the worker. run then takes entry 0 under the lock, releases the lock, and
 * performs the NetClient call. The result goes to that request's CommandSink unless stop has been
 * called. The static fields are shared by every instance, so request ids and the nickname-sent
 * flag carry over when a queue is replaced.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// Worker that runs queued network requests on a single background thread and
// reports the results to a CommandSink. Request records are stored in
// parallel Vectors keyed by index.
public final class NetworkQueue implements Runnable {
    // Sentinel Integer objects used as request type tags. Their identity
    // doubles as the request opcode; never allocate copies.
    private static final Integer TYPE_LOGIN = new Integer(-1);
    /**
     * By use, the tags select different work: LOGIN loads a table, DOWNLOAD looks up a nickname,
     * GAME_INFO sends a rating, RECOMMEND fetches recommendations, RATE registers, NICKNAME_ERROR
     * submits a score and SIMPLE_ERROR retries one.
     */
    private static final Integer TYPE_DOWNLOAD = new Integer(-2);
    private static final Integer TYPE_GAME_INFO = new Integer(-4);
    private static final Integer TYPE_RECOMMEND = new Integer(-5);
    private static final Integer TYPE_RATE = new Integer(-6);
    private static final Integer TYPE_NICKNAME_ERROR = new Integer(-7);
    private static final Integer TYPE_SIMPLE_ERROR = new Integer(-8);
    /**
     * Once set by any instance, later queues skip the extra nickname fetch made before each
     * request. It is set by a successful nickname lookup or by sendNicknameOnce.
     */
    private static boolean nicknameSent = false;
    /**
     * Ids are pre-incremented, so the first request gets 1. Numbering continues across all queues.
     */
    private static int lastRequestId = 0;

    /**
     * One request occupies the same index in all four Vectors. Every enqueue appends to each of
     * them, and run removes index 0 from each while holding the same lock, which keeps them
     * aligned.
     */
    private Vector requestTypes  = new Vector();
    private Vector listeners     = new Vector();
    private Vector payloads      = new Vector();
    private Vector requestIds    = new Vector();

    /**
     * The worker reads this flag outside the lock, both while a request is in progress and before
     * it delivers a callback.
     */
    private volatile boolean stopped = false;

    /**
     * Starts a worker thread that drains queued requests.
     */
    public NetworkQueue() {
        // Each instance owns one thread, which ends only after stop.
        new Thread(this).start();
    }

    /**
     * Queues a score submission whose result is delivered through onScoreSubmitted or onScoreFailed
     * and returns its request identifier.
     */
    public synchronized int enqueueScore(int score, String board, String detail, CommandSink listener) {
        this.requestTypes.addElement(TYPE_NICKNAME_ERROR);
        this.listeners.addElement(listener);
        // Builds "score|board" and appends "|detail" when given. For example, score 120, a null
        // board and detail "x" give "120||x". run splits at the first two pipes, so the detail may
        // itself contain pipes.
        String payload = new StringBuffer().append(String.valueOf(score)).append("|").append(board == null ? "" : board).toString();
        if (detail != null) {
            payload = new StringBuffer().append(payload).append("|").append(detail).toString();
        }

        this.payloads.addElement(payload);
        this.requestIds.addElement(new Integer(++lastRequestId));
        // Wakes the worker if it is waiting on this monitor.
        this.notify();
        return lastRequestId;
    }

    /**
     * Queues a score submission whose successful result is delivered through
     * onScoreRetried and returns its request identifier.
     */
    public synchronized int enqueueScoreRetry(int score, String board, CommandSink listener) {
        this.requestTypes.addElement(TYPE_SIMPLE_ERROR);
        this.listeners.addElement(listener);
        // No detail is added; run's pipe2 == -1 branch takes the rest as the board.
        String payload = new StringBuffer().append(String.valueOf(score)).append("|").append(board == null ? "" : board).toString();
        this.payloads.addElement(payload);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
        return lastRequestId;
    }

    /**
     * Queues a table download.
     */
    public synchronized void enqueueTable(String board, int start, CommandSink listener) {
        this.requestTypes.addElement(TYPE_LOGIN);
        this.listeners.addElement(listener);
        // Encodes "board|start", for example "weekly|20", which run splits at the first pipe.
        this.payloads.addElement(new StringBuffer().append(board == null ? "" : board).append("|").append(String.valueOf(start)).toString());
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Queues a nickname lookup.
     */
    public synchronized void enqueueNicknameLookup(CommandSink listener) {
        this.requestTypes.addElement(TYPE_DOWNLOAD);
        this.listeners.addElement(listener);
        // Payload-free request types never read their payload in run.
        this.payloads.addElement(null);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Queues a registration under a nickname with an optional PIN.
     */
    public synchronized void enqueueRegister(String nickname, String pin, CommandSink listener) {
        this.requestTypes.addElement(TYPE_RATE);
        this.listeners.addElement(listener);
        String payload = nickname;
        if (pin != null) {
            // For example, "ace|1234". run splits at the last pipe into the nickname "ace" and the
            // PIN "1234".
            payload = new StringBuffer().append(payload).append("|").append(pin).toString();
        }

        this.payloads.addElement(payload);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Queues the player's rating of the game with an optional comment.
     */
    public synchronized void enqueueRateGame(int rating, String comment, CommandSink listener) {
        this.requestTypes.addElement(TYPE_GAME_INFO);
        this.listeners.addElement(listener);
        String payload = Integer.toString(rating);
        if (comment != null) {
            // run splits at the first pipe, so a comment containing pipes survives whole.
            payload = new StringBuffer().append(payload).append("|").append(comment).toString();
        }

        this.payloads.addElement(payload);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Queues a "recommend" request (returns a payload of recommended items).
     */
    public synchronized void enqueueRecommend(CommandSink listener) {
        this.requestTypes.addElement(TYPE_RECOMMEND);
        this.listeners.addElement(listener);
        this.payloads.addElement(null);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Signals the worker thread to finish and wakes it up if idle.
     */
    public final void stop() {
        // The flag is set before locking so that a worker busy with a network call sees it and
        // drops its callback. notify must be called while holding the monitor.
        this.stopped = true;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Worker thread body: pulls requests off the queue and dispatches
     * them based on their type tag, forwarding each result to the
     * registered CommandSink.
     */
    public final void run() {
        while (true) {
            // Checked before taking the next entry, so requests still queued at stop are dropped
            // and never reported.
            if (this.stopped) {
                return;
            }

            Integer requestType;
            CommandSink listener;
            String payload;
            int requestId;
            synchronized (this) {
                while (true) {
                    // Loops until an entry exists. An interrupt or spurious wake simply waits
                    // again, and stop ends the thread from inside the wait.
                    if (this.requestTypes.size() != 0) {
                        requestType = (Integer) this.requestTypes.elementAt(0);
                        listener = (CommandSink) this.listeners.elementAt(0);
                        payload = (String) this.payloads.elementAt(0);
                        requestId = (Integer) this.requestIds.elementAt(0);
                        // Entries are removed while the lock is held, but the network work below
                        // runs after it is released, so enqueue calls do not block during a
                        // request.
                        this.requestTypes.removeElementAt(0);
                        this.listeners.removeElementAt(0);
                        this.payloads.removeElementAt(0);
                        this.requestIds.removeElementAt(0);
                        break;
                    }

                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }

                    if (this.stopped) {
                        return;
                    }
                }
            }

            // Comparing by reference works because only these static tag objects are ever queued.
            if (requestType == TYPE_LOGIN) {
                sendNicknameOnce(listener);
                int sep = payload.indexOf("|");
                String board = payload.substring(0, sep);
                int start = Integer.parseInt(payload.substring(sep + 1));
                DataInputStream in;
                // Success needs both a stream and a read result above -1. continue skips the
                // failure callback, and a stop suppresses both callbacks.
                if ((in = NetClient.fetchTable(start, 10, board)) != null) {
                    TableReader reg = new TableReader();
                    if (reg.read(in) > -1 && !this.stopped) {
                        listener.onTableLoaded(requestId, reg, board, start);
                        continue;
                    }
                }
                if (!this.stopped) {
                    listener.onTableFailed(requestId);
                }
            } else if (requestType == TYPE_DOWNLOAD) {
                StringBuffer nickname = new StringBuffer();
                // A positive result means the nickname was found. Any other result is passed on as
                // the status, which BaseForm checks for -40.
                int result = NetClient.fetchField("nickname", nickname);
                if (!this.stopped) {
                    if (result > 0) {
                        listener.onNicknameFound(requestId, nickname.toString());
                        nicknameSent = true;
                    } else {
                        listener.onNicknameMissing(requestId, result);
                    }
                }
            } else if (requestType == TYPE_RECOMMEND) {
                sendNicknameOnce(listener);
                // null means failure. An empty array is still delivered to onRecommendations.
                String[] items = fetchRecommendedGames();
                if (!this.stopped) {
                    if (items != null) {
                        listener.onRecommendations(requestId, items);
                    } else {
                        listener.onRecommendFailed(requestId);
                    }
                }
            } else if (requestType == TYPE_NICKNAME_ERROR) {
                sendNicknameOnce(listener);
                StringBuffer responseLine = new StringBuffer();
                int pipe1 = payload.indexOf("|");
                int pipe2 = payload.indexOf("|", pipe1 + 1);
                int score = Integer.parseInt(payload.substring(0, pipe1));
                String board;
                String detail = null;
                if (pipe2 != -1) {
                    board = payload.substring(pipe1 + 1, pipe2);
                    detail = payload.substring(pipe2 + 1);
                } else {
                    board = payload.substring(pipe1 + 1);
                }
                int result = NetClient.submitScore(score, board, detail, responseLine);
                if (!this.stopped) {
                    // Zero counts as success here, unlike the nickname, registration and rating
                    // branches, which need a positive result.
                    if (result >= 0) {
                        listener.onScoreSubmitted(requestId, result, responseLine.toString());
                    } else {
                        listener.onScoreFailed(requestId);
                    }
                }
            } else if (requestType == TYPE_SIMPLE_ERROR) {
                sendNicknameOnce(listener);
                StringBuffer responseLine = new StringBuffer();
                int pipe1 = payload.indexOf("|");
                int pipe2 = payload.indexOf("|", pipe1 + 1);
                int score = Integer.parseInt(payload.substring(0, pipe1));
                String board;
                String detail = null;
                if (pipe2 != -1) {
                    board = payload.substring(pipe1 + 1, pipe2);
                    detail = payload.substring(pipe2 + 1);
                } else {
                    board = payload.substring(pipe1 + 1);
                }

                int result = NetClient.submitScore(score, board, detail, responseLine);
                // A failed retry produces no callback at all.
                if (!this.stopped && result >= 0) {
                    listener.onScoreRetried(requestId, result, responseLine.toString());
                }
            } else if (requestType == TYPE_RATE) {
                // Registration is the only queued request, apart from the nickname lookup, that
                // does not fetch the nickname first.
                int sep = payload.lastIndexOf('|');
                String nickname = payload;
                String pin = null;
                if (sep >= 0) {
                    nickname = payload.substring(0, sep);
                    pin = payload.substring(sep + 1);
                }

                StringBuffer responseLine = new StringBuffer();
                int result = NetClient.register(nickname, pin, responseLine);
                if (!this.stopped) {
                    String text = responseLine.toString();
                    // On failure the NetClient result is passed on as the status, together with
                    // the response text.
                    if (result > 0) {
                        listener.onRegistered(requestId, nickname, text);
                    } else {
                        listener.onRegisterFailed(requestId, text, result);
                    }
                }
            } else if (requestType == TYPE_GAME_INFO) {
                sendNicknameOnce(listener);
                int sep = payload.indexOf("|");
                String comment = null;
                int rating;
                if (sep != -1) {
                    rating = Integer.parseInt(payload.substring(0, sep));
                    comment = payload.substring(sep + 1);
                } else {
                    rating = Integer.parseInt(payload);
                }

                int result = NetClient.rateGame(rating, comment);
                if (!this.stopped) {
                    if (result > 0) {
                        listener.onRated(requestId, rating);
                    } else {
                        listener.onRateFailed(requestId);
                    }
                }
            }
        }
    }

    /**
     * Fetches the recommended-game list from the server; null on failure.
     */
    private static String[] fetchRecommendedGames() {
        HttpConnection connection = null;
        DataInputStream in    = null;
        DataOutputStream out  = null;
        String[] recommendation = null;

        try {
            // Writes the command string and reads an int status. A positive status is followed by
            // a count and that many UTF strings. A status of zero or less, or any exception,
            // yields null; a count of 0 yields an empty array.
            connection = ConnectionFactory.open();
            out = ConnectionFactory.openOutput(connection, 1);
            out.writeUTF("M7RecommendGame");
            in = ConnectionFactory.openInput(connection);
            int result = in.readInt();
            if (result > 0) {
                int count = in.readInt();
                recommendation = new String[count];

                for (int i = 0; i < count; i++) {
                    recommendation[i] = in.readUTF();
                }
            }
        } catch (Exception ignored) {
            recommendation = null;
        } finally {
            // Output, input and connection are each closed separately, so a failure to close one
            // does not skip the others.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
            }
        }

        return recommendation;
    }

    /**
     * Lazily fetches the nickname the first time it is needed and
     * passes it to the listener.
     */
    private void sendNicknameOnce(CommandSink listener) {
        // If the fetch fails or the queue is stopped, the flag stays false and the next request
        // tries again. The fetch blocks the worker before the main request runs.
        if (!nicknameSent) {
            StringBuffer nickname = new StringBuffer();
            int result = NetClient.fetchField("nickname", nickname);
            if (!this.stopped
                 && result > 0) {
                listener.onNickname(nickname.toString());
                nicknameSent = true;
                return;
            }
        }
    }
}
