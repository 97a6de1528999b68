// Stand-in for Minecraft's sound event (net.minecraft.class_3414).
package net.minecraft;

public class class_3414 { }
