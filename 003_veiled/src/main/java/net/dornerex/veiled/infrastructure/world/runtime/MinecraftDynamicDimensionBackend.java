/*
 * Production backend that keeps disposable runtime worlds under veiled-worlds/runtime in the game
 * directory, beside a sibling trash folder. It hands cloning to RuntimeDimensionCloner, saving and
 * deletion to RuntimeLevelRegistry, and template publication to TemplateRevisionPublisher. At
 * construction it queues a recovery job on the world I/O executor that wipes leftover runtime and
 * trash storage. Template lookups report UNAVAILABLE until that job completes and FAILED if it
 * fails. Shutdown stops the cloner, waits for clones and source snapshots, retries cancelled
 * releases, then drains the executor, all against a single deadline.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.publication.PublicationProgress;
import net.dornerex.veiled.mixin.persistence.MinecraftServerWorldAccess;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

public final class MinecraftDynamicDimensionBackend implements DynamicDimensionBackend {
	private final MinecraftServer server;
	private final RuntimeLevelRegistry runtimes;
	private final RuntimeDimensionCloner cloner;
	private final TemplateRevisionPublisher publisher;
	private final WorldIoExecutor io;
	private final CompletableFuture<Void> recoveryReady;
	private final WorldTemplateStore templates;
	/**
	 * Set only by beginShutdown on the server thread and never cleared, so later calls return
	 * early.
	 */
	private boolean stopping;

	public MinecraftDynamicDimensionBackend(MinecraftServer server) {
		// Templates go to veiled-worlds/templates and runtime worlds to veiled-worlds/runtime, so
		// the trash folder resolves to veiled-worlds/trash.
		this(
			server,
			new MinecraftServerLevelLifecycle(server),
			new WorldTemplateStore(FabricLoader.getInstance().getGameDir()
				.resolve("veiled-worlds").resolve("templates")),
			FabricLoader.getInstance().getGameDir().resolve("veiled-worlds").resolve("runtime"));
	}

	public MinecraftDynamicDimensionBackend(
		MinecraftServer server,
		ServerLevelLifecycle lifecycle,
		WorldTemplateStore templates,
		Path runtimeRoot
	) {
		this(server, lifecycle, templates, runtimeRoot, new WorldIoExecutor());
	}

	MinecraftDynamicDimensionBackend(
		MinecraftServer server,
		ServerLevelLifecycle lifecycle,
		WorldTemplateStore templates,
		Path runtimeRoot,
		WorldIoExecutor io
	) {
		this.server = server;
		this.runtimes = new RuntimeLevelRegistry(
			server,
			lifecycle,
			runtimeRoot,
			runtimeRoot.resolveSibling("trash"),
			io);
		Path trashRoot = runtimeRoot.resolveSibling("trash");
		this.templates = templates;
		WorldTemplateStore matchTemplates = templates.matchVariants();
		this.publisher = new TemplateRevisionPublisher(server, runtimes, templates, matchTemplates, io);
		this.io = io;
		// The overworld's own storage path, which the recovery job uses to confirm that neither
		// disposable root contains it.
		Path primaryRoot = ((MinecraftServerWorldAccess) server).veiled$storageAccess().getDimensionPath(Level.OVERWORLD);
		// Both guards run before anything is deleted, so if the primary world lies inside either
		// root the future fails and nothing is removed. Every entry in the runtime root is deleted
		// but the root itself stays, whereas the whole trash tree goes.
		this.recoveryReady = io.run(() -> {
			refusePrimaryStorage(primaryRoot, runtimeRoot);
			refusePrimaryStorage(primaryRoot, trashRoot);
			Files.createDirectories(runtimeRoot);
			try (DirectoryStream<Path> directories = Files.newDirectoryStream(runtimeRoot)) {
				for (Path directory : directories) {
					FileTreeOps.deleteTree(directory);
				}
			}
			FileTreeOps.deleteTree(trashRoot);
		});
		this.cloner = new RuntimeDimensionCloner(server, runtimes, templates, matchTemplates, io, recoveryReady, runtimeRoot);
		this.recoveryReady.whenComplete((ignored, failure) -> {
			if (failure != null) {
				Veiled.LOGGER.error("Veiled runtime recovery failed; world allocation is blocked", failure);
			}
		});
	}

	/**
	 * Rejects a disposable root that is a symbolic link or that contains the primary world. The
	 * root's real path is compared when it exists, and its normalized absolute path otherwise. A
	 * second, purely lexical test compares the paths as given. For example, primary /srv/w/world
	 * with root /srv/w is refused, while root /srv/w/veiled-worlds/runtime is accepted.
	 */
	private static void refusePrimaryStorage(Path primaryRoot, Path disposableRoot) throws IOException {
		if (Files.isSymbolicLink(disposableRoot)) {
			throw new IOException("Disposable world storage is a symbolic link: " + disposableRoot);
		}
		Path canonicalPrimary = primaryRoot.toRealPath();
		Path canonicalDisposable = Files.exists(disposableRoot)
			? disposableRoot.toRealPath()
			: disposableRoot.toAbsolutePath().normalize();
		if (canonicalPrimary.startsWith(canonicalDisposable)
			|| primaryRoot.toAbsolutePath().normalize().startsWith(disposableRoot.toAbsolutePath().normalize())) {
			throw new IOException("Primary world is inside disposable world storage: " + disposableRoot);
		}
	}

	@Override
	public ServerLevel cloneWorld(WorldSource source, String runtimeId) {
		// managedBlock keeps the server running its queued tasks until the future is done. join
		// then returns the level, or throws the clone's failure wrapped in a CompletionException.
		CompletableFuture<ServerLevel> result = cloneWorldAsync(source, runtimeId);
		server.managedBlock(result::isDone);
		return result.join();
	}

	@Override
	public CompletableFuture<ServerLevel> cloneWorldAsync(WorldSource source, String runtimeId) {
		return cloner.cloneWorldAsync(source, runtimeId);
	}

	@Override
	public void cancelClone(String runtimeId) {
		cloner.cancelClone(runtimeId);
	}

	@Override
	public boolean ownsRuntime(String runtimeId, ServerLevel level) {
		// Must run on the server thread, and the level must both carry a runtime dimension id and
		// be registered under this runtime id.
		RuntimeServerThread.require(server);
		return RuntimeDimensionIds.isRuntime(level) && runtimes.contains(runtimeId, level);
	}

	@Override
	public void saveWorld(String runtimeId) {
		runtimes.saveWorld(runtimeId);
	}

	@Override
	public void deleteWorld(String runtimeId) {
		runtimes.deleteWorld(runtimeId);
	}

	/**
	 * Gives the full drain 30 seconds measured with System.nanoTime, and turns any retained
	 * outcome into an exception.
	 */
	@Override
	public void shutdown() {
		DrainOutcome outcome = finishShutdown(ShutdownDeadline.after(
				Duration.ofMillis(30000L),
				System::nanoTime));
		if (!outcome.isSettled()) {
			throw new IllegalStateException(outcome.toString());
		}
	}

	@Override
	public void beginShutdown() {
		RuntimeServerThread.require(server);
		if (stopping) {
			return;
		}
		stopping = true;
		cloner.stop();
	}

	@Override
	public DrainOutcome finishShutdown(ShutdownDeadline deadline) {
		// Each stage must settle before the next: first clones and source snapshots, then
		// cancelled releases, then the executor's queued work. The first stage still holding
		// storage is named in the retained outcome.
		beginShutdown();
		if (!deadline.await(server, () -> cloner.isSettled() && !runtimes.hasSourceSnapshots())) {
			return DrainOutcome.retained("dimension backend", "Runtime clones or source snapshots still own storage");
		}
		// One more retry pass runs after clones settle, and if anything is still pending the I/O
		// executor is never drained.
		cloner.retryCancelledReleases();
		if (cloner.hasCancelledReleases()) {
			return DrainOutcome.retained("dimension backend", "Cancelled runtime cleanup remains pending");
		}
		CompletableFuture<Void> drained = io.drain();
		if (!deadline.await(server, drained::isDone)) {
			return DrainOutcome.retained("dimension backend", "Backend workers still own storage");
		}
		return DrainOutcome.settled("dimension backend");
	}

	@Override
	public void tick() {
		// Each server tick gives releases of cancelled clones another attempt.
		cloner.retryCancelledReleases();
	}

	@Override
	public DynamicWorldDiagnostics diagnostics() {
		RuntimeServerThread.require(server);
		// Stopping takes precedence over the recovery state, and a failed recovery takes
		// precedence over a finished one.
		String state = stopping
			? "STOPPING"
			: recoveryReady.isCompletedExceptionally()
			? "FAILED"
			: recoveryReady.isDone() ? "READY" : "RECOVERING";
		return runtimes.diagnostics(cloner.preparingCount(), state);
	}

	@Override
	public void publishTemplateRevision(String id, long revision, String runtimeId) {
		publisher.publishTemplateRevision(id, revision, runtimeId);
	}

	@Override
	public void deleteTemplateRevision(String id, long revision) {
		publisher.deleteTemplateRevision(id, revision);
	}

	@Override
	public boolean hasMatchTemplate(String id, long revision) {
		return publisher.hasMatchTemplate(id, revision);
	}

	@Override
	public CompletableFuture<Void> publishMatchTemplateAsync(String id, long revision, String sourceId) {
		return publisher.publishMatchTemplateAsync(id, revision, sourceId);
	}

	@Override
	public CompletableFuture<Void> publishTemplateRevisionAsync(String id, long revision, String runtimeId) {
		return publisher.publishTemplateRevisionAsync(id, revision, runtimeId);
	}

	@Override
	public CompletableFuture<Void> publishTemplateRevisionAsync(
		String id,
		long revision,
		String runtimeId,
		PublicationProgress progress
	) {
		return publisher.publishTemplateRevisionAsync(id, revision, runtimeId, progress);
	}

	@Override
	public Set<Long> templateRevisions(String id) {
		return publisher.templateRevisions(id);
	}

	@Override
	public WorldState templateState(String id, long revision) {
		return templateState(id, revision, false);
	}

	@Override
	public WorldState templateState(String id, long revision, boolean allowEditorLegacy) {
		try {
			// Stopping or a failed recovery reports FAILED and an unfinished recovery reports
			// UNAVAILABLE, and only after these checks is template storage touched.
			if (recoveryReady.isCompletedExceptionally() || stopping) return WorldState.FAILED;
			if (!recoveryReady.isDone()) return WorldState.UNAVAILABLE;
			// A stored revision that fails validation is FAILED. With allowEditorLegacy set, a
			// revision that lacks a manifest skips validation and falls through to the lookup.
			if (templates.exists(id, revision)
				&& (!allowEditorLegacy || templates.hasManifest(id, revision))
				&& !templates.validate(id, revision).valid()) return WorldState.FAILED;
			RuntimeTemplateSource value = RuntimeTemplateSource.find(templates, id, revision);
			if (value == null) return WorldState.UNAVAILABLE;
			// A template is available only when its stem source id names a level stem registered
			// on this server.
			return hasStem(value.stemSourceId()) ? WorldState.AVAILABLE : WorldState.UNAVAILABLE;
		} catch (RuntimeException exception) {
			// Any runtime error during inspection is logged and reported as FAILED instead of
			// propagating.
			Veiled.LOGGER.error("Failed to inspect template {}@{}", id, revision, exception);
			return WorldState.FAILED;
		}
	}

	/**
	 * An unparsable identifier or a missing stem yields false rather than throwing.
	 */
	private boolean hasStem(String id) {
		try {
			ResourceKey<LevelStem> key = ResourceKey.create(Registries.LEVEL_STEM, Identifier.parse(id));
			return server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM).getValue(key) != null;
		} catch (RuntimeException exception) {
			return false;
		}
	}
}
