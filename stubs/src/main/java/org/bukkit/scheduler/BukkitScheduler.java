// Stand-in for Bukkit's scheduler: asynchronous tasks run on worker threads, and tasks for the
// main thread wait in a queue until the server's main thread runs them in drain().
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Scheduler worker");
        thread.setDaemon(true);
        return thread;
    });
    private final BlockingQueue<Runnable> mainThreadTasks = new LinkedBlockingQueue<>();
    /** Tasks queued or running, on either side. */
    private final AtomicInteger pending = new AtomicInteger();

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pending.incrementAndGet();
        workers.execute(() -> run(plugin, task));
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        pending.incrementAndGet();
        mainThreadTasks.add(() -> run(plugin, task));
    }

    /** Called on the main thread: runs its queued tasks until no task is queued or running anywhere. */
    public void drain() throws InterruptedException {
        while (pending.get() > 0) {
            Runnable task = mainThreadTasks.poll(10, TimeUnit.MILLISECONDS);
            if (task != null) task.run();
        }
    }

    private void run(JavaPlugin plugin, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger logger = plugin != null ? plugin.getLogger() : Logger.getGlobal();
            logger.log(Level.WARNING, "A scheduled task threw", t);
        } finally {
            pending.decrementAndGet();
        }
    }
}
