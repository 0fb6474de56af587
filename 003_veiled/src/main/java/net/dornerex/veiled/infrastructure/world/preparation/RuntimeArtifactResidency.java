/*
 * Shares decoded acoustic topology and navigation artifacts across runtimes and chunk
 * preparations, keyed by source namespace, template id and revision, through leases from an
 * ArtifactResidency cache. load returns a resident lease at once, or subscribes the preparation to
 * a single in-flight read per key; finishLoad, run on the server executor, admits the result once
 * and hands each waiting subscriber its own retained lease. Preparations and runtimes keep leases
 * in separate maps, and retainRuntime turns a preparation's lease into one held per runtime id
 * until releaseRuntime. invalidate and clear drop residency and abandon in-flight loads, whose
 * data is closed when it arrives.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationTransferData;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationAdmission;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationArtifactStore;
import net.dornerex.veiled.infrastructure.world.ResolvedMatchSource;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.spatial.SpatialDestinations;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.bootstrap.InstalledLobby;
import net.dornerex.veiled.tutorial.TutorialLessonRegistry;

/**
 * Deduplicates loads of decoded acoustic and navigation artifacts and retains them for runtimes and preparations of
 * the same template and revision. Editable templates are invalidated when their revision changes.
 */
final class RuntimeArtifactResidency {
    /**
     * Consulted only for editable keys, which have no resolved source to ask whether a match
     * template exists.
     */
    private final BiPredicate<String, Long> hasMatchTemplate;
    private final AcousticArtifactStore acousticArtifacts;
    private final Submitter submitter;
    private final java.util.concurrent.Executor server;
    private final Function<String, ResolvedMatchSource> sources;
    /**
     * Bounded by retentionBytes; a lease from it keeps its value resident until the lease is
     * closed.
     */
    private final ArtifactResidency<Key, LoadedArtifacts> artifacts;
    /**
     * Kept in a field so clear can unregister the same Runnable instance that the constructor
     * registered.
     */
    private final Runnable evictOptional;

    /**
     * Runs a blocking read off the caller's thread, tagged with a performance stage, and returns
     * its future.
     */
    interface Submitter {
        <T> CompletableFuture<T> submit(PerformanceStage stage, Callable<T> task);
    }
    /**
     * Closing releases only the navigation artifact; when navigation was absent the artifact is
     * null and close does nothing.
     */
    record LoadedArtifacts(AcousticTopology topology, LoadedNavigationArtifact artifact, NavigationTransferData navigation,
                           boolean matchTemplate) implements AutoCloseable {
        @Override public void close() { if (artifact != null) artifact.close(); }
    }

    /**
     * The namespace keeps editable templates, resolved package sources and installed lobbies from
     * sharing residency when template id and revision match.
     */
    private record Key(String namespace, String templateId, long revision) {}

    /**
     * One in-flight read plus its waiters; each waiter has its own result future, so cancelling
     * one never cancels the shared load.
     */
    private static final class LoadEntry {
        final CompletableFuture<LoadedArtifacts> loading;
        final Map<MatchChunkPreparation, CompletableFuture<LoadedArtifacts>> subscribers = new IdentityHashMap<>();

        LoadEntry(CompletableFuture<LoadedArtifacts> loading) {
            this.loading = loading;
        }
    }

    /**
     * Runtime leases are keyed by runtime id, preparation leases by preparation identity;
     * subscriptions maps a waiting preparation to its load, and loads holds one entry per key
     * still being read.
     */
    private final Map<String, ArtifactResidency<Key, LoadedArtifacts>.Lease> runtimeArtifacts = new HashMap<>();
    private final Map<MatchChunkPreparation, ArtifactResidency<Key, LoadedArtifacts>.Lease> preparationArtifacts = new IdentityHashMap<>();
    private final Map<MatchChunkPreparation, LoadEntry> subscriptions = new IdentityHashMap<>();
    private final Map<Key, LoadEntry> loads = new HashMap<>();

    RuntimeArtifactResidency(long retentionBytes, BiPredicate<String, Long> hasMatchTemplate, AcousticArtifactStore acousticArtifacts,
                             Submitter submitter, java.util.concurrent.Executor server, Function<String, ResolvedMatchSource> sources) {
        this.hasMatchTemplate = hasMatchTemplate;
        this.acousticArtifacts = acousticArtifacts;
        this.submitter = submitter;
        this.server = server;
        this.sources = sources;
        this.artifacts = new ArtifactResidency<>(retentionBytes, 2_000_000L);
        evictOptional = artifacts::evictOptional;
        // Registering lets server navigation admission evict optional residents of this cache
        // under pressure.
        NavigationAdmission.SERVER.registerOptionalEvictor(evictOptional);
    }

    ArtifactResidency.Status status() {
        return artifacts.status();
    }

    int loadCount() {
        return loads.size();
    }

    /**
     * Returns a deferred read rather than reading now; the installed lobby's own store and world
     * root are used when given, otherwise the shared store.
     */
    Callable<LoadedArtifacts> lobbyRead(LobbyRelease release, InstalledLobby installed, IoCancellation cancellation) {
        AcousticArtifactStore store = installed == null ? acousticArtifacts : installed.assets().acoustics();
        Path root = installed == null ? acousticArtifacts.worldRoot() : installed.assets().worldRoot();
        return () -> {
            // Cancellation is checked before file verification, during loading and again before
            // returning, so an abandoned read stops between steps.
            cancellation.check();
            LobbyReleaseStore.verifyFiles(root, release, cancellation);
            MapDefinition map = release.definition();
            TutorialLessonRegistry.validate(map);
            AcousticTopology topology = store.load(map.worldTemplateId(), map.artifactRevision(), cancellation);
            LoadedNavigationArtifact artifact = store.navigationArtifacts()
                    .loadArtifact(map.worldTemplateId(), map.artifactRevision(), cancellation);
            // Once the navigation artifact is open, any failure closes it before rethrowing so it
            // is not leaked.
            try {
                artifact.validateDestinations(SpatialDestinations.required(map), cancellation::check);
                cancellation.check();
                return new LoadedArtifacts(topology, artifact, new NavigationTransferData(artifact), true);
            } catch (Throwable failure) {
                ResourceCleanup.closeAfterFailure(artifact, failure);
                throw failure;
            }
        };
    }

    /**
     * Three outcomes: a resident lease completes at once, an in-flight load gains a subscriber, or
     * a new read is submitted.
     */
    CompletableFuture<LoadedArtifacts> load(RuntimeMap runtime, MatchChunkPreparation preparation) {
        ResolvedMatchSource source = sources.apply(runtime.runtimeId());
        Key key = key(runtime);
        ArtifactResidency<Key, LoadedArtifacts>.Lease retained = artifacts.acquire(key);
        // On a cache hit the lease is recorded against the preparation so releasePreparation can
        // close it later.
        if (retained != null) {
            preparationArtifacts.put(preparation, retained);
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_ARTIFACT_CACHE_HITS, 1);
            return CompletableFuture.completedFuture(retained.value());
        }

        CompletableFuture<LoadedArtifacts> result = new CompletableFuture<>();
        LoadEntry pending = loads.get(key);
        // Joining a pending load adds no read; the returned future completes from finishLoad.
        if (pending != null) {
            pending.subscribers.put(preparation, result);
            subscriptions.put(preparation, pending);
            return result;
        }
        // The source is retained for the duration of the read and closed either when submit throws
        // or when the load completes.
        InstalledPackageRegistry.Lease readPin = source == null ? null : source.retain();
        CompletableFuture<LoadedArtifacts> loading;
        try {
            loading = submitter.submit(PerformanceStage.ACOUSTIC_ARTIFACT_READ, () -> {
                AcousticArtifactStore store = source == null ? acousticArtifacts : source.acoustics();
                AcousticTopology topology = store.load(key.templateId(), key.revision());
                NavigationArtifactStore navigation = store.navigationArtifacts();
                boolean matchTemplate = source == null ? hasMatchTemplate.test(key.templateId(), key.revision())
                        : source.templates().matchVariants().exists(key.templateId(), key.revision());
                // A topology that needs a match template fails the whole load when none exists,
                // and every subscriber receives that failure.
                if (topology.requiresMatchTemplate() && !matchTemplate)
                    throw new IllegalStateException("Published revision is missing its required match template");
                // Navigation is optional only when the topology does not require it; then an
                // absent artifact yields null navigation fields instead of a read.
                if (!topology.requiresNavigation() && !navigation.exists(key.templateId(), key.revision()))
                    return new LoadedArtifacts(topology, null, null, matchTemplate);
                LoadedNavigationArtifact artifact = navigation.loadArtifact(key.templateId(), key.revision());
                return new LoadedArtifacts(topology, artifact, new NavigationTransferData(artifact), matchTemplate);
            });
        } catch (RuntimeException failure) {
            if (readPin != null) readPin.close();
            throw failure;
        }
        LoadEntry entry = new LoadEntry(loading);
        loads.put(key, entry);
        entry.subscribers.put(preparation, result);
        subscriptions.put(preparation, entry);
        // The callback may run on the read thread; the pin is closed there and the bookkeeping is
        // moved to the server executor, even if closing the pin throws.
        loading.whenComplete((data, failure) -> {
            try {
                if (readPin != null) readPin.close();
            } finally {
                server.execute(() -> finishLoad(key, entry, data, failure));
            }
        });
        return result;
    }

    private void finishLoad(Key key, LoadEntry entry, LoadedArtifacts data, Throwable failure) {
        // Two-argument remove succeeds only if this entry is still the current load. After
        // invalidate or clear it is not, and discard closes the data.
        boolean current = loads.remove(key, entry);
        // If every subscriber was released before the read finished, nothing is admitted and
        // current data is closed here.
        if (!current || entry.subscribers.isEmpty()) {
            if (current && data != null) data.close();
            return;
        }
        ArtifactResidency<Key, LoadedArtifacts>.Lease owner = null;
        try {
            // Data is admitted only on success with at least one result still waiting; otherwise
            // it is closed and the loop only completes results that are still open.
            if (failure == null && entry.subscribers.values().stream().anyMatch(subscriberResult -> !subscriberResult.isDone()))
                owner = admit(key, data);
            else if (data != null) data.close();
            // Iterate over a snapshot and claim each mapping before handing out a retained lease, since
            // subscribers may be released while this runs.
            for (Map.Entry<MatchChunkPreparation, CompletableFuture<LoadedArtifacts>> subscriber
                    : new IdentityHashMap<>(entry.subscribers).entrySet()) {
                MatchChunkPreparation preparation = subscriber.getKey();
                CompletableFuture<LoadedArtifacts> result = subscriber.getValue();
                if (!entry.subscribers.remove(preparation, result)) continue;
                subscriptions.remove(preparation, entry);
                if (result.isDone()) continue;
                if (owner == null) {
                    // Reached only when the load failed, because owner stays null on success only
                    // if no result was waiting, and those results are skipped above.
                    result.completeExceptionally(failure);
                    continue;
                }
                // Each subscriber gets its own retained lease; the admitting lease is closed in
                // finally, leaving residency held by subscriber leases.
                ArtifactResidency<Key, LoadedArtifacts>.Lease lease = owner.retain();
                preparationArtifacts.put(preparation, lease);
                // If the result was cancelled meanwhile, complete returns false and the
                // preparation's new lease is released immediately.
                if (!result.complete(lease.value())) releasePreparation(preparation);
            }
        } catch (RuntimeException problem) {
            // Unadmitted data is closed, and every subscriber not yet handled is failed with the
            // same exception.
            if (owner == null && data != null) data.close();
            entry.subscribers.forEach((failedPreparation, failedResult) -> {
                subscriptions.remove(failedPreparation, entry);
                failedResult.completeExceptionally(problem);
            });
        } finally {
            entry.subscribers.clear();
            if (owner != null) owner.close();
        }
    }

    /**
     * Requires that load already delivered a lease for this preparation; otherwise get returns
     * null and the call throws NullPointerException.
     */
    ArtifactResidency<Key, LoadedArtifacts>.Lease retainPreparation(MatchChunkPreparation preparation) {
        return preparationArtifacts.get(preparation).retain();
    }

    /**
     * A runtime keeps at most one lease: the first call takes an extra lease from the preparation,
     * later calls reuse it whatever preparation they pass.
     */
    LoadedArtifacts retainRuntime(RuntimeMap runtime, MatchChunkPreparation preparation) {
        ArtifactResidency<Key, LoadedArtifacts>.Lease existing = runtimeArtifacts.get(runtime.runtimeId());
        if (existing != null) return existing.value();
        ArtifactResidency<Key, LoadedArtifacts>.Lease lease = retainPreparation(preparation);
        runtimeArtifacts.put(runtime.runtimeId(), lease);
        return lease.value();
    }

    LoadedArtifacts retainLobby(RuntimeMap runtime, LoadedArtifacts loaded, InstalledLobby installed) {
        // Installed lobby artifacts are keyed by their installation so they never share residency with
        // template artifacts of the same identifier and revision.
        Key key = installed == null ? key(runtime) : new Key("lobby:" + installed.receipt().installationId(),
                runtime.definition().worldTemplateId(), runtime.definition().artifactRevision());
        ArtifactResidency<Key, LoadedArtifacts>.Lease existing = runtimeArtifacts.get(runtime.runtimeId());
        // The runtime already holds a lease, so the freshly read artifacts are redundant and
        // closed.
        if (existing != null) {
            loaded.close();
            return existing.value();
        }
        ArtifactResidency<Key, LoadedArtifacts>.Lease lease = admit(key, loaded);
        runtimeArtifacts.put(runtime.runtimeId(), lease);
        return lease.value();
    }

    /**
     * Decoded size is estimated per element: 1,000 cells, 10 portals and 50 border positions give
     * 5,000 + 1,600 + 1,600 = 8,200 bytes; navigation weights are zero when no artifact was
     * loaded.
     */
    private ArtifactResidency<Key, LoadedArtifacts>.Lease admit(Key key, LoadedArtifacts loaded) {
        AcousticTopology topology = loaded.topology();
        long decoded = (long) topology.grid().cellCount() * 5L + (long) topology.portals().size() * 160L
                + (long) topology.roomBorderPositions().size() * 32L;
        LoadedNavigationArtifact artifact = loaded.artifact();
        // The factory rebuilds LoadedArtifacts with navigation transfer data bound to the retain
        // handle, and loaded::close runs when the resident value is finally dropped.
        return artifacts.admit(key, loaded, new ArtifactResidency.Weight(artifact == null ? 0 : artifact.length(), decoded,
                artifact == null ? 0 : artifact.shape().estimatedGraphBytes(),
                artifact == null ? 0 : artifact.retainedUnits()),
                (data, retain) -> new LoadedArtifacts(data.topology(), data.artifact(),
                        data.navigation() == null ? null : data.navigation().withOwnership(retain), data.matchTemplate()),
                loaded::close);
    }

    /**
     * Unknown runtime ids are ignored.
     */
    void releaseRuntime(String runtimeId) {
        ArtifactResidency<Key, LoadedArtifacts>.Lease retained = runtimeArtifacts.remove(runtimeId);
        if (retained != null) retained.close();
    }

    /**
     * A waiting preparation has its own result cancelled while the shared load continues for other
     * waiters; a delivered lease is closed.
     */
    void releasePreparation(MatchChunkPreparation preparation) {
        LoadEntry pending = subscriptions.remove(preparation);
        if (pending != null) pending.subscribers.remove(preparation).cancel(false);
        ArtifactResidency<Key, LoadedArtifacts>.Lease retained = preparationArtifacts.remove(preparation);
        if (retained != null) retained.close();
    }

    /**
     * Only the editable namespace is affected; resolved source and lobby keys for the same
     * template and revision stay resident.
     */
    void invalidate(String templateId, long revision) {
        Key key = new Key("editable", templateId, revision);
        // Drop the retained artifact and discard any load still in flight for this revision.
        artifacts.invalidate(key);
        LoadEntry obsolete = loads.remove(key);
        if (obsolete != null)
            discard(obsolete);
    }

    /**
     * The loads map is emptied before discarding, so finishLoad for those entries sees them as no
     * longer current and admits nothing.
     */
    void clear() {
        NavigationAdmission.SERVER.unregisterOptionalEvictor(evictOptional);
        runtimeArtifacts.values().forEach(ArtifactResidency.Lease::close);
        runtimeArtifacts.clear();
        preparationArtifacts.values().forEach(ArtifactResidency.Lease::close);
        preparationArtifacts.clear();
        List<LoadEntry> pending = List.copyOf(loads.values());
        loads.clear();
        pending.forEach(this::discard);
        artifacts.clear();
    }

    /**
     * Waiters are released first, cancelling their results; data from a load that succeeds later
     * is closed, while a failed load leaves nothing to close.
     */
    private void discard(LoadEntry entry) {
        for (MatchChunkPreparation preparation : List.copyOf(entry.subscribers.keySet()))
            releasePreparation(preparation);
        entry.loading.thenAccept(LoadedArtifacts::close);
    }

    /**
     * A runtime with no resolved source gets the editable namespace, which is the one invalidate
     * targets.
     */
    private Key key(RuntimeMap runtime) {
        ResolvedMatchSource source = sources.apply(runtime.runtimeId());
        return new Key(source == null ? "editable" : source.namespace(), runtime.definition().worldTemplateId(),
                runtime.definition().artifactRevision());
    }

}
