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
        // Any failure, including an answer too short for its leading int, ends in the null below.
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF("M7GetTable");
            out.writeUTF(board);
            out.writeInt(start);
            out.writeInt(count);
            DataInputStream in = post(body);
            // Only a positive result counts here, so zero is a failure too; the stream is returned
            // just past that int, so the caller reads the table rows next.
            if (in.readInt() > 0) {
                return in;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads a field of the player's community record (e.g. "nickname")
     * into value.
     */
    public static int fetchField(String name, StringBuffer value) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF("M7GetField");
            out.writeUTF(name);
            DataInputStream in = post(body);
            int result = in.readInt();
            if (result > 0) {
                // The text follows only a positive result; on -40 or any failure value is left as
                // passed in.
                value.append(in.readUTF());
            }
            return result;
        } catch (Exception ignored) {
            return ERROR;
        }
    }

    /**
     * Submits a score to a leaderboard; the result is the player's position
     * on it and message the server's answer text.
     */
    public static int submitScore(int score, String board, String detail, StringBuffer message) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF("M7SubmitScore");
            out.writeInt(score);
            out.writeUTF(board);
            writeOptional(out, detail);
            // readMessage reads a text after the result whatever its sign, so the server must send
            // one on failure too; without it the read throws and the caller gets ERROR.
            return readMessage(post(body), message);
        } catch (Exception ignored) {
            return ERROR;
        }
    }

    /**
     * Registers the player under a nickname (with a PIN where the community
     * asks for one); message is the server's answer text.
     */
    public static int register(String nickname, String pin, StringBuffer message) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF("M7Register");
            out.writeUTF(nickname);
            writeOptional(out, pin);
            return readMessage(post(body), message);
        } catch (Exception ignored) {
            return ERROR;
        }
    }

    /**
     * Sends the player's rating of this game.
     */
    public static int rateGame(int rating, String comment) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF("M7RateGame");
            out.writeInt(rating);
            writeOptional(out, comment);
            return post(body).readInt();
        } catch (Exception ignored) {
            return ERROR;
        }
    }

    /**
     * A boolean comes before the text so the server can tell null from an empty string; null sends
     * only the false flag.
     */
    private static void writeOptional(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static int readMessage(DataInputStream in, StringBuffer message) throws IOException {
        int result = in.readInt();
        message.append(in.readUTF());
        return result;
    }

    /**
     * Sends a request body after the header and returns the whole answer,
     * read before the connection is closed.
     */
    private static DataInputStream post(ByteArrayOutputStream body) throws IOException {
        HttpConnection connection = ConnectionFactory.open();
        try {
            // The header goes out first (see ConnectionFactory), then this request body.
            DataOutputStream out = ConnectionFactory.openOutput(connection, 1);
            body.writeTo(out);
            out.close();
            DataInputStream in = ConnectionFactory.openInput(connection);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            // The whole answer is buffered, so the connection can be closed before the caller
            // parses it.
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
        } finally {
            // Closed on every path; an exception still reaches the caller's catch, which turns it
            // into ERROR or null.
            connection.close();
        }
    }
}
