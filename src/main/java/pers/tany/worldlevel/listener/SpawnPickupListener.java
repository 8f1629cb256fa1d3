/*
 * Applies the CanPickupItem setting to every living entity that spawns, blacklisted ones too.
 * Main registers it only when the server has EntitySpawnEvent; otherwise Events.onCreatureSpawn
 * applies the setting itself.
 */
package pers.tany.worldlevel.listener;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;

import pers.tany.worldlevel.Main;

public class SpawnPickupListener implements Listener {
    private final Main plugin;

    public SpawnPickupListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Non-living entities, such as items and projectiles, cannot pick anything up.
        if (event.getEntity() instanceof LivingEntity entity) {
            entity.setCanPickupItems(plugin.getConfigManager().isCanPickupItem());
        }
    }
}
