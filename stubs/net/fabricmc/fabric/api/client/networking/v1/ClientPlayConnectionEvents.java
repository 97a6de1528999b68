// Stand-in for Fabric API's ClientPlayConnectionEvents: JOIN and DISCONNECT, fired by the host.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    /** The network handler stands in as the connection itself. */
    @FunctionalInterface
    public interface Join { void onPlayReady(Object handler, Object sender, class_310 client); }

    @FunctionalInterface
    public interface Disconnect { void onPlayDisconnect(Object handler, class_310 client); }
}
