// Stand-in for Minecraft 1.21.1's MinecraftClient (class_310): current screen, tasks for the client thread,
// keyboard (clipboard), text renderer, sound manager and a 960x540 scaled window.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755; // currentScreen
    public final class_309 field_1774 = new class_309(); // keyboard
    public final class_327 field_1772 = new class_327(); // textRenderer
    private final class_1144 soundManager = new class_1144();
    private final class_1041 window = new class_1041();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() { instance = this; }

    /** getInstance */
    public static class_310 method_1551() { return instance; }

    /** setScreen: the new screen is initialised at the window's scaled size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    /** Queues a task for the client thread's next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the client thread, once a tick). */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** getSoundManager */
    public class_1144 method_1483() { return soundManager; }

    /** getWindow */
    public class_1041 method_22683() { return window; }
}
