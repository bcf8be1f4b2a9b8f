package horizon.client;

/**
 * Applies the client branding to the LWJGL window title.
 *
 * This does not touch bytecode. It only sets the title of the current GLFW
 * window from a small daemon thread.
 */
public final class HorizonRuntimePatch {
    private static volatile boolean titleWatcherStarted;

    private HorizonRuntimePatch() {}

    public static void startWindowTitleWatcher() {
        // This check-then-set is not atomic, so two racing callers could both start a thread. The
        // flag only stops repeat calls made one after another.
        if (titleWatcherStarted) return;
        titleWatcherStarted = true;
        Thread thread = new Thread(() -> {
            // 2400 passes with a 500 ms sleep each is 1,200,000 ms, or 20 minutes. After that the
            // thread ends on its own.
            for (int i = 0; i < 2400; i++) { // 20 minutes max, 500 ms checks
                try {
                    trySetWindowTitle();
                } catch (Throwable ignored) {
                    // Never let title branding break Minecraft startup.
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "HorizonClient-SafeTitleWatcher");
        // As a daemon, this thread never keeps the JVM alive after the game exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called by classes that SimpleClassPatcher patched, before each return of their instance
     * ()V methods. It brands the window whose context is current on the calling thread.
     */
    public static void onTitleScreenInit(Object screen) {
        trySetWindowTitle();
    }

    private static void trySetWindowTitle() {
        try {
            // GLFW is looked up by reflection, so this class loads even when LWJGL is not on the
            // agent's classpath.
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            long window = ((Number) glfw.getMethod("glfwGetCurrentContext").invoke(null)).longValue();
            // A zero handle means no window has a current context on this thread yet, so the title
            // is left alone.
            if (window != 0L) {
                glfw.getMethod("glfwSetWindowTitle", long.class, CharSequence.class).invoke(null, window, "HorizonClient");
            }
        } catch (Throwable ignored) {}
    }
}
