/* Replacement of YukinoaAPI: numbers written as percentages. */
package pers.tany.yukinoaapi.interfacepart.other;

public final class IDouble {
    private IDouble() {
    }

    /** "50%" gives 0.5; a plain number such as "0.5" stays as it is. */
    public static double percentageNumber(String text) {
        String value = text.trim();
        return value.endsWith("%")
                ? Double.parseDouble(value.substring(0, value.length() - 1).trim()) / 100
                : Double.parseDouble(value);
    }
}
