/* Replacement of YukinoaAPI: registers a plug-in's commands and listeners with the server. */
package pers.tany.yukinoaapi.interfacepart.register;

import org.bukkit.command.CommandExecutor;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class IRegister {
    private IRegister() {
    }

    /** Sets the executor of the plugin.yml command of that name. */
    public static void registerCommands(JavaPlugin plugin, String command, CommandExecutor executor) {
        plugin.getCommand(command).setExecutor(executor);
    }

    public static void registerEvents(JavaPlugin plugin, Listener listener) {
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }
}
