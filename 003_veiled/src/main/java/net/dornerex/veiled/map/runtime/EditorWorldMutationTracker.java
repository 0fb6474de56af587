/*
 * Static state, keyed by level identity, linking each edit-runtime level to its runtime, registry
 * and geometry cache, plus a count of open save guards. Level mutation hooks call changed(...),
 * which marks cached geometry dirty and increments the registry's revision; only levels registered
 * through bind react. protectedForSave stays true while at least one guard is open, and release
 * clears both entries.
 */
package net.dornerex.veiled.map.runtime;

import java.util.IdentityHashMap;
import java.util.Map;

import net.dornerex.veiled.infrastructure.acoustic.compilation.GeometrySnapshotStore;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.runtime.RuntimeDimensionIds;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class EditorWorldMutationTracker {
    private record Binding(RuntimeMap runtime, EditorRuntimeRegistry registry, GeometrySnapshotStore geometry) {}

    private static final Map<ServerLevel,Binding> bindings = new IdentityHashMap<>();
    private static final Map<ServerLevel,Integer> protectedLevels = new IdentityHashMap<>();

    private EditorWorldMutationTracker() {}

    static void bind(RuntimeMap runtime, EditorRuntimeRegistry registry) {
        if (runtime.level() != null && runtime.purpose() == WorldPurpose.EDIT
                && RuntimeDimensionIds.isRuntime(runtime.level())) {
            // Only the first runtime bound to a level is kept; later binds for the same level
            // leave the original binding and its registry.
            bindings.computeIfAbsent(runtime.level(),
                    ignored -> new Binding(runtime, registry, new GeometrySnapshotStore()));
        }
    }

    static void release(RuntimeMap runtime) {
        Binding binding = bindings.remove(runtime.level());
        if (binding != null) {
            binding.geometry().snapshots.clear();
        }
        // The protection count is dropped even if guards are still open; their later unprotect
        // calls then find nothing to lower.
        protectedLevels.remove(runtime.level());
    }

    public static void runtimeReleased(RuntimeMap runtime) {
        Binding binding = bindings.get(runtime.level());
        // Acts only when the bound runtime has this id, and then goes through registry.released,
        // which in turn calls release here.
        if (binding != null && binding.runtime().runtimeId().equals(runtime.runtimeId())) {
            binding.registry().released(runtime);
        }
    }

    public static boolean protectedForSave(ServerLevel level) {
        return protectedLevels.containsKey(level);
    }

    public static void protect(ServerLevel level) {
        if (level != null && RuntimeDimensionIds.isRuntime(level)) {
            // Counts nested guards: two acquires give 2, the first close gives 1, and the second
            // removes the entry.
            protectedLevels.merge(level, 1, Integer::sum);
        }
    }

    public static void unprotect(ServerLevel level) {
        protectedLevels.computeIfPresent(level,
                (ignored, readers) -> readers == 1 ? null : readers - 1);
    }

    public static void changed(ServerLevel level) {
        Binding binding = bindings.get(level);
        if (binding != null) {
            // A whole-level change invalidates all cached geometry, whereas the positioned
            // overload marks only one block.
            binding.geometry().dirty.invalidateAll();
            binding.registry().markTrackedWorldChanged(binding.runtime());
        }
    }

    public static void changed(ServerLevel level, BlockPos position) {
        Binding binding = bindings.get(level);
        if (binding != null) {
            binding.geometry().dirty.blockChanged(position);
            binding.registry().markTrackedWorldChanged(binding.runtime());
        }
    }

    public static GeometrySnapshotStore geometry(ServerLevel level) {
        Binding binding = bindings.get(level);
        return binding == null ? null : binding.geometry();
    }
}
