/*
 * Shared controls for every inspector view, plus the integer check used to validate text fields.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

/**
 * Methods every concrete inspector view uses to compose controls.
 */
interface InspectorWidgets {
    /**
     * True only if Integer.parseInt accepts the text, so "-3" passes while "", "3.5" or numbers
     * beyond the int range fail.
     */
    static boolean integer(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException failure) {
            return false;
        }
    }

    void caption(String key);
    void action(String key, Runnable action);
    void actionLiteral(String label, Runnable action);
    void checked(Runnable action);
    void rebuild();
    CartographyInspectorFields fields();
}
