/*
 * Immutable browse result whose constructor turns each null string into an empty one and clamps a
 * negative duration to 0, so readers need no null checks.
 */
package ignis.screens.deck;

/**
 * Resultado de búsqueda/playlist/feed (url + metadatos).
 */
public final class DeckEntry {
    public final String url;
    public final String title;
    public final String channel;
    public final int durationSec;
    public final String thumb;

    public DeckEntry(String url, String title, String channel, int durationSec, String thumb) {
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.channel = channel == null ? "" : channel;
        this.durationSec = Math.max(0, durationSec);
        this.thumb = thumb == null ? "" : thumb;
    }
}
