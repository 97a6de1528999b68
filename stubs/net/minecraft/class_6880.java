// Stand-in for Minecraft's registry entry (net.minecraft.class_6880): comp_349 is its value.
package net.minecraft;

public class class_6880<T> {
    private final T value;
    public class_6880(T value) { this.value = value; }
    public T comp_349() { return value; }
}
