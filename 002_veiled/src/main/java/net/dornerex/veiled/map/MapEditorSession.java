/*
 * Links one administrator to a shared workspace under a random session id made at construction.
 * The document is always read from the workspace, so every session on a workspace sees the same
 * document.
 */
package net.dornerex.veiled.map;

import java.util.UUID;

public final class MapEditorSession {
    private final UUID administrator;
    private final UUID sessionId = UUID.randomUUID();
    private final MapEditorWorkspace workspace;

    public MapEditorSession(UUID administrator, MapEditorWorkspace workspace) {
        this.administrator = administrator;
        this.workspace = workspace;
    }

    public UUID administrator() {
        return administrator;
    }

    public UUID sessionId() {
        return sessionId;
    }

    public MapEditorDocument document() {
        return workspace.document();
    }

    public MapEditorWorkspace workspace() {
        return workspace;
    }
}
