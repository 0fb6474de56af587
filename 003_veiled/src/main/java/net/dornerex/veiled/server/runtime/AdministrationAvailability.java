/*
 * Bundles a snapshot of match, editor and preview flags and derives from them which administration
 * actions are allowed right now; each can method only reads these fields. Opening the editor and
 * opening the preview share one rule, so neither can start while either is open or loading.
 */
package net.dornerex.veiled.server.runtime;

import net.dornerex.veiled.map.authoring.MapEditorWorkspace;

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
		boolean previewLoading) {
	public boolean canConfigureWaiting() {
		return waitingOperational;
	}

	public boolean canOpenEditor() {
		return waitingOperational
				&& !editorOpen && !editorLoading
				&& !previewOpen && !previewLoading;
	}

	public boolean canModifyEditor() {
		return waitingOperational && editorOpen
				&& editorState == MapEditorWorkspace.State.READY;
	}

	public boolean canInspectEditor() {
		return editorOpen;
	}

	/**
	 * Cancel is offered while the editor is still loading, but an open editor in any state other
	 * than LOADING or READY cannot be cancelled.
	 */
	public boolean canCancelEditor() {
		return editorLoading || editorOpen && (
				editorState == MapEditorWorkspace.State.LOADING
						|| editorState == MapEditorWorkspace.State.READY);
	}

	public boolean canStopMatch() {
		return matchActive || matchStarting;
	}

	public boolean canOpenPreview() {
		return waitingOperational
				&& !editorOpen && !editorLoading
				&& !previewOpen && !previewLoading;
	}

	public boolean canExitPreview() {
		return previewOpen || previewLoading;
	}
}
