/* Replacement of YukinoaAPI: scheduling over the Bukkit scheduler, and Folia detection. */
package pers.tany.yukinoaapi.interfacepart.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class IScheduler {
    private IScheduler() {
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static void runAsyncLater(Plugin plugin, Runnable task, long ticks) {
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, ticks);
    }

    /** Off Folia the entity's scheduler is the main thread's. */
    public static void runAtEntityLater(Plugin plugin, Entity entity, Runnable task, long ticks) {
        Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
    }

    /** Whether Folia's region scheduler exists. */
    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Off Folia one thread owns every region. */
    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return true;
    }
}
