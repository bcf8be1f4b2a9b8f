package horizon.client;

import java.lang.instrument.Instrumentation;

/**
 * Safe Java agent entry point.
 * This does not rewrite any bytecode; it only starts the window title watcher.
 */
public final class HorizonClientAgent {
    /**
     * Runs before the game's main method when loaded with -javaagent. The Instrumentation handle
     * is never used, so no class is transformed.
     */
    public static void premain(String args, Instrumentation inst) {
        try {
            System.out.println("[HorizonClient] Safe agent loaded");
            HorizonRuntimePatch.startWindowTitleWatcher();
        } catch (Throwable t) {
            // Any failure, even an Error, is swallowed so a broken agent never stops the game from
            // launching.
            try { System.out.println("[HorizonClient] Safe agent disabled after error: " + t); } catch (Throwable ignored) {}
        }
    }
}
