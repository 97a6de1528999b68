package ignis.screens.deck;

import ignis.screens.VotiveScreensMod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

/**
 * Cache de miniaturas remotas: descarga async + subida a GPU en el hilo principal, LRU de 64.
 */
public final class ThumbnailCache {

    /**
     * The map uses access order, so iterating it yields the least recently used URL first.
     */
    private static final int MAX = 64;
    private static final int MAX_BYTES = 2_000_000;

    private enum State { LOADING, READY, FAILED }

    private static final class Entry {
        volatile State state = State.LOADING;
        /**
         * Written by a download thread and read on the main thread, where the GPU upload happens.
         */
        volatile class_1011 pending;        // decoded, awaiting GPU upload
        class_1043 tex;
        int glId = -1;
        long lastUse;
    }

    /**
     * At most three downloads run at once; the threads are daemons so they never block the game
     * from exiting.
     */
    private static final ExecutorService DL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "VotiveScreens-Thumb");
        t.setDaemon(true);
        return t;
    });

    private static final LinkedHashMap<String, Entry> cache =
            new LinkedHashMap<>(MAX, 0.75f, true);

    private static long frame = 0L;

    private ThumbnailCache() {}

    /** Llama una vez por frame del render (main thread). */
    public static void tickFrame() { frame++; }

    /** Returns the GL texture id for the given URL, or -1 if still loading/failed. */
    public static int get(String url) {
        if (url == null || url.isEmpty()) return -1;
        // get() also updates the access order, so this lookup counts as a use for the LRU.
        Entry e = cache.get(url);
        if (e == null) {
            e = new Entry();
            e.lastUse = frame;
            cache.put(url, e);
            submitDownload(url, e);
            evictIfNeeded();
            return -1;
        }
        e.lastUse = frame;

        if (e.state == State.FAILED) return -1;

        class_1011 img = e.pending;
        // The upload runs on the main thread, and only once per entry, on the first call after
        // decoding finishes.
        if (img != null && e.tex == null) {
            try {
                e.tex = new class_1043(img);
                e.glId = e.tex.method_4624();
                e.pending = null;
                e.state = State.READY;
            } catch (Throwable t) {
                VotiveScreensMod.LOGGER.warn("[screens] thumb upload fail: {}", t.getMessage());
                try { img.close(); } catch (Throwable ignored) {}
                e.pending = null;
                e.state = State.FAILED;
            }
        }
        // Stays -1 until the upload succeeds.
        return e.glId;
    }

    private static void submitDownload(String url, Entry e) {
        DL.submit(() -> {
            try {
                URL u = new URL(url);
                // Connects directly and ignores the proxy configured for VLC.
                HttpURLConnection conn = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
                conn.setConnectTimeout(8_000);
                conn.setReadTimeout(8_000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = conn.getResponseCode();
                if (code != 200) {
                    e.state = State.FAILED;
                    VotiveScreensMod.LOGGER.warn("[screens] thumb http {} for {}", code, url);
                    return;
                }
                byte[] bytes;
                try (InputStream is = conn.getInputStream()) {
                    // Reads at most 2,000,000 bytes; a larger body is cut off, and decoding it
                    // then fails, marking the entry FAILED.
                    bytes = is.readNBytes(MAX_BYTES);
                }
                class_1011 img = class_1011.method_4309(new ByteArrayInputStream(bytes));
                e.pending = img; // Upload happens on the next .get() call from main thread
                // An entry evicted while loading is out of the cache, so its image is closed here.
                if (e.state == State.FAILED) freeEntry(e);
            } catch (Throwable t) {
                e.state = State.FAILED;
                VotiveScreensMod.LOGGER.warn("[screens] thumb download fail {}: {}", url, t.toString());
            }
        });
    }

    private static void evictIfNeeded() {
        // Called after each insert, so the cache exceeds 64 entries by one at most before oldest
        // ones are freed.
        if (cache.size() <= MAX) return;
        int toRemove = cache.size() - MAX;
        List<String> drop = new ArrayList<>(toRemove);
        Iterator<Map.Entry<String, Entry>> it = cache.entrySet().iterator();
        while (it.hasNext() && drop.size() < toRemove) drop.add(it.next().getKey());
        for (String k : drop) {
            Entry e = cache.remove(k);
            if (e != null) freeEntry(e);
        }
    }

    /**
     * Safe to call on an entry still loading; it is marked FAILED, so a download finishing later
     * frees its pending image too.
     */
    private static synchronized void freeEntry(Entry e) {
        e.state = State.FAILED;
        if (e.tex != null) {
            try { e.tex.close(); } catch (Throwable ignored) {}
            e.tex = null;
        }
        class_1011 img = e.pending;
        if (img != null) {
            try { img.close(); } catch (Throwable ignored) {}
            e.pending = null;
        }
        e.glId = -1;
    }

    /** Llama al desconectar para liberar texturas. */
    public static void disposeAll() {
        for (Entry e : cache.values()) freeEntry(e);
        cache.clear();
    }
}
