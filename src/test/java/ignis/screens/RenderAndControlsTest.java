/*
 * Covers what is drawn when looking at a screen and what a click on it does. It checks the
 * per-screen hover state kept by ScreenRenderer and the HUD fade, the colour of the drawn video
 * pixel, the HUD's control buttons, and ThumbnailCache's textures. Clicks go through clickAt,
 * which aims, pumps frames for the settle time and reports whether the click was taken. Each
 * action sent shows as a "c2s_action" line in the server log, counted by actions().
 */
package ignis.screens;

import static org.junit.jupiter.api.Assertions.*;

import ignis.screens.deck.DeckState;
import ignis.screens.deck.ThumbnailCache;
import ignis.screens.net.ScreenActionSender;
import ignis.screens.render.ScreenRenderer;
import ignis.screens.screen.ClientScreen;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import standin.host.ExampleHost;

/** Jobs 7, 8 and 16: drawing and looking, the screen's controls, thumbnails. */
class RenderAndControlsTest extends HostTestBase {

    private long actions(String prefix) {
        return serverLog().stream().filter(l -> l.startsWith("c2s_action " + prefix)).count();
    }

    @Test
    void lookingAtAScreenGivesTheLocalPointAndFadesTheHudIn() {
        ClientScreen s = placeLoaded("https://v/1");
        // On the 4 x 2.25 screen, (0.25, 0.75) maps to local x = (0.25 - 0.5) * 4 = -1 and y =
        // (0.75 - 0.5) * 2.25 = 0.5625. The 300 ms pump lets the alpha rise above 0.5.
        host.aim(s, 0.25f, 0.75f);
        host.pump(300);
        ScreenRenderer.HoverState h = ScreenRenderer.get().hoverOf(s.id);
        assertEquals(-1.0f, h.hitLocal.x, 0.01f);
        assertEquals(0.5625f, h.hitLocal.y, 0.01f);
        float shown = h.actualAlpha;
        assertTrue(shown > 0.5f, "alpha " + shown);
        // Yaw 180 looks away: the hit point clears at once and the alpha has fallen within 100 ms.
        host.mc.field_1724.yaw = 180f;
        host.pump(100);
        assertNull(h.hitLocal);
        assertTrue(h.actualAlpha < shown);
    }

    @Test
    void aPlayingScreenDrawsItsVideoFrameAndHud() {
        ClientScreen s = placeLoaded("https://v/1");
        ScreenActionSender.play(s.id);
        host.aim(s, 0.5f, 0.5f);
        host.pump(300);
        ByteBuffer px = BufferUtils.createByteBuffer(4);
        // The player's texture colour is the link's hashCode with 0x404040 ORed in, so each
        // channel of the centre pixel is at least 0x40.
        GL11.glReadPixels(ExampleHost.WIDTH / 2, ExampleHost.HEIGHT / 2, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        int c = "https://v/1".hashCode() | 0x404040;
        assertEquals((c >> 16) & 255, px.get(0) & 255);
        assertEquals((c >> 8) & 255, px.get(1) & 255);
        assertEquals(c & 255, px.get(2) & 255);
        assertTrue(host.mc.field_1772.lastFrame().contains("Ссылка"), "title");
        // The base setup resets the clip length to 180000 ms, which the HUD shows as 3:00.
        assertTrue(host.mc.field_1772.lastFrame().contains("0:00 / 3:00"), "time");
    }

    @Test
    void clicksOnControlsSendTheirActionsAndAreCancelled() {
        ClientScreen s = placeLoaded("https://v/1");
        // A 300 ms settle fades the HUD in; on a stopped screen the centre button sends play.
        assertTrue(clickAt(s, 0.5f, 0.5f, 300), "centre button of a stopped screen");
        assertEquals(1, actions("play"));
        assertTrue(clickAt(s, 0.55f, 0.155f, 0));
        // The regex accepts any seek from 90000 to 99999 ms, about half of the 180 s clip for u
        // 0.55, so the bar's exact edges don't matter.
        assertTrue(serverLog().stream().anyMatch(l -> l.matches("c2s_action seek 9\\d{4} .*")), serverLog().toString());
        assertTrue(clickAt(s, 0.80f, 0.155f, 0));
        assertEquals(25, screen(s.id).volume);
        assertTrue(clickAt(s, 0.19f, 0.155f, 0));
        assertEquals(1, actions("pause"));
        assertTrue(clickAt(s, 0.304f, 0.155f, 0));
        assertEquals(1, actions("stop"));
        assertTrue(clickAt(s, 0.08f, 0.155f, 0));
        assertEquals(2, actions("play"));
        // The button at (0.94, 0.88) opens the Deck for this screen.
        assertTrue(clickAt(s, 0.94f, 0.88f, 0));
        assertTrue(DeckState.isOpen());
        assertEquals(s.id, DeckState.screenId());
    }

    @Test
    void aClickAtNothingGoesToTheGame() {
        ClientScreen s = placeLoaded("https://v/1");
        host.mc.field_1724.yaw = 180f;
        host.pump(50);
        assertFalse(host.click());
        assertEquals(0, serverLog().stream().filter(l -> l.startsWith("c2s_action")).count());
        // A faded HUD takes no clicks but the centre button.
        host.aim(s, 0.08f, 0.155f);
        // pump(0) leaves no time for the HUD to fade in, so even a click on the play button is not
        // taken.
        host.pump(0);
        assertFalse(host.click());
    }

    @Test
    void thumbnailsBecomeTexturesAndAFailedOneStaysMinusOne() {
        String good = server.base() + "/thumb/t.png", bad = server.base() + "/missing.png";
        // The first get() for a link starts the load and returns -1 until a texture exists.
        assertEquals(-1, ThumbnailCache.get(good));
        assertEquals(-1, ThumbnailCache.get(bad));
        int id = -1;
        // Polls up to 100 frames of 20 ms, about 2 s, for a positive id. The missing image must
        // still give -1 after that.
        for (int i = 0; i < 100 && id <= 0; i++) {
            host.pump(20);
            id = ThumbnailCache.get(good);
        }
        assertTrue(id > 0 && GL11.glIsTexture(id));
        assertEquals(-1, ThumbnailCache.get(bad));
    }
}
