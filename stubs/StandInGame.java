// Stand-in for the game, which is a host and is not rebuilt here. It does only the host's part
// that the agent meets: one GLFW window titled "Game", its context current on the main thread.
// GLFW's null platform with Mesa's EGL needs no display.

import static org.lwjgl.glfw.GLFW.*;

public final class StandInGame {
    public static void main(String[] args) throws InterruptedException {
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL);
        if (!glfwInit()) throw new IllegalStateException("glfwInit failed");
        glfwWindowHint(GLFW_CONTEXT_CREATION_API, GLFW_EGL_CONTEXT_API);
        long window = glfwCreateWindow(640, 480, "Game", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("glfwCreateWindow failed");
        glfwMakeContextCurrent(window);
        long end = System.currentTimeMillis() + 2000L;
        while (System.currentTimeMillis() < end) {
            glfwPollEvents();
            Thread.sleep(50L);
        }
        System.out.println("Window title: " + glfwGetWindowTitle(window));
        glfwTerminate();
    }
}
