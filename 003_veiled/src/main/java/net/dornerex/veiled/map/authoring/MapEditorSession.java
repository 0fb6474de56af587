/*
 * Pairs an administrator with a workspace under a random session id created once per instance.
 * document is read through the workspace on each call, so it reflects whatever document the
 * workspace currently holds.
 */
package net.dornerex.veiled.map.authoring;

import java.util.UUID;

/**
 * One administrator's map-authoring session over a workspace.
 */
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
