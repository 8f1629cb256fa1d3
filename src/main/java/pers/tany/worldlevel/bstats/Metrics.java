/*
 * Hands on to the real bStats metrics class, which the build shades into the plug-in jar and
 * relocates under this package. bStats reads plugins/bStats/config.yml, creating it when missing,
 * and sends nothing while that file says enabled: false.
 */
package pers.tany.worldlevel.bstats;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats 指标收集器
 */
public class Metrics extends org.bstats.bukkit.Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }
}
