package ignis.screens.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Pantallas vivas del cliente por id, con listeners de alta / cambio / baja.
 * Solo hilo del cliente.
 */
public final class ScreenRegistry {
    /**
     * Insertion order fixes the order of all(), and so the draw order. Replacing an entry keeps
     * its place.
     */
    private final Map<UUID, ClientScreen> screens = new LinkedHashMap<>();
    private final List<Consumer<ClientScreen>> onAdd = new ArrayList<>();
    private final List<Consumer<ClientScreen>> onUpdate = new ArrayList<>();
    private final List<Consumer<UUID>> onRemove = new ArrayList<>();

    public ClientScreen get(UUID id) { return id == null ? null : screens.get(id); }

    /** A copy, so listeners may change the registry while a caller walks it. */
    public Collection<ClientScreen> all() { return new ArrayList<>(screens.values()); }

    public void update(ClientScreen s) {
        ClientScreen old = screens.put(s.id, s);
        // The first arrival of an id fires onAdd; later arrivals fire onUpdate.
        for (Consumer<ClientScreen> l : old == null ? onAdd : onUpdate) l.accept(s);
    }

    public void remove(UUID id) {
        // An unknown id fires no listener.
        if (screens.remove(id) == null) return;
        for (Consumer<UUID> l : onRemove) l.accept(id);
    }

    public void clearAll() {
        // Iterates over a copy, because remove changes the map.
        for (UUID id : new ArrayList<>(screens.keySet())) remove(id);
    }

    /**
     * New resolved links; atMs is the position the server is at, so the start time is rebuilt
     * from it (a paused screen keeps the position itself).
     */
    public void applyResolveUpdate(UUID id, String video, String audio, long atMs) {
        ClientScreen s = screens.get(id);
        if (s == null) return;
        // PLAYING at atMs 30 000 gives started = now - 30 000; PAUSED or STOPPED keeps 30 000 as
        // the position.
        long started = s.state == ScreenState.PLAYING ? System.currentTimeMillis() - atMs : atMs;
        update(s.withResolved(video, audio, started));
    }

    public void changeState(UUID id, ScreenState state, long startedAtMs) {
        ClientScreen s = screens.get(id);
        // An unknown id is ignored.
        if (s != null) update(s.withState(state, startedAtMs));
    }

    public void addOnAdd(Consumer<ClientScreen> l) { onAdd.add(l); }
    public void addOnUpdate(Consumer<ClientScreen> l) { onUpdate.add(l); }
    public void addOnRemove(Consumer<UUID> l) { onRemove.add(l); }
}
