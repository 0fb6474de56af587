/*
 * Base for the full-screen cartography forms: the constructor records the editor session id and
 * draft revision from the current editor view, and later calls compare the live view against them.
 * submitTracked sends an action only while the view still has that session and revision and is not
 * saving; otherwise it shows a stale-action error. tick closes the GUI once the session disappears
 * or changes. onClose returns to the remembered parent screen only while the session still
 * matches.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.editor.CartographyEditClient;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shared base of the full-screen cartography forms, keeping a recorded revision and
 * reopening the exact parent they came from.
 */
abstract class CartographyEditorPanel extends Screen {
    /**
     * Session id taken from the view at construction, or null when there was none; in that case
     * the next tick closes the screen, because no live session id can equal null.
     */
    final UUID editorSession;
    private Screen back;

    public final void returnTo(Screen screen) {
        this.back = screen;
    }
    /**
     * The revision is kept in the formDraft slot of the workspace from ClientMapEditorState, not
     * in a field of this screen.
     */
    long documentRevision() {
        return ClientMapEditorState.cartographyWorkspace().formDraft();
    }
    void documentRevision(long revision) {
        ClientMapEditorState.cartographyWorkspace().formDraft(revision);
    }

    CartographyEditorPanel(String title, Screen back) {
        super(Component.translatable(title));
        this.back = back;
        final MapEditorView view = ClientMapEditorState.view();
        this.editorSession = view == null ? null : view.sessionId();
        // -1 is recorded when no view exists.
        this.documentRevision(view == null ? -1L : view.draftRevision());
    }

    /**
     * True only when submitTracked handed back a ticket.
     */
    final boolean submit(MapEditorAction action) {
        return submitTracked(action) != null;
    }
    final CartographyEditClient.SubmissionTicket submitTracked(MapEditorAction action) {
        final MapEditorView view = ClientMapEditorState.view();
        // Any mismatch blocks the send; for example, a recorded revision of 6 against a live
        // revision of 7 shows the stale error and returns null, so nothing is submitted.
        if (view == null || !view.sessionId().equals(editorSession) || view.draftRevision() != documentRevision() || view.saving()) {
            ClientUiState.showError("cartography", title, Component.translatable("error.veiled.map.editor_action_stale"), List.of());
            return null;
        }
        return CartographyEditClient.trackedSubmit(action);
    }

    @Override
    public void tick() {
        final MapEditorView view = ClientMapEditorState.view();
        // The whole GUI closes rather than going back, since the parent screen belongs to the
        // session that ended.
        if (view == null || !view.sessionId().equals(editorSession)) minecraft.gui.setScreen(null);
    }

    @Override
    public void onClose() {
        final MapEditorView view = ClientMapEditorState.view();
        // Escape goes back to the parent only for the same live session; otherwise every screen
        // closes.
        minecraft.gui.setScreen(view != null && view.sessionId().equals(editorSession) ? back : null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
