// Stand-in for Minecraft's keyboard handler (net.minecraft.class_309): the two methods that
// KeyboardMixin injects into. The vanilla handling (keybinds, chat) is not rebuilt.
package net.minecraft;

public class class_309 {
    public void onKey(long window, int key, int scancode, int action, int modifiers) { }
    public void onChar(long window, int codepoint, int modifiers) { }
}
