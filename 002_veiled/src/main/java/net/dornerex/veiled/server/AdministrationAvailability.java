/*
 * Derives which administrative actions are allowed from a snapshot of server state flags; each
 * method is a pure boolean combination of the record's components.
 */
package net.dornerex.veiled.server;

import net.dornerex.veiled.map.MapEditorWorkspace;

public record AdministrationAvailability(
        boolean waitingOperational,
        boolean matchActive,
        boolean matchStarting,
        boolean failedStartCleanup,
        boolean editorOpen,
        boolean editorLoading,
        boolean editorCleanupPending,
        boolean canStartMatch,
        boolean pendingCleanup,
        MapEditorWorkspace.State editorState,
        boolean previewOpen,
        boolean previewLoading
) {
    public boolean canConfigureWaiting() {
        return waitingOperational;
    }

    /**
     * Same condition as canOpenPreview: neither the editor nor the preview may be open or loading,
     * so the two exclude each other.
     */
    public boolean canOpenEditor() {
        return waitingOperational
                && !editorOpen
                && !editorLoading
                && !previewOpen
                && !previewLoading;
    }

    public boolean canModifyEditor() {
        return waitingOperational
                && editorOpen
                && editorState == MapEditorWorkspace.State.READY;
    }

    public boolean canInspectEditor() {
        return editorOpen;
    }

    public boolean canCancelEditor() {
        // && binds tighter than ||, so this is true while the editor loads, or when it is open in
        // the LOADING or READY state.
        return editorLoading
                || editorOpen
                && (editorState == MapEditorWorkspace.State.LOADING
                || editorState == MapEditorWorkspace.State.READY);
    }

    public boolean canStopMatch() {
        return matchActive || matchStarting;
    }

    public boolean canOpenPreview() {
        return waitingOperational
                && !editorOpen
                && !editorLoading
                && !previewOpen
                && !previewLoading;
    }

    public boolean canExitPreview() {
        return previewOpen || previewLoading;
    }
}
