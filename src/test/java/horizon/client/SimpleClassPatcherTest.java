/*
 * Tests injectInitHook, which turns class-file bytes into rewritten bytes, returns null when there
 * is nothing to hook, and throws IOException on bytes that are not a class. The patched Fixture
 * runs under a headless GLFW window whose context is current on the test thread.
 */
package horizon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.lwjgl.glfw.GLFW.*;

import java.io.IOException;
import java.io.InputStream;
import org.junit.jupiter.api.Test;

class SimpleClassPatcherTest {
    public static class Fixture {
        public int calls;
        public long total;

        public void init() {
            calls++;
            total += 1234567890123L;
        }

        public static void helper() {}
    }

    static class NoHookTarget {
        static void helper() {}

        int value() { return 1; }
    }

    /**
     * A child loader lets the patched bytes define a second Fixture beside the one already loaded;
     * a null name is taken from the bytes.
     */
    static final class ChildLoader extends ClassLoader {
        ChildLoader() { super(SimpleClassPatcherTest.class.getClassLoader()); }

        Class<?> define(byte[] bytes) { return defineClass(null, bytes, 0, bytes.length); }
    }

    private static byte[] bytesOf(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    void patchedInitBrandsTheCurrentWindowAndStaticMethodsStayUnpatched() throws Exception {
        Class<?> patched = new ChildLoader().define(SimpleClassPatcher.injectInitHook(bytesOf(Fixture.class)));
        // The null platform with an EGL context needs no display, so the window title is the only
        // visible effect of the hook.
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL);
        if (!glfwInit()) throw new IllegalStateException("glfwInit failed");
        try {
            glfwWindowHint(GLFW_CONTEXT_CREATION_API, GLFW_EGL_CONTEXT_API);
            long window = glfwCreateWindow(320, 240, "Game", 0L, 0L);
            glfwMakeContextCurrent(window);
            Object fixture = patched.getConstructor().newInstance();
            patched.getMethod("init").invoke(fixture);
            assertEquals(1, patched.getField("calls").getInt(fixture));
            assertEquals(1234567890123L, patched.getField("total").getLong(fixture));
            assertEquals("HorizonClient", glfwGetWindowTitle(window));

            // Resetting the title first means any later change could only come from helper.
            glfwSetWindowTitle(window, "Game");
            patched.getMethod("helper").invoke(null);
            assertEquals("Game", glfwGetWindowTitle(window));
        } finally {
            glfwTerminate();
        }
    }

    @Test
    void classWithoutInstanceVoidMethodGivesNullAndNonClassBytesThrow() throws IOException {
        // Expects null for a class whose only void method is static and whose instance method
        // returns int.
        assertNull(SimpleClassPatcher.injectInitHook(bytesOf(NoHookTarget.class)));
        assertThrows(IOException.class, () -> SimpleClassPatcher.injectInitHook(new byte[] {1, 2, 3, 4, 0, 0, 0, 0, 0, 0}));
    }
}
