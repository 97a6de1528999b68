/*
 * Encodes client requests into byte arrays and sends them to the server as Fabric client-to-server
 * payloads. Playback actions share one layout: the screen id as a writeUTF string, one action byte
 * and a long value. Browse requests carry a kind byte and a string, plus a result limit for
 * searches only. Queue operations start with the screen id and an op byte, followed by op-specific
 * fields. Separate requests ask for sync, full state or a fresh resolve. Encoding or send failures
 * end the call quietly, some with a log line and some without.
 */
package ignis.screens.net;

import ignis.screens.VotiveScreensMod;
import ignis.screens.deck.DeckEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Клиентский отправитель действий (Play/Pause/Seek) → сервер.
 */
public final class ScreenActionSender {

    // Actions
    public static final byte ACTION_PLAY   = 0;
    /**
     * These action codes, with PLAY above as 0, are the byte written after the screen id. Their
     * numbers are the wire format the server decodes.
     */
    public static final byte ACTION_PAUSE  = 1;
    public static final byte ACTION_STOP   = 2;
    public static final byte ACTION_SEEK   = 3;
    public static final byte ACTION_ENDED  = 4;
    public static final byte ACTION_VOLUME = 5;

    // Browse kinds
    public static final byte BROWSE_SEARCH    = 0;
    /**
     * Browse kind bytes lead a BrowseC2S payload. Only SEARCH adds a trailing int limit.
     */
    public static final byte BROWSE_PLAYLIST  = 1;
    public static final byte BROWSE_RECOMMEND = 2;

    // Queue ops
    public static final byte QOP_PLAY_NOW     = 0;
    /**
     * Queue op codes follow the screen id in every QueueC2S payload and decide which fields come
     * next.
     */
    public static final byte QOP_ADD          = 1;
    public static final byte QOP_REMOVE       = 2;
    public static final byte QOP_MOVE         = 3;
    public static final byte QOP_CLEAR        = 4;
    public static final byte QOP_NEXT         = 5;
    public static final byte QOP_PREV         = 6;
    public static final byte QOP_PLAY_PLAYLIST= 7;
    public static final byte QOP_ADD_MANY     = 8;
    public static final byte QOP_SET_REPEAT   = 9;
    public static final byte QOP_JUMP         = 10;

    private ScreenActionSender() {}

    /** Шлёт action: payload трактуется в зависимости от action. */
    public static void send(UUID screenId, byte action, long payload) {
        // A null id sends nothing.
        if (screenId == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(screenId.toString());
            out.writeByte(action);
            // The long is always written, and play, pause and stop send 0. Since a UUID string is
            // always 36 characters, every action message has the same length.
            out.writeLong(payload);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.warn("[screens] action encode fail: {}", e.getMessage());
            return;
        }
        try {
            // Catching Throwable keeps a failed send from propagating into the click or key
            // handler that called it.
            ClientPlayNetworking.send(new ScreensPayloads.ActionC2S(baos.toByteArray()));
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] action send fail: {}", t.getMessage());
        }
    }

    public static void play (UUID id)  { send(id, ACTION_PLAY  , 0L); }
    public static void pause(UUID id)  { send(id, ACTION_PAUSE , 0L); }
    public static void stop (UUID id)  { send(id, ACTION_STOP  , 0L); }
    public static void seek (UUID id, long ms) {
        // Negative positions are raised to 0 before sending.
        send(id, ACTION_SEEK, Math.max(0, ms));
    }
    /** Клиент сообщил серверу что трек докатился до конца.
     *  {@code queueIndex} — индекс трека, который закончился. */
    public static void ended(UUID id, int queueIndex) { send(id, ACTION_ENDED, queueIndex); }
    /** Громкость 0..100. */
    public static void volume(UUID id, int vol) {
        // Out-of-range values are clamped, so 150 is sent as 100 and -5 as 0.
        send(id, ACTION_VOLUME, Math.max(0, Math.min(100, vol)));
    }

    // ── Browse (search / playlist / recommend) ───────────────────────
    private static void browse(byte kind, String arg, int limit) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeByte(kind);
            // A null argument is written as an empty string.
            out.writeUTF(arg == null ? "" : arg);
            // Only searches carry the limit. Playlist and recommend payloads end after the string,
            // and the 0 passed for them is never written.
            if (kind == BROWSE_SEARCH) out.writeInt(limit);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.warn("[screens] browse encode fail: {}", e.getMessage());
            return;
        }
        try {
            ClientPlayNetworking.send(new ScreensPayloads.BrowseC2S(baos.toByteArray()));
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] browse send fail: {}", t.getMessage());
        }
    }

    public static void search(String query, int limit) {
        browse(BROWSE_SEARCH, query, limit);
    }
    public static void loadPlaylist(String url) {
        browse(BROWSE_PLAYLIST, url, 0);
    }
    public static void recommend(String feed) {
        browse(BROWSE_RECOMMEND, feed, 0);
    }

    // ── Queue ops (QueueC2S payload) ─────────────────────────────────
    private static void sendQueue(byte[] data) {
        try {
            ClientPlayNetworking.send(new ScreensPayloads.QueueC2S(data));
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] queue send fail: {}", t.getMessage());
        }
    }

    /**
     * DataOutputStream writes straight through to the byte array, so reading it without closing or
     * flushing still returns every byte.
     */
    private static byte[] queueHeader(UUID screenId, byte op) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeUTF(screenId.toString());
        out.writeByte(op);
        return baos.toByteArray();
    }

    private static void writeEntry(DataOutputStream out, DeckEntry e) throws IOException {
        // Entry layout is url, title, channel, duration in seconds as an int, then thumbnail. The
        // server must read the fields in this order.
        out.writeUTF(e.url);
        out.writeUTF(e.title);
        out.writeUTF(e.channel);
        out.writeInt(e.durationSec);
        out.writeUTF(e.thumb);
    }

    private static void queueWithEntry(UUID id, byte op, DeckEntry e) {
        // A null id or entry sends nothing.
        if (id == null || e == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(id.toString());
            out.writeByte(op);
            // A string too long for writeUTF (over 65535 encoded bytes) throws an IOException, and
            // the whole request is dropped without a log line.
            writeEntry(out, e);
        } catch (IOException ex) {
            return;
        }
        sendQueue(baos.toByteArray());
    }

    private static void queueWithItems(UUID id, byte op, List<DeckEntry> items) {
        // A null id or list sends nothing. An empty list still sends a count of 0.
        if (id == null || items == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(id.toString());
            out.writeByte(op);
            // Не больше 500 записей за раз.
            int n = Math.min(items.size(), 500);
            out.writeInt(n);
            for (int i = 0; i < n; i++) writeEntry(out, items.get(i));
        } catch (IOException ex) {
            return;
        }
        sendQueue(baos.toByteArray());
    }

    public static void queuePlayNow(UUID id, DeckEntry e) { queueWithEntry(id, QOP_PLAY_NOW, e); }
    public static void queueAdd(UUID id, DeckEntry e)     { queueWithEntry(id, QOP_ADD, e); }
    /** Sends the items as a playlist to play on the screen. */
    public static void queuePlayPlaylist(UUID id, List<DeckEntry> items) {
        queueWithItems(id, QOP_PLAY_PLAYLIST, items);
    }
    /** Appends the items to the server queue. */
    public static void queueAddMany(UUID id, List<DeckEntry> items) {
        queueWithItems(id, QOP_ADD_MANY, items);
    }
    public static void queueRemove (UUID id, int index) {
        if (id == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(id.toString());
            out.writeByte(QOP_REMOVE);
            // The index is written as an int straight after the header.
            out.writeInt(index);
        } catch (IOException ex) { return; }
        sendQueue(baos.toByteArray());
    }
    public static void queueJump(UUID id, int index) {
        if (id == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(id.toString());
            out.writeByte(QOP_JUMP);
            out.writeInt(index);
        } catch (IOException ex) { return; }
        sendQueue(baos.toByteArray());
    }

    public static void queueMove(UUID id, int from, int to) {
        if (id == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(id.toString());
            out.writeByte(QOP_MOVE);
            // From and to are written in that order as two ints.
            out.writeInt(from);
            out.writeInt(to);
        } catch (IOException ex) { return; }
        sendQueue(baos.toByteArray());
    }
    public static void queueSetRepeat(UUID id, boolean repeat) {
        if (id == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(id.toString());
            out.writeByte(QOP_SET_REPEAT);
            // The flag goes as a single byte: 1 for on, 0 for off.
            out.writeByte(repeat ? 1 : 0);
        } catch (IOException ex) { return; }
        sendQueue(baos.toByteArray());
    }
    public static void queueOpNoArg(UUID id, byte op) {
        if (id == null) return;
        // An IOException from building the header is ignored, and the op is simply not sent.
        try { sendQueue(queueHeader(id, op)); } catch (IOException ignored) {}
    }
    /**
     * Clear, next and previous carry nothing past the header.
     */
    public static void queueClear(UUID id)  { queueOpNoArg(id, QOP_CLEAR); }
    public static void queueNext (UUID id)  { queueOpNoArg(id, QOP_NEXT); }
    public static void queuePrev (UUID id)  { queueOpNoArg(id, QOP_PREV); }

    /** Попросить у сервера свежий sync. */
    public static void requestSync() {
        try {
            // The sync request carries an empty byte array and no screen id.
            ClientPlayNetworking.send(new ScreensPayloads.RequestSyncC2S(new byte[0]));
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] requestSync send fail: {}", t.getMessage());
        }
    }

    /**
     * Asks the server to resolve the current track of a screen again.
     */
    public static void rerequestResolve(UUID screenId) {
        if (screenId == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            // The body is only the screen id string. requestFull uses the same layout with a
            // different payload type.
            out.writeUTF(screenId.toString());
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.warn("[screens] rerequest encode fail: {}", e.getMessage());
            return;
        }
        try {
            ClientPlayNetworking.send(new ScreensPayloads.RerequestC2S(baos.toByteArray()));
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] rerequest send fail: {}", t.getMessage());
        }
    }

    /** Ask the server to deliver the FULL state of {@code screenId}. */
    public static void requestFull(UUID screenId) {
        if (screenId == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(screenId.toString());
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.warn("[screens] requestFull encode fail: {}", e.getMessage());
            return;
        }
        try {
            // Only the payload type differs from rerequestResolve, so the type alone separates the
            // two requests.
            ClientPlayNetworking.send(new ScreensPayloads.RequestFullC2S(baos.toByteArray()));
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] requestFull send fail: {}", t.getMessage());
        }
    }
}
