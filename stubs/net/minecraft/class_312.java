// Stand-in for Minecraft's mouse handler (net.minecraft.class_312): the method that
// MouseScrollMixin injects into. Vanilla would change the hotbar slot.
package net.minecraft;

public class class_312 {
    public void onMouseScroll(long window, double horizontal, double vertical) {
        System.out.println("[host] vanilla scroll " + vertical + " (hotbar)");
    }
}
