package net.dornerex.veiled.hosting.catalogue.release;

import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaDescriptor;

/**
 * JSON shape of a wire version 2 release: format "veiled-map-release-v2" and an optional panorama.
 * No checks of its own; the values are checked when MapRelease is built from them.
 */
public record MapReleaseV2(
        String format,
        String releaseId,
        String displayName,
        String description,
        int capacity,
        InstalledMapSelection selection,
        long archiveBytes,
        MapCompatibility compatibility,
        PackageFile preview,
        PanoramaDescriptor panorama) {
}
