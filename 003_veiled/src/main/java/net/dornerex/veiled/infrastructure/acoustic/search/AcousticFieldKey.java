/*
 * Identifies one acoustic field build by source cell, medium, mode, listening profile, geometry
 * and portal revisions, and cost budget. Record equality lets two requests with equal values be
 * treated as the same work.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMode;

public record AcousticFieldKey(
    int sourceIndex,
    AcousticMedium medium,
    AcousticMode mode,
    AcousticListeningProfile profile,
    long geometryGeneration,
    long portalRevision,
    int maxCost
) {
    public AcousticFieldKey {
        Objects.requireNonNull(medium);
        Objects.requireNonNull(mode);
        Objects.requireNonNull(profile);
        // The budget must lie in 0..256 inclusive. IndexedAcousticPathfinder.search enforces the
        // same range, so a budget that passes here is not rejected there.
        if (maxCost < 0 || maxCost > 256)
            throw new IllegalArgumentException("Invalid acoustic search budget");
    }

    public AcousticFieldKey(
        int sourceIndex,
        AcousticMedium medium,
        AcousticMode mode,
        AcousticListeningProfile profile,
        long geometryGeneration,
        long portalRevision
    ) {
        // The budget defaults to the profile's own maxCost, which the canonical constructor still
        // checks against 0..256.
        this(sourceIndex, medium, mode, profile, geometryGeneration, portalRevision, profile.maxCost());
    }

    public AcousticFieldKey(
        int sourceIndex,
        AcousticMedium medium,
        AcousticMode mode,
        long geometryGeneration,
        long portalRevision
    ) {
        // The shortest form assumes the PARTICIPANT profile and its budget.
        this(
            sourceIndex,
            medium,
            mode,
            AcousticListeningProfile.PARTICIPANT,
            geometryGeneration,
            portalRevision
        );
    }
}
