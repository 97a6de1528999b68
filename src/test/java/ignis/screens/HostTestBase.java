package ignis.screens;

import ignis.screens.deck.DeckState;
import ignis.screens.screen.ClientScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import me.srrapero720.watermedia.api.player.SyncVideoPlayer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

import org.junit.jupiter.api.BeforeEach;

import standin.host.ExampleHost;
import standin.server.StandInServer;

/** One example host for the whole test run: payload types can be registered only once. */
public abstract class HostTestBase {
    private static ExampleHost shared;
    protected ExampleHost host;
    protected StandInServer server;
    protected VotiveScreensMod mod;

    protected interface Body { void write(DataOutputStream out) throws IOException; }

    @BeforeEach
    void resetWorld() throws Exception {
        boolean fresh = shared == null;
        if (fresh) shared = new ExampleHost();
        host = shared;
        server = host.server;
        mod = VotiveScreensMod.getInstance();
        if (fresh) {
            // A first frame with a screen builds the shaders, so no test's frames wait for that,
            // and later frames measure their time from it.
            placeLoaded("https://v/1");
            host.pump(0);
        }
        // Reset order: rejoin, close the Deck, then drop client and server screens, so no test
        // sees another's screens.
        server.join();
        DeckState.close();
        mod.registry().clearAll();
        mod.knownPositions().clear();
        server.screens.clear();
        // Back to the origin, level: placeLoaded and the aim in each test count from here.
        host.mc.field_1724.x = host.mc.field_1724.y = host.mc.field_1724.z = 0;
        host.mc.field_1724.yaw = host.mc.field_1724.pitch = 0;
        // PlaybackTest shortens clips; every test starts again from 3 minutes.
        SyncVideoPlayer.clipLengthMs = 180_000L;
        host.mc.runTasks();
        // Cleared last, so the tasks just run leave no lines for the next test to count.
        server.log.clear();
    }

    /** The server places a screen 5 blocks ahead, facing the player, and the client loads it. */
    protected ClientScreen placeLoaded(String link) {
        StandInServer.Screen s = server.place(0, 0, 5, 180, 4, 2.25f, link);
        host.tick();
        host.tick();
        return mod.registry().get(s.id);
    }

    protected ClientScreen screen(UUID id) { return mod.registry().get(id); }

    /** Looks at (u, v) of the screen, lets the HUD fade in, and clicks. */
    protected boolean clickAt(ClientScreen s, float u, float v, long settleMs) {
        host.aim(s, u, v);
        host.pump(settleMs);
        // click() returns whether the mod took the click; the pump after it lets the effects show.
        boolean taken = host.click();
        host.pump(0);
        return taken;
    }

    protected void deliver(String path, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) { body.write(out); }
        // The payload arrives on vscreens:<path>; the queued client tasks then run, so its effect
        // is visible on return.
        ClientPlayNetworking.deliver(class_2960.method_60655("vscreens", path), bytes.toByteArray());
        host.mc.runTasks();
    }

    /**
     * A snapshot, so a test can stream it while the server keeps appending.
     */
    protected List<String> serverLog() { return List.copyOf(server.log); }

    /**
     * A Class target sets one of its static fields, any other object a field declared on its own
     * class; inherited fields aren't found.
     */
    protected static void setField(Object target, String name, Object value) throws Exception {
        Field f = (target instanceof Class<?> c ? c : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class<?> ? null : target, value);
    }
}
