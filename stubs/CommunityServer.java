/*
 * STAND-IN community server for local runs and tests of 002_unnamed's online layer.
 * It is NOT the operator's community service (that cannot be had); it only speaks the
 * protocol the game's client (unnamed.ConnectionFactory / NetClient / NetworkQueue) uses,
 * keeping everything in memory: registered nicknames, leaderboards, ratings.
 *
 * Run:  java stubs/CommunityServer.java [port]     (default 8642, 0 = any free port)
 * It listens on 127.0.0.1 only and prints "listening on http://127.0.0.1:PORT/community".
 *
 * Protocol: one POST per request to /community.
 *   Request body (DataOutput, big-endian, UTF = modified UTF-8 with u16 length):
 *     int version (1), UTF game (MIDlet-Name), UTF subscriber (COMMUNITY-SUBSCRIBER),
 *     UTF language, UTF request name, then the request's arguments.
 *   Answer body: int result, then the request's answer.
 *     M7GetField      UTF field                      -> result 1, UTF value | -40 (no record)
 *     M7Register      UTF nickname, opt pin           -> result 1 (registered), 2 (signed in with PIN),
 *                                                        -40 taken, -41 bad nickname, -42 wrong PIN; UTF message
 *     M7SubmitScore   int score, UTF board, opt detail -> result = position (>= 1) | -40 not registered; UTF message
 *     M7GetTable      UTF board, int start, int count -> result 1, UTF board, int total, int ownPosition (0 = none),
 *                                                        int start, int n, n x (int position, UTF nickname,
 *                                                        int score, UTF detail)
 *     M7RateGame      int rating, opt comment         -> result 1 | -1 (rating not 1..10)
 *     M7RecommendGame                                 -> result 1, int n, n x UTF game name
 *   "opt" = boolean present, then UTF if present. A malformed request gets HTTP 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityServer {
    /** The games this stand-in recommends (the asking game is left out). */
    static final String[] CATALOGUE = { "Shooter", "Desert Tanks", "City Builder", "Pocket Golf", "Sky Patrol" };

    static class Account {
        String nickname;
        String pin;
        Account(String nickname, String pin) { this.nickname = nickname; this.pin = pin; }
    }

    static class Entry {
        Account account;
        int score;
        String detail;
        long order;
    }

    /** subscriber line -> account */
    final Map<String, Account> lines = new HashMap<>();
    /** lower-case nickname -> account */
    final Map<String, Account> nicknames = new HashMap<>();
    /** game + "|" + board -> entries (one per account, its best score) */
    final Map<String, List<Entry>> boards = new HashMap<>();
    /** game -> (subscriber -> rating) */
    final Map<String, Map<String, Integer>> ratings = new HashMap<>();
    long submissions;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CommunityServer community = new CommunityServer();
        server.createContext("/community", community::handle);
        server.start();
        System.out.println("CommunityServer (stand-in) listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/community");
        System.out.flush();
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IOException("POST only");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int version = in.readInt();
            if (version != 1) {
                throw new IOException("protocol version " + version);
            }
            String game = in.readUTF();
            String subscriber = in.readUTF();
            String language = in.readUTF();
            String request = in.readUTF();
            String log;
            synchronized (this) {
                log = answer(game, subscriber, request, in, out);
            }
            System.out.println("[" + game + "/" + subscriber + "/" + language + "] " + request + " " + log);
            answer = bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            System.out.println("bad request: " + e);
            status = 400;
            answer = new byte[0];
        }
        System.out.flush();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(answer);
        }
    }

    String answer(String game, String subscriber, String request, DataInputStream in, DataOutputStream out)
            throws IOException {
        Account account = lines.get(subscriber);
        switch (request) {
            case "M7GetField": {
                String field = in.readUTF();
                if (field.equals("nickname") && account != null) {
                    out.writeInt(1);
                    out.writeUTF(account.nickname);
                    return field + " -> " + account.nickname;
                }
                out.writeInt(-40);
                return field + " -> none";
            }
            case "M7Register": {
                String nickname = in.readUTF().trim();
                String pin = readOptional(in);
                Account owner = nicknames.get(nickname.toLowerCase());
                int result;
                String message;
                if (nickname.length() == 0 || nickname.length() > 16 || nickname.indexOf('|') >= 0) {
                    result = -41;
                    message = "A nickname has 1 to 16 characters.";
                } else if (owner != null && owner != account) {
                    if (pin != null && pin.equals(owner.pin)) {
                        lines.put(subscriber, owner);
                        result = 2;
                        message = "Welcome back, " + owner.nickname + "!";
                    } else if (pin != null && owner.pin != null) {
                        result = -42;
                        message = "Wrong PIN for " + owner.nickname + ".";
                    } else {
                        result = -40;
                        message = "The nickname " + owner.nickname + " is taken.";
                    }
                } else {
                    if (account == null) {
                        account = new Account(nickname, pin);
                        lines.put(subscriber, account);
                    } else {
                        nicknames.remove(account.nickname.toLowerCase());
                        account.nickname = nickname;
                        if (pin != null) {
                            account.pin = pin;
                        }
                    }
                    nicknames.put(nickname.toLowerCase(), account);
                    result = 1;
                    message = "You are registered as " + nickname + ".";
                }
                out.writeInt(result);
                out.writeUTF(message);
                return nickname + " -> " + result + " " + message;
            }
            case "M7SubmitScore": {
                int score = in.readInt();
                String board = in.readUTF();
                String detail = readOptional(in);
                if (account == null) {
                    out.writeInt(-40);
                    out.writeUTF("Register a nickname first.");
                    return score + " -> not registered";
                }
                List<Entry> entries = boards.computeIfAbsent(game + "|" + board, k -> new ArrayList<>());
                Entry entry = find(entries, account);
                String message;
                if (entry == null || score > entry.score) {
                    if (entry == null) {
                        entry = new Entry();
                        entry.account = account;
                        entries.add(entry);
                    }
                    entry.score = score;
                    entry.detail = detail == null ? "" : detail;
                    entry.order = ++submissions;
                    sort(entries);
                    message = "Your score " + score + " was sent. You are number " + (entries.indexOf(entry) + 1) + ".";
                } else {
                    message = "Your best score " + entry.score + " stays. You are number " + (entries.indexOf(entry) + 1) + ".";
                }
                int position = entries.indexOf(entry) + 1;
                out.writeInt(position);
                out.writeUTF(message);
                return score + " -> " + position + " " + message;
            }
            case "M7GetTable": {
                String board = in.readUTF();
                int start = in.readInt();
                int count = in.readInt();
                List<Entry> entries = boards.getOrDefault(game + "|" + board, new ArrayList<>());
                Entry own = account == null ? null : find(entries, account);
                int from = Math.max(0, Math.min(start, entries.size()));
                int to = Math.min(entries.size(), from + Math.max(0, count));
                out.writeInt(1);
                out.writeUTF(board);
                out.writeInt(entries.size());
                out.writeInt(own == null ? 0 : entries.indexOf(own) + 1);
                out.writeInt(from);
                out.writeInt(to - from);
                for (int i = from; i < to; i++) {
                    Entry e = entries.get(i);
                    out.writeInt(i + 1);
                    out.writeUTF(e.account.nickname);
                    out.writeInt(e.score);
                    out.writeUTF(e.detail);
                }
                return "'" + board + "' " + from + ".." + to + " of " + entries.size();
            }
            case "M7RateGame": {
                int rating = in.readInt();
                String comment = readOptional(in);
                if (rating < 1 || rating > 10) {
                    out.writeInt(-1);
                    return rating + " -> refused";
                }
                Map<String, Integer> votes = ratings.computeIfAbsent(game, k -> new HashMap<>());
                votes.put(subscriber, rating);
                int sum = 0;
                for (int v : votes.values()) {
                    sum += v;
                }
                out.writeInt(1);
                return rating + (comment == null ? "" : " '" + comment + "'") + " -> recorded, "
                        + votes.size() + " ratings, average " + ((float) sum / votes.size());
            }
            case "M7RecommendGame": {
                List<String> games = new ArrayList<>();
                for (String name : CATALOGUE) {
                    if (!name.equalsIgnoreCase(game)) {
                        games.add(name);
                    }
                }
                out.writeInt(1);
                out.writeInt(games.size());
                for (String name : games) {
                    out.writeUTF(name);
                }
                return "-> " + games;
            }
            default:
                throw new IOException("unknown request " + request);
        }
    }

    static String readOptional(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    static Entry find(List<Entry> entries, Account account) {
        for (Entry e : entries) {
            if (e.account == account) {
                return e;
            }
        }
        return null;
    }

    /** Best score first; equal scores in the order they were reached. */
    static void sort(List<Entry> entries) {
        entries.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.order, b.order));
    }
}
