/*
 * Records the map family, installed selection and release id a package came from, and is valid
 * only when all three are present and consistent.
 */
package net.dornerex.veiled.map.packageio;

import java.util.Objects;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapFamilyKey;

public record PackageProvenance(int schema, MapFamilyKey family, InstalledMapSelection selection, String releaseId) {
    public PackageProvenance {
        Objects.requireNonNull(family); Objects.requireNonNull(selection); PackagePaths.requireId(releaseId);
        // Only schema 1 is accepted, and the family and the selection must name the same map id.
        if (schema != 1 || !family.mapId().equals(selection.mapId())) throw new IllegalArgumentException("Invalid package provenance");
    }
}
