/*
 * Client entrypoint that builds one shared screen registry, known-position registry, player
 * manager, packet manager and renderer, then hooks connection and tick events around them. On join
 * it requests a sync. The end-of-tick handler repeats that request every two seconds until the
 * packet manager reports an answer or twenty seconds pass, and it asks for nearby known screens
 * whenever a player and world exist. On disconnect it stops the retries and queues clearing of
 * players, registry, known positions, the sync flag, the deck panel and the thumbnail cache.
 */
package ignis.screens;

import ignis.screens.deck.DeckState;
import ignis.screens.deck.ThumbnailCache;
import ignis.screens.net.ScreenActionSender;
import ignis.screens.net.ScreenPacketManager;
import ignis.screens.net.ScreensPayloads;
import ignis.screens.player.ScreenPlayerManager;
import ignis.screens.render.ScreenRenderer;
import ignis.screens.screen.KnownPositionsRegistry;
import ignis.screens.screen.ScreenRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entrypoint. Registers packet receivers, wires the registry,
 * the render hook and the disconnect cleanup.
 */
@Environment(EnvType.CLIENT)
public class VotiveScreensMod implements ClientModInitializer {

    public static final String MOD_ID = "votivescreens";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Matriz de vista capturada. */
    public static final Matrix4f capturedView = new Matrix4f();
    /** Matriz de proyección capturada. */
    public static final Matrix4f capturedProj = new Matrix4f();

    /**
     * Set in onInitializeClient; getInstance and the three accessors below return null until that
     * has run.
     */
    private static VotiveScreensMod instance;
    public static VotiveScreensMod getInstance() { return instance; }

    private ScreenRegistry registry;
    private KnownPositionsRegistry knownPositions;
    private ScreenPacketManager packets;
    private ScreenPlayerManager playerManager;
    private ScreenRenderer renderer;

    public ScreenRegistry registry() { return registry; }
    public KnownPositionsRegistry knownPositions() { return knownPositions; }
    public ScreenPlayerManager playerManager() { return playerManager; }

    @Override
    public void onInitializeClient() {
        instance = this;
        ScreensPayloads.registerAll();

        registry = new ScreenRegistry();
        knownPositions = new KnownPositionsRegistry();
        playerManager = new ScreenPlayerManager();
        // The player manager, packet manager and renderer all receive this same registry instance,
        // so they work on one set of screens.
        playerManager.bind(registry);

        // Shares the registry and knownPositions instances that the tick handler passes to
        // requestNearby.
        packets = new ScreenPacketManager(registry, knownPositions);
        packets.register();

        renderer = new ScreenRenderer(registry, playerManager);
        renderer.register();

        // Sync: pedir estado al server al conectar; si tarda, reintentar dentro de la ventana.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            // Reset before the first request so the tick handler's hasServerAnswered check starts
            // fresh for this connection.
            if (packets != null) packets.resetSyncFlag();
            long now = System.currentTimeMillis();
            // Example: joining at 100000 ms sets the deadline to 120000, so ticks may resend at
            // about 102000, 104000 and so on, at most nine more requests.
            syncDeadlineMs = now + SYNC_WINDOW_MS;
            lastSyncReqMs = now;
            ScreenActionSender.requestSync();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without a player or a packet manager the whole handler is skipped, including both
            // the nearby request and the sync retry.
            if (client.field_1724 == null || packets == null) return;
            // Known screens near the player that are not loaded yet are asked for in full.
            if (client.field_1687 != null) knownPositions.requestNearby(registry,
                    client.field_1687.method_27983().method_29177().toString(),
                    client.field_1724.method_23317(), client.field_1724.method_23318(),
                    client.field_1724.method_23321());
            // Once the server has answered, only the nearby request above keeps running each tick.
            if (packets.hasServerAnswered()) return;
            long now = System.currentTimeMillis();
            if (now >= syncDeadlineMs) return;
            // Reintento mientras el server no haya respondido.
            if (now - lastSyncReqMs < SYNC_RETRY_MS) return;
            lastSyncReqMs = now;
            ScreenActionSender.requestSync();
        });

        // Limpieza de players + registry al desconectar
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            syncDeadlineMs = 0L; // detiene reintentos al desconectar
            // The state reset is handed to execute rather than run inside the disconnect callback,
            // while syncDeadlineMs above is zeroed at once so no retry fires in between.
            class_310.method_1551().execute(() -> {
                if (playerManager != null) playerManager.clearAll();
                if (registry != null) registry.clearAll();
                if (knownPositions != null) knownPositions.clear();
                if (packets != null) packets.resetSyncFlag();
                DeckState.close();
                ThumbnailCache.disposeAll();
                LOGGER.info("[screens] disconnected, players + registry cleared");
            });
        });

        LOGGER.info("VotiveScreens client initialized");
    }

    // Reintento de sync al conectar, si el server no llegó a responder todavía.
    private static final long SYNC_RETRY_MS = 2000L;
    private static final long SYNC_WINDOW_MS = 20_000L;
    /**
     * Zero until the first join, which makes the tick handler's deadline check return immediately.
     */
    private long syncDeadlineMs = 0L;
    private long lastSyncReqMs = 0L;
}
