/* Stand-in of the Bukkit API: the attributes a living entity has here. */
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH,
    GENERIC_MOVEMENT_SPEED
}
