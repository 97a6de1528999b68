// Stand-in for Minecraft's client (net.minecraft.class_310, MinecraftClient): only the members the
// mod calls. The example host creates it, runs its task queue and owns the GL window.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window;
    private final class_4599 buffers = new class_4599();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();

    public class_310(long windowHandle) {
        window = new class_1041(windowHandle);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Queues a task for the client thread; the host's loop runs them (runTasks). */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public class_1041 method_22683() { return window; }
    public class_4599 method_22940() { return buffers; }

    /** doAttack: vanilla would swing at what the crosshair targets; here nothing is there. */
    public boolean method_1536() {
        System.out.println("[host] vanilla attack (nothing to hit)");
        return false;
    }
}
