/*
 * Creates and prepares preview worlds for a single viewer. It builds a unique runtime id, acquires
 * the world from the map's template and leaves the preparation work to the coordinator. The
 * compiled preview path checks the preview lease before it starts preparation.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.hosting.RuntimeLeaseRegistry;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.spatial.VoiceContributionSink;
import net.dornerex.veiled.spatial.SpatialContextId;

final class PreviewWorldOwner {
    private final RuntimePreparationCoordinator preparations;
    private final RuntimeLeaseRegistry leases;
    private final RuntimeWorldAcquisition acquire;

    PreviewWorldOwner(RuntimePreparationCoordinator preparations, RuntimeLeaseRegistry leases,
                             RuntimeWorldAcquisition acquire) {
        this.preparations = preparations;
        this.leases = leases;
        this.acquire = acquire;
    }

    private CompletableFuture<RuntimeMap> acquire(
            String runtimeId, WorldPurpose purpose, UUID owner, MapDefinition definition, WorldSource source) {
        return acquire.acquire(runtimeId, purpose, owner, definition, source);
    }

    /**
     * Lowercases the value and turns every character outside a-z, 0-9, underscore, dot and hyphen
     * into an underscore; for example "Old Mill#2" becomes "old_mill_2".
     */
    private static String safeId(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    public CompletableFuture<RuntimeMap> createPreviewWorldAsync(MapDefinition map, UUID viewer) {
        // Joins the viewer UUID and a random UUID, both without hyphens, around the safe map id;
        // the random part gives repeated previews of one map by one viewer distinct ids.
        String id = "preview_" + viewer.toString().replace("-", "") + "_"
                + safeId(map.id()) + "_"
                + UUID.randomUUID().toString().replace("-", "");
        return acquire(
                id,
                WorldPurpose.PREVIEW,
                viewer,
                map,
                map.kind() == MapKind.LOBBY
                        ? WorldSource.runtimeTemplate(map.worldTemplateId(), map.artifactRevision())
                        : new WorldSource.Template(map.worldTemplateId(), map.artifactRevision()));
    }

    public CompletableFuture<Void> preparePreviewWorld(RuntimeMap runtime) {
        return preparations.preparePreviewWorld(runtime);
    }

    public CompletableFuture<PreparedSpatialRuntime> prepareCompiledPreview(
            RuntimeMap runtime,
            LobbyRelease release,
            SpatialContextId context,
            VoiceContributionSink sink) {
        // The lease check runs before any preparation work is requested.
        leases.require(runtime, WorldPurpose.PREVIEW);
        return preparations.prepareSpatialWorld(runtime, release, context, sink);
    }
}
