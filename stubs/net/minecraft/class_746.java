// Stand-in for Minecraft's client player (net.minecraft.class_746): position, look direction and
// the sound call; the host moves and turns it.
package net.minecraft;

public class class_746 {
    public double x, y, z;
    public float yaw, pitch;

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    /** Eye position (eye height 1.62). */
    public class_243 method_33571() { return new class_243(x, y + 1.62, z); }

    /** Look vector for the yaw and pitch, Minecraft's convention (yaw 0 looks at +z). */
    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), yw = Math.toRadians(yaw);
        return new class_243(-Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    /** playSound: there is no sound engine here. */
    public void method_5783(class_3414 sound, float volume, float pitch) { }
}
