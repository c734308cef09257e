package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for Minecraft's MinecraftClient: the one client, its screen and its task queue. */
public class class_310 {
    private static class_310 instance;

    public class_746 field_1724; // player
    public class_437 field_1755; // currentScreen
    public final class_309 field_1774 = new class_309(); // keyboard
    public class_638 field_1687; // world
    public final class_327 field_1772 = new class_327(); // textRenderer
    public class_1132 field_1766; // integrated server, null outside a world
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final int width;
    private final int height;

    /** Created once by the stand-in launcher, on the thread that becomes the client thread. */
    public class_310(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    // getInstance
    public static class_310 method_1551() {
        return instance;
    }

    // setScreen
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, width, height);
    }

    // getServer
    public class_1132 method_1576() {
        return field_1766;
    }

    // Runs at once on the client thread, else queues for it
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Called by the stand-in launcher each tick: runs the queued tasks. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
