/*
 * While the deck is open, cancels mouse wheel events before the game handles them and applies them
 * as scroll to the deck's current tab.
 */
package ignis.screens.mixin;

import ignis.screens.deck.DeckState;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Колёсико мыши прокручивает листы Deck, когда он открыт. */
@Mixin(class_312.class)
public class MouseScrollMixin {
    /**
     * require = 0 lets loading continue if this target is not found, in which case the wheel is
     * left unhandled.
     */
    @Inject(method = "onMouseScroll(JDD)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void votivescreens$onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (!DeckState.isOpen()) return;
        // One notch of vertical 1.0 becomes -0.08, so the sign is flipped. Horizontal scroll is
        // ignored.
        float dy = (float) (-vertical * 0.08);
        DeckState.addScroll(DeckState.tab(), dy);
        ci.cancel();
    }
}
