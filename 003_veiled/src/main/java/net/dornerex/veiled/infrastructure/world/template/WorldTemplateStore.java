/*
 * Keeps world templates on disk as numbered revisions, one folder per template named by the
 * unpadded URL-safe Base64 of its id, each revision holding a dimension copy, a stem file and a
 * manifest. Publication builds a randomly named staging sibling, copies and validates it, forces
 * it to disk and only then renames it into place. Staging paths in use are held in a per-instance
 * concurrent set, so cleanupOrphanedStaging moves only abandoned ones into recovery/staging with a
 * JSON marker. Quarantine moves a revision to a recovery path and prunes the emptied revisions
 * folder. Read-only instances reject publish, cleanup, delete and quarantine.
 */
package net.dornerex.veiled.infrastructure.world.template;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

public final class WorldTemplateStore {
	private final Path root;
	private final boolean readOnly;
	/**
	 * Returned by require: the revision's dimension directory and the trimmed contents of its stem
	 * file.
	 */
	public record TemplateDescriptor(Path dimension, String stemSourceId) {
	}

	/**
	 * Either valid with an empty reason, or invalid with the revision path followed by the failure
	 * message.
	 */
	public record TemplateValidation(boolean valid, String reason) {
	}

	/**
	 * Staging directories that publish on this instance currently owns; an instance made by
	 * matchVariants or readOnly gets its own empty set.
	 */
	private final Set<Path> activeStaging = ConcurrentHashMap.newKeySet();

	public WorldTemplateStore(Path root) {
		this(root, false);
	}

	private WorldTemplateStore(Path root, boolean readOnly) {
		this.root = root;
		this.readOnly = readOnly;
	}

	public static WorldTemplateStore readOnly(Path root) {
		return new WorldTemplateStore(root, true);
	}

	public WorldTemplateStore matchVariants() {
		// Keeps the read-only flag and swaps the root for its sibling, e.g. /data/templates
		// becomes /data/match-templates.
		return new WorldTemplateStore(root.resolveSibling("match-templates"), readOnly);
	}

	private void requireWritable() {
		if (readOnly)
			throw new IllegalStateException("Installed world sources are read-only");
	}

	public Path recoveryDirectory(String recoveryId) {
		// Only lowercase hex digits and hyphens pass, so the ID cannot hold separators or dots and
		// stays one segment under recovery/abandoned.
		if (recoveryId == null || !recoveryId.matches("[a-f0-9-]+"))
			throw new IllegalArgumentException("Invalid recovery ID");
		return root.resolve("recovery").resolve("abandoned").resolve(recoveryId);
	}

	public boolean exists(String id, long revision) {
		Path path = revisionPath(id, revision);
		// Needs both the dimension directory and a regular stem file; the manifest is not
		// consulted here.
		return Files.isDirectory(path.resolve("dimension")) && Files.isRegularFile(path.resolve("stem"));
	}

	public boolean hasRevisionDirectory(String id) {
		return Files.isDirectory(revisionsRoot(id));
	}

	public boolean hasManifest(String id, long revision) {
		// With NOFOLLOW_LINKS, a symbolic link named manifest.json counts as present even if its
		// target is gone.
		return Files.exists(revisionPath(id, revision).resolve("manifest.json"), LinkOption.NOFOLLOW_LINKS);
	}

	public TemplateDescriptor require(String id, long revision) {
		var path = revisionPath(id, revision);
		// A missing revision becomes a validation error carrying the template ID and revision,
		// while a failed read below becomes an IllegalStateException.
		if (!exists(id, revision))
			throw VeiledOperationException.validation("error.veiled.map.publish_blocked", List
					.of(new ValidationIssue(IssueSeverity.ERROR, "map.world.template_missing", "worldTemplateId", List.of(id, Long.toString(revision)))));
		try {
			return new TemplateDescriptor(path.resolve("dimension"), Files.readString(path.resolve("stem")).trim());
		} catch (IOException exception) {
			throw new IllegalStateException("Could not read template revision " + id + "@" + revision, exception);
		}
	}

	public TemplateValidation validate(String id, long revision) {
		return validate(id, revision, false);
	}

	public TemplateValidation validate(String id, long revision, boolean verifyHashes) {
		return validate(id, revision, verifyHashes, new IoCancellation());
	}

	public TemplateValidation validate(String id, long revision, boolean verifyHashes, IoCancellation cancellation) {
		try {
			TemplateManifest.validate(revisionPath(id, revision), id, revision, verifyHashes, cancellation);
			return new TemplateValidation(true, "");
		} catch (CancellationException cancelled) {
			throw cancelled;
		} catch (IOException | RuntimeException failure) {
			return new TemplateValidation(false, revisionPath(id, revision) + ": " + failure.getMessage());
		}
	}

	public void publish(String id, long revision, Path sourceDimension, String stemSourceId) {
		publish(id, revision, sourceDimension, stemSourceId, () -> false);
	}

	public void publish(String id, long revision, Path sourceDimension, String stemSourceId,
			BooleanSupplier cancelled) {
		requireWritable();
		Path target = revisionPath(id, revision);
		// A name like "7.staging-<uuid>" sits beside the target so the final rename stays in one
		// directory and matches the cleanup pattern.
		Path staging = target.resolveSibling(target.getFileName() + ".staging-" + UUID.randomUUID());
		if (Files.exists(target))
			throw new IllegalStateException("Template revision already exists: " + id + "@" + revision);
		// Registered before any file is created, so a concurrent cleanup on this instance never
		// sees this staging directory unprotected.
		activeStaging.add(staging);
		try {
			if (!Files.isDirectory(sourceDimension.resolve("region")))
				throw new IllegalArgumentException("Runtime contains no region data");
			// Beyond the region folder, at least one nonempty .mca file must exist.
			requireRegionData(sourceDimension);
			DurableFiles.createDirectories(staging);
			FileTreeOps.copyTree(sourceDimension, staging.resolve("dimension"), cancelled);
			Files.writeString(staging.resolve("stem"), stemSourceId);
			TemplateManifest.write(staging, id, revision, stemSourceId);
			// Hashes are verified against the fresh manifest before the copy can become visible.
			TemplateManifest.validate(staging, id, revision, true);
			// Forcing the contents before the rename keeps a revision from appearing under its
			// final name with unwritten data.
			DurableFiles.forceTree(staging);
			DurableFiles.createDirectories(target.getParent());
			// Last cancellation point; once the move succeeds the revision is published.
			if (cancelled.getAsBoolean())
				throw new CancellationException("Template publication cancelled");
			try {
				Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(staging, target);
			}
			// The parent is forced so the rename itself survives a crash.
			DurableFiles.forceDirectory(target.getParent());
		} catch (IOException failure) {
			try {
				deleteTree(staging);
			} catch (IOException cleanup) {
				failure.addSuppressed(cleanup);
			}
			throw new IllegalStateException("Could not publish template revision " + id + "@" + revision, failure);
		} catch (RuntimeException failure) {
			try {
				deleteTree(staging);
			} catch (IOException cleanup) {
				failure.addSuppressed(cleanup);
			}
			throw failure;
		} finally {
			activeStaging.remove(staging);
		}
	}

	private static void requireRegionData(Path dimension) throws IOException {
		Path region = dimension.resolve("region");
		if (!Files.isDirectory(region))
			throw new IOException("Template has no region directory");
		try (Stream<Path> files = Files.list(region)) {
			boolean found;
			try {
				// The lambda cannot throw the checked IOException, so it is wrapped here and
				// unwrapped below so callers see the original.
				found = files.anyMatch(path -> {
					try {
						// A region folder holding only an empty r.0.0.mca fails this check.
						return Files.isRegularFile(path) && path.getFileName().toString().endsWith(".mca")
								&& Files.size(path) > 0;
					} catch (IOException failure) {
						throw new UncheckedIOException(failure);
					}
				});
			} catch (UncheckedIOException failure) {
				throw failure.getCause();
			}
			if (!found)
				throw new IOException("Template contains no nonempty region files");
		}
	}

	public void cleanupOrphanedStaging() {
		requireWritable();
		if (!Files.isDirectory(root))
			return;
		// Depth 3 reaches root/<template>/revisions/<name>; recovery/staging/<template>/<name>
		// lies at depth 4, so quarantined directories are not found again.
		try (Stream<Path> entries = Files.walk(root, 3, new FileVisitOption[0])) {
			// Matches are collected first so moving them does not disturb the open walk.
			for (Path path : entries
					.filter(path -> path.getFileName().toString().matches("[0-9]+\\.staging-.*"))
					.toList()) {
				if (activeStaging.contains(path))
					continue;
				try {
					quarantineStaging(path);
				} catch (IOException failure) {
					// Each directory is handled on its own; a failure is logged and the directory
					// left where it is.
					Veiled.LOGGER.error(
							"Could not quarantine interrupted template staging directory {}; it was retained",
							path, failure);
				}
			}
		} catch (IOException failure) {
			Veiled.LOGGER.error(
					"Could not inspect interrupted template staging directories under {}; they were retained",
					root, failure);
		}
	}

	private void quarantineStaging(Path staging) throws IOException {
		Path revisions = staging.getParent();
		Path encodedTemplate = revisions == null ? null : revisions.getParent();
		// Only paths whose grandparent sits directly under the root are handled; anything else is
		// left alone.
		if (encodedTemplate == null || !encodedTemplate.getParent().equals(root))
			return;
		String templateId;
		try {
			// The decoded ID goes into the marker for reading; a name that is not valid Base64 is
			// recorded as it stands.
			templateId = new String(Base64.getUrlDecoder().decode(encodedTemplate.getFileName().toString()),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException malformedId) {
			templateId = encodedTemplate.getFileName().toString();
		}
		String name = staging.getFileName().toString();
		// For "12.staging-abc" this yields "12".
		String revision = name.substring(0, name.indexOf(".staging-"));
		Path recovery = root.resolve("recovery").resolve("staging")
				.resolve(encodedTemplate.getFileName().toString()).resolve(name);
		// An existing recovery entry leaves staging in place, to be found again by the next
		// cleanup.
		if (Files.exists(recovery))
			return;
		var reason = new JsonObject();
		reason.addProperty("templateId", templateId);
		reason.addProperty("revision", revision);
		reason.addProperty("originalPath", staging.toString());
		reason.addProperty("reason", "Interrupted template publication");
		// The marker is written and forced inside the staging directory before the move, so it
		// travels with it.
		Path marker = staging.resolve("recovery.json");
		Files.writeString(marker, new Gson().toJson(reason), StandardCharsets.UTF_8);
		DurableFiles.forceFile(marker);
		DurableFiles.forceDirectory(staging);
		DurableFiles.createDirectories(recovery.getParent());
		try {
			Files.move(staging, recovery, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException unsupported) {
			Files.move(staging, recovery);
		}
		DurableFiles.forceDirectory(recovery.getParent());
		// Both parents are forced so the rename survives a crash.
		DurableFiles.forceDirectory(revisions);
	}

	public void delete(String id, long revision) {
		requireWritable();
		try {
			// Unlike quarantine, this leaves the revisions directory even if it becomes empty.
			deleteTree(revisionPath(id, revision));
		} catch (IOException exception) {
			throw new IllegalStateException("Could not delete template revision " + id + "@" + revision,
					exception);
		}
	}

	public void quarantine(String id, long revision, Path destination) {
		requireWritable();
		// The caller picks the destination, for instance a path from recoveryDirectory.
		moveToRecovery(revisionPath(id, revision), destination);
	}

	private static void moveToRecovery(Path source, Path destination) {
		try {
			// Source gone but destination present is taken as a finished earlier move: parents are
			// forced and pruning repeated, so a retry succeeds; if neither exists nothing happens.
			if (!Files.exists(source)) {
				if (Files.exists(destination)) {
					DurableFiles.forceDirectory(destination.getParent());
					DurableFiles.forceDirectory(source.getParent());
					removeEmptyRevisionDirectory(source.getParent());
				}
				return;
			}
			// An existing recovery entry is never overwritten.
			if (Files.exists(destination))
				throw new IOException("Recovery destination already exists: " + destination);
			DurableFiles.createDirectories(destination.getParent());
			try {
				Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(source, destination);
			}
			DurableFiles.forceDirectory(destination.getParent());
			DurableFiles.forceDirectory(source.getParent());
			removeEmptyRevisionDirectory(source.getParent());
		} catch (IOException failure) {
			throw new IllegalStateException("Could not quarantine template artifact " + source, failure);
		}
	}

	private static void removeEmptyRevisionDirectory(Path directory) throws IOException {
		try {
			// deleteIfExists removes only an empty directory; when it does, the template folder is
			// forced to persist the removal.
			if (Files.deleteIfExists(directory))
				DurableFiles.forceDirectory(directory.getParent());
		} catch (DirectoryNotEmptyException ignored) {
			// Other revisions remain; keep the directory.
		}
	}

	public Set<Long> revisions(String id) {
		Path directory = revisionsRoot(id);
		if (!Files.isDirectory(directory))
			return Set.of();
		try (Stream<Path> entries = Files.list(directory)) {
			var revisions = new TreeSet<Long>();
			// The stream is adapted to an Iterable so the loop can use continue and a nested try.
			for (Path entry : (Iterable<Path>) entries::iterator) {
				if (!Files.isDirectory(entry))
					continue;
				try {
					revisions.add(Long.parseLong(entry.getFileName().toString()));
				} catch (NumberFormatException ignored) {
					// Skip non-numeric names such as staging directories.
				}
			}
			// Set.copyOf returns an immutable set with unspecified iteration order, so the
			// TreeSet's sorting is not kept.
			return Set.copyOf(revisions);
		} catch (IOException failure) {
			throw new IllegalStateException("Could not enumerate template " + id, failure);
		}
	}

	private Path templateRoot(String id) {
		// Base64 keeps IDs such as "a/b" to one path segment; "ab" encodes to "YWI".
		String encoded = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(id.getBytes(StandardCharsets.UTF_8));
		return root.resolve(encoded);
	}

	private Path revisionsRoot(String id) {
		return templateRoot(id).resolve("revisions");
	}

	public Path revisionPath(String id, long revision) {
		// For id "ab" and revision 5 this is root/YWI/revisions/5.
		return revisionsRoot(id).resolve(Long.toString(revision));
	}

	private static void deleteTree(Path root) throws IOException {
		FileTreeOps.deleteTree(root);
	}
}
