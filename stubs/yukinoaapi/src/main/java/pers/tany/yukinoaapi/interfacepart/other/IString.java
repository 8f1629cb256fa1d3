/* Replacement of YukinoaAPI: text helpers. */
package pers.tany.yukinoaapi.interfacepart.other;

public final class IString {
    private IString() {
    }

    /** Turns the & colour and format codes into § ones. */
    public static String color(String text) {
        return text.replaceAll("&([0-9a-fA-Fk-oK-OrR])", "\u00a7$1");
    }
}
