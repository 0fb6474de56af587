/*
 * Stores one JSON save-transaction record per map ID in a root directory, written through
 * DurableFiles and read back with checks. loadReport is the shared reader: it turns each `*.json`
 * file into a validated MapSaveTransaction, or into a LoadProblem when it can't. loadAll,
 * hasTransactionForMap and hasTransactionForTemplate each treat those problems with a different
 * strictness. Abandoned transactions are written separately under `recovery/abandoned`, keyed by
 * recovery ID. requireDurablePublication probes the root and every publication root before
 * publication relies on them.
 */
package net.dornerex.veiled.map.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

public final class MapSaveTransactionStore {
	/**
	 * One Gson instance from MapJson serves both writing and reading, so records are read back in
	 * the format they were written in.
	 */
	private static final Gson GSON = MapJson.create();

	private final Path root;
	private final List<Path> publicationRoots;

	/**
	 * mapId is null when the file name's stem is not a valid map ID, so the problem cannot be tied
	 * to one map.
	 */
	public record LoadProblem(Path path, String mapId, String reason) {}
	public record LoadReport(List<MapSaveTransaction> transactions, List<LoadProblem> problems) {
		public LoadReport {
			// List.copyOf makes both lists unmodifiable and rejects null elements.
			transactions = List.copyOf(transactions);
			problems = List.copyOf(problems);
		}
	}

	public MapSaveTransactionStore(Path root, Path... publicationRoots) {
		this.root = root;
		this.publicationRoots = List.of(publicationRoots);
	}

	/**
	 * Probes the transaction root first, then each publication root in the order given; the first
	 * failure ends the check.
	 */
	void requireDurablePublication() throws IOException {
		requireDurableDirectory(this.root);
		for (Path directory : this.publicationRoots) requireDurableDirectory(directory);
	}

	// Probes the directory with a temporary file to confirm it supports directory forcing and atomic replacement.
	private static void requireDurableDirectory(Path directory) throws IOException {
		try {
			DurableFiles.createDirectories(directory);
			DurableFiles.forceDirectory(directory);
			Path source = Files.createTempFile(directory, ".publication-check-", ".tmp");
			try {
				// A second temp file gives the move an existing target, so REPLACE_EXISTING is
				// exercised together with ATOMIC_MOVE.
				Path target = Files.createTempFile(directory, ".publication-check-", ".tmp");
				try {
					DurableFiles.forceFile(source);
					Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
					DurableFiles.forceDirectory(directory);
				} finally {
					Files.deleteIfExists(target);
				}
			} finally {
				// After a successful move the source no longer exists, so this delete only matters
				// when an earlier step failed.
				Files.deleteIfExists(source);
			}
			// Forces the directory again so the removal of the probe files is made durable too.
			DurableFiles.forceDirectory(directory);
		} catch (IOException | UnsupportedOperationException failure) {
			throw new IOException("Map publication storage requires directory forcing and atomic replacement", failure);
		}
	}

	public void write(MapSaveTransaction transaction) {
		try {
			// path rejects an invalid map ID with IllegalArgumentException before anything is
			// written, and that exception is not wrapped.
			Path target = path(transaction.mapId());
			DurableFiles.writeUtf8(target, GSON.toJson(transaction));
		} catch (IOException failure) { throw new IllegalStateException("Could not persist map save transaction for " + transaction.mapId(), failure); }
	}
	public void delete(String mapId) {
		// The directory is forced only when a file was actually removed, so deleting a missing
		// record is a no-op.
		try { if (Files.deleteIfExists(path(mapId))) DurableFiles.forceDirectory(this.root); }
		catch (IOException failure) { throw new IllegalStateException("Could not remove map save transaction for " + mapId, failure); }
	}
	public void retainAbandoned(MapSaveTransaction transaction) {
		// Abandoned records sit in a subdirectory, and the entry `recovery` does not end in
		// `.json`, so loadReport's non-recursive listing skips it.
		Path recovery = this.root.resolve("recovery").resolve("abandoned");
		if (transaction.recoveryId() == null) throw new IllegalArgumentException("Missing recovery ID");
		String filename = transaction.recoveryId() + ".json";
		try {
			Path target = recovery.resolve(filename);
			DurableFiles.writeUtf8(target, GSON.toJson(transaction));
		} catch (IOException failure) { throw new IllegalStateException("Could not retain abandoned map artifacts for " + transaction.mapId(), failure); }
	}
	// Any unreadable abandoned record counts as a match for the template.
	public boolean hasAbandonedTemplate(String templateId) {
		Path abandoned = this.root.resolve("recovery").resolve("abandoned");
		if (!Files.isDirectory(abandoned)) return false;
		try (Stream<Path> paths = Files.list(abandoned)) {
			// Readable records whose template differs let the scan continue; false comes back only
			// when every record reads cleanly and none matches.
			for (Path path : paths.filter(value -> value.getFileName().toString().endsWith(".json")).toList()) try {
				MapSaveTransaction transaction = GSON.fromJson(StrictJson.read(path, 34*1024*1024), MapSaveTransaction.class);
				if (transaction == null || transaction.templateId() == null) return true;
				if (transaction.templateId().equals(templateId)) return true;
			} catch (IOException | RuntimeException failure) { return true; }
			return false;
		} catch (IOException failure) { throw new IllegalStateException("Could not inspect abandoned map artifacts", failure); }
	}

	public boolean hasTransactionForMap(String mapId) {
		LoadReport report = loadReport();
		// A problem with a null mapId could belong to any map, so it blocks this map too, while
		// problems named for other maps are ignored.
		if (report.problems().stream().anyMatch(problem -> problem.mapId() == null || problem.mapId().equals(mapId)))
			throw new IllegalStateException("Map save journal is unreadable for " + mapId);
		return report.transactions().stream().anyMatch(transaction -> transaction.mapId().equals(mapId));
	}
	public boolean hasTransactionForTemplate(String templateId) {
		LoadReport report = loadReport();
		// Problem entries carry no template ID, so any unreadable record is treated as a possible
		// match.
		if (!report.problems().isEmpty()) return true;
		return report.transactions().stream().anyMatch(transaction -> transaction.templateId().equals(templateId));
	}
	public List<MapSaveTransaction> loadAll() {
		LoadReport report = loadReport();
		if (!report.problems().isEmpty()) {
			// Only the first problem in sorted file-name order goes into the message.
			LoadProblem first = report.problems().getFirst();
			throw new IllegalStateException("Could not inspect map save transaction "
					+ first.path() + ": " + first.reason());
		}
		return report.transactions();
	}

	public LoadReport loadReport() {
		try {
			BasicFileAttributes attributes = Files.readAttributes(this.root, BasicFileAttributes.class);
			// This IllegalStateException is not an IOException, so it leaves the method rather
			// than reaching the catches below; a missing root gives an empty report.
			if (!attributes.isDirectory()) throw new IllegalStateException("Save transaction path is not a directory: " + this.root);
		} catch (NoSuchFileException absent) {
			return new LoadReport(List.of(), List.of());
		} catch (IOException failure) {
			throw new IllegalStateException("Could not inspect save transaction directory", failure);
		}
		try (Stream<Path> paths = Files.list(this.root)) {
			List<MapSaveTransaction> result = new ArrayList<>();
			List<LoadProblem> problems = new ArrayList<>();
			// Sorting gives a stable order for the returned transactions and for the problem
			// loadAll reports.
			for (Path path : paths.filter(value -> value.getFileName().toString().endsWith(".json")).sorted().toList()) try {
				JsonObject json = StrictJson.read(path, 34*1024*1024);
				// The embedded definition is migrated before binding, so the record decodes
				// against the current definition shape.
				if (json.has("targetDefinition") && json.get("targetDefinition").isJsonObject())
					json.add("targetDefinition", GSON.toJsonTree(MapStore.migrate(json.getAsJsonObject("targetDefinition"))));
				MapSaveTransaction transaction = GSON.fromJson(json, MapSaveTransaction.class);
				// The file must sit at the path of its own mapId and agree with its definition on
				// ID, template and revision; for example, `alpha.json` holding mapId `beta` is
				// rejected.
				if (transaction == null || transaction.targetDefinition() == null || transaction.stage() == null
						|| !path.equals(this.path(transaction.mapId()))
						|| !transaction.mapId().equals(transaction.targetDefinition().id())
						|| !transaction.templateId().equals(transaction.targetDefinition().worldTemplateId())
						|| transaction.targetRevision() != transaction.targetDefinition().revision())
					throw new IllegalStateException("Invalid map save transaction");
				result.add(transaction);
			} catch (IOException | RuntimeException failure) {
				String filename = path.getFileName().toString();
				// The `.json` suffix is stripped; for `Map 1.json` the stem `Map 1` fails the
				// pattern, so the problem gets a null mapId.
				String id = filename.substring(0, filename.length() - ".json".length());
				if (!id.matches("[a-z0-9_-]+")) id = null;
				problems.add(new LoadProblem(path, id, failure.toString()));
				Veiled.LOGGER.error("Map save transaction cannot be read and was retained: {}", path, failure);
			}
			return new LoadReport(result, problems);
		} catch (IOException failure) { throw new IllegalStateException("Could not load map save transactions", failure); }
	}

	private Path path(String mapId) {
		// The pattern admits only lowercase letters, digits, underscore and hyphen, so the ID
		// can't contain a separator or dot and always resolves to one file directly under root.
		if (mapId == null || !mapId.matches("[a-z0-9_-]+")) throw new IllegalArgumentException("Invalid transaction map ID: " + mapId);
		return this.root.resolve(mapId + ".json");
	}
}
