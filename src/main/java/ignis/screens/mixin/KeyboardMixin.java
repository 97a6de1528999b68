/*
 * Redirects keyboard input to the deck UI while it is open. The key hook does nothing when the
 * deck is closed. While a deck field is being edited, it consumes every key event and passes
 * presses and repeats to handleDeckKey. Otherwise it only turns a first Escape press into closing
 * the deck. The char hook appends typed code points whenever a field is being edited, and Enter
 * hands the focused field to submitDeckField to start a search or playlist load.
 */
package ignis.screens.mixin;

import ignis.screens.deck.DeckState;
import ignis.screens.net.ScreenActionSender;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Перехват клавиатуры для DeckUI.
 *  • Когда открыт Deck + фокус в поле ввода → ВСЕ клавиши уходят в DeckState.
 *  • Когда Deck открыт без фокуса в поле → ESC закрывает Deck (вместо открытия паузы).
 *  • Когда Deck закрыт — мы не трогаем поток.
 */
@Mixin(class_309.class)
public class KeyboardMixin {

    /**
     * Injected at the head of onKey, so it runs before the game sees the key and can cancel it.
     */
    @Inject(method = "onKey(JIIII)V", at = @At("HEAD"), cancellable = true)
    private void votivescreens$onKey(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        if (!DeckState.isOpen()) return;                // Deck закрыт — пропускаем

        // Только PRESS / REPEAT имеют смысл.
        boolean press = action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT;

        if (DeckState.isEditing()) {
            // Release events are cancelled too, so no part of a keystroke reaches the game while
            // typing.
            if (press) handleDeckKey(key, modifiers);
            ci.cancel();      // съедаем — в игру уже не отправится
            return;
        }

        // Поле ввода без фокуса — Esc закрывает Deck.
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            // Only the press closes the deck, not repeats or the release. Other keys with no field
            // focused pass through to the game.
            DeckState.close();
            ci.cancel();
        }
    }

    @Inject(method = "onChar(JII)V", at = @At("HEAD"), cancellable = true)
    private void votivescreens$onChar(long window, int codepoint, int modifiers, CallbackInfo ci) {
        // This is not gated on isOpen; it relies on the editing state alone.
        if (DeckState.isEditing()) {
            DeckState.appendChar(codepoint);
            ci.cancel();
        }
    }

    private static void handleDeckKey(int key, int mods) {
        // Only Ctrl+V pastes. A plain V does nothing here, and the char event still types it.
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        switch (key) {
            // Escape while editing only drops focus. A second Escape then closes the deck through
            // the non-editing branch.
            case GLFW.GLFW_KEY_ESCAPE -> DeckState.unfocus();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> submitDeckField();
            case GLFW.GLFW_KEY_BACKSPACE -> DeckState.backspace();
            case GLFW.GLFW_KEY_LEFT  -> DeckState.moveLeft();
            case GLFW.GLFW_KEY_RIGHT -> DeckState.moveRight();
            case GLFW.GLFW_KEY_V     -> {
                if (ctrl) {
                    class_310 mc = class_310.method_1551();
                    // The clipboard is read through the window handle GLFW requires.
                    String clip = GLFW.glfwGetClipboardString(mc.method_22683().method_4490());
                    DeckState.paste(clip);
                }
            }
            default -> { }
        }
    }

    private static void submitDeckField() {
        switch (DeckState.focused()) {
            case SEARCH -> {
                String q = DeckState.searchQuery().trim();
                if (!q.isEmpty()) {
                    DeckState.setSearchLoading(true);
                    DeckState.setStatus("Поиск…");
                    // Searches ask for up to 18 results.
                    ScreenActionSender.search(q, 18);
                }
                // Focus is dropped whether or not anything was sent, so Enter on an empty field
                // just leaves it.
                DeckState.unfocus();
            }
            case PLAYLIST -> {
                String u = DeckState.playlistUrl().trim();
                if (!u.isEmpty()) {
                    DeckState.setPlaylistLoading(true);
                    DeckState.setStatus("Загрузка плейлиста…");
                    ScreenActionSender.loadPlaylist(u);
                }
                DeckState.unfocus();
            }
            default -> DeckState.unfocus();
        }
    }
}
