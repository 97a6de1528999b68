/*
 * Receives the server's screen packets on the client and applies them to two stores: a registry of
 * live screens keyed by UUID and a table of known screen positions. Browse results are handed to
 * DeckState. register() attaches one receiver per server-to-client payload type. Each receiver
 * takes the raw byte body and schedules the matching handler on the client thread. Every handler
 * parses its body with DataInputStream in a fixed field order and logs and drops the message if an
 * IOException occurs. Handling a positions_all packet sets a sync flag that resetSyncFlag clears.
 */
package ignis.screens.net;

import ignis.screens.VotiveScreensMod;
import ignis.screens.deck.DeckEntry;
import ignis.screens.deck.DeckState;
import ignis.screens.screen.ClientScreen;
import ignis.screens.screen.KnownPositionsRegistry;
import ignis.screens.screen.ScreenRegistry;
import ignis.screens.screen.ScreenState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Receives every vscreens:* S2C packet and applies state changes to the
 * local {@link ScreenRegistry} + {@link KnownPositionsRegistry}.
 */
public final class ScreenPacketManager {

    /**
     * Live screens, keyed by UUID. The full/update, state, resolve, add/move and remove handlers
     * all change it.
     */
    private final ScreenRegistry registry;
    /**
     * Position table filled by positions_all and add/move, shrunk by remove and wiped by clear.
     * Unlike registry, it also takes ids that have no live screen entry.
     */
    private final KnownPositionsRegistry known;

    /**
     * Written on the client thread in handlePositionsAll. It is volatile so that a read through
     * hasServerAnswered from another thread sees the write. Once set, it stays true until
     * resetSyncFlag; the clear packet does not touch it.
     */
    private volatile boolean serverAnswered = false;

    public ScreenPacketManager(ScreenRegistry registry, KnownPositionsRegistry known) {
        this.registry = registry;
        this.known = known;
    }

    public boolean hasServerAnswered() { return serverAnswered; }

    /**
     * After this call, hasServerAnswered reports false until the next positions_all packet is
     * handled, even if that packet's body then fails to parse.
     */
    public void resetSyncFlag() { serverAnswered = false; }

    /**
     * Fabric calls these receivers off the client thread. Each one reads data() there and defers
     * the handler through client().execute, so both stores are only changed on the client thread.
     * The payload ids must already be registered by ScreensPayloads.registerAll.
     */
    public void register() {
        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.StateChangeS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handleStateChange(data));
                });

        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.ResolveUpdateS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handleResolveUpdate(data));
                });

        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.UpdateS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handleUpdate(data));
                });

        // The clear body is ignored. Both stores are emptied, but serverAnswered and DeckState
        // keep their values.
        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.ClearS2C.ID,
                (payload, ctx) -> ctx.client().execute(() -> {
                    registry.clearAll();
                    known.clear();
                    VotiveScreensMod.LOGGER.debug("[screens] clear (world change)");
                }));

        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.PositionsAllS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handlePositionsAll(data));
                });
        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.PositionAddS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handlePositionUpsert(data, "add"));
                });
        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.PositionMoveS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handlePositionUpsert(data, "move"));
                });
        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.PositionRemoveS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handlePositionRemove(data));
                });
        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.FullDataS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handleFullData(data));
                });
        ClientPlayNetworking.registerGlobalReceiver(ScreensPayloads.BrowseResultsS2C.ID,
                (payload, ctx) -> {
                    byte[] data = payload.data();
                    ctx.client().execute(() -> handleBrowseResults(data));
                });
    }

    // ── handlers ────────────────────────────────────────────────────────────

    private void handleBrowseResults(byte[] data) {
        // Body layout: kind byte, UTF arg, int count, then for each entry UTF url, title and
        // channel, an int duration and a UTF thumb. readUTF takes a 2-byte length followed by
        // modified UTF-8, and readInt is big-endian.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            byte kind = in.readByte();
            String arg = in.readUTF();
            int n = in.readInt();
            // A negative count would make the ArrayList constructor throw. With the max(0, n)
            // guard, n = -3 gives capacity 0, the loop never runs, and DeckState receives an empty
            // list.
            List<DeckEntry> items = new ArrayList<>(Math.max(0, n));
            for (int i = 0; i < n; i++) {
                String url = in.readUTF();
                String title = in.readUTF();
                String channel = in.readUTF();
                int dur = in.readInt();
                String thumb = in.readUTF();
                items.add(new DeckEntry(url, title, channel, dur, thumb));
            }
            DeckState.onBrowseResults(kind, arg, items);
            VotiveScreensMod.LOGGER.debug("[screens] browse results kind={} n={}",
                    kind, n);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] browse results parse failed: {}",
                    e.getMessage());
        }
    }

    private void handlePositionsAll(byte[] data) {
        // The flag is set before parsing, so even a malformed body counts as the server having
        // answered.
        serverAnswered = true;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int n = in.readInt();
            // The table is cleared only after the count is read. If the body breaks mid-list, the
            // entries read so far stay. For example, a count of 3 with a body ending after the
            // second entry leaves 2 entries and logs an error.
            known.clear();
            for (int i = 0; i < n; i++) {
                // Each entry is a UTF UUID string, a UTF world name, then x, y and z as 8-byte
                // doubles.
                UUID id = UUID.fromString(in.readUTF());
                String world = in.readUTF();
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                known.put(id, world, x, y, z);
            }
            VotiveScreensMod.LOGGER.debug("[screens] positions_all: {} screen(s)", n);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] positions_all parse failed: {}", e.getMessage());
        }
    }

    /**
     * Shared by position_add and position_move; tag only changes the log text.
     */
    private void handlePositionUpsert(byte[] data, String tag) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            UUID id = UUID.fromString(in.readUTF());
            String world = in.readUTF();
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            // known is updated for every id. The live registry is updated only if it already holds
            // the screen: a copy with the new coordinates replaces the old entry through update.
            known.put(id, world, x, y, z);
            // Also push into the live registry entry if it exists.
            ClientScreen existing = registry.get(id);
            if (existing != null) {
                ClientScreen moved = existing.withPosition(x, y, z);
                registry.update(moved);
            }
            // substring(0, 8) is the first block of the 36-character UUID string, e.g.
            // "123e4567-e89b-12d3-a456-426614174000" logs as "123e4567".
            VotiveScreensMod.LOGGER.debug("[screens] position_{}: {} ({},{},{})",
                    tag, id.toString().substring(0, 8), x, y, z);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] position_upsert parse failed: {}", e.getMessage());
        }
    }

    private void handlePositionRemove(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            UUID id = UUID.fromString(in.readUTF());
            // The id is dropped from both stores, so a removed screen disappears from rendering
            // state as well as from the position table.
            known.remove(id);
            registry.remove(id);
            VotiveScreensMod.LOGGER.debug("[screens] position_remove: {}", id.toString().substring(0, 8));
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] position_remove parse failed: {}", e.getMessage());
        }
    }

    private void handleFullData(byte[] data) {
        // Same body format and effect as handleUpdate: ClientScreen.readFull decodes the whole
        // screen, and registry.update stores it under its id.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ClientScreen s = ClientScreen.readFull(in);
            registry.update(s);
            VotiveScreensMod.LOGGER.debug("[screens] full_data: {}", s.id.toString().substring(0, 8));
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] full_data parse failed: {}", e.getMessage());
        }
    }

    private void handleUpdate(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ClientScreen s = ClientScreen.readFull(in);
            registry.update(s);
            VotiveScreensMod.LOGGER.debug("[screens] update: {}", s.id.toString().substring(0, 8));
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] update parse failed: {}", e.getMessage());
        }
    }

    private void handleResolveUpdate(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Layout: UTF UUID, UTF video, UTF audio, then an 8-byte atMs. All fields are read
            // before the registry call, so a short body changes nothing.
            UUID id = UUID.fromString(in.readUTF());
            String video = in.readUTF();
            String audio = in.readUTF();
            long atMs = in.readLong();
            registry.applyResolveUpdate(id, video, audio, atMs);
            VotiveScreensMod.LOGGER.debug("[screens] resolve_update: {} atMs={}",
                    id.toString().substring(0, 8), atMs);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] resolve_update parse failed: {}", e.getMessage());
        }
    }

    private void handleStateChange(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Layout: UTF UUID, state byte, 8-byte startedAtMs. The byte is mapped through
            // ScreenState.fromByte only after every field has been read.
            UUID id = UUID.fromString(in.readUTF());
            byte st = in.readByte();
            long startedAtMs = in.readLong();
            ScreenState state = ScreenState.fromByte(st);
            registry.changeState(id, state, startedAtMs);
            VotiveScreensMod.LOGGER.debug("[screens] state_change: {} → {} @ {}",
                    id.toString().substring(0, 8), state, startedAtMs);
        } catch (IOException e) {
            VotiveScreensMod.LOGGER.error("[screens] state_change parse failed: {}", e.getMessage());
        }
    }
}
