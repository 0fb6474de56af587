/*
 * Areas of a live screen that ClientUiRefresh batches and passes to refreshFromView.
 */
package net.dornerex.veiled.client.session;

public enum UiDomain {
    CONTEXT,
    CLOCK,
    LETTERS,
    REFERENCE,
    DIAGRAM,
    ACTIONS,
    SETUP,
    SHOP,
    LOBBY_STATUS
}
