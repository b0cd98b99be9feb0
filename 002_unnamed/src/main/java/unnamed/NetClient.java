package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

// Requests of the operator community, one HTTP request each (see
// ConnectionFactory for the header). Every answer starts with an int result:
// > 0 (or >= 0 for a score) is success, -40 means "no such record" (no
// nickname yet, nickname taken), other negative values are failures; -1 is
// also returned when the server cannot be reached.
public final class NetClient {
    /** Result of a request that could not be sent or answered. */
    public static final int ERROR = -1;

    /**
     * Downloads rows [start, start + count) of a leaderboard. Returns the
     * answer positioned at the table (see TableReader) or null on failure.
     */
    public static DataInputStream fetchTable(int start, int count, String board) {
        HttpConnection connection = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            connection = ConnectionFactory.open();
            out = ConnectionFactory.openOutput(connection, 1);
            out.writeUTF("M7GetTable");
            out.writeUTF(board);
            out.writeInt(start);
            out.writeInt(count);
            in = ConnectionFactory.openInput(connection);
            if (in.readInt() > 0) {
                // the table is read after this connection is closed
                ByteArrayOutputStream table = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    table.write(buffer, 0, n);
                }
                return new DataInputStream(new ByteArrayInputStream(table.toByteArray()));
            }
        } catch (Exception ignored) {
        } finally {
            close(connection, out, in);
        }
        return null;
    }

    /**
     * Reads a field of the player's community record (e.g. "nickname")
     * into value.
     */
    public static int fetchField(String name, StringBuffer value) {
        HttpConnection connection = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        int result = ERROR;
        try {
            connection = ConnectionFactory.open();
            out = ConnectionFactory.openOutput(connection, 1);
            out.writeUTF("M7GetField");
            out.writeUTF(name);
            in = ConnectionFactory.openInput(connection);
            result = in.readInt();
            if (result > 0) {
                value.append(in.readUTF());
            }
        } catch (Exception ignored) {
            result = ERROR;
        } finally {
            close(connection, out, in);
        }
        return result;
    }

    /**
     * Submits a score to a leaderboard; the result is the player's position
     * on it and message the server's answer text.
     */
    public static int sendRequest(int score, String board, String detail, StringBuffer message) {
        HttpConnection connection = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        int result = ERROR;
        try {
            connection = ConnectionFactory.open();
            out = ConnectionFactory.openOutput(connection, 1);
            out.writeUTF("M7SubmitScore");
            out.writeInt(score);
            out.writeUTF(board);
            writeOptional(out, detail);
            in = ConnectionFactory.openInput(connection);
            result = in.readInt();
            message.append(in.readUTF());
        } catch (Exception ignored) {
            result = ERROR;
        } finally {
            close(connection, out, in);
        }
        return result;
    }

    /**
     * Registers the player under a nickname (with a PIN where the community
     * asks for one); message is the server's answer text.
     */
    public static int submitRating(String nickname, String pin, StringBuffer message) {
        HttpConnection connection = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        int result = ERROR;
        try {
            connection = ConnectionFactory.open();
            out = ConnectionFactory.openOutput(connection, 1);
            out.writeUTF("M7Register");
            out.writeUTF(nickname);
            writeOptional(out, pin);
            in = ConnectionFactory.openInput(connection);
            result = in.readInt();
            message.append(in.readUTF());
        } catch (Exception ignored) {
            result = ERROR;
        } finally {
            close(connection, out, in);
        }
        return result;
    }

    /**
     * Sends the player's rating of this game.
     */
    public static int fetchGameInfo(int rating, String comment) {
        HttpConnection connection = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        int result = ERROR;
        try {
            connection = ConnectionFactory.open();
            out = ConnectionFactory.openOutput(connection, 1);
            out.writeUTF("M7RateGame");
            out.writeInt(rating);
            writeOptional(out, comment);
            in = ConnectionFactory.openInput(connection);
            result = in.readInt();
        } catch (Exception ignored) {
            result = ERROR;
        } finally {
            close(connection, out, in);
        }
        return result;
    }

    private static void writeOptional(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static void close(HttpConnection connection, DataOutputStream out, DataInputStream in) {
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
}
