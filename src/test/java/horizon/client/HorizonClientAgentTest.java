/*
 * Checks that calling the agent's premain twice in one JVM prints its load banner and leaves
 * exactly one live daemon thread named HorizonClient-SafeTitleWatcher.
 */
package horizon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class HorizonClientAgentTest {
    @Test
    void premainPrintsAndStartsOneDaemonWatcherWhenCalledTwice() {
        // System.out is swapped for a buffer and restored in finally, so a throwing premain cannot
        // leave later tests writing into the capture.
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            HorizonClientAgent.premain(null, null);
            HorizonClientAgent.premain(null, null);
        } finally {
            System.setOut(original);
        }
        assertTrue(captured.toString().contains("[HorizonClient] Safe agent loaded"));
        long watchers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("HorizonClient-SafeTitleWatcher") && t.isAlive() && t.isDaemon())
                .count();
        assertEquals(1, watchers);
    }
}
