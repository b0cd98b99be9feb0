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
    private static final Integer TYPE_DOWNLOAD = new Integer(-2);
    static {
        new Integer(-3);
    }
    private static final Integer TYPE_GAME_INFO = new Integer(-4);
    private static final Integer TYPE_RECOMMEND = new Integer(-5);
    private static final Integer TYPE_RATE = new Integer(-6);
    private static final Integer TYPE_NICKNAME_ERROR = new Integer(-7);
    private static final Integer TYPE_SIMPLE_ERROR = new Integer(-8);
    private static boolean nicknameSent = false;
    private static int lastRequestId = 0;

    private Vector requestTypes  = new Vector();
    private Vector listeners     = new Vector();
    private Vector payloads      = new Vector();
    private Vector requestIds    = new Vector();

    private volatile boolean stopped = false;

    /**
     * Starts a worker thread that drains queued requests.
     */
    public NetworkQueue() {
        Thread workerThread;
        (workerThread = new Thread(this)).start();
    }

    /**
     * Queues a request whose result is delivered through drawText or flush
     * and returns its request identifier.
     */
    public synchronized int enqueueDownload(int domainId, String customerId, String offset, CommandSink listener) {
        this.requestTypes.addElement(TYPE_NICKNAME_ERROR);
        this.listeners.addElement(listener);
        String customerId2 = customerId == null ? "" : customerId;
        String payload = new StringBuffer().append(String.valueOf(domainId)).append("|").append(customerId2).toString();
        if (offset != null) {
            payload = new StringBuffer().append(payload).append("|").append(offset).toString();
        }

        this.payloads.addElement(payload);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
        return lastRequestId;
    }

    /**
     * Queues a request whose successful result is delivered through
     * drawTextAt and returns its request identifier.
     */
    public synchronized int enqueueSimple(int domainId, String customerId, CommandSink listener) {
        this.requestTypes.addElement(TYPE_SIMPLE_ERROR);
        this.listeners.addElement(listener);
        String customerId2 = customerId == null ? "" : customerId;
        String payload = new StringBuffer().append(String.valueOf(domainId)).append("|").append(customerId2).toString();
        this.payloads.addElement(payload);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
        return lastRequestId;
    }

    /**
     * Queues a table download.
     */
    public synchronized void enqueueRating(String customerId, int domainId, CommandSink listener) {
        this.requestTypes.addElement(TYPE_LOGIN);
        this.listeners.addElement(listener);
        String customerId2 = customerId == null ? "" : customerId;
        this.payloads.addElement(new StringBuffer().append(customerId2).append("|").append(String.valueOf(domainId)).toString());
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Queues a nickname lookup.
     */
    public synchronized void enqueueLogin(CommandSink listener) {
        this.requestTypes.addElement(TYPE_DOWNLOAD);
        this.listeners.addElement(listener);
        this.payloads.addElement(null);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Queues a request that submits a name and an optional detail.
     */
    public synchronized void enqueueStatus(String eventName, String eventDetail, CommandSink listener) {
        this.requestTypes.addElement(TYPE_RATE);
        this.listeners.addElement(listener);
        String payload = eventName;
        if (eventDetail != null) {
            payload = new StringBuffer().append(payload).append("|").append(eventDetail).toString();
        }

        this.payloads.addElement(payload);
        this.requestIds.addElement(new Integer(++lastRequestId));
        this.notify();
    }

    /**
     * Queues a game info request.
     */
    public synchronized void enqueueInfo(int domainId, String detail, CommandSink listener) {
        this.requestTypes.addElement(TYPE_GAME_INFO);
        this.listeners.addElement(listener);
        String detail2 = Integer.toString(domainId);
        if (detail != null) {
            detail2 = new StringBuffer().append(detail2).append("|").append(detail).toString();
        }

        this.payloads.addElement(detail2);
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
            if (this.stopped) {
                this.stopped = this.stopped;
                return;
            }

            Integer requestType;
            CommandSink listener;
            String payload;
            int requestId;
            synchronized (this) {
                while (true) {
                    if (this.requestTypes.size() != 0) {
                        requestType = (Integer) (Integer) this.requestTypes.elementAt(0);
                        listener = (CommandSink) this.listeners.elementAt(0);
                        payload = (String) (String) this.payloads.elementAt(0);
                        requestId = (Integer) this.requestIds.elementAt(0);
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

            if (requestType == TYPE_LOGIN) {
                sendNicknameOnce(listener);
                int sep = payload.indexOf("|");
                String customerId = payload.substring(0, sep);
                int domainId = Integer.parseInt(payload.substring(sep + 1));
                DataInputStream in;
                if ((in = NetClient.fetchTable(domainId, 10, customerId)) != null) {
                    TableReader reg = new TableReader();
                    if (reg.read(in) > -1 && !this.stopped) {
                        listener.spawn(requestId, reg, customerId, domainId);
                        continue;
                    }
                }
                if (!this.stopped) {
                    listener.remove(requestId);
                }
            } else if (requestType == TYPE_DOWNLOAD) {
                StringBuffer nickname = new StringBuffer();
                int result = NetClient.fetchField("nickname", nickname);
                if (!this.stopped) {
                    if (result > 0) {
                        listener.setName(requestId, nickname.toString());
                        nicknameSent = true;
                    } else {
                        listener.setValue(requestId, result);
                    }
                }
            } else if (requestType == TYPE_RECOMMEND) {
                sendNicknameOnce(listener);
                String[] items = fetchRecommendedGames();
                if (!this.stopped) {
                    if (items != null) {
                        listener.setOptions(requestId, items);
                    } else {
                        listener.toggle(requestId);
                    }
                }
            } else if (requestType == TYPE_NICKNAME_ERROR) {
                sendNicknameOnce(listener);
                StringBuffer responseLine = new StringBuffer();
                int pipe1 = payload.indexOf("|");
                int pipe2 = payload.indexOf("|", pipe1 + 1);
                int domainId = Integer.parseInt(payload.substring(0, pipe1));
                String customerId;
                String offset = null;
                if (pipe2 != -1) {
                    customerId = payload.substring(pipe1 + 1, pipe2);
                    offset = payload.substring(pipe2 + 1);
                } else {
                    customerId = payload.substring(pipe1 + 1);
                }
                int result = NetClient.sendRequest(domainId, customerId, offset, responseLine);
                if (!this.stopped) {
                    if (result >= 0) {
                        listener.drawText(requestId, result, responseLine.toString());
                    } else {
                        listener.flush(requestId);
                    }
                }
            } else if (requestType == TYPE_SIMPLE_ERROR) {
                sendNicknameOnce(listener);
                StringBuffer responseLine = new StringBuffer();
                int pipe1 = payload.indexOf("|");
                int pipe2 = payload.indexOf("|", pipe1 + 1);
                int domainId = Integer.parseInt(payload.substring(0, pipe1));
                String customerId;
                String offset = null;
                if (pipe2 != -1) {
                    customerId = payload.substring(pipe1 + 1, pipe2);
                    offset = payload.substring(pipe2 + 1);
                } else {
                    customerId = payload.substring(pipe1 + 1);
                }

                int result = NetClient.sendRequest(domainId, customerId, offset, responseLine);
                if (!this.stopped && result >= 0) {
                    listener.drawTextAt(requestId, result, responseLine.toString());
                }
            } else if (requestType == TYPE_RATE) {
                int sep = payload.lastIndexOf(124);
                String customerId = payload;
                String remainder = null;
                if (sep >= 0) {
                    customerId = payload.substring(0, sep);
                    remainder = payload.substring(sep + 1);
                }

                StringBuffer responseLine = new StringBuffer();
                int result = NetClient.submitRating(customerId, remainder, responseLine);
                if (!this.stopped) {
                    String text = responseLine.toString();
                    if (result > 0) {
                        listener.setPair(requestId, customerId, text);
                    } else {
                        listener.setNamedValue(requestId, text, result);
                    }
                }
            } else if (requestType == TYPE_GAME_INFO) {
                sendNicknameOnce(listener);
                int sep = payload.indexOf("|");
                String remainder = null;
                int domainId;
                if (sep != -1) {
                    domainId = Integer.parseInt(payload.substring(0, sep));
                    remainder = payload.substring(sep + 1);
                } else {
                    domainId = Integer.parseInt(payload);
                }

                int result = NetClient.fetchGameInfo(domainId, remainder);
                if (!this.stopped) {
                    if (result > 0) {
                        listener.addValue(requestId, domainId);
                    } else {
                        listener.setFlag(requestId);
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
            connection = ConnectionFactory.open();
            out = ConnectionFactory.openOutput(connection, 1);
            out.writeUTF("M7RecommendGame");
            in = ConnectionFactory.openInput(connection);
            int result = in.readInt();
            if (result > 0) {
                String[] names;
                recommendation = names = new String[result = in.readInt()];

                for (int i = 0; i < result; i++) {
                    names[i] = in.readUTF();
                }
            }
        } catch (Exception ignored) {
            recommendation = null;
        } finally {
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
        if (!nicknameSent) {
            StringBuffer nickname = new StringBuffer();
            int result = NetClient.fetchField("nickname", nickname);
            if (!this.stopped
                 && result > 0) {
                listener.log(nickname.toString());
                nicknameSent = true;
                return;
            }
        }
    }
}
