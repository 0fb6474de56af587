package net.dornerex.veiled.hosting.catalogue.release;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

/**
 * Names one installed map package: its archive digest and the map and artifact revisions it
 * carries. The rules match PackageManifest. JSON keys are the component names.
 */
public record InstalledMapSelection(
        String archiveSha256,
        String mapId,
        long metadataRevision,
        String worldTemplateId,
        long artifactRevision) {
    public InstalledMapSelection {
        PackagePaths.requireHash(archiveSha256);
        PackagePaths.requireId(mapId);
        PackagePaths.requireId(worldTemplateId);
        if (metadataRevision <= 0 || artifactRevision <= 0 || artifactRevision > metadataRevision) {
            throw new IllegalArgumentException("Invalid selection revision");
        }
    }
}
