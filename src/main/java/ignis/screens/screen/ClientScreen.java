package ignis.screens.screen;

import ignis.screens.deck.DeckEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Snapshot inmutable de una pantalla tal como la describió el servidor.
 *
 * <p>Layout of {@link #readFull} (the body of both {@code update} and {@code full_data}), in
 * DataOutputStream types: id UTF; x, y, z double (bottom centre); yaw, pitch, roll, width,
 * height, audioRange float; style int; volume int (0..100); url, resolvedVideoUrl,
 * resolvedAudioUrl UTF; state byte ({@link ScreenState#fromByte}); startedAtMs long; queueIndex
 * int; repeat boolean; queue count int, then per entry url, title, channel UTF, durationSec int,
 * thumb UTF (the order of {@code ScreenActionSender.writeEntry}).
 */
public final class ClientScreen {
    public final UUID id;
    public final double x, y, z;
    public final float yaw, pitch, roll, width, height, audioRange;
    public final int style, volume, queueIndex;
    public final boolean repeat;
    public final String url, resolvedVideoUrl, resolvedAudioUrl;
    public final ScreenState state;
    /** PLAYING: wall-clock start; PAUSED: position in ms. */
    public final long startedAtMs;
    public final List<DeckEntry> queue;

    public ClientScreen(UUID id, double x, double y, double z, float yaw, float pitch, float roll,
                        float width, float height, float audioRange, int style, int volume,
                        String url, String resolvedVideoUrl, String resolvedAudioUrl, ScreenState state,
                        long startedAtMs, int queueIndex, boolean repeat, List<DeckEntry> queue) {
        this.id = id; this.x = x; this.y = y; this.z = z;
        this.yaw = yaw; this.pitch = pitch; this.roll = roll;
        this.width = width; this.height = height; this.audioRange = audioRange;
        this.style = style; this.volume = volume;
        // Null strings become "", so hasResolvedUrl and the isEmpty checks need no null test.
        this.url = url == null ? "" : url;
        this.resolvedVideoUrl = resolvedVideoUrl == null ? "" : resolvedVideoUrl;
        this.resolvedAudioUrl = resolvedAudioUrl == null ? "" : resolvedAudioUrl;
        this.state = state; this.startedAtMs = startedAtMs;
        this.queueIndex = queueIndex; this.repeat = repeat;
        // An unmodifiable copy; the with* methods share it. It throws on a null list or null
        // entries.
        this.queue = List.copyOf(queue);
    }

    public static ClientScreen readFull(DataInputStream in) throws IOException {
        // A malformed id throws IllegalArgumentException, not IOException.
        UUID id = UUID.fromString(in.readUTF());
        double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
        float yaw = in.readFloat(), pitch = in.readFloat(), roll = in.readFloat();
        float w = in.readFloat(), h = in.readFloat(), range = in.readFloat();
        int style = in.readInt(), volume = in.readInt();
        String url = in.readUTF(), video = in.readUTF(), audio = in.readUTF();
        ScreenState state = ScreenState.fromByte(in.readByte());
        long startedAtMs = in.readLong();
        int queueIndex = in.readInt();
        boolean repeat = in.readBoolean();
        int n = in.readInt();
        // The capacity is capped at 500 so a huge or negative count cannot force a large
        // allocation. The loop still reads n entries, and reads none when n is negative.
        List<DeckEntry> queue = new ArrayList<>(Math.max(0, Math.min(n, 500)));
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, which matches the wire order url, title,
            // channel, durationSec, thumb.
            queue.add(new DeckEntry(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt(), in.readUTF()));
        }
        return new ClientScreen(id, x, y, z, yaw, pitch, roll, w, h, range, style, volume,
                url, video, audio, state, startedAtMs, queueIndex, repeat, queue);
    }

    /**
     * Each with* method returns a new instance and copies every other field unchanged.
     */
    public ClientScreen withPosition(double nx, double ny, double nz) {
        return new ClientScreen(id, nx, ny, nz, yaw, pitch, roll, width, height, audioRange, style, volume,
                url, resolvedVideoUrl, resolvedAudioUrl, state, startedAtMs, queueIndex, repeat, queue);
    }

    public ClientScreen withState(ScreenState s, long started) {
        return new ClientScreen(id, x, y, z, yaw, pitch, roll, width, height, audioRange, style, volume,
                url, resolvedVideoUrl, resolvedAudioUrl, s, started, queueIndex, repeat, queue);
    }

    public ClientScreen withResolved(String video, String audio, long started) {
        return new ClientScreen(id, x, y, z, yaw, pitch, roll, width, height, audioRange, style, volume,
                url, video, audio, state, started, queueIndex, repeat, queue);
    }

    public boolean hasResolvedUrl() { return !resolvedVideoUrl.isEmpty(); }

    /** La entrada en queueIndex, o null. */
    public DeckEntry currentQueueItem() {
        // Returns null for -1 or any index past the end of the queue.
        return queueIndex >= 0 && queueIndex < queue.size() ? queue.get(queueIndex) : null;
    }
}
