/*
 * Holds the two published artifacts together.
 */
package net.dornerex.veiled.map.publication;

import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;

/** Acoustic and navigation artifacts of a published map. */
public record PublishedMapArtifacts(AcousticTopology acoustics, NavigationGraph navigation) {
    /**
     * Both artifacts are required, so holders can use them without null checks.
     */
    public PublishedMapArtifacts {
        Objects.requireNonNull(acoustics);
        Objects.requireNonNull(navigation);
    }
}
