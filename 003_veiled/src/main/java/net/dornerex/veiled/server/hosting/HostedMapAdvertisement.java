/*
 * Describes the committed map source for a room epoch; the compact constructor rejects a null
 * epoch or selection, a malformed release id, a negative revision, or an unusable display name.
 */
package net.dornerex.veiled.server.hosting;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;

/** Immutable source disclosed for a committed waiting configuration. */
public record HostedMapAdvertisement(UUID roomEpoch, long selectionRevision,
        String releaseId, String displayName, InstalledMapSelection selection) {
    public HostedMapAdvertisement {
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(selection);
        PackagePaths.requireId(releaseId);
        // length() counts UTF-16 units, so the limit of 128 applies to chars rather than code
        // points; any ISO control code point, such as a newline, is rejected.
        if (selectionRevision < 0 || displayName == null || displayName.isBlank()
                || displayName.length() > 128
                || displayName.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid committed advertisement");
        }
    }
}
