// Stand-in for Minecraft's Util: the shared background executor.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    /**
     * Threads are made without bound as tasks arrive, unlike the game's bounded worker pool.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main-" + WORKERS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }
}
