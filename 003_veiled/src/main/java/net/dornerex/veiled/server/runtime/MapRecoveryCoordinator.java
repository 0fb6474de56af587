/*
 * Runs recovery work inside map storage reservations and installs the results on the server
 * thread. Detached work builds new repository metadata and a list of acoustic artifacts to
 * invalidate off the server thread; the install steps then swap that metadata into the live
 * repository and notify the world host. recoverMapDeletions blocks the server thread for a pass
 * over deletions only. recoverReserved returns a future that combines save recovery with deletion
 * recovery on a full pass, and reconcile and evidence serve the publication recovery interface.
 */
package net.dornerex.veiled.server.runtime;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.api.RecoveryWorlds;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.persistence.MapDeletionRecovery;
import net.dornerex.veiled.map.persistence.MapDeletionTransactionStore;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapSaveRecovery;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.map.persistence.MapStore;
import net.dornerex.veiled.map.publication.PublicationRecoveryEvidence;
import net.dornerex.veiled.map.publication.ReservedPublicationRecovery;
import net.minecraft.server.MinecraftServer;

/**
 * Reconciles map deletion and map-save recovery through the map storage
 * coordinator and installs the results on the server thread.
 */
public final class MapRecoveryCoordinator implements ReservedPublicationRecovery {
	private final MinecraftServer server;
	private final MapRepository maps;
	private final WorldTemplateStore templateStore;
	private final AcousticArtifactStore acousticArtifacts;
	private final MapDeletionTransactionStore deletionTransactions;
	private final MapSaveTransactionStore mapSaveTransactions;
	private final RecoveryWorlds worldHost;
	private final MapStorageCoordinator mapStorage;
	private final MapSaveRecovery recovery;

	public MapRecoveryCoordinator(
			MinecraftServer server,
			MapRepository maps,
			WorldTemplateStore templateStore,
			AcousticArtifactStore acousticArtifacts,
			MapDeletionTransactionStore deletionTransactions,
			MapSaveTransactionStore mapSaveTransactions,
			RecoveryWorlds worldHost,
			MapStorageCoordinator mapStorage,
			MapSaveRecovery recovery) {
		this.server = server;
		this.maps = maps;
		this.templateStore = templateStore;
		this.acousticArtifacts = acousticArtifacts;
		this.deletionTransactions = deletionTransactions;
		this.mapSaveTransactions = mapSaveTransactions;
		this.worldHost = worldHost;
		this.mapStorage = mapStorage;
		this.recovery = recovery;
	}

	private record DeletionRecoveryResult(
			MapStore.LoadedMaps metadata,
			List<MapDeletionRecovery.Artifact> invalidated) {
	}

	/** Recovers deletions against a detached copy of the map repository. */
	private DeletionRecoveryResult recoverDeletionsDetached() throws IOException {
		// Works on a copy so the live repository stays untouched until installDeletionRecovery
		// runs.
		MapRepository detached = maps.detachedCopy();
		List<MapDeletionRecovery.Artifact> invalidated = new MapDeletionRecovery(
				detached,
				templateStore,
				acousticArtifacts,
				deletionTransactions,
				mapSaveTransactions,
				worldHost.artifactPins()).recover();
		return new DeletionRecoveryResult(detached.loadDetached(), invalidated);
	}

	private void installDeletionRecovery(DeletionRecoveryResult result) {
		// Metadata is installed first, then acoustics are invalidated with one call per returned
		// artifact; an empty list only swaps the metadata.
		maps.installLoaded(result.metadata());
		for (MapDeletionRecovery.Artifact artifact : result.invalidated()) {
			worldHost.invalidatePublishedAcoustics(artifact.templateId(), artifact.revision());
		}
	}

	public void recoverMapDeletions() {
		// The reservation is closed in the finally block even if submit, the wait or the install
		// throws.
		MapStorageCoordinator.Reservation reservation = mapStorage.reserve();
		try {
			CompletableFuture<DeletionRecoveryResult> result =
					mapStorage.submit(reservation, this::recoverDeletionsDetached);
			// managedBlock waits for the future while the server keeps running pending tasks; join
			// then rethrows any failure of the storage task.
			server.managedBlock(result::isDone);
			installDeletionRecovery(result.join());
		} finally {
			reservation.close();
		}
	}

	public CompletableFuture<Void> recoverReserved(
			MapStorageCoordinator.Reservation reservation,
			String mapId) {
		record Result(
				MapSaveRecovery.DetachedResult recovery,
				DeletionRecoveryResult deletions) {
		}
		// The Callable is created on the calling thread; only its call runs inside the storage
		// task.
		Callable<MapSaveRecovery.DetachedResult> work = recovery.detached(mapId);
		return mapStorage.submit(reservation, () -> {
			var recovered = work.call();
			// A null mapId means a full pass, so deletions are recovered in the same task; for a
			// single map they are skipped.
			return new Result(recovered, mapId == null ? recoverDeletionsDetached() : null);
		}).thenAcceptAsync(result -> {
			recovery.install(result.recovery());
			// Throwing here fails the returned future even though the save results were already
			// installed above.
			if (mapId != null && recovery.blocksMap(mapId)) {
				throw new IllegalStateException("Map recovery remains blocked: " + mapId);
			}
			if (result.deletions() != null) installDeletionRecovery(result.deletions());
		}, server);
	}

	public CompletableFuture<Void> retryMapRecovery() {
		var reservation = mapStorage.reserve();
		// The reservation is released on the server thread whether recovery succeeded or failed,
		// and the returned future still carries any failure.
		return recoverReserved(reservation, null).whenCompleteAsync(
				(ignored, failure) -> reservation.close(), server);
	}

	@Override
	public CompletableFuture<Boolean> reconcile(
			MapStorageCoordinator.Reservation reservation,
			String mapId) {
		// Success is always reported as true; failures show up as exceptional completion.
		return recoverReserved(reservation, mapId).thenApply(ignored -> true);
	}

	@Override
	public PublicationRecoveryEvidence evidence(MapDefinition requested) {
		return recovery.evidence(requested);
	}
}
