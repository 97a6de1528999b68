/*
 * Drives the Deck end to end through the shared host. Each test opens the Deck on a freshly placed
 * screen, then uses clickAt at (u, v) points of that screen, typed text and key presses. It then
 * checks DeckState, the screen's ClientScreen in the registry and the server log. The helpers fix
 * an order every test relies on: open() draws one frame with the Deck open before the first click,
 * and click() asserts the Deck took the click, so a missed aim fails at that click and not at a
 * later check.
 */
package ignis.screens;

import static org.junit.jupiter.api.Assertions.*;

import ignis.screens.deck.DeckState;
import ignis.screens.deck.UiLayout;
import ignis.screens.screen.ClientScreen;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 9–15: the Deck, through rendered frames, clicks and the input mixins. */
class DeckTest extends HostTestBase {

    private ClientScreen open() {
        ClientScreen s = placeLoaded("https://v/1");
        DeckState.open(s.id);
        // A frame is rendered with the Deck open before any click is aimed at it.
        host.pump(0);
        return s;
    }

    /**
     * Tab buttons sit in one column at u 0.09, each 0.118 below the last: tab 0 at v 0.83, tab 3
     * at 0.83 - 3 * 0.118 = 0.476, tab 5 at 0.24.
     */
    private void tab(ClientScreen s, int i) { click(s, 0.09f, 0.83f - i * 0.118f); }

    private void click(ClientScreen s, float u, float v) {
        // A settle time of 0 is enough because the Deck is expected to take every click; a false
        // return fails the test at this click.
        assertTrue(clickAt(s, u, v, 0), "the Deck takes every click");
    }

    /**
     * Opens tab 3, focuses the link field on the row at v 0.865, types a playlist link and presses
     * the load button at the right end of that row. Tests that call it expect five playlist items
     * afterwards.
     */
    private void loadPlaylist(ClientScreen s) {
        tab(s, 3);
        click(s, 0.5f, 0.865f);
        host.type("https://host/playlist?list=7");
        click(s, 0.88f, 0.865f);
    }

    /**
     * Counts matching lines, so an action sent twice counts as 2 and a missing one as 0.
     */
    private long logged(String prefix) { return serverLog().stream().filter(l -> l.startsWith(prefix)).count(); }

    @Test
    void textFieldsKeysWheelAndLayoutFile() throws Exception {
        // The file is written before open(), so 2.0 can only come from rereading it when the Deck
        // opens. It is set back to {} right after, so later tests read an empty layout.
        var file = FabricLoader.getInstance().getConfigDir().resolve("votivescreens_layout.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"deckTextScale\": 2.0}");
        ClientScreen s = open();
        assertEquals(2.0f, UiLayout.get().deckTextScale, "the layout file is reread on open");
        Files.writeString(file, "{}");

        tab(s, 1);
        // The row at v 0.865 is the search field on tab 1; clicking it gives it focus.
        click(s, 0.5f, 0.865f);
        assertEquals(DeckState.Field.SEARCH, DeckState.focused());
        // DeckState is static and only closed between tests, so the field can still hold an
        // earlier query; one backspace per char empties it.
        for (int i = DeckState.searchQuery().length(); i > 0; i--) host.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        // Trace: "ab\t" gives "ab" with the tab dropped; LEFT puts the cursor after a; X gives
        // "aXb"; pasting "cd" gives "aXcdb" with the cursor before b; RIGHT moves past b;
        // backspace leaves "aXcd".
        host.type("ab\t");
        host.key(GLFW.GLFW_KEY_LEFT, 0);
        host.type("X");
        GLFW.glfwSetClipboardString(host.window, "cd");
        host.key(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
        host.key(GLFW.GLFW_KEY_RIGHT, 0);
        host.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("aXcd", DeckState.searchQuery(), "tab dropped, cursor moves, paste, backspace");
        host.type("\uD83D\uDE00!");
        assertEquals("aXcd\uD83D\uDE00!", DeckState.searchQuery(), "a code point above U+FFFF is kept whole");

        // Enter sends the browse with kind 0 and drops focus; the pump lets the 18 results arrive
        // before they are checked.
        host.key(GLFW.GLFW_KEY_ENTER, 0);
        host.pump(0);
        assertEquals(1, logged("c2s_browse kind=0 arg=aXcd\uD83D\uDE00!"));
        assertEquals(DeckState.Field.NONE, DeckState.focused());
        assertEquals(18, DeckState.searchItems().size());

        // One downward wheel notch (-1.0) sets the search tab's scroll to 0.08.
        host.scroll(-1.0);
        assertEquals(0.08f, DeckState.scroll(DeckState.Tab.SEARCH), 1e-6f);

        click(s, 0.5f, 0.865f);
        // The first Escape only drops focus from the refocused field; the second one closes the
        // Deck.
        host.key(GLFW.GLFW_KEY_ESCAPE, 0);
        assertTrue(DeckState.isOpen());
        assertEquals(DeckState.Field.NONE, DeckState.focused());
        host.key(GLFW.GLFW_KEY_ESCAPE, 0);
        assertFalse(DeckState.isOpen());
        host.type("z");
        assertEquals("aXcd\uD83D\uDE00!", DeckState.searchQuery(), "a closed Deck takes no typing");
    }

    @Test
    void searchCardsPlayAndQueue() {
        ClientScreen s = open();
        tab(s, 1);
        click(s, 0.5f, 0.865f);
        host.type("cats");
        // The search button is at u 0.9 on the same row as the field.
        click(s, 0.9f, 0.865f);
        host.scroll(10.0); // back to the top
        assertEquals(DeckState.searchQuery() + " #1", DeckState.searchItems().get(0).title);
        // The first card's play button is at (0.76, 0.70); the second card's queue button is at
        // (0.90, 0.536), 0.164 lower.
        click(s, 0.76f, 0.70f);
        assertEquals(DeckState.searchItems().get(0).url, screen(s.id).url);
        click(s, 0.90f, 0.536f);
        assertEquals(DeckState.searchItems().get(1).url, screen(s.id).queue.get(screen(s.id).queue.size() - 1).url);
    }

    @Test
    void playlistLoadsThenPlaysOrQueuesAll() {
        ClientScreen s = open();
        loadPlaylist(s);
        assertEquals(DeckState.Tab.PLAYLIST, DeckState.tab());
        assertEquals(5, DeckState.playlistItems().size());
        // Play-all at u 0.29 replaces the queue with the five items and starts at item 1.
        // Queue-all at u 0.52 appends them again: 5 + 5 = 10.
        click(s, 0.29f, 0.765f);
        assertEquals(5, screen(s.id).queue.size());
        assertEquals("Playlist item 1", screen(s.id).currentQueueItem().title);
        click(s, 0.52f, 0.765f);
        assertEquals(10, screen(s.id).queue.size());
    }

    @Test
    void forYouShowsEachFeed() {
        ClientScreen s = open();
        tab(s, 4);
        String[] feeds = {"rec", "subs", "hist"};
        for (int i = 0; i < 3; i++) {
            // The feed buttons are at u 0.28, 0.48 and 0.68, each 0.2 apart, for rec, subs and
            // hist. Each feed's first title is the feed name plus " pick 1".
            click(s, 0.28f + 0.2f * i, 0.865f);
            assertEquals(feeds[i], DeckState.feed());
            assertEquals(feeds[i] + " pick 1", DeckState.feedItems().get(0).title);
        }
    }

    @Test
    void queueJumpMoveRemoveNextPreviousRepeatClear() {
        ClientScreen s = open();
        loadPlaylist(s);
        click(s, 0.29f, 0.765f);
        tab(s, 2);
        // Queue rows are 0.122 apart from 0.755, so row2 is at 0.511. Starting from items 1..5,
        // clicking row2's body jumps to index 2. Its up button at u 0.877 gives [1,3,2,4,5] with
        // the index following item 3 to 1. Row0's down button at u 0.917 gives [3,1,2,4,5], and
        // its remove button at u 0.963 leaves 4 entries.
        float row0 = 0.755f, row1 = row0 - 0.122f, row2 = row1 - 0.122f;
        click(s, 0.5f, row2);
        assertEquals(2, screen(s.id).queueIndex);
        click(s, 0.877f, row2);
        assertEquals("Playlist item 3", screen(s.id).queue.get(1).title);
        assertEquals(1, screen(s.id).queueIndex, "the current entry is followed");
        click(s, 0.917f, row0);
        assertEquals("Playlist item 1", screen(s.id).queue.get(1).title);
        click(s, 0.963f, row0);
        assertEquals(4, screen(s.id).queue.size());
        // The index after a removal is read back, so next and previous are checked relative to it.
        int at = screen(s.id).queueIndex;
        // Bottom row: next at u 0.54, previous at u 0.41, repeat at u 0.26, clear at u 0.91.
        click(s, 0.54f, 0.865f);
        assertEquals(at + 1, screen(s.id).queueIndex);
        click(s, 0.41f, 0.865f);
        assertEquals(at, screen(s.id).queueIndex);
        click(s, 0.26f, 0.865f);
        assertTrue(screen(s.id).repeat);
        click(s, 0.91f, 0.865f);
        assertTrue(screen(s.id).queue.isEmpty());
    }

    @Test
    void sourcePlaysOrQueuesALinkAndSendsAPlaylistLinkToItsTab() {
        ClientScreen s = open();
        tab(s, 5);
        // The button at u 0.48 on the top row picks the "vk" source. The link field is at v 0.76;
        // play is at (0.29, 0.65) and queue is at (0.515, 0.65).
        click(s, 0.48f, 0.865f);
        assertEquals("vk", DeckState.sourceType());
        click(s, 0.5f, 0.76f);
        host.type("https://vk.example/video1");
        click(s, 0.29f, 0.65f);
        assertEquals("https://vk.example/video1", screen(s.id).url);
        assertEquals("VK", screen(s.id).currentQueueItem().channel);
        click(s, 0.515f, 0.65f);
        assertEquals(3, screen(s.id).queue.size());

        // Typing after refocusing appends to the link already in the field, turning it into a
        // playlist link. Play then switches to the playlist tab and loads it instead of queueing,
        // so the queue stays at 3.
        click(s, 0.5f, 0.76f);
        host.type("?list=9");
        click(s, 0.29f, 0.65f);
        assertEquals(DeckState.Tab.PLAYLIST, DeckState.tab());
        assertEquals(5, DeckState.playlistItems().size());
        assertEquals(3, screen(s.id).queue.size(), "a playlist link is not queued");
    }

    @Test
    void nowShowsTheCurrentEntry() {
        ClientScreen s = open();
        tab(s, 0);
        // An extra frame after the tab switch, so lastFrame holds the tab-0 text. It is checked
        // for the entry's title and its position 1/1.
        host.pump(0);
        assertTrue(host.mc.field_1772.lastFrame().contains("Ссылка"));
        assertTrue(host.mc.field_1772.lastFrame().contains("очередь 1/1"));
    }
}
