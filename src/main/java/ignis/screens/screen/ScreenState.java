package ignis.screens.screen;

import java.io.IOException;

/** Estado de reproducción del servidor; el byte es el del protocolo. */
public enum ScreenState {
    PLAYING, PAUSED, STOPPED;

    /** 0 = PLAYING, 1 = PAUSED, 2 = STOPPED; anything else fails, so the packet is dropped. */
    public static ScreenState fromByte(byte b) throws IOException {
        // The byte indexes declaration order, so reordering the constants changes the wire
        // mapping.
        if (b < 0 || b >= values().length) throw new IOException("unknown screen state " + b);
        return values()[b];
    }
}
