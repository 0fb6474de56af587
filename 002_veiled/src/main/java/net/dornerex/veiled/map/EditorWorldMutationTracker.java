/*
 * Links edit-purpose runtime levels to the registry that owns them, so world changes reach the
 * right revision counter and geometry cache. Bindings and save-protection counts live in static
 * identity maps keyed by ServerLevel instance. The registry creates a binding through bind and
 * removes it through release. The changed methods dirty the level's GeometrySnapshotStore and bump
 * the runtime's revision; unbound levels are ignored.
 */
package net.dornerex.veiled.map;

import java.util.IdentityHashMap;
import java.util.Map;

import net.dornerex.veiled.acoustic.GeometrySnapshotStore;
import net.dornerex.veiled.world.RuntimeDimensionIds;
import net.dornerex.veiled.world.WorldPurpose;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class EditorWorldMutationTracker {
    private record Binding(
            RuntimeMap runtime,
            EditorRuntimeRegistry registry,
            GeometrySnapshotStore geometry) {
    }

    private static final Map<ServerLevel, Binding> bindings =
            new IdentityHashMap<>();
    private static final Map<ServerLevel, Integer> protectedLevels =
            new IdentityHashMap<>();

    private EditorWorldMutationTracker() {
    }

    static void bind(RuntimeMap runtime, EditorRuntimeRegistry registry) {
        if (runtime.level() == null
                || runtime.purpose() != WorldPurpose.EDIT
                || !RuntimeDimensionIds.isRuntime(runtime.level())) {
            return;
        }
        // The first runtime bound to a level keeps the binding; later binds for the same level
        // leave it as it is.
        bindings.computeIfAbsent(
                runtime.level(),
                ignored -> new Binding(
                        runtime,
                        registry,
                        new GeometrySnapshotStore()));
    }

    static void release(RuntimeMap runtime) {
        Binding binding = bindings.remove(runtime.level());
        if (binding != null) {
            binding.geometry().snapshots.clear();
        }
        // Drops the whole protection count, whatever readers remain.
        protectedLevels.remove(runtime.level());
    }

    public static void runtimeReleased(RuntimeMap runtime) {
        Binding binding = bindings.get(runtime.level());
        // Ignores a runtime that shares the level but is not the bound one, because releasing
        // would drop the binding for the whole level.
        if (binding != null && binding.runtime().runtimeId().equals(runtime.runtimeId())) {
            binding.registry().released(runtime);
        }
    }

    public static boolean protectedForSave(ServerLevel level) {
        return protectedLevels.containsKey(level);
    }

    public static void protect(ServerLevel level) {
        if (level == null || !RuntimeDimensionIds.isRuntime(level)) return;
        protectedLevels.merge(level, 1, Integer::sum);
    }

    public static void unprotect(ServerLevel level) {
        // Reference count: two protect calls and then one unprotect leave 1, the next unprotect
        // removes the entry, and unprotect on an unprotected level does nothing.
        protectedLevels.computeIfPresent(level, (ignored, readers) ->
                readers == 1 ? null : readers - 1);
    }

    public static void changed(ServerLevel level) {
        Binding binding = bindings.get(level);
        if (binding != null) {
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
