/*
 * Publishes editor worlds as template revisions, builds match templates from published revisions,
 * and deletes or prunes published revisions together with their acoustic and navigation artifacts.
 * Both editor publish paths first check the caller's EDIT lease; match template builds acquire a
 * temporary PREVIEW runtime, run preparation, then release it. Acquisition and release are
 * delegated to injected functions, and every deletion ends by invalidating cached decoded
 * artifacts in RuntimeArtifactResidency. The only state of its own is the map of runtimes whose
 * release failed, which tick retries every 20 server ticks.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.VeiledWorldConfig;
import net.dornerex.veiled.infrastructure.world.WorldLease;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.hosting.RuntimeLeaseRegistry;
import net.dornerex.veiled.infrastructure.world.runtime.DynamicDimensionBackend;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.publication.PublicationProgress;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.minecraft.server.MinecraftServer;

/**
 * Owns publication work that uses editor leases and mutable template dependencies.
 */
final class PublicationWorldOwner {
    private final MinecraftServer server;
    private final DynamicDimensionBackend backend;
    private final RuntimeLeaseRegistry leases;
    private final VeiledWorldConfig config;
    private final RuntimePreparationCoordinator preparations;
    private final SpatialArtifactPins artifactPins;
    private final AcousticArtifactStore acousticArtifacts;
    private final RuntimeArtifactResidency artifactResidency;
    private final RuntimeWorldAcquisition acquire;
    private final java.util.function.Consumer<RuntimeMap> release;
    /**
     * Keyed by runtime id; an entry is added only when releasing a match template runtime throws,
     * and it is removed once a retry from tick succeeds.
     */
    private final Map<String, RuntimeMap> templateCleanup = new HashMap<>();

    PublicationWorldOwner(MinecraftServer server, DynamicDimensionBackend backend, RuntimeLeaseRegistry leases, VeiledWorldConfig config,
                          RuntimePreparationCoordinator preparations, SpatialArtifactPins artifactPins, AcousticArtifactStore acousticArtifacts,
                          RuntimeArtifactResidency artifactResidency, RuntimeWorldAcquisition acquire, java.util.function.Consumer<RuntimeMap> release) {
        this.server = server;
        this.backend = backend;
        this.leases = leases;
        this.config = config;
        this.preparations = preparations;
        this.artifactPins = artifactPins;
        this.acousticArtifacts = acousticArtifacts;
        this.artifactResidency = artifactResidency;
        this.acquire = acquire;
        this.release = release;
    }

    private CompletableFuture<RuntimeMap> acquireAsync(String id, WorldPurpose purpose, UUID owner, MapDefinition map, WorldSource source) {
        return acquire.acquire(id, purpose, owner, map, source);
    }

    private void release(RuntimeMap runtime) {
        release.accept(runtime);
    }

    private void invalidatePublishedAcoustics(String id, long revision) {
        artifactResidency.invalidate(id, revision);
    }

    void tick() {
        // Only ticks divisible by 20 do work: tick 40 proceeds, tick 41 returns at once.
        if (server.getTickCount() % 20 != 0)
            return;
        // Iterates over a copy because successful releases remove entries during the loop; a
        // release that throws keeps its entry and is tried again 20 ticks later.
        for (RuntimeMap runtime : List.copyOf(templateCleanup.values())) {
            try {
                release(runtime);
                templateCleanup.remove(runtime.runtimeId());
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn("Match template runtime cleanup will retry", failure);
            }
        }
    }

    /**
     * The lease check throws before the backend is touched, so a rejected editor world publishes
     * nothing.
     */
    public void publishEditorWorld(RuntimeMap editorWorld, MapDefinition definition) {
        requirePublicationLease(editorWorld, definition);
        backend.publishTemplateRevision(definition.worldTemplateId(), definition.artifactRevision(), editorWorld.runtimeId());
    }

    /** Publishes the editor world as a template revision asynchronously. */
    public CompletableFuture<Void> publishEditorWorldAsync(RuntimeMap editorWorld, MapDefinition definition) {
        requirePublicationLease(editorWorld, definition);
        return backend.publishTemplateRevisionAsync(definition.worldTemplateId(), definition.artifactRevision(), editorWorld.runtimeId());
    }

    /**
     * Materializes the match template of a published revision through a private temporary runtime, which is
     * released afterwards; a failed release is retried from {@link #tick()}.
     */
    public CompletableFuture<Void> publishMatchTemplateAsync(MapDefinition definition, net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology topology) {
        // A random UUID with hyphens removed gives each build its own runtime id, so concurrent
        // builds for one template never share a runtime.
        String id = "match_template_" + UUID.randomUUID().toString().replace("-", "");
        // The runtime has no owner and is sourced from the published template revision, so that
        // revision has to be published before the match template can be built.
        return acquireAsync(id, WorldPurpose.PREVIEW, null, definition,
                new WorldSource.Template(definition.worldTemplateId(), definition.artifactRevision())).thenComposeAsync(runtime -> {
            CompletableFuture<Void> ready;
            try {
                // A synchronous throw from prepareTemplate becomes a failed future, so the release
                // below still runs for a runtime that was already acquired.
                ready = preparations.prepareTemplate(runtime, definition, topology,
                        () -> backend.publishMatchTemplateAsync(definition.worldTemplateId(), definition.artifactRevision(), runtime.runtimeId()));
            } catch (RuntimeException failure) {
                ready = CompletableFuture.failedFuture(failure);
            }
            // Release runs on the server executor after success or failure. If it throws, the
            // runtime is queued for tick and the exception is rethrown; per CompletableFuture
            // rules it replaces a successful result, but a preparation failure is kept.
            return ready.whenCompleteAsync((ignored, failure) -> {
                try {
                    release(runtime);
                } catch (RuntimeException cleanup) {
                    templateCleanup.put(runtime.runtimeId(), runtime);
                    throw cleanup;
                }
            }, server);
        }, server);
    }

    /**
     * Three rules: the world must hold an EDIT lease, that lease's template id must equal the
     * definition's, and the template may not be the lobby level.
     */
    private void requirePublicationLease(RuntimeMap editorWorld, MapDefinition definition) {
        WorldLease lease = leases.require(editorWorld, WorldPurpose.EDIT);
        if (!definition.worldTemplateId().equals(lease.templateId()))
            throw new IllegalStateException("Editor lease does not own template " + definition.worldTemplateId());
        if (definition.worldTemplateId().equals(config.lobbyLevelId()))
            throw new IllegalStateException("The permanent lobby dimension cannot be a map template");
    }

    /**
     * Removes a published revision and its acoustic and navigation artifacts, unless a spatial release pins it.
     */
    public void discardPublishedRevision(MapDefinition definition) {
        // The pin check comes before any deletion, so a pinned revision is left fully intact.
        if (artifactPins.pinned(definition.worldTemplateId(), definition.artifactRevision()))
            throw new IllegalStateException("Published revision is retained by a spatial release");
        // Backend revision, acoustic artifacts and navigation artifacts are deleted first; the
        // residency invalidation at the end drops any decoded copy still cached for this editable
        // revision.
        backend.deleteTemplateRevision(definition.worldTemplateId(), definition.artifactRevision());
        acousticArtifacts.delete(definition.worldTemplateId(), definition.artifactRevision());
        acousticArtifacts.navigationArtifacts().delete(definition.worldTemplateId(), definition.artifactRevision());
        invalidatePublishedAcoustics(definition.worldTemplateId(), definition.artifactRevision());
    }

    /**
     * Prunes unreferenced, unpinned revisions of live templates, keeping the newest
     * {@code retainedUnreferencedRevisions} of them.
     */
    public void pruneTemplateHistory(Collection<MapDefinition> liveDefinitions, int retainedUnreferencedRevisions) {
        // Zero is allowed and means every unreferenced, unpinned revision is deleted.
        if (retainedUnreferencedRevisions < 0)
            throw new IllegalArgumentException("retainedUnreferencedRevisions must be non-negative");
        // Groups the revisions that live definitions use by template; only templates present here
        // are pruned, and templates no live definition names are left alone.
        Map<String, java.util.Set<Long>> referenced = new HashMap<>();
        for (MapDefinition map : liveDefinitions)
            referenced.computeIfAbsent(map.worldTemplateId(), ignored -> new java.util.HashSet<>()).add(map.artifactRevision());
        for (Map.Entry<String, java.util.Set<Long>> entry : referenced.entrySet()) {
            // Example: revisions 1 to 5, revision 4 referenced, revision 2 pinned, one retained:
            // the list is [5, 3, 1], so 5 is kept and 3 and 1 are deleted.
            List<Long> unreferenced = backend.templateRevisions(entry.getKey()).stream()
                    .filter(revision -> !entry.getValue().contains(revision)
                            && !artifactPins.pinned(entry.getKey(), revision))
                    .sorted(Comparator.reverseOrder())
                    .toList();
            // Starting at the retained count skips the newest entries of the descending list.
            for (int index = retainedUnreferencedRevisions; index < unreferenced.size(); index++) {
                backend.deleteTemplateRevision(entry.getKey(), unreferenced.get(index));
                acousticArtifacts.delete(entry.getKey(), unreferenced.get(index));
                acousticArtifacts.navigationArtifacts().delete(entry.getKey(), unreferenced.get(index));
                invalidatePublishedAcoustics(entry.getKey(), unreferenced.get(index));
            }
        }
    }

    /** Publishes the editor world as a template revision asynchronously, reporting progress. */
    public CompletableFuture<Void> publishEditorWorldAsync(RuntimeMap editorWorld, MapDefinition definition, PublicationProgress progress) {
        // Same checks as the other overloads; only the backend call differs, by also receiving
        // progress.
        requirePublicationLease(editorWorld, definition);
        return backend.publishTemplateRevisionAsync(definition.worldTemplateId(), definition.artifactRevision(), editorWorld.runtimeId(), progress);
    }
}
