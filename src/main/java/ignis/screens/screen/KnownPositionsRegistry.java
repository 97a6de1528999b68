package ignis.screens.screen;

import ignis.screens.net.ScreenActionSender;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Posiciones de todas las pantallas que el servidor anunció, cargadas o no.
 */
public final class KnownPositionsRegistry {
    /** Distance within which a known screen is asked for with requestFull. */
    private static final double LOAD_DISTANCE = 64.0;
    /** Pause before asking again when no full_data came. */
    private static final long REQUEST_RETRY_MS = 5_000L;

    public record Pos(String world, double x, double y, double z) { }

    private final Map<UUID, Pos> positions = new HashMap<>();
    private final Map<UUID, Long> requestedAt = new HashMap<>();

    public void put(UUID id, String world, double x, double y, double z) { positions.put(id, new Pos(world, x, y, z)); }
    public void remove(UUID id) { positions.remove(id); requestedAt.remove(id); }
    public void clear() { positions.clear(); requestedAt.clear(); }
    /**
     * A snapshot, unaffected by later put or remove calls.
     */
    public Map<UUID, Pos> all() { return Map.copyOf(positions); }

    /** Asks for the full state of each known screen near the player that is not loaded yet. */
    public void requestNearby(ScreenRegistry registry, String world, double px, double py, double pz) {
        long now = System.currentTimeMillis();
        positions.forEach((id, p) -> {
            double dx = p.x - px, dy = p.y - py, dz = p.z - pz;
            // Skips screens already loaded, screens in other worlds, and anything farther than 64
            // blocks (compared squared, against 4096).
            if (registry.get(id) != null || !p.world.equals(world)
                    || dx * dx + dy * dy + dz * dz > LOAD_DISTANCE * LOAD_DISTANCE) return;
            Long last = requestedAt.get(id);
            // At most one request per screen every 5 s. Entries leave requestedAt only through
            // remove or clear.
            if (last != null && now - last < REQUEST_RETRY_MS) return;
            requestedAt.put(id, now);
            ScreenActionSender.requestFull(id);
        });
    }
}
