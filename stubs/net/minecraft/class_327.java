// Stand-in for Minecraft's text renderer (net.minecraft.class_327). Minecraft's font drawing is
// not rebuilt: it draws nothing, but keeps the strings it was asked to draw in the last frame (up to
// the host's endFrame()), so a run can print them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    public enum class_6415 { field_33993, field_33995, field_33994 }

    /** Line height in font units. */
    public final int field_2000 = 9;
    private List<String> drawing = new ArrayList<>();
    private List<String> lastFrame = List.of();

    /** Text width in font units: six per character. */
    public int method_1727(String text) { return text.length() * 6; }

    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 consumers, class_6415 layer, int background, int light) {
        drawing.add(text);
        return (int) x + method_1727(text);
    }

    public void endFrame() { lastFrame = drawing; drawing = new ArrayList<>(); }
    public List<String> lastFrame() { return lastFrame; }
}
