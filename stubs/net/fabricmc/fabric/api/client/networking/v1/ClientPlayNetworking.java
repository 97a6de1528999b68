// Stand-in for Fabric API's ClientPlayNetworking. send() encodes through the registered C2S codec
// into bytes and hands them to the connected peer; deliver() decodes incoming bytes with the S2C
// codec and calls the receiver registered for that id.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
    private static volatile BiConsumer<class_2960, byte[]> peer;

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public interface Context { class_310 client(); }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(id.comp_2242(), handler) == null;
    }

    public static void send(class_8710 payload) {
        BiConsumer<class_2960, byte[]> p = peer;
        if (p == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_2960 id = payload.method_56479().comp_2242();
        class_2540 buf = new class_2540();
        PayloadTypeRegistry.playC2S().<class_8710>codec(id).encode(buf, payload);
        p.accept(id, buf.toByteArray());
    }

    /** Connects (or, with null, disconnects) the peer that receives what the client sends. */
    public static void connect(BiConsumer<class_2960, byte[]> to) { peer = to; }

    /** Bytes arriving from the peer for a payload id. */
    @SuppressWarnings("unchecked")
    public static void deliver(class_2960 id, byte[] bytes) {
        class_8710 payload = PayloadTypeRegistry.playS2C().codec(id).decode(new class_2540(bytes));
        PlayPayloadHandler<class_8710> h = (PlayPayloadHandler<class_8710>) receivers.get(id);
        if (h != null) h.receive(payload, class_310::method_1551);
    }
}
