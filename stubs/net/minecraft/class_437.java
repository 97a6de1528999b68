// Stand-in for Minecraft's GUI screen (net.minecraft.class_437): only its type is used.
package net.minecraft;

public class class_437 { }
