/*
 * Tests the client wiring against StandInServer through the helpers of HostTestBase. It covers
 * payload registration, the sync request sent on join and its retries, clearing on disconnect, how
 * each server packet changes the registry, known positions and players, and loading nearby
 * screens. Packet bodies are written with DataOutputStream in the same field order the client
 * reads them.
 */
package ignis.screens;

import static org.junit.jupiter.api.Assertions.*;

import ignis.screens.deck.DeckState;
import ignis.screens.deck.ThumbnailCache;
import ignis.screens.net.ScreensPayloads;
import ignis.screens.screen.ClientScreen;
import ignis.screens.screen.ScreenState;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** Jobs 1–4: start, sync, server state, loading nearby screens. */
class ClientWiringTest extends HostTestBase {

    /**
     * Writes a screen in the full-data layout, the body of both update and full_data.
     */
    private static void writeFull(DataOutputStream out, StandInServer.Screen s) throws IOException {
        StandInServer.writeFull(out, s);
    }

    @Test
    void entrypointRegistersEveryPayloadInItsDirectionAndTheReceivers() throws Exception {
        // Every server-to-client payload must be registered in that direction and not in the
        // other.
        for (var id : List.of(ScreensPayloads.UpdateS2C.ID, ScreensPayloads.StateChangeS2C.ID, ScreensPayloads.ResolveUpdateS2C.ID,
                ScreensPayloads.ClearS2C.ID, ScreensPayloads.PositionsAllS2C.ID, ScreensPayloads.PositionAddS2C.ID,
                ScreensPayloads.PositionRemoveS2C.ID, ScreensPayloads.PositionMoveS2C.ID, ScreensPayloads.FullDataS2C.ID,
                ScreensPayloads.BrowseResultsS2C.ID)) {
            assertTrue(PayloadTypeRegistry.playS2C().has(id.comp_2242()), id.toString());
            assertFalse(PayloadTypeRegistry.playC2S().has(id.comp_2242()), id.toString());
        }
        // Client-to-server payloads are only checked for presence on the C2S side.
        for (var id : List.of(ScreensPayloads.RequestFullC2S.ID, ScreensPayloads.RequestSyncC2S.ID, ScreensPayloads.ActionC2S.ID,
                ScreensPayloads.BrowseC2S.ID, ScreensPayloads.QueueC2S.ID, ScreensPayloads.RerequestC2S.ID)) {
            assertTrue(PayloadTypeRegistry.playC2S().has(id.comp_2242()), id.toString());
        }
        StandInServer.Screen s = new StandInServer.Screen();
        s.url = s.video = "https://v/1";
        // An update for an unknown id adds the screen, and the test expects a player for it as
        // well.
        deliver("update", out -> writeFull(out, s));
        assertNotNull(screen(s.id));
        assertNotNull(mod.playerManager().get(s.id));
    }

    @Test
    void joinAsksForSyncAndRetriesEveryTwoSecondsWithinTheWindowUntilAnswered() throws Exception {
        List<String> sent = new ArrayList<>();
        ClientPlayNetworking.connect((id, bytes) -> sent.add(id.path())); // a server that never answers
        for (var h : ClientPlayConnectionEvents.JOIN.handlers()) h.onPlayReady(null, null, host.mc);
        assertEquals(List.of("c2s_request_sync"), sent);
        host.tick();
        // A tick right after the first request must not resend.
        assertEquals(1, sent.size(), "no retry before 2 s");
        // Moving the last request back by 2001 ms puts it just past the 2 s retry interval.
        setField(mod, "lastSyncReqMs", System.currentTimeMillis() - 2_001L);
        host.tick();
        assertEquals(2, sent.size(), "retry after 2 s");
        setField(mod, "lastSyncReqMs", 0L);
        // A deadline in the past closes the window, so even with the timer reset no request goes
        // out.
        setField(mod, "syncDeadlineMs", System.currentTimeMillis() - 1L);
        host.tick();
        assertEquals(2, sent.size(), "no retry after the 20 s window");

        // With a joined server the first request is answered, so resetting the timer afterwards
        // sends nothing more.
        server.join();
        for (var h : ClientPlayConnectionEvents.JOIN.handlers()) h.onPlayReady(null, null, host.mc);
        host.tick();
        setField(mod, "lastSyncReqMs", 0L);
        host.tick();
        assertEquals(1, serverLog().stream().filter(l -> l.startsWith("c2s_request_sync")).count(),
                "answered: no more requests");
    }

    @Test
    void disconnectClearsPlayersScreensPositionsDeckAndThumbnails() throws Exception {
        ClientScreen s = placeLoaded("https://v/1");
        // State is put in several caches so that disconnect has something to clear in each.
        DeckState.open(s.id);
        server.place(0, 0, 500, 0, 1, 1, "");
        ThumbnailCache.get(server.base() + "/thumb/x.png");
        host.disconnect();
        assertTrue(mod.registry().all().isEmpty());
        assertTrue(mod.playerManager().all().isEmpty());
        assertTrue(mod.knownPositions().all().isEmpty());
        assertFalse(DeckState.isOpen());
        // The private static cache map is read by reflection.
        assertEquals(0, ((java.util.Map<?, ?>) field(ThumbnailCache.class, "cache")).size());
    }

    /**
     * Reads a static field, private or not, declared on c itself.
     */
    private static Object field(Class<?> c, String name) throws Exception {
        var f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    void serverStatePacketsChangeTheRegistryAndPlayers() throws Exception {
        StandInServer.Screen s = new StandInServer.Screen();
        s.url = "https://v/1";
        deliver("update", out -> writeFull(out, s));
        assertEquals(ScreenState.STOPPED, screen(s.id).state);
        assertFalse(screen(s.id).hasResolvedUrl());

        // resolve_update: id, video link, audio link, then the server's position in ms.
        deliver("resolve_update", out -> { out.writeUTF(s.id.toString()); out.writeUTF("https://v/1.mp4"); out.writeUTF("https://a/1"); out.writeLong(0L); });
        assertEquals("https://v/1.mp4", screen(s.id).resolvedVideoUrl);
        // Byte 1 is PAUSED, and for a paused screen 7000 is the position in ms.
        deliver("state_change", out -> { out.writeUTF(s.id.toString()); out.writeByte(1); out.writeLong(7_000L); });
        assertEquals(ScreenState.PAUSED, screen(s.id).state);
        assertEquals(7_000L, screen(s.id).startedAtMs);

        // position_move moves the loaded screen as well as its known position.
        deliver("position_move", out -> { out.writeUTF(s.id.toString()); out.writeUTF("minecraft:overworld"); out.writeDouble(1); out.writeDouble(2); out.writeDouble(3); });
        assertEquals(3.0, screen(s.id).z);
        UUID other = UUID.randomUUID();
        deliver("position_add", out -> { out.writeUTF(other.toString()); out.writeUTF("minecraft:the_nether"); out.writeDouble(0); out.writeDouble(0); out.writeDouble(0); });
        // position_add only records a position; together with the moved screen's entry, there are
        // two.
        assertNull(screen(other), "a position alone makes no screen");
        assertEquals(2, mod.knownPositions().all().size());
        deliver("position_remove", out -> out.writeUTF(other.toString()));
        assertEquals(1, mod.knownPositions().all().size());

        // A bad state byte and a truncated body are dropped without changing anything.
        ClientScreen before = screen(s.id);
        // Byte 9 makes fromByte throw, and an update holding only an id runs out of data;
        // assertSame shows the stored instance was not replaced.
        deliver("state_change", out -> { out.writeUTF(s.id.toString()); out.writeByte(9); out.writeLong(1L); });
        deliver("update", out -> out.writeUTF(s.id.toString()));
        assertSame(before, screen(s.id));

        // clear empties the registry, the players and the known positions.
        deliver("clear", out -> { });
        assertTrue(mod.registry().all().isEmpty());
        assertTrue(mod.playerManager().all().isEmpty(), "clear releases the players");
        assertTrue(mod.knownPositions().all().isEmpty());

        deliver("positions_all", out -> {
            out.writeInt(1); out.writeUTF(s.id.toString()); out.writeUTF("minecraft:overworld");
            out.writeDouble(4); out.writeDouble(5); out.writeDouble(6);
        });
        // positions_all holds a count, then id, world and x, y, z for each entry; receiving it
        // also marks the server as having answered.
        assertEquals(4.0, mod.knownPositions().all().get(s.id).x());
        assertTrue(((ignis.screens.net.ScreenPacketManager) field(mod, "packets")).hasServerAnswered());
    }

    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void aKnownScreenNearThePlayerIsAskedForOnceAndLoaded() {
        // near and far differ only by 10 versus 500 in one coordinate, so with the 64-block load
        // distance only near is requested; nether is near but is excluded by its world.
        StandInServer.Screen near = server.place(0, 0, 10, 0, 2, 1, "https://v/near");
        StandInServer.Screen far = server.place(0, 0, 500, 0, 2, 1, "https://v/far");
        StandInServer.Screen nether = server.place(0, 0, 5, 0, 2, 1, "https://v/nether");
        nether.world = "minecraft:the_nether";
        host.mc.runTasks();
        // The nether screen's position is recorded under its own world, so the world check rejects
        // it.
        mod.knownPositions().put(nether.id, nether.world, 0, 0, 5);
        host.tick();
        host.tick();
        host.tick();
        // Over three ticks only one request is made, for the near screen; once it is loaded, it is
        // skipped.
        assertEquals(List.of("c2s_request_full " + near.id.toString().substring(0, 8) + " → full_data"),
                serverLog().stream().filter(l -> l.startsWith("c2s_request_full")).toList());
        assertNotNull(screen(near.id));
        assertNull(screen(far.id));
        assertNull(screen(nether.id));
    }
}
