/* Stand-in of the Bukkit API: a living entity, with health, attributes, item pickup and killer. */
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health;
    private boolean canPickupItems;
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new AttributeInstance(type.maxHealth));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new AttributeInstance(type.movementSpeed));
        health = type.maxHealth;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    /**
     * No range check in this stub, unlike Bukkit, which throws IllegalArgumentException for health
     * below zero or above the maximum.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    public void setCanPickupItems(boolean pickup) {
        this.canPickupItems = pickup;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
