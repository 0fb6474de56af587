/*
 * Holds one map package's identity, compatibility, file inventory and optional preview and
 * panorama. The compact constructor refuses any combination that breaks the package layout.
 * Artifact paths come from the world template id, URL-safe Base64 encoded without padding, joined
 * with the artifact revision. Every inventory path must match one of the shapes that allowed
 * accepts, and a fixed list of required artifacts must be present. Size and count checks here use
 * PackageLimits.DEFAULT, not the limits passed to PackageArchive.
 */
package net.dornerex.veiled.hosting.catalogue.archive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaDescriptor;
import net.dornerex.veiled.hosting.catalogue.panorama.PanoramaManifest;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;

public record PackageManifest(
        String format,
        String mapId,
        long metadataRevision,
        long artifactRevision,
        String worldTemplateId,
        String definitionPath,
        String readinessProfile,
        MapCompatibility compatibility,
        List<PackageFile> files,
        PackagePreview preview,
        PanoramaDescriptor panorama) {

    /**
     * The v1 format cannot carry a panorama, while v2 may; the constructor enforces this.
     */
    public static final String FORMAT = "veiled-map-package-v1";
    public static final String FORMAT_V2 = "veiled-map-package-v2";
    public static final String READINESS = "veiled-precompiled-match-v1";

    /**
     * Builds a manifest with no panorama, which either format accepts.
     */
    public PackageManifest(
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
        this(
                format, mapId, metadataRevision, artifactRevision, worldTemplateId,
                definitionPath, readinessProfile, compatibility, files, preview, null);
    }

    public PackageManifest {
        PackagePaths.requireId(mapId);
        PackagePaths.requireId(worldTemplateId);
        Objects.requireNonNull(compatibility);
        // artifactRevision may lag metadataRevision but never exceed it. definitionPath is fixed
        // by mapId; for example, mapId harbor requires payload/maps/harbor/map.json.
        if (!(FORMAT.equals(format) || FORMAT_V2.equals(format))
                || FORMAT.equals(format) && panorama != null
                || !READINESS.equals(readinessProfile)
                || metadataRevision <= 0
                || artifactRevision <= 0
                || artifactRevision > metadataRevision
                || !("payload/maps/" + mapId + "/map.json").equals(definitionPath)) {
            throw new IllegalArgumentException("Invalid package identity");
        }
        // List.copyOf gives an unmodifiable list and throws NullPointerException for a null list
        // or a null element.
        files = List.copyOf(files);
        // Because the test is >=, the default limit of 100,000 allows at most 99,999 entries.
        if (files.isEmpty() || files.size() >= PackageLimits.DEFAULT.maximumFiles()) {
            throw new IllegalArgumentException("Invalid inventory size");
        }
        // For example, template id ab encodes to YWI, so revision 3 artifacts live under
        // YWI/revisions/3.
        var keys = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(worldTemplateId.getBytes(StandardCharsets.UTF_8));
        var revisionPath = keys + "/revisions/" + artifactRevision;
        var names = new HashSet<String>();
        var folded = new HashSet<String>();
        long expanded = 0;
        for (var file : files) {
            var path = file.path();
            // Exact duplicates and paths that differ only in case are both rejected, matching the
            // case-folding collision check during extraction.
            if (!names.add(path)
                    || !folded.add(path.toLowerCase(Locale.ROOT))
                    || !allowed(path, definitionPath, revisionPath, preview, panorama)) {
                throw new IllegalArgumentException("Invalid package membership");
            }
            // Checking against the remaining allowance keeps the running total from overflowing.
            if (file.bytes() > PackageLimits.DEFAULT.maximumFileBytes()
                    || file.bytes() > PackageLimits.DEFAULT.maximumExpandedBytes() - expanded) {
                throw new IllegalArgumentException("Package size limit");
            }
            expanded += file.bytes();
        }
        // The map definition and six per-revision artifacts (two blobs, plus a stem and a manifest
        // for each template tree) must be listed.
        for (var required : List.of(
                definitionPath,
                "payload/worlds/acoustics/" + revisionPath + ".bin",
                "payload/worlds/navigation/" + revisionPath + ".bin",
                "payload/worlds/templates/" + revisionPath + "/stem",
                "payload/worlds/templates/" + revisionPath + "/manifest.json",
                "payload/worlds/match-templates/" + revisionPath + "/stem",
                "payload/worlds/match-templates/" + revisionPath + "/manifest.json")) {
            if (!names.contains(required)) throw new IllegalArgumentException("Missing required artifact");
        }
        // Each template tree needs at least one non-empty file under dimension/region/.
        for (var root : List.of("templates", "match-templates")) {
            var regionPrefix = "payload/worlds/" + root + "/" + revisionPath + "/dimension/region/";
            if (files.stream().noneMatch(file -> file.path().startsWith(regionPrefix) && file.bytes() > 0)) {
                throw new IllegalArgumentException("Missing region data");
            }
        }
        if (preview != null && !names.contains(preview.path())) {
            throw new IllegalArgumentException("Missing preview");
        }
        // The panorama manifest must appear with its exact path, size and hash, since record
        // equality compares all three.
        if (panorama != null && !files.contains(panorama.manifest())) {
            throw new IllegalArgumentException("Missing panorama manifest");
        }
    }

    /**
     * Accepts only these paths: the panorama manifest; one faces/<name>.png per FACE_ORDER name,
     * lower-cased, under the panorama root; the definition; the acoustics and navigation blobs;
     * the preview; preview/thumbnail.png. Inside a template tree it accepts manifest.json, stem,
     * three listed data files, and region, entities or poi files named like r.-1.2.mca or
     * c.0.-3.mcc.
     */
    private static boolean allowed(
            String path,
            String definitionPath,
            String revisionPath,
            PackagePreview preview,
            PanoramaDescriptor panorama) {
        if (panorama != null && (path.equals(panorama.manifest().path())
                || PanoramaManifest.FACE_ORDER.stream()
                        .anyMatch(face -> path.equals(
                                panorama.root() + "faces/" + face.toLowerCase(Locale.ROOT) + ".png")))) {
            return true;
        }
        if (path.equals(definitionPath)
                || path.equals("payload/worlds/acoustics/" + revisionPath + ".bin")
                || path.equals("payload/worlds/navigation/" + revisionPath + ".bin")
                || preview != null && path.equals(preview.path())
                || path.equals("preview/thumbnail.png")) {
            return true;
        }
        for (var root : List.of("templates", "match-templates")) {
            var prefix = "payload/worlds/" + root + "/" + revisionPath + "/";
            if (!path.startsWith(prefix)) continue;
            var relative = path.substring(prefix.length());
            // The two tree prefixes never overlap, so returning on the first match decides the
            // path.
            return relative.equals("manifest.json")
                    || relative.equals("stem")
                    || relative.matches("dimension/data/minecraft/(chunk_tickets|raids|world_border)\\.dat")
                    || relative.matches("dimension/(region|entities|poi)/r\\.-?[0-9]+\\.-?[0-9]+\\.mca")
                    || relative.matches("dimension/(region|entities|poi)/c\\.-?[0-9]+\\.-?[0-9]+\\.mcc");
        }
        return false;
    }
}
