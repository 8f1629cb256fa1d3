/* Replacement of YukinoaAPI: random chances. */
package pers.tany.yukinoaapi.interfacepart.other;

import java.util.concurrent.ThreadLocalRandom;

public final class IRandom {
    private IRandom() {
    }

    /** True with a chance of percent out of 100: 0 never, 100 always. */
    public static boolean percentageChance(double percent) {
        return ThreadLocalRandom.current().nextDouble(100) < percent;
    }
}
