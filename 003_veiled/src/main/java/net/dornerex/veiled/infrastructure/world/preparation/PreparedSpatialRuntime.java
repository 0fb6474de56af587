/*
 * The finished result of lobby spatial preparation; all four parts are required to be non-null on
 * construction.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationTransferData;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.spatial.SpatialMetadata;

public record PreparedSpatialRuntime(
        RuntimeMap world,
        AcousticRuntime acoustics,
        NavigationTransferData navigation,
        SpatialMetadata spatial) {
    public PreparedSpatialRuntime {
        Objects.requireNonNull(world);
        Objects.requireNonNull(acoustics);
        Objects.requireNonNull(navigation);
        Objects.requireNonNull(spatial);
    }
}
