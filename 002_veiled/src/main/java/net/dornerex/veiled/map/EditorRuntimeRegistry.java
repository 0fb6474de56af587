/*
 * Tracks which runtime map each editor works in, plus per-runtime bookkeeping keyed by runtime id:
 * a world revision counter and the UUID of the workspace the runtime belongs to. Binding an editor
 * seeds both entries and registers the runtime with EditorWorldMutationTracker, which later
 * reports block changes back through markTrackedWorldChanged. Several editors may share one
 * runtime as long as they use the same workspace id. Releasing a runtime drops its per-runtime
 * entries but leaves the editor entries, which remove clears.
 */
package net.dornerex.veiled.map;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.acoustic.GeometrySnapshotStore;
import net.dornerex.veiled.server.VeiledOperationException;
import net.minecraft.server.level.ServerPlayer;

public final class EditorRuntimeRegistry {
    private final Map<UUID, RuntimeMap> runtimes = new HashMap<>();
    private final Map<String, Long> worldRevisions = new HashMap<>();
    private final Map<String, UUID> workspaceIds = new HashMap<>();

    public RuntimeMap require(UUID editor) {
        RuntimeMap runtime = runtimes.get(editor);
        if (runtime == null) {
            throw VeiledOperationException.translated(
                    "error.veiled.map.no_edit_in_progress");
        }
        return runtime;
    }

    public RuntimeMap requireCurrent(ServerPlayer editor) {
        RuntimeMap runtime = require(editor.getUUID());
        if (editor.level() != runtime.level()) {
            throw VeiledOperationException.translated(
                    "error.veiled.map.editor_wrong_world");
        }
        return runtime;
    }

    public void bind(UUID editor, RuntimeMap runtime) {
        // Reuses the workspace already tied to this runtime, or starts a new random one when the
        // runtime has none.
        bind(editor, runtime, workspaceIds.getOrDefault(runtime.runtimeId(), UUID.randomUUID()));
    }

    public void bind(UUID editor, RuntimeMap runtime, UUID workspaceId) {
        UUID existing = workspaceIds.get(runtime.runtimeId());
        // This check runs before any map is touched, so a workspace mismatch leaves the registry
        // unchanged.
        if (existing != null && !existing.equals(workspaceId)) {
            throw new IllegalStateException("Runtime belongs to another workspace");
        }
        // Each editor owns at most one runtime; a second bind throws without replacing the first.
        if (runtimes.putIfAbsent(editor, runtime) != null) {
            throw new IllegalStateException("Editor already owns a runtime");
        }
        workspaceIds.putIfAbsent(runtime.runtimeId(), workspaceId);
        worldRevisions.putIfAbsent(runtime.runtimeId(), 0L);
        EditorWorldMutationTracker.bind(runtime, this);
    }

    public long worldRevision(UUID editor) {
        return worldRevision(runtimes.get(editor));
    }

    /**
     * Unknown editors and released runtimes read as revision 0.
     */
    public long worldRevision(RuntimeMap runtime) {
        return runtime == null
                ? 0L
                : worldRevisions.getOrDefault(runtime.runtimeId(), 0L);
    }

    public void markWorldChanged(RuntimeMap runtime) {
        GeometrySnapshotStore geometry =
                EditorWorldMutationTracker.geometry(runtime.level());
        if (geometry != null) {
            // A whole-world change drops all cached geometry, not just single blocks.
            geometry.dirty.invalidateAll();
        }
        markTrackedWorldChanged(runtime);
    }

    void markTrackedWorldChanged(RuntimeMap runtime) {
        // Starts at 1 when the entry is absent, for example after release.
        worldRevisions.merge(runtime.runtimeId(), 1L, Long::sum);
    }

    public void released(RuntimeMap runtime) {
        worldRevisions.remove(runtime.runtimeId());
        workspaceIds.remove(runtime.runtimeId());
        EditorWorldMutationTracker.release(runtime);
    }

    public UUID workspaceId(RuntimeMap runtime) {
        // Throws NullPointerException when the runtime was never bound or was already released.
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

    public Map<UUID, RuntimeMap> snapshot() {
        return Map.copyOf(runtimes);
    }
}
