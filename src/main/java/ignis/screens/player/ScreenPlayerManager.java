/*
 * Keeps one ScreenPlayer per screen id and creates, updates and releases them through the
 * registry's add, update and remove callbacks once bind has been called. An update for an id with
 * no player creates one, so an update that arrives before its add still gets played. clearAll
 * releases every player and empties the map.
 */
package ignis.screens.player;

import ignis.screens.VotiveScreensMod;
import ignis.screens.screen.ClientScreen;
import ignis.screens.screen.ScreenRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Множество {@link ScreenPlayer} индексируется by id. Лифецикл-callbacks встроены в
 * {@link ScreenRegistry} — manager реагирует на add/update/remove событий.
 */
public final class ScreenPlayerManager {

    private final Map<UUID, ScreenPlayer> players = new HashMap<>();

    /** Подписывает manager на события registry. */
    public void bind(ScreenRegistry registry) {
        registry.addOnAdd(this::onAdd);
        registry.addOnRemove(this::onRemove);
        registry.addOnUpdate(this::onUpdate);
    }

    public ScreenPlayer get(UUID id) {
        return players.get(id);
    }

    public Collection<ScreenPlayer> all() {
        return players.values();
    }

    private void onAdd(ClientScreen s) {
        ScreenPlayer p = new ScreenPlayer(s.id);
        players.put(s.id, p);
        // The player is put in the map before apply runs, so get already returns it while it
        // starts resolving.
        p.apply(s);
    }

    private void onUpdate(ClientScreen s) {
        ScreenPlayer p = players.get(s.id);
        if (p == null) {
            // Плеера для экрана ещё нет — создаём.
            onAdd(s);
            return;
        }
        p.apply(s);
    }

    private void onRemove(UUID id) {
        // remove returns null for an unknown or already removed id, so a duplicate remove does
        // nothing.
        ScreenPlayer p = players.remove(id);
        if (p != null) p.release();
    }

    public void clearAll() {
        if (players.isEmpty()) return;
        VotiveScreensMod.LOGGER.info("[screens] clearAll: releasing {} player(s)", players.size());
        for (ScreenPlayer p : players.values()) {
            // Each release is caught on its own so that one failing player does not stop the
            // others from being released before the map is cleared.
            try {
                p.release();
            } catch (Throwable t) {
                VotiveScreensMod.LOGGER.warn("[screens] release failed: {}", t.getMessage());
            }
        }
        players.clear();
    }
}
