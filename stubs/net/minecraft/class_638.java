// Stand-in for Minecraft's client world (net.minecraft.class_638): only its registry key.
package net.minecraft;

public class class_638 {
    private final class_5321 key;
    public class_638(String id) {
        int i = id.indexOf(':');
        key = new class_5321(class_2960.method_60655(id.substring(0, i), id.substring(i + 1)));
    }
    public class_5321 method_27983() { return key; }
}
