package net.dornerex.veiled.hosting.catalogue.release;

import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;

/**
 * JSON shape of a wire version 1 release, without a format field. No checks of its own; the
 * values are checked when MapRelease is built from them.
 */
public record MapReleaseV1(
        String releaseId,
        String displayName,
        String description,
        int capacity,
        InstalledMapSelection selection,
        long archiveBytes,
        MapCompatibility compatibility,
        PackageFile preview) {
}
