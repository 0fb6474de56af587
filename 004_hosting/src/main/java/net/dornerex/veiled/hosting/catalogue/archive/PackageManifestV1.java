package net.dornerex.veiled.hosting.catalogue.archive;

import java.util.List;

import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;

/**
 * Same fields as PackageManifest without the panorama. This record performs no checks of its own.
 */
public record PackageManifestV1(
        String format,
        String mapId,
        long metadataRevision,
        long artifactRevision,
        String worldTemplateId,
        String definitionPath,
        String readinessProfile,
        MapCompatibility compatibility,
        List<PackageFile> files,
        PackagePreview preview) {
}
