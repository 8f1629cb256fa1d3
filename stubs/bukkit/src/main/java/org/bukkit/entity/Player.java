/* Stand-in of the Bukkit API: a player, who is online while in a world. Messages to a player are
 * printed as "[<player>] <message>". */
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private boolean op;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public Player(String name) {
        super(EntityType.PLAYER, null);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A node set on the player wins; any other is granted to operators only. */
    @Override
    public boolean hasPermission(String node) {
        return permissions.getOrDefault(node.toLowerCase(), op);
    }

    /** The host sets a node on the player. */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new HashSet<>();
        permissions.forEach((node, value) -> infos.add(new PermissionAttachmentInfo(node, value)));
        return infos;
    }
}
