/*
 * Pairs an acoustic topology with a navigation graph, and the constructor rejects null for either,
 * so both are always present.
 */
package net.dornerex.veiled.map;

import java.util.Objects;

import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.navigation.NavigationGraph;

public record PublishedMapArtifacts(
        AcousticTopology acoustics,
        NavigationGraph navigation) {
    public PublishedMapArtifacts {
        Objects.requireNonNull(acoustics);
        Objects.requireNonNull(navigation);
    }
}
