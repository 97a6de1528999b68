// Stand-in for Minecraft's game options (net.minecraft.class_315): the sound category volumes.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_315 {
    private final Map<class_3419, Float> volumes = new EnumMap<>(class_3419.class);
    public float method_1630(class_3419 category) { return volumes.getOrDefault(category, 1f); }
    public void setVolume(class_3419 category, float v) { volumes.put(category, v); }
}
