/*
 * Maps between the version-specific wire records (MapReleaseV1/V2, PackageManifestV1/V2) and the
 * version-neutral MapRelease and PackageManifest. Decoding picks the wire record from the "format"
 * field, validates and builds it through StrictJson.decode, then copies its components into the
 * neutral model. Encoding works the other way, choosing the wire record from the model's
 * wireVersion or format string and serialising it with the shared Gson instance. Runtime failures
 * in either decode path are reported as IOException.
 */
package net.dornerex.veiled.hosting.catalogue.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import net.dornerex.veiled.hosting.catalogue.archive.PackageManifest;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifestV1;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifestV2;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.catalogue.release.MapReleaseV1;
import net.dornerex.veiled.hosting.catalogue.release.MapReleaseV2;

public final class VersionedCatalogueJson {
    /**
     * The V2 release format tag, written by releaseJson and required by decodeRelease whenever a
     * "format" key is present.
     */
    public static final String RELEASE_V2 = "veiled-map-release-v2";

    private VersionedCatalogueJson() {
    }

    /**
     * A release with no "format" key is read as V1; with one, the value must equal RELEASE_V2. The
     * V2 path passes 2 as the wire version, which releaseJson later reads to write the V2 shape
     * again.
     */
    public static MapRelease decodeRelease(final JsonObject object) throws IOException {
        try {
            // has counts a "format" key whose value is JSON null, so such input takes the V2 path
            // and fails in requireFormat.
            if (!object.has("format")) {
                final MapReleaseV1 value = StrictJson.decode(object, MapReleaseV1.class);
                return new MapRelease(value.releaseId(), value.displayName(), value.description(),
                        value.capacity(), value.selection(), value.archiveBytes(), value.compatibility(),
                        value.preview());
            }
            // Checking the tag first makes a wrong format fail as unsupported rather than as a
            // shape error.
            requireFormat(object, RELEASE_V2);
            final MapReleaseV2 value = StrictJson.decode(object, MapReleaseV2.class);
            return new MapRelease(value.releaseId(), value.displayName(), value.description(),
                    value.capacity(), value.selection(), value.archiveBytes(), value.compatibility(),
                    value.preview(), value.panorama(), 2);
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid release descriptor", exception);
        }
    }

    /**
     * Packages have no untagged form: the exact V1 tag selects V1, and every other input must
     * carry the V2 tag.
     */
    public static PackageManifest decodePackage(final JsonObject object) throws IOException {
        try {
            // The kind checks run before getAsString, so a non-string format does not throw here
            // but falls through to requireFormat.
            if (object.has("format") && object.get("format").isJsonPrimitive()
                    && object.getAsJsonPrimitive("format").isString()
                    && "veiled-map-package-v1".equals(object.get("format").getAsString())) {
                final PackageManifestV1 value = StrictJson.decode(object, PackageManifestV1.class);
                return new PackageManifest(value.format(), value.mapId(), value.metadataRevision(),
                        value.artifactRevision(), value.worldTemplateId(), value.definitionPath(),
                        value.readinessProfile(), value.compatibility(), value.files(), value.preview());
            }
            requireFormat(object, "veiled-map-package-v2");
            final PackageManifestV2 value = StrictJson.decode(object, PackageManifestV2.class);
            return new PackageManifest(value.format(), value.mapId(), value.metadataRevision(),
                    value.artifactRevision(), value.worldTemplateId(), value.definitionPath(),
                    value.readinessProfile(), value.compatibility(), value.files(), value.preview(),
                    value.panorama());
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid package descriptor", exception);
        }
    }

    /**
     * wireVersion 1 produces the untagged V1 shape; any other value produces V2 with RELEASE_V2.
     * Gson skips null fields by default, so a missing preview or panorama is omitted, which
     * checkShape accepts as optional.
     */
    public static JsonObject releaseJson(final MapRelease release) {
        final Object value = release.wireVersion() == 1
                ? new MapReleaseV1(release.releaseId(), release.displayName(), release.description(),
                release.capacity(), release.selection(), release.archiveBytes(), release.compatibility(),
                release.preview())
                : new MapReleaseV2(RELEASE_V2, release.releaseId(), release.displayName(),
                release.description(), release.capacity(), release.selection(), release.archiveBytes(),
                release.compatibility(), release.preview(), release.panorama());
        return StrictJson.GSON.toJsonTree(value).getAsJsonObject();
    }

    /**
     * Only the exact V1 tag selects V1; every other format string, including an unknown one, is
     * written in the V2 shape carrying that string unchanged.
     */
    public static JsonObject packageJson(final PackageManifest manifest) {
        final Object value = manifest.format().equals("veiled-map-package-v1")
                ? new PackageManifestV1(manifest.format(), manifest.mapId(), manifest.metadataRevision(),
                manifest.artifactRevision(), manifest.worldTemplateId(), manifest.definitionPath(),
                manifest.readinessProfile(), manifest.compatibility(), manifest.files(), manifest.preview())
                : new PackageManifestV2(manifest.format(), manifest.mapId(), manifest.metadataRevision(),
                manifest.artifactRevision(), manifest.worldTemplateId(), manifest.definitionPath(),
                manifest.readinessProfile(), manifest.compatibility(), manifest.files(), manifest.preview(),
                manifest.panorama());
        return StrictJson.GSON.toJsonTree(value).getAsJsonObject();
    }

    /**
     * An absent, null, non-string or different format value all give the same error.
     */
    private static void requireFormat(final JsonObject object, final String format) throws IOException {
        final JsonElement element = object.get("format");
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()
                || !element.getAsString().equals(format)) {
            throw new IOException("Unsupported catalogue format");
        }
    }
}
