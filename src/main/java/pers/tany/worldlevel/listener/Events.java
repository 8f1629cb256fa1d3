/*
 * Scales combat, drops and mob stats by a per-player "world level". A player's level is the stored
 * level, raised to their highest `wl.level.N` permission, plus their highest `wl.maxlevel.N`, then
 * clamped to the world's configured range. Mobs and damage use the highest level among players
 * within 80 blocks instead. From that level the handlers multiply kill drops, increase damage
 * players take, reduce damage players deal to mobs, add damage mobs deal to players, and buff
 * spawned mobs five ticks after spawning. When the config defines custom data for a level, those
 * values replace the per-level linear formulas.
 */
package pers.tany.worldlevel.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.projectiles.ProjectileSource;

import pers.tany.worldlevel.Main;
import pers.tany.worldlevel.command.Commands;
import pers.tany.worldlevel.config.ConfigManager;
import pers.tany.yukinoaapi.interfacepart.entity.ILivingEntityAttributes;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class Events implements Listener {
    private final Main plugin;
    /**
     * Names of players warned in the last `WARNING_COOLDOWN_TICKS`. It is concurrent because names
     * are removed from an async task.
     */
    private static final Set<String> warnCooldown = ConcurrentHashMap.newKeySet();
    private static final String LEVEL_PERMISSION_PREFIX = "wl.level.";
    private static final String MAX_LEVEL_PERMISSION_PREFIX = "wl.maxlevel.";
    private static final int NEARBY_PLAYER_RANGE = 80;
    /**
     * 1200 ticks is 60 seconds at the standard 20 ticks per second.
     */
    private static final int WARNING_COOLDOWN_TICKS = 1200;

    public Events(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        String playerName = event.getName();
        // Runs on the async pre-login thread, so the player's stored data exists before they join.
        plugin.getDataManager().initPlayerData(playerName);
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // `remove` returns true only if the name was pending, so a queued check is used up by the
        // next right-click and that interaction is cancelled.
        if (Commands.CHECK.remove(player.getName())) {
            event.setCancelled(true);
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.check-result", "entity", event.getRightClicked().getType().toString())));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Player) return;
        if (isInBlacklist(event.getEntity())) return;
        Player killer = event.getEntity().getKiller();
        // A kill without a direct killer is still credited when the last hit came from a player or
        // a projectile a player shot.
        if (killer == null) {
            EntityDamageEvent lastDamage = event.getEntity().getLastDamageCause();
            if (lastDamage instanceof EntityDamageByEntityEvent damageByEntity) {
                killer = resolveAttackerPlayer(damageByEntity.getDamager());
            }
        }
        if (killer == null) return;
        int level = getPlayerWorldLevel(killer);
        ConfigManager config = plugin.getConfigManager();
        double dropMultiplier;
        // Custom levels add their `upDropRate` once, not per level. Otherwise, with default 1.0,
        // `upDropRate` 0.1 and level 5, the multiplier is 1.5.
        if (config.hasCustomWorldLevel(level)) {
            ConfigManager.CustomLevelData customData = config.getCustomLevelData(level);
            dropMultiplier = config.getDefaultDropRate() + customData.upDropRate;
        } else {
            dropMultiplier = config.getDefaultDropRate() + level * config.getUpDropRate();
        }
        // Experience is truncated, so 7 exp × 1.5 gives 10.
        event.setDroppedExp((int) (event.getDroppedExp() * dropMultiplier));
        // The drop list is copied because the loop removes and adds entries in the live list.
        List<ItemStack> originalDrops = new ArrayList<>(event.getDrops());
        for (ItemStack itemStack : originalDrops) {
            // Items that cannot stack, such as tools, are left exactly as dropped.
            if (itemStack.getMaxStackSize() == 1) continue;
            int multiplier = (int) dropMultiplier;
            // The fractional part is a percent chance of one extra copy: 1.5 gives ×1, with a 50%
            // chance of ×2. Below 1.0 the whole part is 0, so a failed roll leaves totalAmount at
            // 0 and the item is removed.
            if (IRandom.percentageChance(dropMultiplier % 1 * 100)) {
                multiplier += 1;
            }
            int totalAmount = itemStack.getAmount() * multiplier;
            int maxStackSize = itemStack.getMaxStackSize();
            event.getDrops().remove(itemStack);
            // Splits the total into stacks no larger than the item's max, e.g. 100 at a max of 64
            // becomes 64 and 36.
            while (totalAmount > 0) {
                ItemStack newStack = itemStack.clone();
                int stackAmount = Math.min(totalAmount, maxStackSize);
                newStack.setAmount(stackAmount);
                event.getDrops().add(newStack);
                totalAmount -= stackAmount;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        if (isInBlacklist(player)) return;
        int level = getPlayerWorldLevel(player);
        String cause = event.getCause().name();
        // Melee, sweep and entity-explosion damage use the surrounding level minus 2, floored at
        // 0, so level 5 counts as 3. Every other cause uses the surrounding level unchanged.
        if (cause.equals("ENTITY_ATTACK") || cause.equals("ENTITY_SWEEP_ATTACK") || cause.equals("ENTITY_EXPLOSION")) {
            level = getMaxLevelInSurroundingPlayers(player, level);
            level = Math.max(0, level - 2);
        } else {
            level = getMaxLevelInSurroundingPlayers(player, level);
        }
        ConfigManager config = plugin.getConfigManager();
        double damageIncrease;
        if (config.hasCustomWorldLevel(level)) {
            damageIncrease = config.getCustomLevelData(level).increaseDamageTaken;
        } else {
            damageIncrease = level * config.getIncreaseDamageTaken();
        }
        // With level 3 and an increase of 0.1 per level, damage is multiplied by 1.3.
        event.setDamage(event.getDamage() * (1 + damageIncrease));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        ConfigManager config = plugin.getConfigManager();
        Entity rawDamager = event.getDamager();
        Player attackerPlayer = resolveAttackerPlayer(rawDamager);
        // Only two cases are scaled: a player (directly or by projectile) hitting a non-player,
        // and a non-player source hitting a player. Player-versus-player and mob-versus-mob damage
        // is left unchanged.
        if (attackerPlayer != null && !(event.getEntity() instanceof Player)) {
            if (isInBlacklist(event.getEntity())) return;
            int level = getMaxLevelInSurroundingPlayers(attackerPlayer, getPlayerWorldLevel(attackerPlayer));
            int armor;
            if (config.hasCustomWorldLevel(level)) {
                armor = config.getCustomLevelData(level).reduceAttackPower;
            } else {
                armor = level * config.getReduceAttackPower();
            }
            // Armor is turned into a diminishing reduction: 50 armor leaves 1 − 50/150 ≈ 0.667 of
            // the damage, and 0 armor leaves all of it.
            double damageMultiplier = 1 - ((double) armor / (armor + 100));
            event.setDamage(event.getDamage() * damageMultiplier);
        } else if (attackerPlayer == null && event.getEntity() instanceof Player) {
            Entity sourceEntity = resolveSourceEntity(rawDamager);
            if (isInBlacklist(sourceEntity)) return;
            // Starting from 0 means a mob's level is the highest level of players near the
            // attacker, clamped to the world range.
            int level = getMaxLevelInSurroundingPlayers(sourceEntity, 0);
            double damagePercentage;
            int fixedDamage;
            if (config.hasCustomWorldLevel(level)) {
                ConfigManager.CustomLevelData customData = config.getCustomLevelData(level);
                damagePercentage = customData.extraDamagePercentage;
                fixedDamage = customData.extraDamage;
            } else {
                damagePercentage = level * config.getExtraDamagePercentage();
                fixedDamage = level * config.getExtraDamage();
            }
            // The percentage is applied before the flat bonus: 10 damage with 0.2 and +2 becomes
            // 14.
            event.setDamage(event.getDamage() * (1 + damagePercentage) + fixedDamage);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        LivingEntity entity = event.getEntity();
        // The pickup setting is applied before the blacklist check, so blacklisted mobs get it
        // too.
        if (!Main.HAS_ENTITY_SPAWN_EVENT) {
            entity.setCanPickupItems(plugin.getConfigManager().isCanPickupItem());
        }
        if (isInBlacklist(entity)) return;
        // Runs 5 ticks later on the entity's own scheduler. The validity check skips mobs removed
        // in the meantime, and level 0 leaves stats untouched.
        IScheduler.runAtEntityLater(plugin, entity, () -> {
            if (!entity.isValid()) return;
            int level = getMaxLevelInSurroundingPlayers(entity, 0);
            if (level <= 0) return;
            ConfigManager config = plugin.getConfigManager();
            double maxHealth = ILivingEntityAttributes.getMaxHealth(entity);
            if (config.hasCustomWorldLevel(level)) {
                ConfigManager.CustomLevelData customData = config.getCustomLevelData(level);
                // Percentage first, then flat: 20 max health with 0.5 and +10 becomes 40.
                maxHealth *= 1 + customData.extraHealthPercentage;
                maxHealth += customData.extraHealth;
                ILivingEntityAttributes.setMaxHealth(entity, maxHealth, true);
                double speed = ILivingEntityAttributes.getMovementSpeed(entity);
                speed *= 1 + customData.extraSpeedPercentage;
                ILivingEntityAttributes.setMovementSpeed(entity, speed);
            } else {
                maxHealth *= 1 + level * config.getExtraHealthPercentage();
                maxHealth += level * config.getExtraHealth();
                ILivingEntityAttributes.setMaxHealth(entity, maxHealth, true);
                double speed = ILivingEntityAttributes.getMovementSpeed(entity);
                speed *= 1 + level * config.getExtraSpeedPercentage();
                ILivingEntityAttributes.setMovementSpeed(entity, speed);
            }
        }, 5L);
    }

    /**
     * Follows projectile shooters back to a player. A shooter that is any other entity goes
     * through the same checks, so mobs and non-entity sources such as blocks give null.
     */
    private Player resolveAttackerPlayer(Entity damager) {
        if (damager instanceof Player) return (Player) damager;
        if (damager instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Player) return (Player) source;
            if (source instanceof Entity) return resolveAttackerPlayer((Entity) source);
        }
        return null;
    }

    /**
     * Returns the shooter when a projectile was fired by an entity. Otherwise it returns the
     * damager itself, including a projectile with no entity shooter.
     */
    private Entity resolveSourceEntity(Entity damager) {
        if (damager instanceof Projectile projectile) {
            ProjectileSource source = projectile.getShooter();
            if (source instanceof Entity) return (Entity) source;
        }
        return damager;
    }

    public static int getPlayerWorldLevel(Player player) {
        Main plugin = Main.getInstance();
        int level = plugin.getDataManager().getPlayerLevel(player.getName());
        int maxWorldLevel = plugin.getConfigManager().getMaxWorldLevel();
        // Permissions can only raise the stored level, and `*` counts as the max world level.
        // Example: stored 3 with `wl.level.5` gives 5, plus `wl.maxlevel.2` gives 7, and a range
        // of [0, 6] clamps it to 6.
        level = Math.max(level, highestPermissionValue(player, LEVEL_PERMISSION_PREFIX, maxWorldLevel));
        level += highestPermissionValue(player, MAX_LEVEL_PERMISSION_PREFIX, maxWorldLevel);
        int[] worldRange = plugin.getConfigManager().getWorldLevelRange(player.getWorld().getName());
        if (worldRange != null) {
            // The range array is read as [minimum, maximum].
            level = Math.min(Math.max(level, worldRange[0]), worldRange[1]);
        }
        return level;
    }

    private static int highestPermissionValue(Player player, String prefix, int wildcardValue) {
        // Starting at 0 means no matching node contributes 0, and negative node values never win.
        int highest = 0;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) continue;
            // Nodes are lower-cased before matching. Suffixes that are neither `*` nor an integer
            // are skipped.
            String node = info.getPermission().toLowerCase();
            if (!node.startsWith(prefix)) continue;
            String suffix = node.substring(prefix.length());
            int value;
            if (suffix.equals("*")) {
                value = wildcardValue;
            } else {
                try {
                    value = Integer.parseInt(suffix);
                } catch (NumberFormatException ignored) {
                    continue;
                }
            }
            highest = Math.max(highest, value);
        }
        return highest;
    }

    public static int getMaxLevelInSurroundingPlayers(Entity entity, int currentLevel) {
        Main plugin = Main.getInstance();
        int maxLevel = currentLevel;
        for (Entity nearbyEntity : nearbyEntities(entity)) {
            if (nearbyEntity instanceof Player) {
                Player nearbyPlayer = (Player) nearbyEntity;
                int nearbyLevel = getPlayerWorldLevel(nearbyPlayer);
                // Only a player at the centre is warned, when a nearby player's level is higher
                // than the current highest. This can run on every damage event, hence the
                // cooldown.
                if (maxLevel < nearbyLevel && entity instanceof Player) {
                    sendWarningMessage((Player) entity, ((Player) entity).getName());
                }
                maxLevel = Math.max(maxLevel, nearbyLevel);
            }
        }
        // The clamp uses the world of the centre entity, not of the nearby players.
        int[] worldRange = plugin.getConfigManager().getWorldLevelRange(entity.getWorld().getName());
        if (worldRange != null) {
            maxLevel = Math.min(Math.max(maxLevel, worldRange[0]), worldRange[1]);
        }
        return maxLevel;
    }

    private static Collection<? extends Entity> nearbyEntities(Entity entity) {
        // Off Folia this is an 80-block box around the entity, which the library excludes from its
        // own results. On Folia only online players whose region belongs to the current thread are
        // checked by hand with the same box, since only players matter to the caller.
        if (!IScheduler.isFolia()) {
            return entity.getNearbyEntities(NEARBY_PLAYER_RANGE, NEARBY_PLAYER_RANGE, NEARBY_PLAYER_RANGE);
        }
        List<Player> players = new ArrayList<>();
        Location center = entity.getLocation();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == entity || !IScheduler.isOwnedByCurrentRegion(player)) continue;
            Location location = player.getLocation();
            if (location.getWorld() == center.getWorld()
                    && Math.abs(location.getX() - center.getX()) <= NEARBY_PLAYER_RANGE
                    && Math.abs(location.getY() - center.getY()) <= NEARBY_PLAYER_RANGE
                    && Math.abs(location.getZ() - center.getZ()) <= NEARBY_PLAYER_RANGE
            ) {
                players.add(player);
            }
        }
        return players;
    }

    private static void sendWarningMessage(Player player, String playerName) {
        // `add` fails while the name is still in the set, so a player gets at most one warning per
        // 1200-tick window.
        if (warnCooldown.add(playerName)) {
            player.sendMessage(IString.color(Main.getInstance().getLanguageManager().getMessage("level.warn")));
            IScheduler.runAsyncLater(Main.getInstance(), () -> warnCooldown.remove(playerName), WARNING_COOLDOWN_TICKS);
        }
    }

    private boolean isInBlacklist(Entity entity) {
        // The entity type's name is checked against both configured lists, and a match in either
        // one excludes the entity.
        return plugin.getConfigManager().getEntityBlackList().contains(entity.getType().name()) || plugin.getConfigManager().getBlackType().contains(entity.getType().toString());
    }
}
