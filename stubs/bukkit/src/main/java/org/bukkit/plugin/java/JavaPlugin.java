/* Stand-in of the Bukkit API: the base class of a plug-in, given its data folder, plugin.yml and
 * jar by the host. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private PluginDescriptionFile description;
    private ClassLoader jar;
    private boolean enabled;
    private FileConfiguration config;

    /** The host hands the plug-in its server, data folder, plugin.yml and a loader of its jar alone. */
    public final void init(Server server, File dataFolder, PluginDescriptionFile description, ClassLoader jar) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.description = description;
        this.jar = jar;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    public final Server getServer() {
        return server;
    }

    /** A file of the plug-in's own jar, or null. */
    public InputStream getResource(String name) {
        return jar.getResourceAsStream(name);
    }

    /** The command of this plug-in with that name or alias, in any case. */
    public PluginCommand getCommand(String name) {
        return server.getCommand(this, name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml of the data folder again, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }
}
