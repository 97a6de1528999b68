/*
 * Declares the payload types for both directions of the vscreens channel and registers them with
 * Fabric's PayloadTypeRegistry. Each type is a record wrapping a raw byte[] body. Every record
 * gets its ID from id() under the shared namespace and its CODEC from rawCodec, which moves the
 * body across untouched. The field layout inside a body is left to the code that builds it and the
 * handlers that parse it with DataInputStream, such as ScreenPacketManager. registerAll must run
 * before receivers for these ids are attached.
 */
package ignis.screens.net;

import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Static payload types for the vscreens packet surface. Every payload
 * carries an opaque {@code byte[]} body, parsed by client/server handlers
 * using {@code DataInputStream(bytes)}.
 */
public final class ScreensPayloads {

    /**
     * Namespace shared by every payload id here, giving the vscreens:* ids; only the path differs
     * per type.
     */
    private static final String NS = "vscreens";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ScreensPayloads() {}

    /**
     * The type parameter lets each record's ID carry that record's own type, matching the CODEC it
     * is registered with.
     */
    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655(NS, path));
    }

    /**
     * Common shape: opaque {@code byte[]} body, written and read as raw
     * bytes filling the whole buffer.
     */
    public interface RawHolder {
        /**
         * Lets the one encoder lambda in rawCodec take the body from any payload record without
         * per-type code.
         */
        byte[] data();
    }

    /**
     * The encoder casts the payload to RawHolder, so only payload types that implement it can use
     * this codec; every record below does. ctor wraps the decoded bytes into the concrete record.
     */
    private static <T extends class_8710> class_9139<class_2540, T> rawCodec(
            Function<byte[], T> ctor) {
        return class_9139.method_56438(
                (payload, buf) -> buf.method_52983(((RawHolder) payload).data()),
                buf -> {
                    // The array is sized to every readable byte, so the body is whatever remains
                    // in the buffer. An empty body decodes to a zero-length array rather than
                    // failing.
                    byte[] b = new byte[buf.readableBytes()];
                    buf.method_52979(b);
                    return ctor.apply(b);
                });
    }

    // ── distribution S2C ─────────────────────────────────────────────────────

    /** Full state — payload bytes = readFull format. */
    public record UpdateS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Because the component is a byte[], the record's generated equals and hashCode compare
         * array identity, not contents. The same holds for every payload record below.
         */
        public static final class_8710.class_9154<UpdateS2C> ID = id("update");
        public static final class_9139<class_2540, UpdateS2C> CODEC = rawCodec(UpdateS2C::new);
        /**
         * Each record returns its own static ID here, and that ID must be the one its CODEC is
         * registered under in registerAll.
         */
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** State transition only. Layout: id, state byte, startedAtMs. */
    public record StateChangeS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Parsed on the client by handleStateChange.
         */
        public static final class_8710.class_9154<StateChangeS2C> ID = id("state_change");
        public static final class_9139<class_2540, StateChangeS2C> CODEC = rawCodec(StateChangeS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Resolved video/audio URLs for a screen. Layout: id, video, audio, atMs. */
    public record ResolveUpdateS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Parsed on the client by handleResolveUpdate, which reads the four fields in the order
         * named above.
         */
        public static final class_8710.class_9154<ResolveUpdateS2C> ID = id("resolve_update");
        public static final class_9139<class_2540, ResolveUpdateS2C> CODEC = rawCodec(ResolveUpdateS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ClearS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * The client receiver never reads this body, so its contents do not matter.
         */
        public static final class_8710.class_9154<ClearS2C> ID = id("clear");
        public static final class_9139<class_2540, ClearS2C> CODEC = rawCodec(ClearS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PositionsAllS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Body: int count, then per screen a UUID string, a world name and three doubles. Handling
         * it also sets the client's sync flag.
         */
        public static final class_8710.class_9154<PositionsAllS2C> ID = id("positions_all");
        public static final class_9139<class_2540, PositionsAllS2C> CODEC = rawCodec(PositionsAllS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PositionAddS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Shares its body layout and client handler with PositionMoveS2C; only the id, and the log
         * tag it selects, differ.
         */
        public static final class_8710.class_9154<PositionAddS2C> ID = id("position_add");
        public static final class_9139<class_2540, PositionAddS2C> CODEC = rawCodec(PositionAddS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PositionRemoveS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Body is just the screen's UUID written with writeUTF.
         */
        public static final class_8710.class_9154<PositionRemoveS2C> ID = id("position_remove");
        public static final class_9139<class_2540, PositionRemoveS2C> CODEC = rawCodec(PositionRemoveS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record PositionMoveS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Same layout as PositionAddS2C; the client applies both through one upsert.
         */
        public static final class_8710.class_9154<PositionMoveS2C> ID = id("position_move");
        public static final class_9139<class_2540, PositionMoveS2C> CODEC = rawCodec(PositionMoveS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record FullDataS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * Like UpdateS2C, the body is in readFull format, and the client applies it identically.
         */
        public static final class_8710.class_9154<FullDataS2C> ID = id("full_data");
        public static final class_9139<class_2540, FullDataS2C> CODEC = rawCodec(FullDataS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ── C2S ──────────────────────────────────────────────────────────────────

    public record RequestFullC2S(byte[] data) implements class_8710, RawHolder {
        /**
         * Client-to-server ids carry a c2s_ prefix in their path and use the same raw byte codec.
         */
        public static final class_8710.class_9154<RequestFullC2S> ID = id("c2s_request_full");
        public static final class_9139<class_2540, RequestFullC2S> CODEC = rawCodec(RequestFullC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RequestSyncC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RequestSyncC2S> ID = id("c2s_request_sync");
        public static final class_9139<class_2540, RequestSyncC2S> CODEC = rawCodec(RequestSyncC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record ActionC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ActionC2S> ID = id("c2s_action");
        public static final class_9139<class_2540, ActionC2S> CODEC = rawCodec(ActionC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ── deck browse/queue/rerequest ──────────────────────────────────────────

    /** S2C: browse results. Layout: kind byte, arg, count, entries. */
    public record BrowseResultsS2C(byte[] data) implements class_8710, RawHolder {
        /**
         * The s2c_ and c2s_ browse paths differ, so the results and the request each have their
         * own id.
         */
        public static final class_8710.class_9154<BrowseResultsS2C> ID = id("s2c_browse");
        public static final class_9139<class_2540, BrowseResultsS2C> CODEC = rawCodec(BrowseResultsS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record BrowseC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<BrowseC2S> ID = id("c2s_browse");
        public static final class_9139<class_2540, BrowseC2S> CODEC = rawCodec(BrowseC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record QueueC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<QueueC2S> ID = id("c2s_queue");
        public static final class_9139<class_2540, QueueC2S> CODEC = rawCodec(QueueC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record RerequestC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RerequestC2S> ID = id("c2s_rerequest");
        public static final class_9139<class_2540, RerequestC2S> CODEC = rawCodec(RerequestC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Registers every record above: ten server-to-client types with playS2C and six
     * client-to-server types with playC2S. ScreenPacketManager.register attaches a receiver for
     * each of the ten server-to-client ids.
     */
    public static void registerAll() {
        // S2C
        PayloadTypeRegistry.playS2C().register(UpdateS2C.ID, UpdateS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(StateChangeS2C.ID, StateChangeS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ResolveUpdateS2C.ID, ResolveUpdateS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ClearS2C.ID, ClearS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(PositionsAllS2C.ID, PositionsAllS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(PositionAddS2C.ID, PositionAddS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(PositionRemoveS2C.ID, PositionRemoveS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(PositionMoveS2C.ID, PositionMoveS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(FullDataS2C.ID, FullDataS2C.CODEC);
        // C2S
        PayloadTypeRegistry.playC2S().register(RequestFullC2S.ID, RequestFullC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestSyncC2S.ID, RequestSyncC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(ActionC2S.ID, ActionC2S.CODEC);
        // deck
        PayloadTypeRegistry.playS2C().register(BrowseResultsS2C.ID, BrowseResultsS2C.CODEC);
        PayloadTypeRegistry.playC2S().register(BrowseC2S.ID, BrowseC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(QueueC2S.ID, QueueC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RerequestC2S.ID, RerequestC2S.CODEC);
    }
}
