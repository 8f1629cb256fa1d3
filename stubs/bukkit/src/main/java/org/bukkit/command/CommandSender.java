/* Stand-in of the Bukkit API: who runs a command, the console or a player. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean isOp();

    boolean hasPermission(String node);

    String getName();
}
