/* Stand-in of the Bukkit API: runs tasks when ticks pass. Sync tasks run on the host's thread;
 * async ones on other threads, the delayed ones once their ticks have passed. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private record Task(Plugin plugin, Runnable task, long due, boolean async) implements BukkitTask {
    }

    private final List<Task> pending = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /**
     * Unlike Bukkit, which throws when a disabled plug-in schedules a task, this stub accepts the
     * task and drops it only when it falls due in tick.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, boolean async) {
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delay), async);
        pending.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, false);
    }

    /**
     * This stub hands the task to a thread at once and never checks that the plug-in is enabled,
     * whereas Bukkit starts it on the next tick.
     */
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task, currentTick, true);
        submit(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, true);
    }

    private synchronized void submit(Task task) {
        running.add(async.submit(() -> execute(task)));
    }

    private static void execute(Task task) {
        try {
            task.task().run();
        } catch (RuntimeException e) {
            Bukkit.getServer().error("Task of " + task.plugin().getName() + " failed", e);
        }
    }

    /** One tick passes: the tasks due run, those of disabled plug-ins are dropped. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            pending.removeIf(task -> task.due() <= currentTick && due.add(task));
        }
        for (Task task : due) {
            if (!task.plugin().isEnabled()) {
                continue;
            }
            if (task.async()) {
                submit(task);
            } else {
                execute(task);
            }
        }
    }

    /** Waits until the async tasks started so far have ended. */
    public void awaitAsync() {
        while (true) {
            Future<?> next;
            synchronized (this) {
                if (running.isEmpty()) {
                    return;
                }
                next = running.remove(0);
            }
            try {
                next.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void shutdown() {
        awaitAsync();
        async.shutdown();
    }
}
