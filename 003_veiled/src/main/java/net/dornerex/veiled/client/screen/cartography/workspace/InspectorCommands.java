/*
 * Sends editor actions either directly, getting a boolean back, or after a confirmation under a
 * message key.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.map.authoring.MapEditorAction;

/**
 * User-initiated editor commands.
 */
interface InspectorCommands {
    boolean submitAction(MapEditorAction action);
    void confirmAction(String messageKey, MapEditorAction action);
}
