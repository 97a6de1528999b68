/*
 * Turns a left click on an in-world media screen into a playback, seek, volume or browse request.
 * handleClick first sends every click to the deck while it is open. Otherwise it walks the
 * registered screens and takes the first whose hover point lands on a control, using hitTest.
 * processClick then plays a sound and either sends the matching request through ScreenActionSender
 * or opens the deck. Seek and volume clicks turn the x position inside their bar into a 0..1
 * ratio. The boolean result tells the caller whether the click was consumed and the default action
 * should be cancelled.
 */
package ignis.screens.input;

import ignis.screens.VotiveScreensMod;
import ignis.screens.deck.DeckState;
import ignis.screens.deck.UiLayout;
import ignis.screens.net.ScreenActionSender;
import ignis.screens.player.ScreenPlayer;
import ignis.screens.render.ScreenRenderer;
import ignis.screens.screen.ClientScreen;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_3417;

import org.joml.Vector3f;

public final class ScreenInteraction {

    /**
     * When hover alpha is below this, every control except the center button ignores clicks, so
     * clicks on a faded HUD fall through to the game.
     */
    private static final float CLICK_MIN_ALPHA = 0.5f;
    /**
     * Half-height of the seek and volume hit bands, as a fraction of screen height. With h = 2.0,
     * a click counts when it is within 0.1 above or below the button row.
     */
    private static final float SEEK_HIT_PADDING_Y = 0.05f;

    /** Все кликабельные «контролы» экрана. */
    public enum Control {
        PLAY,
        PAUSE,
        STOP,
        SEEK_BAR,
        VOLUME_BAR,
        /** большая круглая кнопка по центру экрана */
        CENTER_BUTTON,
        BROWSE
    }

    private ScreenInteraction() {}

    // ────────────────────────────────────────────────────────────────
    //  Hit-tests в локальных координатах экрана
    //  hitLocal центрирован: x в -w/2..+w/2, y в -h/2..+h/2
    // ────────────────────────────────────────────────────────────────

    /** Проверяет, в какой контрол попал клик, или null. */
    public static Control hitTest(ClientScreen s, Vector3f hitLocal, boolean centerActive) {
        // A null hit point means the cursor is not on this screen, so no control matches.
        if (hitLocal == null) return null;
        float w = s.width;
        float h = s.height;
        float lx = hitLocal.x;          // -w/2..+w/2
        // Only y is shifted, into the 0..h range. x stays centred, so layout x fractions such as
        // btnX0, seekX and volX are offsets from the screen centre and may be negative.
        float ly = hitLocal.y + h / 2f; // 0..h

        // Большая круглая кнопка по центру — только когда центр активен
        // (paused/stopped/ended/ошибка).
        if (centerActive) {
            // The circle's diameter is 28% of the shorter side, tested in centred coordinates
            // before anything else, so it wins over overlapping buttons. For a 4 x 2 screen, size
            // is 0.56 and r is 0.28. A hit at (0.2, 0.1) gives distSq 0.05, which is at most
            // 0.0784, so it hits.
            float size = Math.min(w, h) * 0.28f;
            float r = size / 2f;
            float distSq = hitLocal.x * hitLocal.x + hitLocal.y * hitLocal.y;
            if (distSq <= r * r) return Control.CENTER_BUTTON;
        }

        UiLayout L = UiLayout.get();
        float btnSize     = w * L.btnSize;
        float btnY        = h * L.btnY;
        float btnCenterX0 = w * L.btnX0;          // play
        // Pause and stop sit 1.6 and 3.2 button widths to the right of play. With w = 4 and a
        // btnSize fraction of 0.05, a button is 0.2 wide, so their centres are 0.32 and 0.64 past
        // play.
        float btnCenterX1 = btnCenterX0 + btnSize * 1.6f;
        float btnCenterX2 = btnCenterX0 + btnSize * 3.2f;

        // PLAY/PAUSE/STOP
        if (insideBox(lx, ly, btnCenterX0, btnY, btnSize)) return Control.PLAY;
        // Regions are checked in the order play, pause, stop, browse, seek, volume, and the first
        // hit returns, so an overlap goes to the earlier control.
        if (insideBox(lx, ly, btnCenterX1, btnY, btnSize)) return Control.PAUSE;
        if (insideBox(lx, ly, btnCenterX2, btnY, btnSize)) return Control.STOP;

        // Кнопка открытия Deck
        if (insideBox(lx, ly, w * L.browseX, h * L.browseY, w * L.browseSize * 1.6f)) return Control.BROWSE;

        // SEEK: в полосе y ≈ btnY, x по раскладке
        float seekTolY = h * SEEK_HIT_PADDING_Y;
        // Bar bounds are inclusive. A point that also lies in a button box never reaches this
        // check.
        float seekX1 = L.seekX * w;
        float seekX2 = (L.seekX + L.seekW) * w;
        if (lx >= seekX1 && lx <= seekX2 && Math.abs(ly - btnY) <= seekTolY) {
            return Control.SEEK_BAR;
        }
        // VOLUME: в полосе y ≈ btnY, x по раскладке
        float volX1 = L.volX * w;
        float volX2 = (L.volX + L.volW) * w;
        if (lx >= volX1 && lx <= volX2 && Math.abs(ly - btnY) <= seekTolY) {
            return Control.VOLUME_BAR;
        }
        // A click outside every region gives null, which handleClick treats as not consumed.
        return null;
    }

    /** Центральная кнопка активна при paused/stopped/ended/ошибке. */
    public static boolean isCenterActive(ScreenPlayer.DisplayStatus status) {
        // Any other status, including the NO_URL fallback used when no player exists, leaves the
        // circle inactive, so that area can hit the normal controls.
        return status == ScreenPlayer.DisplayStatus.STOPPED
                || status == ScreenPlayer.DisplayStatus.ENDED
                || status == ScreenPlayer.DisplayStatus.PAUSED
                || status == ScreenPlayer.DisplayStatus.ERROR_RESOLVE
                || status == ScreenPlayer.DisplayStatus.ERROR_PLAY;
    }

    /**
     * Square box centred on (cx, cy) with side size. Edges are inclusive, so a point exactly
     * size/2 away still hits.
     */
    private static boolean insideBox(float lx, float ly, float cx, float cy, float size) {
        return Math.abs(lx - cx) <= size / 2f && Math.abs(ly - cy) <= size / 2f;
    }

    // ────────────────────────────────────────────────────────────────
    //  Main entry: обрабатывает ЛКМ, если курсор над нашим экраном
    // ────────────────────────────────────────────────────────────────

    /** Возвращает true если клик был «съеден» (нужно отменить default). */
    public static boolean handleClick() {
        class_310 mc = class_310.method_1551();
        // Each early false return leaves the click to the game's default handling.
        if (mc.field_1755 != null) return false;        // пауза / инвент — не трогаем
        if (mc.field_1687 == null || mc.field_1724 == null) return false;
        ScreenRenderer r = ScreenRenderer.get();
        // Without a renderer there are no screens or hover states to test.
        if (r == null) return false;

        // Если DeckUI открыт — все клики идут туда по курсору.
        if (DeckState.isOpen()) {
            // While the deck is open, the deck handler gets the click for the screen it was opened
            // on. If the cursor is off that screen, a null hit point is passed.
            UUID sid = DeckState.screenId();
            ClientScreen s = r.registry().get(sid);
            ScreenRenderer.HoverState dh = r.hoverOf(sid);
            if (s != null) {
                return r.deck().handleClick(s, dh != null ? dh.hitLocal : null);
            }
            return true; // поглощаем клик, иначе он уйдёт в игру
        }

        // Ищем экран, над которым сейчас курсор.
        ClientScreen hitScreen = null;
        Control hitControl = null;
        Vector3f   hitLocal    = null;
        // Screens are scanned in registry order, and the loop stops at the first accepted hit, so
        // when screens overlap the earlier one wins.
        for (ClientScreen s : r.registry().all()) {
            ScreenRenderer.HoverState h = r.hoverOf(s.id);
            if (h == null || h.hitLocal == null) continue;
            ScreenPlayer p = r.players().get(s.id);
            // With no player, the status falls back to NO_URL, which keeps the center button off.
            ScreenPlayer.DisplayStatus status = p != null ? p.computeStatus(s) : ScreenPlayer.DisplayStatus.NO_URL;
            Control c = hitTest(s, h.hitLocal, isCenterActive(status));
            // Полупрозрачный HUD кликов не принимает, кроме центральной кнопки.
            if (c != null && (c == Control.CENTER_BUTTON || !(h.actualAlpha < CLICK_MIN_ALPHA))) {
                hitScreen  = s;
                hitControl = c;
                hitLocal   = h.hitLocal;
                break;
            }
        }
        // If no screen gives an accepted control, the click is not consumed.
        if (hitControl == null) return false;
        return processClick(mc, hitScreen, hitControl, hitLocal, r);
    }

    private static boolean processClick(class_310 mc, ClientScreen s, Control control,
                                        Vector3f hitLocal, ScreenRenderer r) {
        // Звуковой click
        try {
            // A failing sound call is only logged, so the action below still runs.
            mc.field_1724.method_5783(class_3417.field_15015.comp_349(),
                    0.6f, 1.2f);
        } catch (Throwable t) { VotiveScreensMod.LOGGER.warn("[screens] click sound fail: {}", t.getMessage()); }

        switch (control) {
            case PLAY   -> ScreenActionSender.play(s.id);
            case PAUSE  -> ScreenActionSender.pause(s.id);
            case STOP   -> ScreenActionSender.stop(s.id);
            case SEEK_BAR -> handleSeekClick(r, s, hitLocal);
            case VOLUME_BAR -> {
                // позиция в полосе громкости → 0..1 ratio
                UiLayout L = UiLayout.get();
                // The bar maps linearly from volX*width to (volX+volW)*width, and the result is
                // clamped to 0..100. With width 4, volX 0.1 and volW 0.3, a hit at x 0.7 gives
                // ratio 0.25 and volume 25.
                float ratio = (hitLocal.x - L.volX * s.width) / (L.volW * s.width);
                int vol = Math.max(0, Math.min(100, Math.round(ratio * 100f)));
                ScreenActionSender.volume(s.id, vol);
            }
            case CENTER_BUTTON -> {
                // Единая кнопка в центре — play/replay для ended/stopped/paused.
                ScreenActionSender.play(s.id);
                // The log shows only the first eight characters of the UUID string.
                VotiveScreensMod.LOGGER.debug("[screens] CENTER play/replay on {}", s.id.toString().substring(0, 8));
            }
            case BROWSE -> {
                // Once the deck is open, later clicks, keys and wheel scrolls are routed to it
                // instead of the world.
                DeckState.open(s.id);
                VotiveScreensMod.LOGGER.debug("[screens] Deck opened on {}", s.id.toString().substring(0, 8));
            }
        }
        // Every control ends here with true, including a seek skipped for unknown duration, so any
        // hit on a control consumes the click.
        return true;
    }

    private static void handleSeekClick(ScreenRenderer r, ClientScreen s, Vector3f hitLocal) {
        ScreenPlayer p = r.players().get(s.id);
        // A missing player counts as zero duration, which skips the seek just like an unknown
        // length.
        long duration = p == null ? 0L : p.getDurationMs();
        if (duration <= 0) {
            VotiveScreensMod.LOGGER.debug("[screens] seek skipped: unknown duration");
            return;
        }
        // ratio по X в полосе перемотки → 0..1
        float w = s.width;
        UiLayout L = UiLayout.get();
        float barX1 = L.seekX * w;
        float barW  = L.seekW * w;
        // With width 4, seekX -0.4 and seekW 0.8, the bar runs from -1.6 to 1.6. A hit at x 0.0
        // gives ratio 0.5, so a 200000 ms track seeks to 100000 ms.
        float ratio = (hitLocal.x - barX1) / barW;
        ratio = Math.max(0f, Math.min(1f, ratio));
        // The cast truncates toward zero, so the target never exceeds the duration.
        long target = (long) (duration * ratio);
        VotiveScreensMod.LOGGER.debug("[screens] seek to {} ms / {} ms (ratio={})", target, duration, ratio);
        ScreenActionSender.seek(s.id, target);
    }
}
