/* Stand-in of the Bukkit API: a projectile, such as an arrow, and who shot it. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private final ProjectileSource shooter;

    public Projectile(EntityType type, Entity shooter) {
        super(type, shooter.getLocation());
        this.shooter = (ProjectileSource) shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
