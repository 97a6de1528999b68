// Stand-in for Minecraft's sound events (net.minecraft.class_3417); field_15015 is the UI click.
package net.minecraft;

public class class_3417 {
    public static final class_6880<class_3414> field_15015 = new class_6880<>(new class_3414());
}
