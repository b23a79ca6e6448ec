/*
 * Stand-in for the game's servers, which cannot be had: the account HTTP API, the game socket ("TE" frames) and the
 * resource update socket, all on 127.0.0.1. It holds no game logic and no built-in replies: every answer comes from a
 * server script that the person starting the game writes, and every request and frame received is logged with its
 * fields.
 *
 * Server script, one rule a line ('#' starts a comment; a value with spaces goes in double quotes):
 *   http PATH FIELD...            reply to GET /clientaccess/PATH?... with FIELD... (DataOutputStream, no tags)
 *   update CMD NARGS FIELD...     on update-socket command int CMD followed by NARGS ints, reply FIELD...
 *   game TYPE:ID TYPE2:ID2 FIELD...   on an incoming frame TYPE:ID send a frame TYPE2:ID2 with FIELD... (tagged);
 *                                 TYPE:ID=V answers only frames whose first field is V, instead of the TYPE:ID rules
 *   after MS TYPE:ID FIELD...     MS milliseconds after a game connection opens, send that frame
 * Several rules for the same request answer in their order. FIELD is TYPE VALUE with TYPE one of byte, short, int,
 * long, bool, string, or "bytes FILE [OFFSET LENGTH]" (raw bytes of a file; in a frame a byte[] field).
 * In values: $http, $game, $update are the servers' ports; $1..$9 the incoming update command's ints, or the incoming
 * frame's fields; $name the value of query parameter "name" of the HTTP request.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServers {
    private final List<String[]> rules = new ArrayList<>();
    private final File base;
    private final PrintStream log;
    private HttpServer http;
    private ServerSocket game, update;
    private volatile boolean running = true;

    public StandInServers(File script, PrintStream log) throws IOException {
        this.base = script.getAbsoluteFile().getParentFile();
        this.log = log;
        int n = 0;
        for (String line : Files.readAllLines(script.toPath())) {
            n++;
            String[] words = split(line);
            if (words.length == 0) continue;
            if (!words[0].matches("http|update|game|after"))
                throw new IOException(script + ":" + n + ": unknown rule " + words[0]);
            rules.add(words);
        }
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int gamePort() { return game.getLocalPort(); }
    public int updatePort() { return update.getLocalPort(); }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath().replaceFirst("^/clientaccess/", "");
            Map<String, String> vars = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    vars.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
                }
            log("http GET " + ex.getRequestURI());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                for (String[] r : rules)
                    if (r[0].equals("http") && r[1].equals(path)) writeFields(r, 2, vars, new DataOutputStream(body), null);
                ex.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
                if (body.size() > 0) ex.getResponseBody().write(body.toByteArray());
            } catch (IOException e) {
                log("http reply failed: " + e);
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        http.start();
        game = new ServerSocket(0, 50, local);
        update = new ServerSocket(0, 50, local);
        accept(game, this::serveGame);
        accept(update, this::serveUpdate);
        log("servers on 127.0.0.1: http " + httpPort() + ", game " + gamePort() + ", update " + updatePort());
    }

    public void stop() throws IOException {
        running = false;
        http.stop(0);
        game.close();
        update.close();
    }

    private interface Conn { void serve(Socket s) throws IOException; }

    private void accept(ServerSocket server, Conn conn) {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try (Socket sock = s) {
                            conn.serve(sock);
                        } catch (EOFException e) {
                            log("connection closed by client");
                        } catch (IOException e) {
                            if (running) log("connection ended: " + e);
                        }
                    }, "stand-in connection");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (running) log("accept failed: " + e);
                }
            }
        }, "stand-in accept");
        t.setDaemon(true);
        t.start();
    }

    private void serveUpdate(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        while (true) {
            int cmd = in.readInt();
            String[] rule = null;
            for (String[] r : rules)
                if (r[0].equals("update") && Integer.parseInt(r[1]) == cmd) { rule = r; break; }
            if (rule == null) { log("update: command " + cmd + " has no rule; closing"); return; }
            Map<String, String> vars = new HashMap<>();
            StringBuilder sb = new StringBuilder("update recv " + cmd);
            for (int i = 1; i <= Integer.parseInt(rule[2]); i++) {
                int v = in.readInt();
                vars.put(String.valueOf(i), String.valueOf(v));
                sb.append(" int ").append(v);
            }
            log(sb.toString());
            for (String[] r : rules)
                if (r[0].equals("update") && Integer.parseInt(r[1]) == cmd) writeFields(r, 3, vars, out, null);
            out.flush();
        }
    }

    private void serveGame(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        for (String[] r : rules)
            if (r[0].equals("after")) {
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(Long.parseLong(r[1]));
                        sendFrame(out, r, 2, new HashMap<>());
                    } catch (Exception e) {
                        log("timed frame not sent: " + e);
                    }
                }, "stand-in timer");
                t.setDaemon(true);
                t.start();
            }
        while (true) {
            byte[] head = new byte[18];
            in.readFully(head);
            if (head[0] != 'T' || head[1] != 'E') throw new IOException("not a TE frame");
            DataInputStream h = new DataInputStream(new java.io.ByteArrayInputStream(head, 2, 16));
            int type = h.readByte(), id = h.readInt();
            h.readShort();
            int bodyLen = h.readInt(), tagCount = h.readUnsignedShort();
            byte[] tags = new byte[tagCount];
            in.readFully(tags);
            byte[] body = new byte[bodyLen];
            in.readFully(body);
            Map<String, String> vars = new HashMap<>();
            String key = type + ":" + id;
            log("game recv " + key + describe(tags, body, vars));
            // A rule for TYPE:ID=V answers only frames whose first field is V, in place of the plain TYPE:ID rules.
            String exact = key + "=" + vars.get("1");
            for (String[] r : rules)
                if (r[0].equals("game") && r[1].equals(exact)) key = exact;
            for (String[] r : rules)
                if (r[0].equals("game") && r[1].equals(key)) sendFrame(out, r, 2, vars);
        }
    }

    private static final String[] TAG_NAMES = {"?", "int", "short", "byte", "long", "bool", "bytes", "string"};

    private static String describe(byte[] tags, byte[] body, Map<String, String> vars) throws IOException {
        DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(body));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.length; i++) {
            String v;
            switch (tags[i]) {
                case 1: v = String.valueOf(d.readInt()); break;
                case 2: v = String.valueOf(d.readShort()); break;
                case 3: v = String.valueOf(d.readByte()); break;
                case 4: v = String.valueOf(d.readLong()); break;
                case 5: v = String.valueOf(d.readBoolean()); break;
                case 7: v = "\"" + d.readUTF() + "\""; break;
                default: v = d.available() + " bytes"; d.skipBytes(d.available());
            }
            vars.put(String.valueOf(i + 1), v.replace("\"", ""));
            sb.append(' ').append(tags[i] > 0 && tags[i] < 8 ? TAG_NAMES[tags[i]] : "tag" + tags[i]).append(' ').append(v);
        }
        if (tags.length == 0 && body.length > 0) sb.append(" (untagged) ").append(body.length).append(" bytes");
        return sb.toString();
    }

    private synchronized void sendFrame(OutputStream out, String[] r, int at, Map<String, String> vars) throws IOException {
        String[] target = r[at].split(":");
        ByteArrayOutputStream tags = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        writeFields(r, at + 1, vars, new DataOutputStream(body), tags);
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte('T');
        d.writeByte('E');
        d.writeByte(Integer.parseInt(target[0]));
        d.writeInt(Integer.parseInt(target[1]));
        d.writeShort(0);
        d.writeInt(body.size());
        d.writeShort(tags.size());
        d.write(new byte[3]);
        tags.writeTo(d);
        body.writeTo(d);
        d.flush();
        log("game sent " + r[at] + " (" + body.size() + " bytes)");
    }

    private void writeFields(String[] r, int from, Map<String, String> vars, DataOutputStream out,
                             ByteArrayOutputStream tags) throws IOException {
        for (int i = from; i < r.length; i += 2) {
            String type = r[i];
            if (i + 1 >= r.length) throw new IOException("field " + type + " has no value in: " + String.join(" ", r));
            String v = value(r[i + 1], vars);
            int tag;
            switch (type) {
                case "byte": out.writeByte(Integer.parseInt(v)); tag = 3; break;
                case "short": out.writeShort(Integer.parseInt(v)); tag = 2; break;
                case "int": out.writeInt((int) Long.parseLong(v)); tag = 1; break;
                case "long": out.writeLong(Long.parseLong(v)); tag = 4; break;
                case "bool": out.writeBoolean(Boolean.parseBoolean(v)); tag = 5; break;
                case "string": out.writeUTF(v); tag = 7; break;
                case "bytes": {
                    File f = new File(v);
                    if (!f.isAbsolute()) f = new File(base, v);
                    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                        long off = 0, len = raf.length();
                        if (i + 3 < r.length && r[i + 2].matches("\\$?\\w+") && !isType(r[i + 2])) {
                            off = Long.parseLong(value(r[i + 2], vars));
                            len = Math.min(Long.parseLong(value(r[i + 3], vars)), raf.length() - off);
                            i += 2;
                        }
                        byte[] b = new byte[(int) Math.max(0, len)];
                        raf.seek(off);
                        raf.readFully(b);
                        out.write(b);
                    }
                    tag = 6;
                    break;
                }
                default: throw new IOException("unknown field type " + type + " in: " + String.join(" ", r));
            }
            if (tags != null) tags.write(tag);
        }
    }

    private static boolean isType(String w) {
        return w.matches("byte|short|int|long|bool|string|bytes");
    }

    private String value(String v, Map<String, String> vars) {
        if (!v.startsWith("$")) return v;
        String k = v.substring(1);
        switch (k) {
            case "http": return String.valueOf(httpPort());
            case "game": return String.valueOf(gamePort());
            case "update": return String.valueOf(updatePort());
            default: return vars.getOrDefault(k, "");
        }
    }

    private static String[] split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') { quoted = false; out.add(cur.toString()); cur = null; } else cur.append(c);
            } else if (c == '"') {
                quoted = true;
                cur = new StringBuilder();
            } else if (c == '#' && cur == null) {
                break;
            } else if (Character.isWhitespace(c)) {
                if (cur != null) { out.add(cur.toString()); cur = null; }
            } else {
                if (cur == null) cur = new StringBuilder();
                cur.append(c);
            }
        }
        if (cur != null) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    private synchronized void log(String s) {
        log.println("[server] " + s);
        log.flush();
    }
}
