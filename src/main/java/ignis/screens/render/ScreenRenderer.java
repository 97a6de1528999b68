/*
 * Draws every registered screen into the world from the world render event and tracks which screen
 * the player's look ray hits. Each frame, render captures the camera matrices, ticks each screen's
 * player, updates the per-screen HoverState, then sets GL state and draws each screen: a backing
 * panel, the letterboxed video texture, and then either the Deck (when it is open on that screen)
 * or the HUD. Every panel, bar and icon goes through quad as one deck-shader draw of the shared
 * unit quad, while text goes through label. The hover map is readable through hoverOf, and HUD
 * opacity fades by elapsed time.
 */
package ignis.screens.render;

import ignis.screens.VotiveScreensMod;
import ignis.screens.deck.DeckEntry;
import ignis.screens.deck.DeckRenderer;
import ignis.screens.deck.DeckState;
import ignis.screens.deck.ThumbnailCache;
import ignis.screens.deck.UiLayout;
import ignis.screens.input.ScreenInteraction;
import ignis.screens.player.ScreenPlayer;
import ignis.screens.player.ScreenPlayerManager;
import ignis.screens.screen.ClientScreen;
import ignis.screens.screen.ScreenRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Dibuja cada pantalla en el mundo (cuadro de vídeo, HUD o Deck) y calcula hacia qué punto de qué
 * pantalla mira el jugador.
 */
public final class ScreenRenderer {

    /** Farthest a screen can be looked at, in blocks. */
    private static final double REACH = 32.0;
    /** The HUD goes from hidden to fully shown in 1/4 s. */
    private static final float FADE_PER_SECOND = 4f;
    /**
     * Colours passed as rgb to quad; HOT is also sent as the border and accent colour on every
     * quad.
     */
    private static final float[] HOT = {0.55f, 1.00f, 1.15f};
    private static final float[] DIM = {0.20f, 0.55f, 0.75f};
    private static final float[] DARK = {0.02f, 0.04f, 0.06f};
    /**
     * Icon indices sent as u_icon; the HUD buttons use PLAY, PAUSE and STOP left to right, and
     * SEARCH for the browse button.
     */
    private static final int IC_PLAY = 0, IC_SEARCH = 5, IC_PAUSE = 15, IC_STOP = 16;

    /** Hover point (screen-local, centred; null when not looked at) and HUD opacity. */
    public static final class HoverState {
        /**
         * Screen-local hit point with x centred and y measured from the screen's vertical middle,
         * so a hit on the bottom edge of a 2-block-high screen has y = -1; null unless this screen
         * is the nearest one hit.
         */
        public Vector3f hitLocal;
        /**
         * HUD opacity in 0..1, moved toward 1 or 0 each frame by FADE_PER_SECOND times the frame
         * time.
         */
        public float actualAlpha;
    }

    /**
     * Set by register; get returns null until then.
     */
    private static ScreenRenderer instance;
    public static ScreenRenderer get() { return instance; }

    private final ScreenRegistry registry;
    private final ScreenPlayerManager players;
    private final DeckRenderer deck = new DeckRenderer();
    /**
     * One entry per screen that was in the registry at the last updateHover; entries of removed
     * screens are dropped there.
     */
    private final Map<UUID, HoverState> hovers = new HashMap<>();
    /**
     * Reused by quad for each draw's MVP, so quad must run on one thread only.
     */
    private final Matrix4f scratch = new Matrix4f();
    private ScreenShaders shaders;
    /**
     * nanoTime of the previous frame; 0 means no frame yet, which gives the first frame a dt of 0.
     */
    private long lastFrameNs;
    /**
     * Viewport size read at the start of each render and passed to the shader as u_resolution.
     */
    private float fbW, fbH;

    public ScreenRenderer(ScreenRegistry registry, ScreenPlayerManager players) {
        this.registry = registry;
        this.players = players;
    }

    public void register() {
        instance = this;
        WorldRenderEvents.LAST.register(this::render);
    }

    public ScreenRegistry registry() { return registry; }
    public ScreenPlayerManager players() { return players; }
    public DeckRenderer deck() { return deck; }
    public HoverState hoverOf(UUID id) { return hovers.get(id); }

    private void render(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        // Stored before anything is drawn so drawScreen and the Deck build their transforms from
        // this frame's camera.
        VotiveScreensMod.capturedView.set(ctx.positionMatrix());
        VotiveScreensMod.capturedProj.set(ctx.projectionMatrix());
        ThumbnailCache.tickFrame();
        long now = System.nanoTime();
        // Seconds since the previous frame, capped at 0.25. A 16 ms frame gives 0.016, while a 2 s
        // stall counts as 0.25, so one stall moves the HUD fade by at most one full step from 0 to
        // 1.
        float dt = lastFrameNs == 0L ? 0f : Math.min(0.25f, (now - lastFrameNs) / 1e9f);
        lastFrameNs = now;

        Collection<ClientScreen> screens = registry.all();
        for (ClientScreen s : screens) {
            ScreenPlayer p = players.get(s.id);
            if (p != null) p.tick(s);
        }
        // Runs before the empty check so that, once no screens are left, the hover map is emptied
        // too.
        updateHover(mc, screens, dt);
        if (screens.isEmpty()) return;

        // Created here, inside the render callback, where a GL context is current.
        if (shaders == null) shaders = new ScreenShaders();
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        fbW = vp[2];
        fbH = vp[3];
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // LEQUAL lets a quad at the same depth as an earlier one still pass.
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // With culling off, screens are drawn from both sides.
        GL11.glDisable(GL11.GL_CULL_FACE);
        try {
            for (ClientScreen s : screens) drawScreen(mc, s, ctx.cameraPos());
        } finally {
            GL30.glBindVertexArray(0);
            GL20.glUseProgram(0);
            GL11.glDisable(GL11.GL_BLEND);
        }
    }

    /** Screen rotation: -yaw about Y, pitch about X, roll about Z, as the Deck's text uses. */
    private static Quaternionf rotationOf(ClientScreen s) {
        // Yaw, then pitch, then roll. updateHover undoes this same rotation with transformInverse,
        // so the hit test and the drawing use one frame.
        return new Quaternionf().rotateY((float) Math.toRadians(-s.yaw))
                .rotateX((float) Math.toRadians(s.pitch)).rotateZ((float) Math.toRadians(s.roll));
    }

    /** Casts the look ray at every screen; the nearest hit within reach is the hovered one. */
    private void updateHover(class_310 mc, Collection<ClientScreen> screens, float dt) {
        // Ids of all current screens, used to prune and refresh the hover map even when no ray can
        // be cast.
        Set<UUID> live = new HashSet<>();
        UUID bestId = null;
        Vector3f bestLocal = null;
        // Starting at REACH, a hit counts only if it is nearer than 32 blocks and nearer than
        // every hit found so far.
        double bestT = REACH;
        // With no mc.field_1724, no ray is cast and every screen ends up not hovered.
        class_243 eye = mc.field_1724 == null ? null : mc.field_1724.method_33571();
        class_243 dir = mc.field_1724 == null ? null : mc.field_1724.method_5828(1f);
        for (ClientScreen s : screens) {
            live.add(s.id);
            if (eye == null) continue;
            Quaternionf q = rotationOf(s);
            // In the screen's own frame the screen is the plane z = 0, with x centred and y
            // running up from its bottom edge.
            Vector3f o = q.transformInverse(new Vector3f((float) (eye.field_1352 - s.x),
                    (float) (eye.field_1351 - s.y), (float) (eye.field_1350 - s.z)));
            Vector3f d = q.transformInverse(new Vector3f((float) dir.field_1352,
                    (float) dir.field_1351, (float) dir.field_1350));
            // A direction almost parallel to the plane never meets it.
            if (Math.abs(d.z) < 1e-6f) continue;
            // Distance along d to the plane. Example: a local eye at (0, 1, -3) with direction (0,
            // 0, 1) gives t = 3 and a hit at lx = 0, ly = 1.
            float t = -o.z / d.z;
            // A t of zero or less means the plane is behind the eye.
            if (t <= 0f || t >= bestT) continue;
            float lx = o.x + t * d.x, ly = o.y + t * d.y;
            // Outside -width/2..width/2 by 0..height, the ray misses this screen.
            if (Math.abs(lx) > s.width / 2f || ly < 0f || ly > s.height) continue;
            bestT = t;
            bestId = s.id;
            // y is shifted to be centred: in the example above, with height 2, ly = 1 becomes 0.
            bestLocal = new Vector3f(lx, ly - s.height / 2f, 0f);
        }
        hovers.keySet().retainAll(live);
        for (UUID id : live) {
            HoverState h = hovers.computeIfAbsent(id, k -> new HoverState());
            boolean hit = id.equals(bestId);
            h.hitLocal = hit ? bestLocal : null;
            // At 60 fps dt is about 0.0167, so the step is about 0.067 and a full fade takes about
            // 15 frames; the clamp keeps alpha in 0..1.
            float step = FADE_PER_SECOND * dt;
            h.actualAlpha = Math.max(0f, Math.min(1f, h.actualAlpha + (hit ? step : -step)));
        }
    }

    private void drawScreen(class_310 mc, ClientScreen s, class_243 cam) {
        // proj times view, then the screen's offset from the camera and its rotation; every quad
        // of this screen starts from this matrix.
        Matrix4f base = new Matrix4f(VotiveScreensMod.capturedProj).mul(VotiveScreensMod.capturedView)
                .translate((float) (s.x - cam.field_1352), (float) (s.y - cam.field_1351), (float) (s.z - cam.field_1350))
                .rotate(rotationOf(s));
        float w = s.width, h = s.height;
        ScreenPlayer p = players.get(s.id);
        HoverState hover = hovers.get(s.id);

        // The backing panel covers the whole screen at local z 0 and is drawn first, so the other
        // layers sit above it.
        quad(base, -w / 2f, 0f, w / 2f, h, 0f, 0, 0, 0.02f, DARK, 1f, 0f, 0f, -1);
        // -1 when there is no player; only a positive id is drawn as a texture.
        int tex = p == null ? -1 : p.getGlTextureSafe();
        if (tex > 0) {
            // The frame keeps the player's aspect, letterboxed inside the screen.
            float aspect = p.getWidth() > 0 && p.getHeight() > 0 ? (float) p.getWidth() / p.getHeight() : 16f / 9f;
            // Width is capped by the screen width and by the height times the aspect. Example: a
            // 4x2 screen and 16:9 video give vw = min(4, 3.556) = 3.556 and vh = 2, leaving a
            // 0.222 bar on each side.
            float vw = Math.min(w, h * aspect), vh = vw / aspect;
            quad(base, -vw / 2f, (h - vh) / 2f, vw / 2f, (h + vh) / 2f, 0.002f, 1, 0, 0f, HOT, 1f, 0f, 0f, tex);
        }

        // While the Deck is open on this screen it replaces the HUD; the Deck gets the hit point
        // but not the fade.
        if (DeckState.isOpen() && s.id.equals(DeckState.screenId())) {
            deck.renderGeometry(shaders, base, s, hover != null ? hover.hitLocal : null, fbW, fbH, 0f);
            deck.renderText(mc, s, cam);
            return;
        }
        drawHud(mc, base, s, p, cam, hover != null ? hover.actualAlpha : 0f);
    }

    /** HUD at the places ScreenInteraction.hitTest tests. */
    private void drawHud(class_310 mc, Matrix4f base, ClientScreen s, ScreenPlayer p, class_243 cam, float a) {
        UiLayout L = UiLayout.get();
        float w = s.width, h = s.height;
        // Without a player the status is NO_URL.
        ScreenPlayer.DisplayStatus status = p != null ? p.computeStatus(s) : ScreenPlayer.DisplayStatus.NO_URL;
        boolean centerActive = ScreenInteraction.isCenterActive(status);

        class_327 tr = mc.field_1772;
        class_4597.class_4598 consumers = mc.method_22940().method_23000();
        class_4587 m = new class_4587();
        m.method_22903();
        // Same offset and the same yaw, pitch, roll order as base, so the text lines up with the
        // quads.
        m.method_22904(s.x - cam.field_1352, s.y - cam.field_1351, s.z - cam.field_1350);
        m.method_22907(class_7833.field_40716.rotationDegrees(-s.yaw));
        m.method_22907(class_7833.field_40714.rotationDegrees(s.pitch));
        m.method_22907(class_7833.field_40718.rotationDegrees(s.roll));
        try {
            // Below 0.01 opacity the whole control set is skipped.
            if (a > 0.01f) {
                float bs = w * L.btnSize, by = h * L.btnY;
                // Strip behind the controls, 96% of the screen width, reaching bs above and below
                // the button row.
                quad(base, -w * 0.48f, by - bs, w * 0.48f, by + bs, 0.010f, 0, 0, 0.2f, DARK, 0.55f * a, 0.3f * a, 0f, -1);
                int[] icons = {IC_PLAY, IC_PAUSE, IC_STOP};
                // Three buttons start at btnX0 and are spaced 1.6 button sizes apart.
                for (int i = 0; i < 3; i++) button(base, w * L.btnX0 + bs * 1.6f * i, by, bs, icons[i], a);
                button(base, w * L.browseX, h * L.browseY, w * L.browseSize, IC_SEARCH, a);

                long dur = p == null ? 0L : p.getDurationMs();
                long cur = p == null ? 0L : p.getCurrentTimeMs();
                float bar = h * 0.012f;
                float sx0 = L.seekX * w, sx1 = (L.seekX + L.seekW) * w;
                // Fraction of the duration, clamped at 1; with no duration both bars stay empty.
                // Example: 30 s buffered of 120 s gives 0.25.
                float buffered = dur > 0 ? Math.min(1f, (float) p.getBufferedTimeMs() / dur) : 0f;
                quad(base, sx0, by - bar, sx1, by + bar, 0.013f, 2, 0, 0.5f, DIM, a, 0.35f * a, buffered, -1);
                // Same rectangle as the buffered bar, a little further along z, so playback
                // progress draws over it.
                quad(base, sx0, by - bar, sx1, by + bar, 0.0135f, 2, 0, 0.5f, HOT, a, 0f, dur > 0 ? Math.min(1f, (float) cur / dur) : 0f, -1);
                // Volume 0..100 becomes 0..1, so 75 fills three quarters.
                quad(base, L.volX * w, by - bar, (L.volX + L.volW) * w, by + bar, 0.013f, 2, 0, 0.5f, HOT, a, 0.35f * a, s.volume / 100f, -1);

                DeckEntry e = s.currentQueueItem();
                // The queue entry's title, or the raw url when there is no entry or its title is
                // empty.
                String title = e != null && !e.title.isEmpty() ? e.title : s.url;
                // Over the limit, the title keeps limit minus one characters plus an ellipsis:
                // with a limit of 20, that is 19 characters and the ellipsis.
                if (title.length() > L.titleMaxChars) title = title.substring(0, Math.max(0, L.titleMaxChars - 1)) + "…";
                label(m, tr, consumers, L.titleX * w, L.titleY * h, L.titleSize * h, textColor(a), title, false);
                label(m, tr, consumers, sx0, L.timeY * h, L.timeSize * h, textColor(a),
                        fmt(cur) + " / " + fmt(dur), false);
            }
            // The centre overlay ignores the fade and shows whenever
            // ScreenInteraction.isCenterActive accepts the status.
            if (centerActive) {
                float size = Math.min(w, h) * 0.28f;
                quad(base, -size / 2f, h / 2f - size / 2f, size / 2f, h / 2f + size / 2f, 0.016f, 0, 0, 0.5f, DARK, 0.8f, 0.9f, 0f, -1);
                quad(base, -size / 4f, h / 2f - size / 4f, size / 4f, h / 2f + size / 4f, 0.017f, 3, IC_PLAY, 0.5f, HOT, 1f, 0f, 0f, -1);
                boolean error = status == ScreenPlayer.DisplayStatus.ERROR_PLAY
                        || status == ScreenPlayer.DisplayStatus.ERROR_RESOLVE;
                // The status name, with the player's last error message appended for ERROR_PLAY
                // and ERROR_RESOLVE when that message is not empty.
                label(m, tr, consumers, 0f, h / 2f - size * 0.7f, h * 0.04f, textColor(1f),
                        status.name() + (error && !p.getLastErrorMessage().isEmpty() ? ": " + p.getLastErrorMessage() : ""), true);
            }
            consumers.method_22993();
        } finally {
            // Runs even if drawing throws, matching the method_22903 call at the start.
            m.method_22909();
        }
    }

    /**
     * A rounded backing square of side size centred on (cx, cy), then the icon at 60% of that size
     * just in front of it.
     */
    private void button(Matrix4f base, float cx, float cy, float size, int icon, float a) {
        float r = size / 2f;
        quad(base, cx - r, cy - r, cx + r, cy + r, 0.013f, 0, 0, 0.3f, DARK, 0.7f * a, 0.6f * a, 0f, -1);
        quad(base, cx - r * 0.6f, cy - r * 0.6f, cx + r * 0.6f, cy + r * 0.6f, 0.0146f, 3, icon, 0.5f, HOT, a, 0f, 0f, -1);
    }

    /** One deck-shader quad in screen-local units (x centred, y from the bottom edge). */
    private void quad(Matrix4f base, float x0, float y0, float x1, float y1, float z, int mode, int icon,
                      float radius, float[] rgb, float alpha, float border, float progress, int tex) {
        float sx = x1 - x0, sy = y1 - y0;
        // A zero or negative width or height draws nothing.
        if (sx <= 0f || sy <= 0f) return;
        ShaderProgram dk = shaders.deck;
        dk.use();
        // Maps the unit quad onto the rectangle: x0 = -1, x1 = 1, y0 = 0, y1 = 2 gives a 2 by 2
        // scale placed at (-1, 0).
        dk.setMatrix4("u_mvp", scratch.set(base).translate(x0, y0, z).scale(sx, sy, 1f));
        dk.setInt("u_mode", mode);
        dk.setInt("u_icon", icon);
        dk.setVec4("u_color", rgb[0], rgb[1], rgb[2], alpha);
        dk.setFloat("u_radius", radius);
        dk.setFloat("u_border", border);
        dk.setVec3("u_border_col", HOT[0], HOT[1], HOT[2]);
        dk.setVec3("u_accent", HOT[0], HOT[1], HOT[2]);
        dk.setFloat("u_progress", progress);
        // Width over height, e.g. 2 for a 2 by 1 rectangle.
        dk.setFloat("u_aspect", sx / sy);
        dk.setInt("u_scene_depth", 1);
        dk.setVec2("u_resolution", fbW, fbH);
        dk.setFloat("u_manual_depth", 0f);
        // A texture is bound to unit 0 only for textured quads; other quads leave the current
        // binding as it is.
        if (tex > 0) {
            dk.setInt("u_tex", 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        }
        // The shared VAO is built on the first draw.
        GL30.glBindVertexArray(ScreenMeshes.get().sharedQuadVao());
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
    }

    /** Text of the given height (in blocks) with its vertical centre at y. */
    private static void label(class_4587 m, class_327 tr, class_4597.class_4598 consumers, float x, float y,
                              float height, int color, String text, boolean centred) {
        if (text == null || text.isEmpty()) return;
        // Turns tr.field_2000 units into the requested height; centred text is then moved left by
        // half its scaled width.
        float scale = height / tr.field_2000;
        if (centred) x -= tr.method_1727(text) * scale / 2f;
        m.method_22903();
        try {
            // Moves to y plus half the height, at a z offset among the HUD layers: with height 0.1
            // at y = 1, the text starts at 1.05.
            m.method_46416(x, y + height / 2f, 0.0155f);
            // The negated y scale flips the text vertically against screen-local y.
            m.method_22905(scale, -scale, scale);
            tr.method_27521(text, 0f, 0f, color, false, m.method_23760().method_23761(), consumers,
                    class_327.class_6415.field_33995, 0, 0xF000F0);
        } finally {
            m.method_22909();
        }
    }

    /**
     * Alpha goes in the top byte over a fixed colour: a = 0.5 rounds to 128, giving 0x80CFFFFF.
     */
    private static int textColor(float a) { return (Math.round(a * 255f) << 24) | 0xCFFFFF; }

    private static String fmt(long ms) {
        // Whole seconds, with minutes unpadded and seconds padded to two digits: 125000 ms gives
        // 2:05.
        long sec = ms / 1000L;
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }
}
