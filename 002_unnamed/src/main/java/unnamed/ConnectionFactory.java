package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

// Connection side of the operator community: remembers the MIDlet and the
// language it serves, and opens the HTTP requests to the community server.
// The server address is the JAD attribute COMMUNITY-URL, the player's line
// the JAD attribute COMMUNITY-SUBSCRIBER.
//
// A request is one POST whose body starts with the header written by
// openOutput: int protocol version, UTF MIDlet-Name, UTF subscriber,
// UTF language code; then the caller writes the UTF request name and its
// arguments. The answer body starts with an int result code.
public final class ConnectionFactory {
    /**
     * Static state: setUp must run before open or openOutput, or these calls throw
     * NullPointerException.
     */
    private static MIDlet midlet;
    private static String language;

    /**
     * Sets the MIDlet the community serves, with no language code.
     */
    public static void setUp(MIDlet midlet) {
        setUp(midlet, "");
    }

    /**
     * Sets the MIDlet the community serves and the language its messages
     * are asked in.
     */
    public static void setUp(MIDlet midlet, String language) {
        ConnectionFactory.midlet = midlet;
        ConnectionFactory.language = language;
    }

    /**
     * Opens a connection to the community server.
     */
    public static HttpConnection open() throws IOException {
        // Read-write because each request writes a body and then reads the answer.
        return (HttpConnection) Connector.open(midlet.getAppProperty("COMMUNITY-URL"), Connector.READ_WRITE);
    }

    /**
     * Starts the request body and writes its header.
     */
    public static DataOutputStream openOutput(HttpConnection connection, int version) throws IOException {
        // Method and headers must be set before the output stream opens; MIDP rejects them once
        // the connection is no longer in setup state.
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        DataOutputStream out = connection.openDataOutputStream();
        // The server reads the header in exactly this order: version, MIDlet-Name, subscriber,
        // language.
        out.writeInt(version);
        out.writeUTF(midlet.getAppProperty("MIDlet-Name"));
        out.writeUTF(midlet.getAppProperty("COMMUNITY-SUBSCRIBER"));
        out.writeUTF(language);
        return out;
    }

    /**
     * Sends the request and opens the answer body.
     */
    public static DataInputStream openInput(HttpConnection connection) throws IOException {
        // Asking for the response code sends the request; any status but 200 becomes an
        // IOException, whose message may be null.
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException(connection.getResponseMessage());
        }
        return connection.openDataInputStream();
    }
}
