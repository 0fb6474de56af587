package net.dornerex.veiled.hosting.catalogue.release;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

/**
 * Identity of a map family across its published versions. JSON keys are the component names.
 */
public record MapFamilyKey(UUID catalogueId, String publisherId, String mapId) {
    public MapFamilyKey {
        Objects.requireNonNull(catalogueId);
        PackagePaths.requireId(publisherId);
        PackagePaths.requireId(mapId);
    }
}
