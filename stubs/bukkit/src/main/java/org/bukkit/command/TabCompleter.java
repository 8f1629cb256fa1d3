/* Stand-in of the Bukkit API: completes a command's arguments; null means online player names. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
