/*
 * Artifact pins plus invalidation of published acoustics for one context id and revision.
 */
package net.dornerex.veiled.infrastructure.world.api;

import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;

public interface RecoveryWorlds {
    SpatialArtifactPins artifactPins();

    void invalidatePublishedAcoustics(String contextId, long revision);
}
