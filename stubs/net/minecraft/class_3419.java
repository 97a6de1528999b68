// Stand-in for Minecraft's sound categories (net.minecraft.class_3419); field_15247 is RECORDS.
package net.minecraft;

public enum class_3419 { field_15250, field_15247 }
