/* Stand-in of the Bukkit API: the few materials the console and the tests use, with their stack sizes. */
package org.bukkit;

public enum Material {
    ROTTEN_FLESH(64),
    BONE(64),
    ENDER_PEARL(16),
    DIAMOND_SWORD(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
