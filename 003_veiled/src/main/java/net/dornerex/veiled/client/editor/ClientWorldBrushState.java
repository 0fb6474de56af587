/*
 * Caches the latest world-brush state from the server. An empty page id clears the cache, and get
 * drops it when no editor view is open or the view belongs to another session.
 */
package net.dornerex.veiled.client.editor;

import net.dornerex.veiled.network.payload.cartography.WorldBrushStatePayload;
import net.dornerex.veiled.network.view.cartography.MapEditorView;

public final class ClientWorldBrushState {
    private static WorldBrushStatePayload state;

    private ClientWorldBrushState() {}

    public static void receive(WorldBrushStatePayload value) {
        state = value.pageId().isEmpty() ? null : value;
    }

    public static WorldBrushStatePayload get() {
        MapEditorView view = ClientMapEditorState.view();
        if (view == null || state != null && !state.sessionId().equals(view.sessionId())) {
            state = null;
        }
        return state;
    }
}
