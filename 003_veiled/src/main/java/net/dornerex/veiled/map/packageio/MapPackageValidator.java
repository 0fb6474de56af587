/*
 * Checks an installed map package against its release and the host's expected compatibility, and
 * returns the parsed match map definition only when every check passes. The checks run in a fixed
 * order: host compatibility and archive validation, then the fixed artifact contract, the
 * definition JSON, the world templates, the acoustic topology, the navigation artifact and finally
 * the optional preview. Later steps depend on earlier ones, because they use the manifest's paths
 * and revisions and the parsed definition's template id. Any RuntimeException thrown while parsing
 * or loading is rewrapped as an IOException, so callers only have to handle one failure type.
 */
package net.dornerex.veiled.map.packageio;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.dornerex.veiled.hosting.catalogue.archive.PackageArchive;
import net.dornerex.veiled.hosting.catalogue.archive.PackageLimits;
import net.dornerex.veiled.hosting.catalogue.archive.PackageManifest;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.persistence.MapJson;
import net.dornerex.veiled.map.publication.MapValidationService;
import net.dornerex.veiled.map.spatial.SpatialDestinations;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;
import net.dornerex.veiled.position.RuntimePositionPlanBuilder;

public final class MapPackageValidator {
    private MapPackageValidator() {}

    public static MapDefinition validate(Path root, MapRelease release, MapCompatibility expected) throws IOException {
        // Host compatibility is checked before any package file is read, so an incompatible
        // release fails without touching disk.
        if (!release.compatibility().canLoadOn(expected)) throw new IOException("Incompatible host profile");
        // The returned manifest supplies the definition path, ids, revisions and preview that the
        // payload must match below.
        PackageManifest installed = PackageArchive.validate(root, release, PackageLimits.DEFAULT);
        // Only the artifact formats this build can read are accepted.
        if (expected.mapSchema() != 9
                || expected.acousticFormat() != 10
                || expected.navigationFormat() != 3
                || !expected.movementProfile().equals("standing-player-0.6x1.8-v5")) {
            throw new IOException("Unsupported artifact contract");
        }
        try {
            Path definitionPath = PackagePaths.resolve(root, installed.definitionPath());
            // The read is capped at the default JSON byte limit.
            JsonObject json = StrictJson.read(definitionPath, PackageLimits.DEFAULT.maximumJsonBytes());
            long payloadSchema = StrictJson.integer(json, "schemaVersion");
            long payloadRevision = StrictJson.integer(json, "revision");
            long artifactRevision = StrictJson.integer(json, "artifactRevision");
            // The schema must be 9, and both revisions must equal the manifest's. For example, a
            // manifest with artifactRevision 4 and a payload declaring 3 fails here.
            if (payloadSchema != 9L
                    || payloadRevision != installed.metadataRevision()
                    || artifactRevision != installed.artifactRevision()) throw new IOException("Map revision mismatch");
            // fromJson can yield null, and the next check treats that as an invalid map.
            MapDefinition definition = MapJson.create().fromJson(json, MapDefinition.class);
            // The cheap identity and capacity comparisons short-circuit before the full
            // MapValidationService pass runs.
            if (definition == null || definition.kind() != MapKind.MATCH || !definition.id().equals(installed.mapId())
                    || !definition.worldTemplateId().equals(installed.worldTemplateId())
                    || definition.capacity() != release.capacity()
                    || !new MapValidationService().validateDefinition(definition).valid()) throw new IOException("Invalid published map");
            // World templates and acoustic artifacts are both read from under payload/worlds.
            Path worlds = root.resolve("payload/worlds");
            WorldTemplateStore library = WorldTemplateStore.readOnly(worlds.resolve("templates"));
            String templateId = definition.worldTemplateId();
            // The base template library and its match variants must each validate the same
            // template id at the same artifact revision.
            if (!library.validate(templateId, artifactRevision, true).valid()
                    || !library.matchVariants().validate(templateId, artifactRevision, true).valid()) {
                throw new IOException("Invalid world templates");
            }
            // Each of the two stores must name a stem source that the expected compatibility
            // declares as required.
            for (WorldTemplateStore store : List.of(library, library.matchVariants())) {
                if (!expected.requiredStemIds().contains(store.require(templateId, artifactRevision).stemSourceId())) throw new IOException("Undeclared dimension stem");
            }
            AcousticArtifactStore acoustics = AcousticArtifactStore.readOnly(worlds.resolve("acoustics"));
            AcousticTopology topology = acoustics.load(templateId, artifactRevision);
            // The topology has to flag both navigation and a match template, otherwise the package
            // is treated as not precompiled.
            if (!topology.requiresNavigation() || !topology.requiresMatchTemplate()) throw new IOException("Package is not precompiled");
            // Try-with-resources closes the navigation artifact even when a check inside throws.
            try (LoadedNavigationArtifact navigation = acoustics.navigationArtifacts().loadArtifact(templateId, artifactRevision)) {
                if (!navigation.graph().movementProfile().equals(expected.movementProfile())) throw new IOException("Incompatible movement profile");
                // The destinations that the definition requires are checked against the loaded
                // navigation artifact.
                navigation.validateDestinations(SpatialDestinations.required(definition));
                // The built plan is not kept; the call matters only for whether it completes, and
                // a RuntimeException it throws is rewrapped below.
                new RuntimePositionPlanBuilder().build(definition, topology);
            }
            // A preview is optional. When one is present, it must open on the cartography's base
            // page and be byte-for-byte equal to a fresh encoding of the definition's cartography.
            if (installed.preview() != null) {
                byte[] file = Files.readAllBytes(PackagePaths.resolve(root, installed.preview().path()));
                if (!installed.preview().initialPageId().equals(definition.cartography().basePageId())
                        || !Arrays.equals(file, CartographyCodec.encode(definition.cartography()))) {
                    throw new IOException("Preview does not match map");
                }
            }
            return definition;
        } catch (RuntimeException exception) {
            throw new IOException("Invalid map package payload", exception);
        }
    }
}
