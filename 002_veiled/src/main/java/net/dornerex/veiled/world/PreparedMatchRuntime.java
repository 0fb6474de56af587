/*
 * Bundles the parts of one prepared match: the runtime map, acoustics, position plan, navigation
 * transfer data and a future for phase chunks. The shorter constructors fill the trailing parts
 * with defaults.
 */
package net.dornerex.veiled.world;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.acoustic.AcousticRuntime;
import net.dornerex.veiled.map.RuntimeMap;
import net.dornerex.veiled.navigation.NavigationTransferData;
import net.dornerex.veiled.position.RuntimePositionPlan;

public record PreparedMatchRuntime(RuntimeMap world, AcousticRuntime acoustics,
        RuntimePositionPlan positions, NavigationTransferData navigation,
        CompletableFuture<Void> phaseChunksReady) {

    public PreparedMatchRuntime(RuntimeMap world, AcousticRuntime acoustics,
            RuntimePositionPlan positions, NavigationTransferData navigation) {
        // An already completed future lets anything waiting on phase chunks continue at once.
        this(world, acoustics, positions, navigation,
                CompletableFuture.completedFuture(null));
    }

    public PreparedMatchRuntime(RuntimeMap world, AcousticRuntime acoustics,
            RuntimePositionPlan positions) {
        this(world, acoustics, positions, null);
    }

    /**
     * Only the first three parts are required; navigation and the future may be null through the
     * canonical constructor.
     */
    public PreparedMatchRuntime {
        Objects.requireNonNull(world);
        Objects.requireNonNull(acoustics);
        Objects.requireNonNull(positions);
    }
}
