package net.dornerex.veiled.client.screen;

/// Explicit operation performed when an action button is pressed.
enum ActionButtonOperation {
    USE,
    CONFIRM,
    PASS,
    /**
     * Only produced for the po_kill charge variant.
     */
    CHARGE
}
