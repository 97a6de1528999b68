package ignis.screens.mixin;

import ignis.screens.input.ScreenInteraction;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** ЛКМ: клик по экрану или Deck съедается до vanilla-атаки. */
@Mixin(class_310.class)
public class MinecraftClientMixin {

    /**
     * Injected at HEAD, so it runs before any vanilla attack logic; cancellable is what lets
     * setReturnValue end the method early.
     */
    @Inject(method = "doAttack()Z", at = @At("HEAD"), cancellable = true)
    private void votivescreens$onAttack(CallbackInfoReturnable<Boolean> cir) {
        // A click turned into a screen or Deck action cancels the attack; false means nothing was
        // attacked.
        if (ScreenInteraction.handleClick()) cir.setReturnValue(false);
    }
}
