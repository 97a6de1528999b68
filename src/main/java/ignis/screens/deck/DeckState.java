/*
 * Holds, in static fields, the client's single deck panel: whether it is open and for which screen
 * id, the active tab, one focused text field with a cursor, three result lists with loading flags,
 * a status line and per-tab scroll offsets. Key input goes through focus, then appendChar,
 * backspace, moveLeft, moveRight or paste, which edit whichever field is focused via current and
 * setCurrent. onBrowseResults stores results and clears the matching loading flag. Scroll offsets
 * grow with addScroll and are bounded by clampScroll against a caller-given maximum.
 */
package ignis.screens.deck;

import java.util.List;
import java.util.UUID;

/**
 * Estado del panel unificado (un solo GUI).
 * Solo cliente. Campos de texto con cursor; los resultados llegan por red.
 */
public final class DeckState {

    /**
     * Only SEARCH, QUEUE, PLAYLIST and FORYOU keep a scroll offset; NOW and SOURCE always read 0
     * and ignore changes.
     */
    public enum Tab { NOW, SEARCH, QUEUE, PLAYLIST, FORYOU, SOURCE }
    /** Campo de texto activo. NONE = sin teclear. */
    public enum Field { NONE, SEARCH, PLAYLIST, SOURCE }

    /**
     * Counted in UTF-16 units and checked before inserting, so a two-unit code point added at
     * length 511 leaves 513.
     */
    private static final int MAX_LEN = 512;

    private static boolean open = false;
    private static UUID screenId = null;
    private static Tab tab = Tab.SEARCH;

    private static Field focused = Field.NONE;
    /**
     * Index into the focused field's text in UTF-16 units; it can exceed the length if the text is
     * replaced, which the edit methods clamp.
     */
    private static int cursor = 0;

    private static String searchQuery = "";
    private static String playlistUrl = "";
    private static String sourceUrl = "";
    private static String sourceType = "yt";
    private static String feed = "rec";

    private static List<DeckEntry> searchItems = List.of();
    private static List<DeckEntry> playlistItems = List.of();
    private static List<DeckEntry> feedItems = List.of();
    private static boolean searchLoading = false;
    private static boolean playlistLoading = false;
    private static boolean feedLoading = false;

    private static String status = "";

    private static float scrollSearch = 0, scrollQueue = 0, scrollPlaylist = 0, scrollFeed = 0;

    private DeckState() {}

    public static boolean isOpen() { return open; }
    public static UUID screenId() { return screenId; }

    /**
     * Opening for another id while already open just switches screenId; each open re-reads the
     * layout file through UiLayout.reload.
     */
    public static void open(UUID id) { open = true; screenId = id; unfocus(); UiLayout.reload(); }
    public static void close() { open = false; unfocus(); }
    /**
     * Closes only when the same non-null id is already open; a different or null id opens for that
     * id.
     */
    public static void toggle(UUID id) {
        if (open && id != null && id.equals(screenId)) close(); else open(id);
    }

    public static Tab tab() { return tab; }
    public static void setTab(Tab t) { tab = t; unfocus(); }

    public static Field focused() { return focused; }

    /** true si algún campo de texto está en foco. */
    public static boolean isEditing() { return open && focused != Field.NONE; }

    /**
     * Puts the cursor at the end of the field's text; focusing NONE gives cursor 0.
     */
    public static void focus(Field f) { focused = f; cursor = current(f).length(); }
    public static void unfocus() { focused = Field.NONE; cursor = 0; }

    private static String current(Field f) {
        return switch (f) {
            case SEARCH -> searchQuery;
            case PLAYLIST -> playlistUrl;
            case SOURCE -> sourceUrl;
            default -> "";
        };
    }
    private static void setCurrent(Field f, String v) {
        switch (f) {
            case SEARCH -> searchQuery = v;
            case PLAYLIST -> playlistUrl = v;
            case SOURCE -> sourceUrl = v;
            default -> {}
        }
    }

    /**
     * Control code points below 32 and DEL are dropped. Example: text "abc", cursor 1, cp 'X'
     * gives "aXbc" and cursor 2; a supplementary code point inserts two chars and moves the cursor
     * by 2.
     */
    public static void appendChar(int cp) {
        if (focused == Field.NONE) return;
        if (cp < 32 || cp == 127) return;
        String s = current(focused);
        if (s.length() >= MAX_LEN) return;
        // Guards against text shortened since the cursor was set, for instance by setPlaylistUrl
        // while PLAYLIST is focused.
        if (cursor > s.length()) cursor = s.length();
        String chars = new String(Character.toChars(cp));
        setCurrent(focused, s.substring(0, cursor) + chars + s.substring(cursor));
        cursor += chars.length();
    }
    /**
     * Removes one UTF-16 unit before the cursor: "abc" with cursor 3 becomes "ab" with cursor 2.
     */
    public static void backspace() {
        if (focused == Field.NONE || cursor <= 0) return;
        String s = current(focused);
        if (cursor > s.length()) cursor = s.length();
        setCurrent(focused, s.substring(0, cursor - 1) + s.substring(cursor));
        cursor--;
    }
    public static void moveLeft() { if (cursor > 0) cursor--; }
    public static void moveRight() { if (cursor < current(focused).length()) cursor++; }
    /**
     * Each char goes through appendChar, so MAX_LEN applies and line breaks are dropped: pasting
     * "a\nb" inserts "ab".
     */
    public static void paste(String t) {
        if (focused == Field.NONE || t == null) return;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c >= 32 && c != 127) appendChar(c);
        }
    }

    public static String searchQuery() { return searchQuery; }
    public static String playlistUrl() { return playlistUrl; }
    public static void setPlaylistUrl(String u) { playlistUrl = u == null ? "" : u; }

    /* ── Source ── */
    public static String sourceUrl() { return sourceUrl; }
    public static String sourceType() { return sourceType; }
    public static void setSourceType(String t) { sourceType = t == null ? "yt" : t; }

    /* ── Feed ── */
    public static String feed() { return feed; }
    public static void setFeed(String f) { feed = f == null ? "rec" : f; }

    public static List<DeckEntry> searchItems() { return searchItems; }
    public static List<DeckEntry> playlistItems() { return playlistItems; }
    public static List<DeckEntry> feedItems() { return feedItems; }
    public static boolean searchLoading() { return searchLoading; }
    public static boolean playlistLoading() { return playlistLoading; }
    public static boolean feedLoading() { return feedLoading; }
    public static void setSearchLoading(boolean b) { searchLoading = b; }
    public static void setPlaylistLoading(boolean b) { playlistLoading = b; }
    public static void setFeedLoading(boolean b) { feedLoading = b; }

    public static String status() { return status; }
    public static void setStatus(String s) { status = s == null ? "" : s; }

    public static float scroll(Tab t) {
        return switch (t) {
            case SEARCH -> scrollSearch;
            case QUEUE -> scrollQueue;
            case PLAYLIST -> scrollPlaylist;
            case FORYOU -> scrollFeed;
            default -> 0;
        };
    }
    /**
     * Floors at 0 but has no upper bound; scroll 0.1 with dy -0.3 gives 0.
     */
    public static void addScroll(Tab t, float dy) {
        switch (t) {
            case SEARCH -> scrollSearch = Math.max(0, scrollSearch + dy);
            case QUEUE -> scrollQueue = Math.max(0, scrollQueue + dy);
            case PLAYLIST -> scrollPlaylist = Math.max(0, scrollPlaylist + dy);
            case FORYOU -> scrollFeed = Math.max(0, scrollFeed + dy);
            default -> {}
        }
    }
    /** Clampa al contenido real. */
    public static void clampScroll(Tab t, float max) {
        switch (t) {
            case SEARCH -> scrollSearch = Math.min(scrollSearch, Math.max(0, max));
            case QUEUE -> scrollQueue = Math.min(scrollQueue, Math.max(0, max));
            case PLAYLIST -> scrollPlaylist = Math.min(scrollPlaylist, Math.max(0, max));
            case FORYOU -> scrollFeed = Math.min(scrollFeed, Math.max(0, max));
            default -> {}
        }
    }

    /** Aplica resultados: 0 = búsqueda, 1 = playlist, 2 = feed. */
    public static void onBrowseResults(byte kind, String arg, List<DeckEntry> items) {
        // Each kind replaces its list with items as given and clears its loading flag; search and
        // playlist also set a status with the item count, the feed leaves status unchanged, and
        // unknown kinds change nothing.
        switch (kind) {
            case 0 -> {
                searchItems = items; searchLoading = false;
                status = "Найдено: " + items.size();
            }
            case 1 -> {
                playlistItems = items; playlistLoading = false;
                status = items.isEmpty() ? "Плейлист пуст или ошибка" : "Плейлист: " + items.size() + " роликов";
            }
            case 2 -> {
                feedItems = items; feedLoading = false;
            }
            default -> {}
        }
    }
}
