/*
 * Holds one checked map release and rejects a bad value as soon as it is built. Both constructors
 * end in the compact one, so the wire version, panorama and preview rules hold for every instance.
 * requireName is shared with the family and indexed-release records.
 */
package net.dornerex.veiled.hosting.catalogue.release;

import java.util.Objects;

import net.dornerex.veiled.hosting.catalogue.archive.PackageFile;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaDescriptor;

/**
 * A published map release. wireVersion picks the JSON shape (1 or 2); only version 2 can carry a
 * panorama. The preview, when present, is the package's cartography file.
 */
public record MapRelease(
        String releaseId,
        String displayName,
        String description,
        int capacity,
        InstalledMapSelection selection,
        long archiveBytes,
        MapCompatibility compatibility,
        PackageFile preview,
        PanoramaDescriptor panorama,
        int wireVersion) {

    /** A wire version 1 release without a panorama. */
    public MapRelease(
            String releaseId,
            String displayName,
            String description,
            int capacity,
            InstalledMapSelection selection,
            long archiveBytes,
            MapCompatibility compatibility,
            PackageFile preview) {
        // Sets the panorama to null and the wire version to 1, the pairing the checks below
        // require.
        this(releaseId, displayName, description, capacity, selection, archiveBytes, compatibility, preview, null, 1);
    }

    public MapRelease {
        PackagePaths.requireId(releaseId);
        requireName(displayName);
        Objects.requireNonNull(selection);
        Objects.requireNonNull(compatibility);
        // && binds tighter than ||, so each line is one rule. A version 1 release with a panorama
        // fails; an empty description passes, while one of 4,097 characters fails.
        if (description == null || description.length() > 4096
                || capacity <= 0
                || archiveBytes <= 0
                || wireVersion != 1 && wireVersion != 2
                || wireVersion == 1 && panorama != null
                || preview != null && !preview.path().equals("preview/cartography.bin")) {
            throw new IllegalArgumentException("Invalid map release");
        }
    }

    /** Non-blank, at most 128 UTF-16 units, no control characters. */
    static void requireName(String name) {
        // A character outside the Basic Multilingual Plane counts two toward the 128.
        if (name == null || name.isBlank() || name.length() > 128
                || name.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid display name");
        }
    }
}
