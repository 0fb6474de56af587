/*
 * Runs a map package export on a single-thread world I/O worker once the server-side preconditions
 * pass. It exposes an inProgress flag that other publication code can poll or assert through
 * requireIdle. The flag is set on the calling thread before the work is queued, and it is cleared
 * by a task posted back to the server when the future completes, whether the export succeeded or
 * failed.
 */
package net.dornerex.veiled.server.runtime;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.packageio.MapPackageExporter;
import net.dornerex.veiled.map.packageio.PackageExportConfiguration;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;

public final class MapPackageExportService {
	private final MinecraftServer server;
	private final MapRepository maps;
	private final Path sourceMaps;
	private final Path sourceWorlds;
	private final PanoramaStore panoramas;
	private final MapSaveTransactionStore transactions;
	private final BooleanSupplier installedSources;
	private final BooleanSupplier stopping;
	private final WorldIoExecutor worker = new WorldIoExecutor("Veiled-Package-Export", 1);
	/**
	 * Cleared only through server.execute, so the reset runs on the server thread.
	 */
	private boolean inProgress;

	public MapPackageExportService(
			MinecraftServer server,
			MapRepository maps,
			Path sourceMaps,
			Path sourceWorlds,
			PanoramaStore panoramas,
			MapSaveTransactionStore transactions,
			BooleanSupplier installedSources,
			BooleanSupplier stopping) {
		this.server = server;
		this.maps = maps;
		this.sourceMaps = sourceMaps;
		this.sourceWorlds = sourceWorlds;
		this.panoramas = panoramas;
		this.transactions = transactions;
		this.installedSources = installedSources;
		this.stopping = stopping;
	}

	public boolean inProgress() {
		return inProgress;
	}

	public void requireIdle() {
		if (inProgress) throw new IllegalStateException("Map publication is leased for export");
	}

	public CompletableFuture<Path> export(String id, BooleanSupplier canReloadMaps) {
		Objects.requireNonNull(canReloadMaps);
		if (installedSources.getAsBoolean()) {
			throw new IllegalStateException("Installed packages cannot be edited or deleted");
		}
		requireIdle();
		// Any selected datapack whose id starts with file/ blocks the export.
		if (server.getPackRepository().getSelectedIds().stream()
				.anyMatch(pack -> pack.startsWith("file/"))) {
			throw new IllegalStateException("Publish with the managed host's built-in datapacks, not world-local datapacks");
		}
		if (stopping.getAsBoolean() || !canReloadMaps.getAsBoolean()) {
			throw new IllegalStateException("Close map editors and previews before exporting");
		}
		// If require throws, inProgress stays false, because the flag is set only after this line.
		MapDefinition definition = maps.require(id);
		inProgress = true;
		// The config path and version are read on the calling thread; the configuration file
		// itself is loaded inside the worker task.
		Path configPath = FabricLoader.getInstance().getConfigDir().resolve("veiled/package-export.properties");
		String minecraftVersion = SharedConstants.getCurrentVersion().name();
		return worker.supply(() -> MapPackageExporter.export(
				definition,
				sourceMaps,
				sourceWorlds,
				panoramas,
				transactions,
				PackageExportConfiguration.load(configPath),
				minecraftVersion,
				() -> stopping.getAsBoolean() || Thread.currentThread().isInterrupted()))
				.whenComplete((result, failure) -> server.execute(() -> inProgress = false));
	}

	public void terminate() {
		worker.terminate();
	}
}
