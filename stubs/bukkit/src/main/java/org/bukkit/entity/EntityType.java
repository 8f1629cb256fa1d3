/* Stand-in of the Bukkit API: the few entity types the console and the tests use, with the base
 * health and movement speed of the living ones. */
package org.bukkit.entity;

public enum EntityType {
    PLAYER(20, 0.1),
    ZOMBIE(20, 0.23),
    SKELETON(20, 0.25),
    CREEPER(20, 0.25),
    COW(10, 0.2),
    ARROW(0, 0);

    final double maxHealth;
    final double movementSpeed;

    EntityType(double maxHealth, double movementSpeed) {
        this.maxHealth = maxHealth;
        this.movementSpeed = movementSpeed;
    }

    public boolean isAlive() {
        return maxHealth > 0;
    }
}
