// Stand-in for Fabric API's PayloadTypeRegistry: one codec per payload id and direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry(), C2S = new PayloadTypeRegistry();
    private final Map<class_2960, class_9139<class_2540, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playS2C() { return S2C; }
    public static PayloadTypeRegistry playC2S() { return C2S; }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<class_2540, T> codec) {
        if (codecs.putIfAbsent(id.comp_2242(), codec) != null)
            throw new IllegalArgumentException("payload type already registered: " + id.comp_2242());
    }

    /** The codec for an id in this direction; throws if there is none. */
    @SuppressWarnings("unchecked")
    public <T extends class_8710> class_9139<class_2540, T> codec(class_2960 id) {
        var c = codecs.get(id);
        if (c == null) throw new IllegalArgumentException("payload type not registered in this direction: " + id);
        return (class_9139<class_2540, T>) c;
    }

    public boolean has(class_2960 id) { return codecs.containsKey(id); }
}
