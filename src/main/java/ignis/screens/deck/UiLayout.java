package ignis.screens.deck;

import com.google.gson.GsonBuilder;

import ignis.screens.VotiveScreensMod;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Layout configurable de los overlays, leído de config/votivescreens_layout.json.
 * Se recarga al abrir el deck.
 */
public final class UiLayout {
    /**
     * Gson fills these fields from the JSON file; missing keys keep the defaults shown here.
     */
    public float btnY        = 0.155f;
    public float btnSize     = 0.070f;
    public float btnX0       = -0.42f;
    public float seekX       = -0.10f;
    public float seekW       = 0.30f;
    public float volX        = 0.26f;
    public float volW        = 0.16f;
    public float browseX     = 0.44f;
    public float browseY     = 0.88f;
    public float browseSize  = 0.070f;
    public float titleX      = -0.40f;
    public float titleY      = 0.92f;
    public float titleSize   = 0.042f;
    public int   titleMaxChars = 26;
    public float timeY       = 0.215f;
    public float timeSize    = 0.030f;

    // ── Deck (panel unificado) ──
    public float deckBackdropAlpha = 0.52f;   // alfa del fondo del deck
    public float deckContentTop    = 0.81f;   // y de inicio de contenido
    public float deckContentBottom = 0.055f;  // y mínima del contenido
    public float deckCardRowH   = 0.150f;     // alto de fila de resultado de búsqueda
    public float deckCardGap    = 0.014f;     // entre tarjetas
    public float deckCardBtnH   = 0.045f;     // altura de botón en tarjeta
    public float deckCardBtnW   = 0.125f;     // ancho de botón en tarjeta
    public float deckCardBtnBottom = 0.018f;  // margen del botón a la base de tarjeta
    public float deckQueueRowH  = 0.110f;     // fila de cola
    public float deckQueueGap   = 0.012f;     // entre filas de cola
    public float deckIconScale  = 1.0f;       // factor de escala de iconos
    public float deckTextScale  = 1.0f;       // factor de escala de texto del deck

    /**
     * Volatile so a reload on one thread is seen by readers on other threads; two first calls at
     * once may both load the file, and the last one wins.
     */
    private static volatile UiLayout INSTANCE;

    public static UiLayout get() {
        UiLayout c = INSTANCE;
        return c != null ? c : reload();
    }

    public static UiLayout reload() {
        var gson = new GsonBuilder().setPrettyPrinting().create();
        var file = FabricLoader.getInstance().getConfigDir().resolve("votivescreens_layout.json");
        UiLayout c;
        try {
            if (Files.exists(file)) {
                // An empty file parses to null and falls back to the defaults.
                c = gson.fromJson(Files.readString(file), UiLayout.class);
                if (c == null) c = new UiLayout();
                VotiveScreensMod.LOGGER.info("[screens] layout config reloaded");
            } else {
                c = new UiLayout();
                Files.createDirectories(file.getParent());
                Files.writeString(file, gson.toJson(c));
                VotiveScreensMod.LOGGER.info("[screens] layout config created at {}", file);
            }
        } catch (Throwable t) {
            VotiveScreensMod.LOGGER.warn("[screens] layout config load fail: {}", t.toString());
            c = new UiLayout();
        }
        INSTANCE = c;
        return c;
    }
}
