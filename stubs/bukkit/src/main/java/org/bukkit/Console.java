/* Stand-in of the Bukkit host: the server console. Run in the server root, it loads the jars of
 * plugins/, then reads standard input a line at a time: the host's words play what players and
 * mobs do, any other line is a command run by the console. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Plays a server console. main loads the jars in plugins/ under the working folder, then feeds
 * each line of standard input to run until stop, which disables the plug-ins. run first tries the
 * host words in word, such as join, spawn, attack, kill, click and tick; these fire the matching
 * events or server calls and print a short result. Any other line is dispatched as a console
 * command. A RuntimeException from a bad line is printed as a usage error. Mobs are named #n in
 * spawn order, and players by name.
 */
public class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File root = new File(".").getAbsoluteFile();
        List<URL> jars = new ArrayList<>();
        File[] files = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : files == null ? new File[0] : files) {
            jars.add(jar.toURI().toURL());
        }
        Server server = new Server(root, System.out);
        server.loadPlugins(new URLClassLoader(jars.toArray(URL[]::new), Console.class.getClassLoader()));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            console.run(line);
        }
        server.stop();
    }

    /** Runs one console line, then waits for the async tasks it started. */
    public void run(String line) {
        String[] w = line.trim().split(" +");
        try {
            if (!word(w) && !server.dispatchCommand(server.getConsoleSender(), line)) {
                server.print("Unknown command: " + w[0]);
            }
        } catch (RuntimeException e) {
            server.print("Usage error in '" + line.trim() + "': " + e);
        }
        server.getScheduler().awaitAsync();
    }

    private Entity entity(String reference) {
        Entity entity = server.getEntity(reference);
        if (entity == null) {
            throw new IllegalArgumentException("no such player or mob: " + reference);
        }
        return entity;
    }

    private Player online(String name) {
        return (Player) entity(name);
    }

    private boolean word(String[] w) {
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 ? w[2] : "world");
            case "quit" -> server.quit(w[1]);
            case "op" -> server.getPlayer(w[1]).setOp(true);
            case "perm" -> server.getPlayer(w[1]).setPermission(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
            case "as" -> {
                String line = String.join(" ", Arrays.copyOfRange(w, 2, w.length));
                if (!server.dispatchCommand(online(w[1]), line)) {
                    server.print("Unknown command: " + w[2]);
                }
            }
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : online(w[1]);
                String partial = String.join(" ", Arrays.copyOfRange(w, 2, w.length));
                server.print(server.tabComplete(sender, partial).toString());
            }
            case "spawn" -> {
                int id = server.spawn(EntityType.valueOf(w[1]), w[2],
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                server.print("#" + id + " " + w[1]);
            }
            case "attack" -> {
                Entity attacker = entity(w[1]);
                LivingEntity victim = (LivingEntity) entity(w[2]);
                if (attacker instanceof Player player) {
                    victim.setKiller(player);
                }
                damage(new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, Double.parseDouble(w[3])));
            }
            case "shoot" -> damage(new EntityDamageByEntityEvent(new Projectile(EntityType.ARROW, entity(w[1])),
                    entity(w[2]), DamageCause.PROJECTILE, Double.parseDouble(w[3])));
            case "damage" -> damage(new EntityDamageEvent(entity(w[1]), DamageCause.valueOf(w[2]), Double.parseDouble(w[3])));
            case "kill" -> {
                LivingEntity victim = (LivingEntity) entity(w[1]);
                List<ItemStack> drops = new ArrayList<>();
                for (int i = 3; i < w.length; i++) {
                    String[] item = w[i].split(":");
                    drops.add(new ItemStack(Material.valueOf(item[0]), Integer.parseInt(item[1])));
                }
                EntityDeathEvent event = new EntityDeathEvent(victim, drops, Integer.parseInt(w[2]));
                call(event);
                if (!(victim instanceof Player)) {
                    victim.remove();
                }
                server.print("exp " + event.getDroppedExp() + " drops " + event.getDrops());
            }
            case "click" -> {
                PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(online(w[1]), entity(w[2]));
                call(event);
                server.print(event.isCancelled() ? "cancelled" : "not cancelled");
            }
            case "info" -> {
                LivingEntity entity = (LivingEntity) entity(w[1]);
                server.print(entity.getType() + " health " + entity.getHealth()
                        + " max-health " + entity.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getBaseValue()
                        + " speed " + entity.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MOVEMENT_SPEED).getBaseValue()
                        + " can-pick-up-items " + entity.getCanPickupItems());
            }
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private void damage(EntityDamageEvent event) {
        call(event);
        event.getEntity().setLastDamageCause(event);
        if (!event.isCancelled() && event.getEntity() instanceof LivingEntity victim) {
            victim.setHealth(Math.max(0, victim.getHealth() - event.getDamage()));
        }
        server.print("damage " + Math.round(event.getDamage() * 1000) / 1000.0);
    }
}
