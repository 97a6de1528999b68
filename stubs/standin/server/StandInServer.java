// Stand-in for the mod's server side (a game server, not in this repo). It keeps the screens and
// answers each C2S payload with the S2C payloads the client reads, in the layouts of
// ScreenPacketManager and ClientScreen.readFull. Browse results are made from the query, the link
// or the feed name, each with a thumbnail served by a small HTTP server on 127.0.0.1. A link
// resolves to itself. It prints one line for each payload it handles.
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class StandInServer {
    public record Entry(String url, String title, String channel, int durationSec, String thumb) { }

    public static final class Screen {
        public final UUID id = UUID.randomUUID();
        public String world = "minecraft:overworld";
        public double x, y, z;
        public float yaw, pitch, roll, width, height, audioRange = 24f;
        public int style, volume = 80, queueIndex = -1;
        public String url = "", video = "", audio = "";
        public byte state = 2;
        public long startedAtMs;
        public boolean repeat;
        public final List<Entry> queue = new ArrayList<>();

        long position() {
            return state == 0 ? System.currentTimeMillis() - startedAtMs : state == 1 ? startedAtMs : 0L;
        }
    }

    public final Map<UUID, Screen> screens = new LinkedHashMap<>();
    public final List<String> log = new ArrayList<>();
    private HttpServer http;
    private boolean joined;

    /** Starts the thumbnail server on a free loopback port. */
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/thumb/", ex -> {
            String name = ex.getRequestURI().getPath();
            BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.9f)));
            g.fillRect(0, 0, 64, 36);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        http.start();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The client connects: what it sends comes here. */
    public void join() {
        joined = true;
        ClientPlayNetworking.connect(this::receive);
    }

    public void disconnect() {
        joined = false;
        ClientPlayNetworking.connect(null);
    }

    public Screen place(double x, double y, double z, float yaw, float w, float h, String link) {
        Screen s = new Screen();
        s.x = x; s.y = y; s.z = z; s.yaw = yaw; s.width = w; s.height = h;
        if (link != null && !link.isEmpty()) {
            s.queue.add(new Entry(link, "Ссылка", "LINK", 0, ""));
            s.queueIndex = 0;
            s.url = s.video = link;
        }
        screens.put(s.id, s);
        print("place " + shortId(s.id) + " at " + x + " " + y + " " + z);
        if (joined) send("position_add", out -> {
            out.writeUTF(s.id.toString()); out.writeUTF(s.world);
            out.writeDouble(s.x); out.writeDouble(s.y); out.writeDouble(s.z);
        });
        return s;
    }

    private void print(String line) {
        log.add(line);
        System.out.println("[server] " + line);
    }

    private interface Body { void write(DataOutputStream out) throws IOException; }

    private void send(String path, Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ClientPlayNetworking.deliver(class_2960.method_60655("vscreens", path), bytes.toByteArray());
    }

    private void receive(class_2960 id, byte[] wire) {
        // Decoded with the same codec the client encoded with.
        byte[] data = ((ignis.screens.net.ScreensPayloads.RawHolder)
                PayloadTypeRegistry.playC2S().codec(id).decode(new class_2540(wire))).data();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            switch (id.path()) {
                case "c2s_request_sync" -> {
                    print("c2s_request_sync → positions_all (" + screens.size() + ")");
                    send("positions_all", out -> {
                        out.writeInt(screens.size());
                        for (Screen s : screens.values()) {
                            out.writeUTF(s.id.toString()); out.writeUTF(s.world);
                            out.writeDouble(s.x); out.writeDouble(s.y); out.writeDouble(s.z);
                        }
                    });
                }
                case "c2s_request_full" -> {
                    Screen s = screens.get(UUID.fromString(in.readUTF()));
                    print("c2s_request_full " + (s == null ? "unknown" : shortId(s.id) + " → full_data"));
                    if (s != null) send("full_data", out -> writeFull(out, s));
                }
                case "c2s_action" -> action(screens.get(UUID.fromString(in.readUTF())), in.readByte(), in.readLong());
                case "c2s_browse" -> browse(in);
                case "c2s_queue" -> queue(in);
                case "c2s_rerequest" -> {
                    Screen s = screens.get(UUID.fromString(in.readUTF()));
                    print("c2s_rerequest " + (s == null ? "unknown" : shortId(s.id) + " → resolve_update"));
                    if (s != null) send("resolve_update", out -> {
                        out.writeUTF(s.id.toString()); out.writeUTF(s.video); out.writeUTF(s.audio);
                        out.writeLong(s.position());
                    });
                }
                default -> print("unhandled " + id);
            }
        } catch (IOException e) {
            print("bad " + id + ": " + e);
        }
    }

    private static final String[] ACTIONS = {"play", "pause", "stop", "seek", "ended", "volume"};

    private void action(Screen s, byte action, long arg) {
        print("c2s_action " + (action >= 0 && action < ACTIONS.length ? ACTIONS[action] : "?" + action)
                + " " + arg + " on " + (s == null ? "unknown" : shortId(s.id)));
        if (s == null) return;
        long now = System.currentTimeMillis();
        switch (action) {
            case 0 -> {
                if (s.url.isEmpty() && !s.queue.isEmpty()) { playIndex(s, Math.max(0, s.queueIndex)); return; }
                if (s.state == 1) s.startedAtMs = now - s.startedAtMs;
                else if (s.state == 2) s.startedAtMs = now;
                s.state = 0;
            }
            case 1 -> { if (s.state == 0) { s.startedAtMs = s.position(); s.state = 1; } }
            case 2 -> { s.state = 2; s.startedAtMs = 0L; }
            case 3 -> { if (s.state == 0) s.startedAtMs = now - arg; else if (s.state == 1) s.startedAtMs = arg; }
            case 4 -> {
                if (arg != s.queueIndex) return;
                int next = s.queueIndex + 1;
                if (next >= s.queue.size() && s.repeat && !s.queue.isEmpty()) next = 0;
                if (next < s.queue.size()) { playIndex(s, next); return; }
                s.state = 2; s.startedAtMs = 0L;
            }
            case 5 -> { s.volume = (int) Math.max(0, Math.min(100, arg)); sendUpdate(s); return; }
            default -> { return; }
        }
        send("state_change", out -> { out.writeUTF(s.id.toString()); out.writeByte(s.state); out.writeLong(s.startedAtMs); });
    }

    private void playIndex(Screen s, int index) {
        if (index < 0 || index >= s.queue.size()) return;
        s.queueIndex = index;
        s.url = s.video = s.queue.get(index).url();
        s.audio = "";
        s.state = 0;
        s.startedAtMs = System.currentTimeMillis();
        sendUpdate(s);
    }

    private void sendUpdate(Screen s) { send("update", out -> writeFull(out, s)); }

    private void browse(DataInputStream in) throws IOException {
        byte kind = in.readByte();
        String arg = in.readUTF();
        List<Entry> items = new ArrayList<>();
        String slug = Integer.toHexString(arg.hashCode());
        if (kind == 0) {
            int limit = in.readInt();
            for (int i = 0; i < Math.min(limit, 50); i++)
                items.add(new Entry(base() + "/v/" + slug + "-" + i, arg + " #" + (i + 1), "Search", 60 + 17 * i, base() + "/thumb/" + slug + "-" + i + ".png"));
        } else if (kind == 1) {
            for (int i = 0; i < 5; i++)
                items.add(new Entry(arg + (arg.contains("?") ? "&" : "?") + "index=" + i, "Playlist item " + (i + 1), "Playlist", 120 + i, base() + "/thumb/" + slug + "-" + i + ".png"));
        } else {
            for (int i = 0; i < 4; i++)
                items.add(new Entry(base() + "/v/" + arg + "-" + i, arg + " pick " + (i + 1), arg, 200 + i, base() + "/thumb/" + arg + "-" + i + ".png"));
        }
        print("c2s_browse kind=" + kind + " arg=" + arg + " → s2c_browse (" + items.size() + ")");
        send("s2c_browse", out -> {
            out.writeByte(kind); out.writeUTF(arg); out.writeInt(items.size());
            for (Entry e : items) writeEntry(out, e);
        });
    }

    private static final String[] OPS = {"play_now", "add", "remove", "move", "clear", "next", "prev",
            "play_playlist", "add_many", "repeat", "jump"};

    private void queue(DataInputStream in) throws IOException {
        Screen s = screens.get(UUID.fromString(in.readUTF()));
        byte op = in.readByte();
        print("c2s_queue " + (op >= 0 && op < OPS.length ? OPS[op] : "?" + op) + " on " + (s == null ? "unknown" : shortId(s.id)));
        if (s == null) return;
        switch (op) {
            case 0 -> { int at = s.queueIndex + 1; s.queue.add(at, readEntry(in)); playIndex(s, at); return; }
            case 1 -> { s.queue.add(readEntry(in)); if (s.url.isEmpty()) { playIndex(s, s.queue.size() - 1); return; } }
            case 2 -> {
                int i = in.readInt();
                if (i < 0 || i >= s.queue.size()) return;
                s.queue.remove(i);
                if (i < s.queueIndex) s.queueIndex--;
                else if (i == s.queueIndex) {
                    if (s.queue.isEmpty()) clear(s);
                    else { playIndex(s, Math.min(i, s.queue.size() - 1)); return; }
                }
            }
            case 3 -> {
                int from = in.readInt(), to = in.readInt();
                if (from < 0 || to < 0 || from >= s.queue.size() || to >= s.queue.size()) return;
                Entry cur = s.queueIndex >= 0 ? s.queue.get(s.queueIndex) : null;
                s.queue.add(to, s.queue.remove(from));
                if (cur != null) s.queueIndex = s.queue.indexOf(cur);
            }
            case 4 -> clear(s);
            case 5 -> { int n = s.queueIndex + 1; playIndex(s, n >= s.queue.size() && s.repeat ? 0 : n); return; }
            case 6 -> { playIndex(s, Math.max(0, s.queueIndex - 1)); return; }
            case 7, 8 -> {
                int n = in.readInt();
                List<Entry> items = new ArrayList<>();
                for (int i = 0; i < n; i++) items.add(readEntry(in));
                if (op == 7) { s.queue.clear(); s.queue.addAll(items); playIndex(s, 0); return; }
                s.queue.addAll(items);
            }
            case 9 -> s.repeat = in.readByte() != 0;
            case 10 -> { playIndex(s, in.readInt()); return; }
            default -> { return; }
        }
        sendUpdate(s);
    }

    private static void clear(Screen s) {
        s.queue.clear(); s.queueIndex = -1;
        s.url = s.video = s.audio = "";
        s.state = 2; s.startedAtMs = 0L;
    }

    private static Entry readEntry(DataInputStream in) throws IOException {
        return new Entry(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readUTF());
    }

    private static void writeEntry(DataOutputStream out, Entry e) throws IOException {
        out.writeUTF(e.url()); out.writeUTF(e.title()); out.writeUTF(e.channel());
        out.writeInt(e.durationSec()); out.writeUTF(e.thumb());
    }

    /** The layout ClientScreen.readFull reads. */
    public static void writeFull(DataOutputStream out, Screen s) throws IOException {
        out.writeUTF(s.id.toString());
        out.writeDouble(s.x); out.writeDouble(s.y); out.writeDouble(s.z);
        out.writeFloat(s.yaw); out.writeFloat(s.pitch); out.writeFloat(s.roll);
        out.writeFloat(s.width); out.writeFloat(s.height); out.writeFloat(s.audioRange);
        out.writeInt(s.style); out.writeInt(s.volume);
        out.writeUTF(s.url); out.writeUTF(s.video); out.writeUTF(s.audio);
        out.writeByte(s.state); out.writeLong(s.startedAtMs);
        out.writeInt(s.queueIndex); out.writeBoolean(s.repeat);
        out.writeInt(s.queue.size());
        for (Entry e : s.queue) writeEntry(out, e);
    }

    private static String shortId(UUID id) { return id.toString().substring(0, 8); }
}
