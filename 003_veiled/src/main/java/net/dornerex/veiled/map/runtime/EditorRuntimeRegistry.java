/*
 * Maps each editor to the runtime they are editing, and keeps for each runtime id a workspace id
 * and a world revision counter. bind creates the per-runtime entries and hooks the runtime into
 * EditorWorldMutationTracker. World changes from markWorldChanged or from tracker callbacks
 * increment the revision, so callers can compare revisions to detect edits. released drops the
 * per-runtime data and the tracker binding but leaves editor bindings, which are removed through
 * remove.
 */
package net.dornerex.veiled.map.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.acoustic.compilation.GeometrySnapshotStore;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.level.ServerPlayer;

public final class EditorRuntimeRegistry {
    private final Map<UUID,RuntimeMap> runtimes = new HashMap<>();
    /**
     * Starts at 0 on first bind and increases by 1 per change: a bind followed by two changes
     * gives 2.
     */
    private final Map<String,Long> worldRevisions = new HashMap<>();
    /**
     * All editors bound to one runtime share its workspace id.
     */
    private final Map<String,UUID> workspaceIds = new HashMap<>();

    public RuntimeMap require(UUID editor) {
        RuntimeMap runtime = runtimes.get(editor);
        if (runtime == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }
        return runtime;
    }

    public RuntimeMap requireCurrent(ServerPlayer editor) {
        RuntimeMap runtime = require(editor.getUUID());
        // Levels are compared by identity, so the editor must be standing in this exact level
        // instance.
        if (editor.level() != runtime.level()) {
            throw VeiledOperationException.translated("error.veiled.map.editor_wrong_world");
        }
        return runtime;
    }

    public void bind(UUID editor, RuntimeMap runtime) {
        // Reuses the runtime's existing workspace id, so a second editor joining passes the check;
        // a random id is used only for the first binding.
        bind(editor, runtime, workspaceIds.getOrDefault(runtime.runtimeId(), UUID.randomUUID()));
    }

    public void bind(UUID editor, RuntimeMap runtime, UUID workspaceId) {
        UUID existing = workspaceIds.get(runtime.runtimeId());
        // The workspace check and the per-editor check both run before anything is stored, so a
        // rejected bind leaves no partial state.
        if (existing != null && !existing.equals(workspaceId)) {
            throw new IllegalStateException("Runtime belongs to another workspace");
        }
        if (runtimes.putIfAbsent(editor, runtime) != null) {
            throw new IllegalStateException("Editor already owns a runtime");
        }
        workspaceIds.putIfAbsent(runtime.runtimeId(), workspaceId);
        // putIfAbsent keeps the current revision when further editors bind to the same runtime.
        worldRevisions.putIfAbsent(runtime.runtimeId(), 0L);
        EditorWorldMutationTracker.bind(runtime, this);
    }

    public long worldRevision(UUID editor) {
        return worldRevision(runtimes.get(editor));
    }

    public long worldRevision(RuntimeMap runtime) {
        // A missing runtime or an unknown id reads as 0, the same as a fresh binding.
        return runtime == null ? 0L : worldRevisions.getOrDefault(runtime.runtimeId(), 0L);
    }

    public void markWorldChanged(RuntimeMap runtime) {
        GeometrySnapshotStore geometry = EditorWorldMutationTracker.geometry(runtime.level());
        if (geometry != null) {
            geometry.dirty.invalidateAll();
        }
        markTrackedWorldChanged(runtime);
    }

    void markTrackedWorldChanged(RuntimeMap runtime) {
        worldRevisions.merge(runtime.runtimeId(), 1L, Long::sum);
    }

    /**
     * Editor-to-runtime entries are untouched; callers remove those separately.
     */
    public void released(RuntimeMap runtime) {
        worldRevisions.remove(runtime.runtimeId());
        workspaceIds.remove(runtime.runtimeId());
        EditorWorldMutationTracker.release(runtime);
    }

    public UUID workspaceId(RuntimeMap runtime) {
        // Throws NullPointerException once the runtime is released or if it was never bound.
        return Objects.requireNonNull(workspaceIds.get(runtime.runtimeId()));
    }

    public void markWorldChanged(UUID editor) {
        if (runtimes.containsKey(editor)) {
            markWorldChanged(runtimes.get(editor));
        }
    }

    public RuntimeMap get(UUID editor) {
        return runtimes.get(editor);
    }

    public RuntimeMap remove(UUID editor) {
        return runtimes.remove(editor);
    }

    public boolean remove(UUID editor, RuntimeMap runtime) {
        return runtimes.remove(editor, runtime);
    }

    public boolean hasAny() {
        return !runtimes.isEmpty();
    }

    public int size() {
        return runtimes.size();
    }

    public Map<UUID,RuntimeMap> snapshot() {
        // An immutable copy, so callers such as shutdown can iterate while bindings are being
        // removed.
        return Map.copyOf(runtimes);
    }
}
