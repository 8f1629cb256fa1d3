/* Stand-in of the Bukkit API: an entity of the host, with its type, place and last damage. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public class Entity {
    private final EntityType type;
    private Location location;
    private boolean valid;
    private EntityDamageEvent lastDamageCause;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** The host puts the entity into the world at that place. */
    public void spawnAt(Location location) {
        remove();
        this.location = location;
        valid = true;
        location.getWorld().getEntities().add(this);
    }

    public void remove() {
        valid = false;
        if (location != null) {
            location.getWorld().getEntities().remove(this);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    /** The other entities of the same world inside the box of these half sizes around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            Location at = other.getLocation();
            if (other != this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }
}
