/* Stand-in of the Bukkit API: the one running server. It loads the plug-ins, holds the console,
 * the worlds, the online players and the mobs, dispatches commands and lets ticks pass. */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Holds the running state the plug-ins see. It loads each plugin.yml the class loader finds and
 * enables each plug-in once its depends are enabled. It routes command lines and tab completion to
 * the commands and keeps the worlds, players, online players and numbered mobs. join and spawn
 * fire the login and spawn events, and tick drives the scheduler. Bukkit's Server is an interface,
 * while this is a concrete class.
 */
public class Server {
    private final File root;
    private final PrintStream out;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, Entity> mobs = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** A server whose root folder holds plugins/, printing its console to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        // Each new Server replaces the previous one here, whereas Bukkit.setServer throws once a
        // server is already set.
        Bukkit.setServer(this);
    }

    public void print(String message) {
        synchronized (out) {
            out.println(message);
        }
    }

    public void error(String message, Throwable cause) {
        print("[ERROR] " + message + ": " + cause);
        cause.printStackTrace();
    }

    /** Loads each plug-in whose plugin.yml the loader sees, and enables them in depend order. */
    public void loadPlugins(ClassLoader loader) throws Exception {
        Map<String, JavaPlugin> loaded = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            PluginDescriptionFile description;
            try (InputStream stream = url.openStream()) {
                description = new PluginDescriptionFile(stream);
            }
            String text = url.toString();
            String jar = text.substring(0, text.length() - "plugin.yml".length());
            URL own = new URL(jar.startsWith("jar:") ? jar.substring(4, jar.length() - 2) : jar);
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, new File(root, "plugins/" + description.getName()), description,
                    new URLClassLoader(new URL[] {own}, null));
            description.getCommands().forEach((name, aliases) -> {
                PluginCommand command = new PluginCommand(name, aliases, plugin);
                commands.put(name.toLowerCase(), command);
                aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
            });
            loaded.put(description.getName(), plugin);
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (JavaPlugin plugin : loaded.values()) {
                if (!plugins.contains(plugin) && plugin.getDescription().getDepend().stream()
                        .allMatch(name -> loaded.containsKey(name) && plugins.contains(loaded.get(name)))) {
                    print("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                    plugins.add(plugin);
                    plugin.setEnabled(true);
                    progress = true;
                }
            }
        }
        loaded.values().stream().filter(plugin -> !plugins.contains(plugin)).forEach(plugin ->
                print("Could not load " + plugin.getName() + ": missing dependency " + plugin.getDescription().getDepend()));
    }

    /** Disables the plug-ins, the last enabled first, and waits for their async tasks. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).setEnabled(false);
        }
        scheduler.shutdown();
    }

    public PluginCommand getCommand(Plugin plugin, String name) {
        PluginCommand command = commands.get(name.toLowerCase());
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /** Runs a command line for the sender; answers false for an unknown command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            return false;
        }
        // The executor's boolean result is ignored here, whereas Bukkit sends the command's usage
        // message, if one is set, when it returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions of a partial command line; null answers become the online player names. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^ +", "").split(" +", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> completions = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        if (completions == null) {
            completions = new ArrayList<>();
            for (Player player : getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        }
        return completions;
    }

    public World getWorld(String name) {
        // Any name creates a world here, whereas Bukkit's getWorld gives null for a world that is
        // not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    /** The player logs in (AsyncPlayerPreLoginEvent) and is online at 0 64 0 in that world. */
    public Player join(String name, String world) {
        pluginManager.callEvent(new AsyncPlayerPreLoginEvent(name));
        Player player = getPlayer(name);
        player.spawnAt(new Location(getWorld(world), 0, 64, 0));
        online.put(name, player);
        return player;
    }

    public void quit(String name) {
        Player player = online.remove(name);
        if (player != null) {
            player.remove();
        }
    }

    /** The player of that name, online or not, keeping operator status and permissions. */
    public Player getPlayer(String name) {
        // Any name gives a player here, online or not, whereas Bukkit's getPlayer gives null
        // unless a matching player is online.
        return players.computeIfAbsent(name, Player::new);
    }

    /** A living mob appears there (CreatureSpawnEvent); answers its number, counted from 1. */
    public int spawn(EntityType type, String world, double x, double y, double z) {
        LivingEntity mob = new LivingEntity(type, null);
        mob.spawnAt(new Location(getWorld(world), x, y, z));
        int id = mobs.size() + 1;
        mobs.put(id, mob);
        pluginManager.callEvent(new CreatureSpawnEvent(mob));
        return id;
    }

    /** An online player by name, or a mob by #id; null when there is none. */
    public Entity getEntity(String reference) {
        if (reference.startsWith("#")) {
            try {
                return mobs.get(Integer.parseInt(reference.substring(1)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return getPlayerExact(reference);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
        scheduler.awaitAsync();
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayerExact(String name) {
        return online.get(name);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public String getName() {
        return "Bukkit stand-in";
    }

    public String getVersion() {
        return "1.0";
    }
}
