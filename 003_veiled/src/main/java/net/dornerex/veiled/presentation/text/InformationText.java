/*
 * Static text helper; chambermaidCount maps a count of 0, 1 or 2 to none, one or both and rejects
 * any other count.
 */
package net.dornerex.veiled.presentation.text;

public final class InformationText {
    private InformationText() {
    }

    public static String chambermaidCount(int count) {
        return switch (count) {
            case 0 -> "none";
            case 1 -> "one";
            case 2 -> "both";
            default -> throw new IllegalArgumentException("Invalid Chambermaid count");
        };
    }
}
