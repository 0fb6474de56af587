/*
 * Bundles a prepared match's runtime world, acoustics and position plan with optional navigation
 * data and a future for its phase chunks.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationTransferData;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.position.RuntimePositionPlan;

public record PreparedMatchRuntime(
        RuntimeMap world,
        AcousticRuntime acoustics,
        RuntimePositionPlan positions,
        NavigationTransferData navigation,
        CompletableFuture<Void> phaseChunksReady) {
    public PreparedMatchRuntime(
            RuntimeMap world,
            AcousticRuntime acoustics,
            RuntimePositionPlan positions,
            NavigationTransferData navigation) {
        // Without a phase future, an already completed one is used, so waiting on it never delays.
        this(world, acoustics, positions, navigation, CompletableFuture.completedFuture(null));
    }

    public PreparedMatchRuntime(
            RuntimeMap world,
            AcousticRuntime acoustics,
            RuntimePositionPlan positions) {
        // Leaves the navigation data null.
        this(world, acoustics, positions, null);
    }

    /**
     * Only world, acoustics and positions are checked; navigation may be null and phaseChunksReady
     * is not checked.
     */
    public PreparedMatchRuntime {
        Objects.requireNonNull(world);
        Objects.requireNonNull(acoustics);
        Objects.requireNonNull(positions);
    }
}
