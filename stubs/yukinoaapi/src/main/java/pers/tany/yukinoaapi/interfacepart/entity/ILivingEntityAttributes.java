/* Replacement of YukinoaAPI: a living entity's max health and movement speed attributes. */
package pers.tany.yukinoaapi.interfacepart.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;

public final class ILivingEntityAttributes {
    private ILivingEntityAttributes() {
    }

    public static double getMaxHealth(LivingEntity entity) {
        return entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
    }

    /** With heal set the health is filled to the new maximum; otherwise it is kept within it. */
    public static void setMaxHealth(LivingEntity entity, double value, boolean heal) {
        entity.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(value);
        entity.setHealth(heal ? value : Math.min(entity.getHealth(), value));
    }

    public static double getMovementSpeed(LivingEntity entity) {
        return entity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getBaseValue();
    }

    public static void setMovementSpeed(LivingEntity entity, double value) {
        entity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(value);
    }
}
