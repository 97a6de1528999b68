/*
 * Draws an interactive control deck onto an in-world screen and turns clicks on it into deck-state
 * changes or actions sent through ScreenActionSender. Each call to renderGeometry rebuilds three
 * lists from DeckState and the ClientScreen: panel quads for the shader pass, text labels for the
 * font pass, and click regions for hit-testing. The geometry pass must run before renderText and
 * handleClick in a frame, because those two only read the lists it last built. Panels and icons go
 * through the deck shader on one shared quad mesh. Labels go through the game's text renderer, in
 * a matrix frame built from the screen's position and rotation. Palette colors live in instance
 * fields that the geometry pass sets from the screen's style, so every emitter reads the current
 * theme.
 */
package ignis.screens.deck;

import ignis.screens.net.ScreenActionSender;
import ignis.screens.render.ScreenMeshes;
import ignis.screens.render.ScreenShaders;
import ignis.screens.render.ShaderProgram;
import ignis.screens.screen.ClientScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * The Deck UI renderer. Builds a list of rounded panels and text labels from the deck state,
 * then draws them with the deck shader. Click hit-testing is done in the same UV space the
 * layout is built in.
 */
public final class DeckRenderer {

    // ---- Actions and theme --------------------------------------------------
    private static final int A_TAB = 1, A_CLOSE = 2, A_FIELD_SEARCH = 3, A_SEARCH_GO = 4,
            A_FIELD_PLAYLIST = 5, A_PLAYLIST_LOAD = 6, A_ITEM_PLAY = 7, A_ITEM_ADD = 8,
            A_Q_REMOVE = 9, A_Q_UP = 10, A_Q_DOWN = 11, A_Q_CLEAR = 12, A_Q_NEXT = 13,
            A_Q_PREV = 14, A_Q_REPEAT = 15, A_SRC_TYPE = 16, A_FIELD_SOURCE = 17,
            A_SRC_PLAY = 18, A_SRC_QUEUE = 19, A_FEED = 20, A_PL_PLAYALL = 21,
            A_PL_QUEUEALL = 22,
            A_Q_JUMP = 23;

    /**
     * Tab order here sets the rail order and the Region.index for A_TAB, so act indexes this array
     * directly; it must stay parallel to TAB_LABELS and TAB_ICONS.
     */
    private static final DeckState.Tab[] TABS = {
            DeckState.Tab.NOW, DeckState.Tab.SEARCH, DeckState.Tab.QUEUE,
            DeckState.Tab.PLAYLIST, DeckState.Tab.FORYOU, DeckState.Tab.SOURCE
    };
    private static final String[] TAB_LABELS = { "Сейчас", "Поиск", "Очередь",
            "Плейлист", "Для вас", "Источник" };
    /**
     * Icon ids passed to the shader's u_icon, one per entry of TABS.
     */
    private static final int[] TAB_ICONS = { 11, 5, 7, 8, 9, 10 };

    // Palettes for the holo and forest styles.
    private static final float[] HOLO_HOT = {0.55f, 1.00f, 1.15f};
    /**
     * RGB multipliers: "hot" tints accents, borders and active items, and "dim" tints the rail and
     * idle tab icons; values above 1 brighten past the base color.
     */
    private static final float[] HOLO_DIM = {0.20f, 0.55f, 0.75f};
    private static final float[] FOREST_HOT = {0.72f, 1.00f, 0.50f};
    private static final float[] FOREST_DIM = {0.30f, 0.55f, 0.28f};

    /**
     * Current palette, swapped by setPalette at the start of each geometry pass; every emitter
     * reads these fields, so switching style recolors everything built after the swap.
     */
    private float[] hot = HOLO_HOT;
    private float[] dim = HOLO_DIM;
    private static final float[] ICON_TINT = {0.80f, 0.95f, 1.00f};
    /**
     * Text colors in ARGB, reassigned with the palette; txtWarn is the same value in both styles.
     */
    private int txt = 0xFFCFFFFF;
    private int txtHot = 0xFFEAFFFF;
    private int txtDim = 0xFF8FC8DA;
    private int txtWarn = 0xFFFFD060;

    private static final int IC_PLAY = 0, IC_PLUS = 1, IC_UP = 2, IC_DOWN = 3, IC_CLOSE = 4,
            IC_SEARCH = 5, IC_LINK = 10, IC_PREV = 12, IC_NEXT = 13, IC_REPEAT = 14;

    /**
     * Style 1 picks the forest palette; any other value, including unknown ones, falls back to
     * holo.
     */
    private void setPalette(int style) {
        if (style == 1) {
            hot = FOREST_HOT; dim = FOREST_DIM;
            txt = 0xFFE7FFD9; txtHot = 0xFFF2FFE0; txtDim = 0xFFA7C79A; txtWarn = 0xFFFFD060;
        } else {
            hot = HOLO_HOT; dim = HOLO_DIM;
            txt = 0xFFCFFFFF; txtHot = 0xFFEAFFFF; txtDim = 0xFF8FC8DA; txtWarn = 0xFFFFD060;
        }
    }

    // ---- Frame data ---------------------------------------------------------
    private final ScreenMeshes meshes = ScreenMeshes.get();
    /**
     * Reused for each quad's MVP so drawing allocates no matrix per quad; its contents are only
     * valid until the next drawQuad.
     */
    private final Matrix4f scratch = new Matrix4f();
    /**
     * The three per-frame lists are cleared and refilled together in buildLayout, so regions
     * always match the layout that was last drawn.
     */
    private final List<Quad> quads = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Region> regions = new ArrayList<>();

    /**
     * One shader-drawn rectangle in UV space. mode 0 is a rounded panel, 1 a textured thumbnail
     * and 3 an icon. z orders the layers, from backdrop 0.010 through buttons 0.013 and icons
     * 0.0146 up to the cursor at 0.020. br/bg/bb is the border color and texUrl is used only in
     * mode 1.
     */
    private static final class Quad {
        float u0, v0, u1, v1, z;
        float radius, border, progress;
        int mode, icon;
        float r, g, b, a, br, bg, bb;
        String texUrl;
    }

    /**
     * A text item anchored at (u, v), where v is its vertical center and h is its height as a
     * fraction of screen height.
     */
    private static final class Label {
        float u, v, h;
        int color, align; // align: 0 left, 1 center, 2 right
        String text;
    }

    /**
     * A clickable rectangle; index carries the row or option number for its action.
     */
    private static final class Region {
        float u0, v0, u1, v1;
        int action, index;
    }

    /**
     * Depth-test inputs passed straight to the shader. aspectHW is height over width and keeps
     * icons square in world space.
     */
    private float depthW, depthH, depthManual, aspectHW = 1f;
    private UiLayout layout = new UiLayout();
    private UUIDHolder boundScreen = new UUIDHolder();

    private static final class UUIDHolder { UUID id; }

    // ---- Geometry pass ------------------------------------------------------
    public void renderGeometry(ScreenShaders shaders, Matrix4f baseMvp, ClientScreen s,
                                Vector3f hitLocal, float dW, float dH, float dManual) {
        // Captured per frame before building, because the emitters and drawQuad read these fields
        // instead of taking them as arguments.
        depthW = dW; depthH = dH; depthManual = dManual;
        // The width is floored at 0.01 so a degenerate screen does not divide by zero.
        aspectHW = s.height / Math.max(0.01f, s.width);
        layout = UiLayout.get();
        boundScreen.id = s.id;
        setPalette(s.style);

        // The layout must be rebuilt before drawing; it also clamps the scroll values that the row
        // positions depend on.
        buildLayout(s);

        ShaderProgram dk = shaders.deck;
        // Quads are drawn in insertion order, so for equal z a later quad draws over an earlier
        // one.
        for (Quad q : quads) drawQuad(dk, baseMvp, s, q);

        // Cursor dot where the player looks.
        if (hitLocal != null) {
            // Maps the local hit point to UV, centered horizontally, and clamps it so the cursor
            // never leaves the deck.
            float u = clamp01(hitLocal.x / s.width + 0.5f);
            float v = clamp01(hitLocal.y / s.height + 0.5f);
            // The cursor quad is drawn directly and never added to quads or regions, so it cannot
            // be clicked and does not persist. It is 0.012 wide by 0.020 high in UV, and its
            // radius of 0.5 makes a round dot.
            Quad cur = new Quad();
            cur.u0 = u - 0.006f; cur.v0 = v - 0.010f; cur.u1 = u + 0.006f; cur.v1 = v + 0.010f;
            cur.z = 0.020f; cur.mode = 0; cur.radius = 0.5f;
            cur.r = hot[0]; cur.g = hot[1]; cur.b = hot[2]; cur.a = 0.95f;
            drawQuad(dk, baseMvp, s, cur);
        }
    }

    // ---- Text pass ----------------------------------------------------------
    public void renderText(class_310 mc, ClientScreen s, class_243 cam) {
        // Uses the labels from the last renderGeometry call; if that pass has not run, nothing or
        // stale text is drawn.
        class_327 tr = mc.field_1772;
        class_4597.class_4598 consumers = mc.method_22940().method_23000();
        class_4587 matrices = new class_4587();

        // The push is matched by the pop in finally, so an exception while drawing cannot leave
        // the shared stack unbalanced.
        matrices.method_22903();
        try {
            // Moves the origin to the screen position relative to the camera, then applies yaw,
            // pitch and roll in that order; drawLabel then works in the screen's local units.
            matrices.method_22904(s.x - cam.field_1352, s.y - cam.field_1351, s.z - cam.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-s.yaw));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(s.pitch));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(s.roll));
            for (Label l : labels) drawLabel(matrices, tr, consumers, s, l);
            // Flushes the buffered text once, after all labels, instead of once per label.
            consumers.method_22993();
        } finally {
            matrices.method_22909();
        }
    }

    /** Hit-tests a local click and performs the action. Always consumes the click. */
    public boolean handleClick(ClientScreen s, Vector3f hitLocal) {
        // Returns true in every path, so the caller never passes a deck click on to anything else.
        if (hitLocal == null) return true;
        float u = hitLocal.x / s.width + 0.5f;
        float v = hitLocal.y / s.height + 0.5f;
        // Regions are searched newest first, so buttons emitted after a larger region win. In a
        // queue row, for example, the up, down and remove icons take the click before the row's
        // jump region beneath them.
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region reg = regions.get(i);
            if (u >= reg.u0 && u <= reg.u1 && v >= reg.v0 && v <= reg.v1) {
                // The click sound plays only on a hit, after the action has run.
                act(s, reg.action, reg.index);
                playClick(s);
                return true;
            }
        }
        return true; // consume misses too
    }

    /**
     * Dispatches a region's action. UI-only changes go to DeckState, and playback or network
     * requests go to ScreenActionSender, keyed by the screen id.
     */
    private void act(ClientScreen s, int action, int index) {
        UUID id = s.id;
        switch (action) {
            case A_TAB -> DeckState.setTab(TABS[index]);
            case A_CLOSE -> DeckState.close();
            case A_FIELD_SEARCH -> DeckState.focus(DeckState.Field.SEARCH);
            case A_SEARCH_GO -> {
                // A blank or whitespace-only query sends nothing, but the field still loses focus.
                String q = DeckState.searchQuery().trim();
                if (!q.isEmpty()) {
                    DeckState.setSearchLoading(true);
                    DeckState.setStatus("Поиск…");
                    // The second argument is a fixed result count passed with the query.
                    ScreenActionSender.search(q, 18);
                }
                DeckState.unfocus();
            }
            case A_FIELD_PLAYLIST -> DeckState.focus(DeckState.Field.PLAYLIST);
            case A_PLAYLIST_LOAD -> {
                String url = DeckState.playlistUrl().trim();
                if (!url.isEmpty()) {
                    DeckState.setPlaylistLoading(true);
                    DeckState.setStatus("Загрузка плейлиста…");
                    ScreenActionSender.loadPlaylist(url);
                }
                DeckState.unfocus();
            }
            case A_ITEM_PLAY -> {
                // listItem resolves the index against the list of the current tab, so the index
                // must come from a cardList built for that same tab.
                DeckEntry e = listItem(index);
                if (e != null) ScreenActionSender.queuePlayNow(id, e);
            }
            case A_ITEM_ADD -> {
                DeckEntry e = listItem(index);
                if (e != null) ScreenActionSender.queueAdd(id, e);
            }
            case A_Q_REMOVE -> ScreenActionSender.queueRemove(id, index);
            // The bounds checks stop moving the first row up or the last row down; the last row is
            // checked against the live queue size.
            case A_Q_UP -> { if (index > 0) ScreenActionSender.queueMove(id, index, index - 1); }
            case A_Q_DOWN -> { if (index < s.queue.size() - 1) ScreenActionSender.queueMove(id, index, index + 1); }
            case A_Q_CLEAR -> ScreenActionSender.queueClear(id);
            case A_Q_NEXT -> ScreenActionSender.queueNext(id);
            case A_Q_PREV -> ScreenActionSender.queuePrev(id);
            case A_Q_REPEAT -> ScreenActionSender.queueSetRepeat(id, !s.repeat);
            // Index 1 maps to vk, 2 to direct and any other value to yt, matching the types array
            // order in buildSource.
            case A_SRC_TYPE -> DeckState.setSourceType(index == 1 ? "vk" : (index == 2 ? "direct" : "yt"));
            case A_FIELD_SOURCE -> DeckState.focus(DeckState.Field.SOURCE);
            case A_SRC_PLAY -> sourceAction(id, true);
            case A_SRC_QUEUE -> sourceAction(id, false);
            case A_FEED -> {
                // Index 1 maps to subs, 2 to hist and any other value to rec, matching the feeds
                // array order in buildForYou. Selecting a feed always triggers a fresh request and
                // shows the loading state.
                String feed = index == 1 ? "subs" : (index == 2 ? "hist" : "rec");
                DeckState.setFeed(feed);
                DeckState.setFeedLoading(true);
                ScreenActionSender.recommend(feed);
            }
            // Both bulk actions do nothing when no playlist is loaded.
            case A_PL_PLAYALL -> { if (!DeckState.playlistItems().isEmpty())
                ScreenActionSender.queuePlayPlaylist(id, DeckState.playlistItems()); }
            case A_PL_QUEUEALL -> { if (!DeckState.playlistItems().isEmpty())
                ScreenActionSender.queueAddMany(id, DeckState.playlistItems()); }
            case A_Q_JUMP -> ScreenActionSender.queueJump(id, index);
            default -> {}
        }
    }

    /** Resolves the source field: a playlist link loads the playlist; anything else becomes one entry. */
    private void sourceAction(UUID id, boolean play) {
        // Does nothing for an empty field. A playlist-looking link is sent for parsing and the
        // Playlist tab is opened; any other text is queued as a single entry whose third field is
        // the upper-cased source type.
        String url = DeckState.sourceUrl().trim();
        if (url.isEmpty()) return;
        if (isPlaylistUrl(url)) {
            DeckState.setPlaylistUrl(url);
            DeckState.setPlaylistLoading(true);
            DeckState.setStatus("Парсинг плейлиста через YouTube…");
            ScreenActionSender.loadPlaylist(url);
            DeckState.setTab(DeckState.Tab.PLAYLIST);
            return;
        }
        DeckEntry e = new DeckEntry(url, "Ссылка", DeckState.sourceType().toUpperCase(), 0, "");
        if (play) ScreenActionSender.queuePlayNow(id, e);
        else ScreenActionSender.queueAdd(id, e);
    }

    /**
     * A case-insensitive substring check: a link containing "list=", "/playlist" or
     * "video_playlist" counts as a playlist, whatever the host.
     */
    private static boolean isPlaylistUrl(String u) {
        String s = u.toLowerCase();
        return s.contains("list=") || s.contains("/playlist") || s.contains("video_playlist");
    }

    private DeckEntry listItem(int index) {
        List<DeckEntry> list = currentList();
        // Returns null when the index is out of range, which happens if the list changed since the
        // layout was built; callers skip the action in that case.
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    /**
     * Only the Search, Playlist and For-you tabs have item lists; any other tab yields an empty
     * list, so item actions there resolve to null.
     */
    private List<DeckEntry> currentList() {
        return switch (DeckState.tab()) {
            case SEARCH -> DeckState.searchItems();
            case PLAYLIST -> DeckState.playlistItems();
            case FORYOU -> DeckState.feedItems();
            default -> List.of();
        };
    }

    // ---- Layout (UV space: 0..1, origin bottom-left, caller-local coords) ---
    private void buildLayout(ClientScreen s) {
        // All three lists are cleared together, so a click can never hit a region from an older
        // layout.
        quads.clear();
        labels.clear();
        regions.clear();

        // Full deck backdrop, faint tint.
        addPanel(0f, 0f, 1f, 1f, 0.010f, 0.02f, 0.02f, 0.05f, layout.deckBackdropAlpha, 0f);
        // Thin tech frame.
        addPanel(0.006f, 0.010f, 0.994f, 0.990f, 0.011f, 0f, 0f, 0f, 0f, 1.0f);

        // Left rail.
        addPanel(0.012f, 0.030f, 0.168f, 0.970f, 0.012f, dim[0] * 0.4f, dim[1] * 0.4f, dim[2] * 0.4f, 0.4f, 0.35f);
        // Logo label.
        label(0.090f, 0.935f, 0.030f, txtHot, "VOTIVE DECK", 1);

        // Tabs stack downward from 0.880 in steps of 0.118, each 0.100 tall. The sixth tab (i=5)
        // spans 0.190 to 0.290, which stays above the Close button at 0.045 to 0.135.
        for (int i = 0; i < TABS.length; i++) {
            float top = 0.880f - i * 0.118f;
            boolean on = DeckState.tab() == TABS[i];
            tabButton(0.022f, top - 0.100f, 0.158f, top, TAB_ICONS[i], TAB_LABELS[i], A_TAB, i, on);
        }
        // Close reuses tabButton for its look, with index 0, which A_CLOSE ignores.
        tabButton(0.022f, 0.045f, 0.158f, 0.135f, IC_CLOSE, "Закрыть", A_CLOSE, 0, false);

        // Header title.
        label(0.188f, 0.930f, 0.034f, txtHot, TAB_LABELS[tabIndex()], 0);
        // The status text is right-aligned to the header's right edge and shown only when
        // non-empty.
        if (!DeckState.status().isEmpty()) {
            label(0.985f, 0.935f, 0.022f, txtDim, DeckState.status(), 2);
        }

        // Each builder adds the content area below the header for the active tab.
        switch (DeckState.tab()) {
            case SEARCH -> buildSearch(s);
            case PLAYLIST -> buildPlaylist(s);
            case FORYOU -> buildForYou(s);
            case QUEUE -> buildQueue(s);
            case SOURCE -> buildSource(s);
            case NOW -> buildNow(s);
        }
    }

    /**
     * Falls back to 0, the first tab, if the state holds a tab that is not in TABS.
     */
    private int tabIndex() {
        for (int i = 0; i < TABS.length; i++) if (TABS[i] == DeckState.tab()) return i;
        return 0;
    }

    private void buildSearch(ClientScreen s) {
        inputField(0.188f, 0.830f, 0.800f, 0.900f, IC_SEARCH, DeckState.searchQuery(), "введите запрос…",
                DeckState.Field.SEARCH, A_FIELD_SEARCH);
        textButton(0.812f, 0.830f, 0.985f, 0.900f, DeckState.searchLoading() ? "…" : "Найти", A_SEARCH_GO, true);
        // Item lists use the shared content bounds from UiLayout; the last argument enables the
        // add-to-queue button on each card.
        cardList(s, DeckState.searchItems(), DeckState.Tab.SEARCH, layout.deckContentBottom, layout.deckContentTop, true);
    }

    private void buildPlaylist(ClientScreen s) {
        inputField(0.188f, 0.830f, 0.780f, 0.900f, IC_LINK, DeckState.playlistUrl(), "ссылка на плейлист…",
                DeckState.Field.PLAYLIST, A_FIELD_PLAYLIST);
        textButton(0.790f, 0.830f, 0.985f, 0.900f, DeckState.playlistLoading() ? "…" : "Загрузить",
                A_PLAYLIST_LOAD, true);

        // The list top shifts from 0.810 down to 0.710 when the bulk buttons at 0.730 to 0.800 are
        // present.
        float listTop = 0.810f; // below the field row
        if (!DeckState.playlistItems().isEmpty()) {
            textButton(0.188f, 0.730f, 0.400f, 0.800f, "Играть всё", A_PL_PLAYALL, true);
            textButton(0.410f, 0.730f, 0.640f, 0.800f, "В очередь всё", A_PL_QUEUEALL, false);
            listTop = 0.710f; // leave a gap so cards don't run into the buttons
        }
        cardList(s, DeckState.playlistItems(), DeckState.Tab.PLAYLIST, layout.deckContentBottom, listTop, true);
    }

    private void buildForYou(ClientScreen s) {
        String[] feeds = {"rec", "subs", "hist"};
        String[] feedLabels = {"Рекомендации", "Подписки", "История"};
        // Three buttons 0.185 wide with a stride of 0.200: the first spans 0.188 to 0.373 and the
        // third 0.588 to 0.773. textButton always stores index 0, so the last region added is
        // patched with the option number.
        for (int i = 0; i < 3; i++) {
            boolean on = DeckState.feed().equals(feeds[i]);
            textButton(0.188f + i * 0.200f, 0.830f, 0.188f + i * 0.200f + 0.185f, 0.900f,
                    feedLabels[i], A_FEED, on);
            regions.get(regions.size() - 1).index = i;
        }
        // Notice that the feed comes from a shared account.
        label(0.188f, 0.800f, 0.020f, txtWarn,
                "лента общего кэш-аккаунта — видна всем", 0);
        cardList(s, DeckState.feedItems(), DeckState.Tab.FORYOU, layout.deckContentBottom, 0.780f, true);
    }

    private void buildSource(ClientScreen s) {
        String[] types = {"yt", "vk", "direct"};
        String[] typeLabels = {"YouTube", "VK", "Прямая ссылка"};
        // The same three-column layout and index patching as the feed buttons; the order of types
        // must match the index mapping in act.
        for (int i = 0; i < 3; i++) {
            boolean on = DeckState.sourceType().equals(types[i]);
            textButton(0.188f + i * 0.200f, 0.830f, 0.188f + i * 0.200f + 0.185f, 0.900f,
                    typeLabels[i], A_SRC_TYPE, on);
            regions.get(regions.size() - 1).index = i;
        }
        inputField(0.188f, 0.720f, 0.985f, 0.800f, IC_LINK, DeckState.sourceUrl(), "вставьте ссылку…",
                DeckState.Field.SOURCE, A_FIELD_SOURCE);
        textButton(0.188f, 0.610f, 0.400f, 0.690f, "Играть сейчас", A_SRC_PLAY, true);
        textButton(0.410f, 0.610f, 0.620f, 0.690f, "В очередь", A_SRC_QUEUE, false);
        label(0.188f, 0.570f, 0.020f, txtDim,
                "плейлист по ссылке → распарсится во вкладку «Плейлист»", 0);
    }

    private void buildNow(ClientScreen s) {
        // With no current queue item, the title falls back to the screen's url, or to a
        // placeholder text when the url is empty.
        DeckEntry cur = s.currentQueueItem();
        label(0.188f, 0.840f, 0.026f, txt, cur != null ? cur.title
                : (s.url.isEmpty() ? "Нет источника" : s.url), 0);
        if (cur != null) {
            thumb(0.188f, 0.620f, 0.400f, 0.820f, cur.thumb);
            label(0.420f, 0.780f, 0.024f, txtDim, cur.channel, 0);
            // The queue position is shown 1-based.
            label(0.420f, 0.740f, 0.020f, txtDim, "очередь " + (s.queueIndex + 1) + "/" + s.queue.size(), 0);
        }
        label(0.188f, 0.500f, 0.020f, txtDim, "управление — на экране (нижний док). Очередь — во вкладке «Очередь».", 0);
    }

    private void buildQueue(ClientScreen s) {
        // Playback controls + clear button.
        labeledButton(0.188f, 0.830f, 0.340f, 0.900f, IC_REPEAT, s.repeat ? "Повтор вкл" : "Повтор", A_Q_REPEAT, s.repeat);
        labeledButton(0.350f, 0.830f, 0.470f, 0.900f, IC_PREV, "Пред", A_Q_PREV, false);
        labeledButton(0.480f, 0.830f, 0.600f, 0.900f, IC_NEXT, "След", A_Q_NEXT, false);
        labeledButton(0.840f, 0.830f, 0.985f, 0.900f, IC_CLOSE, "Очистить", A_Q_CLEAR, false);

        List<DeckEntry> q = s.queue;
        float top = layout.deckContentTop;
        float bottom = layout.deckContentBottom;
        float rowH = layout.deckQueueRowH;
        float gap = layout.deckQueueGap;
        float scroll = DeckState.scroll(DeckState.Tab.QUEUE);
        // Each row takes rowH plus gap, so the scroll range is the total height minus the viewport
        // height, floored at 0. The scroll is re-read after clamping because the stored value may
        // have changed.
        float totalH = q.size() * (rowH + gap);
        DeckState.clampScroll(DeckState.Tab.QUEUE, Math.max(0f, totalH - (top - bottom)));
        scroll = DeckState.scroll(DeckState.Tab.QUEUE);
        for (int i = 0; i < q.size(); i++) {
            // A positive scroll raises the rows. A row is skipped unless it lies fully inside the
            // viewport, so partly visible rows are not drawn and cannot be clicked.
            float rowTop = top - i * (rowH + gap) + scroll;
            float rowBot = rowTop - rowH;
            if (rowBot < bottom || rowTop > top) continue; // off-viewport
            DeckEntry it = q.get(i);
            boolean now = (i == s.queueIndex);
            float cvr = (rowTop + rowBot) / 2f;
            // The playing row gets a hot-tinted fill and a stronger border (0.9 against 0.3).
            addPanel(0.188f, rowBot, 0.985f, rowTop, 0.013f,
                    now ? hot[0] * 0.18f : 0.10f, now ? hot[1] * 0.18f : 0.13f, now ? hot[2] * 0.18f : 0.16f,
                    0.50f, now ? 0.9f : 0.3f);
            // Row is a jump target — click on it to start that track.
            region(0.188f, rowBot, 0.850f, rowTop, A_Q_JUMP, i);
            if (now) {
                addIcon(0.206f, cvr, rowH * 0.42f, IC_PLAY, hot, 1.0f);
            } else {
                label(0.198f, cvr, 0.020f, txtDim, "" + (i + 1), 0);
            }
            // The thumbnail width is its UV height times 16/9 times H/W, which keeps it 16:9 in
            // world units on a non-square screen.
            thumb(0.225f, rowBot + 0.012f, 0.225f + (rowH - 0.024f) * (16f / 9f) * (s.height / s.width),
                    rowTop - 0.012f, it.thumb);
            label(0.400f, cvr + 0.018f, 0.020f, now ? txtHot : txt, clip(it.title, 46), 0);
            label(0.400f, cvr - 0.018f, 0.016f, txtDim,
                    it.channel + (it.durationSec > 0 ? "  ·  " + fmtDur(it.durationSec) : ""), 0);
            // Reorder / remove — pinned to the right edge, on top of the jump region.
            iconButton(0.860f, rowBot + 0.020f, 0.895f, rowTop - 0.020f, IC_UP, A_Q_UP, i, false);
            iconButton(0.900f, rowBot + 0.020f, 0.935f, rowTop - 0.020f, IC_DOWN, A_Q_DOWN, i, false);
            iconButton(0.945f, rowBot + 0.020f, 0.982f, rowTop - 0.020f, IC_CLOSE, A_Q_REMOVE, i, false);
        }
        drawScrollbar(bottom, top, scroll, totalH);
        if (q.isEmpty()) {
            label(0.550f, 0.450f, 0.022f, txtDim, "Очередь пуста — добавь из Поиска/Плейлиста", 1);
        }
    }

    /**
     * Shows a loading message or an empty message instead of rows when those states apply;
     * otherwise it lays out scrolled rows with per-row Play and, optionally, Queue buttons.
     */
    private void cardList(ClientScreen s, List<DeckEntry> items, DeckState.Tab tab,
                           float bottom, float top, boolean showAdd) {
        boolean loading = (tab == DeckState.Tab.SEARCH && DeckState.searchLoading())
                || (tab == DeckState.Tab.PLAYLIST && DeckState.playlistLoading())
                || (tab == DeckState.Tab.FORYOU && DeckState.feedLoading());
        if (loading) {
            label(0.550f, (top + bottom) / 2f, 0.024f, txtHot, "Загрузка…", 1);
            return;
        }
        if (items.isEmpty()) {
            label(0.550f, (top + bottom) / 2f, 0.020f, txtDim, "Ничего нет", 1);
            return;
        }
        // Scrolling list: only rows inside the viewport are drawn.
        float rowH = layout.deckCardRowH;
        float gap = layout.deckCardGap;
        float scroll = DeckState.scroll(tab);
        float totalH = items.size() * (rowH + gap);
        // The same scroll clamping as the queue: with a viewport of 0.5 and 8 rows of 0.125,
        // totalH is 1.0 and the scroll is limited to 0..0.5.
        DeckState.clampScroll(tab, Math.max(0f, totalH - (top - bottom)));
        scroll = DeckState.scroll(tab);
        for (int i = 0; i < items.size(); i++) {
            float rowTop = top - i * (rowH + gap) + scroll;
            float rowBot = rowTop - rowH;
            if (rowBot < bottom || rowTop > top) continue;
            DeckEntry e = items.get(i);
            addPanel(0.188f, rowBot, 0.975f, rowTop, 0.013f,
                    0.10f, 0.13f, 0.16f, 0.45f, 0.3f);
            float thumbW = (rowH - 0.020f) * (16f / 9f) * (s.height / s.width);
            thumb(0.198f, rowBot + 0.010f, 0.198f + thumbW, rowTop - 0.010f, e.thumb);
            float tx = 0.198f + thumbW + 0.012f;
            label(tx, rowTop - 0.035f, 0.021f, txt, clip(e.title, 40), 0);
            label(tx, rowTop - 0.070f, 0.016f, txtDim, e.channel + (e.durationSec > 0 ? "  ·  " + fmtDur(e.durationSec) : ""), 0);
            // Per-row action buttons, placed relative to the row bottom.
            float bBot = rowBot + layout.deckCardBtnBottom;
            float bTop = bBot + layout.deckCardBtnH;
            float bw = layout.deckCardBtnW;
            float bx = 0.700f;
            labeledButton(bx, bBot, bx + bw, bTop, IC_PLAY, "Играть", A_ITEM_PLAY, true);
            // labeledButton stores index 0, so the row index is written into the region just
            // added; this must run right after that call.
            regions.get(regions.size() - 1).index = i;
            if (showAdd) {
                float bx2 = bx + bw + 0.012f;
                labeledButton(bx2, bBot, bx2 + bw, bTop, IC_PLUS, "Очередь", A_ITEM_ADD, false);
                regions.get(regions.size() - 1).index = i;
            }
        }
        drawScrollbar(bottom, top, scroll, totalH);
    }

    /** Draws a slim scrollbar on the right edge when the content overflows the viewport. */
    private void drawScrollbar(float bottom, float top, float scroll, float totalH) {
        // When the content fits in the viewport (0.001 tolerance) no scrollbar is drawn.
        float visibleH = top - bottom;
        if (totalH <= visibleH + 0.001f) return; // fits — no scrollbar
        float cx = 0.992f;
        float halfW = 0.004f;
        // Faint track.
        Quad tk = new Quad();
        tk.u0 = cx - halfW; tk.v0 = bottom; tk.u1 = cx + halfW; tk.v1 = top;
        tk.z = 0.014f; tk.mode = 0; tk.radius = 0.5f;
        tk.r = hot[0] * 0.15f; tk.g = hot[1] * 0.15f; tk.b = hot[2] * 0.15f; tk.a = 0.30f;
        quads.add(tk);
        // Thumb sized by visible fraction; placed by scroll position (top = scroll 0).
        float thumbH = Math.max(0.04f, visibleH * (visibleH / totalH));
        float maxScroll = totalH - visibleH;
        float sp = maxScroll > 0f ? Math.max(0f, Math.min(1f, scroll / maxScroll)) : 0f;
        float thumbTop = top - (visibleH - thumbH) * sp;
        Quad th = new Quad();
        th.u0 = cx - halfW; th.v0 = thumbTop - thumbH; th.u1 = cx + halfW; th.v1 = thumbTop;
        th.z = 0.0145f; th.mode = 0; th.radius = 0.5f;
        th.r = hot[0]; th.g = hot[1]; th.b = hot[2]; th.a = 0.80f;
        quads.add(th);
    }

    // ---- Primitive emitters -------------------------------------------------
    private void addPanel(float u0, float v0, float u1, float v1, float z,
                           float r, float g, float b, float a, float border) {
        // Standard panel with a fixed corner radius; the border always uses the hot color, and its
        // strength is set by border.
        Quad q = new Quad();
        q.u0 = u0; q.v0 = v0; q.u1 = u1; q.v1 = v1; q.z = z;
        q.mode = 0; q.radius = 0.12f;
        q.r = r; q.g = g; q.b = b; q.a = a; q.border = border; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2];
        quads.add(q);
    }

    /**
     * Emits a textured quad. drawQuad swaps it for a plain placeholder panel while the texture is
     * unavailable.
     */
    private void thumb(float u0, float v0, float u1, float v1, String url) {
        Quad q = new Quad();
        q.u0 = u0; q.v0 = v0; q.u1 = u1; q.v1 = v1; q.z = 0.014f;
        q.mode = 1; q.radius = 0.10f; q.border = 0.25f; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2]; q.texUrl = url;
        quads.add(q);
    }

    private void addIcon(float cu, float cv, float sizeV, int iconId, float[] rgb, float alpha) {
        // hv is half the requested height scaled by UiLayout. The half-width is hv times height
        // over width, so the icon is square in world space: on a 4×2 screen, hv 0.05 gives hu
        // 0.025, and both sides are 0.1 units.
        float hv = (sizeV * 0.5f) * layout.deckIconScale;
        float hu = hv * aspectHW;
        Quad q = new Quad();
        q.u0 = cu - hu; q.v0 = cv - hv; q.u1 = cu + hu; q.v1 = cv + hv; q.z = 0.0146f;
        q.mode = 3; q.icon = iconId; q.radius = 0.5f;
        q.r = rgb[0]; q.g = rgb[1]; q.b = rgb[2]; q.a = alpha;
        quads.add(q);
    }

    private void tabButton(float u0, float v0, float u1, float v1, int iconId, String text, int action, int index, boolean on) {
        Quad q = new Quad();
        q.u0 = u0; q.v0 = v0; q.u1 = u1; q.v1 = v1; q.z = 0.013f;
        q.mode = 0; q.radius = 0.25f;
        // An active tab gets a hot-tinted fill and a strong border; an inactive one stays a faint
        // dark blue.
        q.r = on ? hot[0] * 0.20f : 0f; q.g = on ? hot[1] * 0.20f : 0.05f; q.b = on ? hot[2] * 0.20f : 0.08f; q.a = on ? 0.7f : 0.25f;
        q.border = on ? 0.9f : 0.2f; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2];
        quads.add(q);

        float cv = (v0 + v1) / 2f;
        // bottom → top span; keep the box square in world space so the icon is a square, not a long rect.
        float iconSize = (v1 - v0) * 0.5f;
        // The icon's center sits 0.012 in from the left edge plus half its world-square width; the
        // label starts just past the icon's right edge.
        float iconCU = u0 + 0.012f + iconSize * aspectHW * 0.5f;
        addIcon(iconCU, cv, iconSize, iconId, on ? hot : dim, 1f);
        float textX = iconCU + iconSize * aspectHW * 0.5f + 0.006f;
        label(textX, cv, 0.020f, on ? txtHot : txtDim, text, 0);
        region(u0, v0, u1, v1, action, index);
    }

    private void textButton(float u0, float v0, float u1, float v1, String text, int action, boolean accent) {
        Quad q = new Quad();
        q.u0 = u0; q.v0 = v0; q.u1 = u1; q.v1 = v1; q.z = 0.013f;
        q.mode = 0; q.radius = 0.30f;
        q.r = accent ? hot[0] * 0.22f : 0.08f; q.g = accent ? hot[1] * 0.22f : 0.12f; q.b = accent ? hot[2] * 0.22f : 0.16f; q.a = 0.7f;
        q.border = accent ? 0.9f : 0.4f; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2];
        quads.add(q);
        label((u0 + u1) / 2f, (v0 + v1) / 2f, 0.020f, accent ? txtHot : txt, text, 1);
        // Buttons emitted here store index 0; callers that need an option number overwrite it on
        // the last region.
        region(u0, v0, u1, v1, action, 0);
    }

    /** Icon + text button. */
    private void labeledButton(float u0, float v0, float u1, float v1, int iconId, String text, int action, boolean accent) {
        Quad q = new Quad();
        q.u0 = u0; q.v0 = v0; q.u1 = u1; q.v1 = v1; q.z = 0.013f;
        q.mode = 0; q.radius = 0.30f;
        q.r = accent ? hot[0] * 0.22f : 0.08f; q.g = accent ? hot[1] * 0.22f : 0.12f; q.b = accent ? hot[2] * 0.22f : 0.16f; q.a = 0.7f;
        q.border = accent ? 0.9f : 0.4f; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2];
        quads.add(q);
        float cv = (v0 + v1) / 2f;
        float isize = (v1 - v0) * 0.5f;
        float icu = u0 + 0.010f + isize * aspectHW * 0.5f;
        addIcon(icu, cv, isize, iconId, accent ? hot : ICON_TINT, 1f);
        float tx = icu + isize * aspectHW * 0.5f + 0.004f;
        label(tx, cv, 0.018f, accent ? txtHot : txt, text, 0);
        region(u0, v0, u1, v1, action, 0);
    }

    /**
     * The only button type that takes its index directly, used for per-row queue controls.
     */
    private void iconButton(float u0, float v0, float u1, float v1, int iconId, int action, int index, boolean accent) {
        Quad q = new Quad();
        q.u0 = u0; q.v0 = v0; q.u1 = u1; q.v1 = v1; q.z = 0.013f;
        q.mode = 0; q.radius = 0.30f;
        q.r = accent ? hot[0] * 0.22f : 0.08f; q.g = accent ? hot[1] * 0.22f : 0.12f; q.b = accent ? hot[2] * 0.22f : 0.16f; q.a = accent ? 0.7f : 0.6f;
        q.border = accent ? 0.9f : 0.4f; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2];
        quads.add(q);
        addIcon((u0 + u1) / 2f, (v0 + v1) / 2f, (v1 - v0) * 0.52f, iconId, accent ? hot : ICON_TINT, 1f);
        region(u0, v0, u1, v1, action, index);
    }

    private void inputField(float u0, float v0, float u1, float v1, int iconId, String value, String placeholder,
                             DeckState.Field field, int action) {
        // Focus comes from DeckState, so only the field matching DeckState.focused() shows a
        // strong border and a caret.
        boolean focused = DeckState.focused() == field;
        Quad q = new Quad();
        q.u0 = u0; q.v0 = v0; q.u1 = u1; q.v1 = v1; q.z = 0.013f;
        q.mode = 0; q.radius = 0.20f;
        q.r = 0.04f; q.g = 0.10f; q.b = 0.14f; q.a = 0.75f;
        q.border = focused ? 1.0f : 0.45f; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2];
        quads.add(q);
        float cv = (v0 + v1) / 2f;
        float isize = (v1 - v0) * 0.45f;
        float icu = u0 + 0.012f + isize * aspectHW * 0.5f;
        addIcon(icu, cv, isize, iconId, hot, 0.9f);
        float tx = icu + isize * aspectHW * 0.5f + 0.008f;
        // Unfocused, an empty value shows the placeholder. Focused, it shows the value followed by
        // "|" and never the placeholder. Dim text is used only for the unfocused placeholder.
        String shown = value.isEmpty() ? placeholder : value;
        if (focused) shown = (value.isEmpty() ? "" : value) + "|";
        int col = value.isEmpty() && !focused ? txtDim : txt;
        label(tx, cv, 0.024f, col, clip(shown, 56), 0);
        region(u0, v0, u1, v1, action, 0);
    }

    private void label(float u, float v, float h, int color, String text, int align) {
        // Null or empty text adds no label, so callers can pass optional fields such as channel or
        // status without checking them.
        if (text == null || text.isEmpty()) return;
        Label l = new Label();
        l.u = u; l.v = v; l.h = h; l.color = color; l.text = text; l.align = align;
        labels.add(l);
    }

    private void region(float u0, float v0, float u1, float v1, int action, int index) {
        Region r = new Region();
        r.u0 = u0; r.v0 = v0; r.u1 = u1; r.v1 = v1; r.action = action; r.index = index;
        regions.add(r);
    }

    // ---- Drawing ------------------------------------------------------------
    private void drawQuad(ShaderProgram dk, Matrix4f baseMvp, ClientScreen s, Quad q) {
        // Converts UV to local units: u is centered on the screen width and v is measured up from
        // 0. The unit quad mesh is then scaled to the rectangle's size. Quads with zero or
        // negative size are skipped.
        float W = s.width, H = s.height;
        float ox = (q.u0 - 0.5f) * W;
        float oy = q.v0 * H;
        float sx = (q.u1 - q.u0) * W;
        float sy = (q.v1 - q.v0) * H;
        if (sx <= 0f || sy <= 0f) return;

        int texId = -1;
        if (q.mode == 1) {
            texId = ThumbnailCache.get(q.texUrl);
            // A non-positive id from ThumbnailCache means no texture yet. A substitute mode-0 quad
            // is drawn with the same bounds, leaving the stored quad unchanged.
            if (texId <= 0) q = placeholderOf(q);
        }

        Matrix4f mvp = scratch.set(baseMvp).translate(ox, oy, q.z).scale(sx, sy, 1f);
        dk.use();
        dk.setMatrix4("u_mvp", mvp);
        dk.setInt("u_mode", q.mode);
        dk.setInt("u_icon", q.icon);
        dk.setVec4("u_color", q.r, q.g, q.b, q.a);
        dk.setFloat("u_radius", q.radius);
        dk.setFloat("u_border", q.border);
        dk.setVec3("u_border_col", q.br, q.bg, q.bb);
        dk.setVec3("u_accent", hot[0], hot[1], hot[2]);
        dk.setFloat("u_progress", q.progress);
        // Width-over-height of the quad in world units, floored against a zero height.
        dk.setFloat("u_aspect", sx / Math.max(sy, 0.0001f));
        dk.setInt("u_scene_depth", 1);
        dk.setVec2("u_resolution", depthW, depthH);
        dk.setFloat("u_manual_depth", depthManual);
        // A texture is bound to unit 0 only for a thumbnail that actually has one; other modes do
        // not sample u_tex.
        if (q.mode == 1 && texId > 0) {
            dk.setInt("u_tex", 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texId);
        }
        GL30.glBindVertexArray(meshes.sharedQuadVao());
        // Every quad is the same six-vertex mesh; all its shape comes from the uniforms set above.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
    }

    private Quad placeholderOf(Quad src) {
        Quad q = new Quad();
        q.u0 = src.u0; q.v0 = src.v0; q.u1 = src.u1; q.v1 = src.v1; q.z = src.z;
        q.mode = 0; q.radius = src.radius; q.r = 0.05f; q.g = 0.10f; q.b = 0.14f; q.a = 0.85f;
        q.border = 0.3f; q.br = hot[0]; q.bg = hot[1]; q.bb = hot[2];
        return q;
    }

    private void drawLabel(class_4587 matrices, class_327 tr, class_4597.class_4598 consumers,
                            ClientScreen s, Label l) {
        // heightBlocks is the label height in local units scaled by UiLayout, and the text scale
        // maps it onto the font's line height. For center or right alignment, the text is shifted
        // left by half or all of its measured width.
        float xBlocks = (l.u - 0.5f) * s.width;
        float heightBlocks = l.h * s.height * layout.deckTextScale;
        float scale = heightBlocks / tr.field_2000;
        // The y-scale is negated below, so the text runs downward from v plus half the height;
        // this centers it vertically on v.
        float yBlocks = l.v * s.height + heightBlocks / 2f;
        float w = tr.method_1727(l.text) * scale;
        if (l.align == 1) xBlocks -= w / 2f;
        else if (l.align == 2) xBlocks -= w;

        matrices.method_22903();
        try {
            // The z of 0.0155 puts labels above every quad except the cursor.
            matrices.method_46416(xBlocks, yBlocks, 0.0155f);
            matrices.method_22905(scale, -scale, scale);
            tr.method_27521(l.text, 0f, 0f, l.color, false, matrices.method_23760().method_23761(), consumers,
                    class_327.class_6415.field_33995, 0, 0xF000F0);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Any failure while playing the sound is swallowed, so a click action still counts as handled.
     */
    private void playClick(ClientScreen s) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.3f);
            }
        } catch (Throwable ignored) {}
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    /**
     * Keeps n−1 characters and appends an ellipsis, so the result is n characters long:
     * clip("abcdef", 4) gives "abc…".
     */
    private static String clip(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "…"; }
    /**
     * Formats seconds as m:ss, or as h:mm:ss from 60 minutes up: 125 gives "2:05" and 3725 gives
     * "1:02:05".
     */
    private static String fmtDur(int sec) {
        int m = sec / 60, ss = sec % 60;
        if (m >= 60) return (m / 60) + ":" + String.format("%02d:%02d", m % 60, ss);
        return m + ":" + String.format("%02d", ss);
    }
}
