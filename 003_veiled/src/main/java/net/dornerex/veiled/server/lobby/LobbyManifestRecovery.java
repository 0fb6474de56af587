package net.dornerex.veiled.server.lobby;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.persistence.VersionedJsonEnvelope;
import net.dornerex.veiled.infrastructure.persistence.WriteIdentity;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

/**
 * Moves an unreadable raw release manifest into manifest-recovery/<operationId>/manifest. A
 * pending intent is written before the move, so a crash mid-operation can be settled later by
 * reconcile.
 */
public final class LobbyManifestRecovery {
	private static final String INTENT_TYPE = "veiled-lobby-manifest-quarantine";
	private static final String RECEIPT_TYPE = "veiled-lobby-manifest-quarantine-receipt";
	private static final int MAX_INTENT_BYTES = 8 * 1024;

	private final Path directory;
	private final Path pendingPath;
	private final AtomicDocumentStore<QuarantineRequest> pending;
	private final SpatialArtifactPins pins;
	private final String pinOwner;
	private final Checkpoint checkpoint;
	/**
	 * Set before the intent is written and cleared only in establish. While it is set, the pins
	 * stay unreadable or held.
	 */
	private volatile QuarantineRequest unresolved;

	public record Evidence(String basename, long byteLength, String sha256,
		long inventoryGeneration, String diagnosticCode) {
		public Evidence {
			if (basename == null || basename.length() > 512 || !basename.endsWith(".json")
				|| !Path.of(basename).getFileName().toString().equals(basename)
				|| byteLength < 0 || inventoryGeneration < 0 || sha256 == null
				|| !sha256.matches("[a-f0-9]{64}")) {
				throw new IllegalArgumentException("Invalid raw lobby manifest evidence");
			}
			Objects.requireNonNull(diagnosticCode);
		}
	}

	public record QuarantineRequest(UUID operationId, Evidence expected) {
		public QuarantineRequest {
			Objects.requireNonNull(operationId);
			Objects.requireNonNull(expected);
		}
	}

	public record Quarantined(Evidence evidence, Path archive) { }
	@FunctionalInterface interface Checkpoint { void reached(String stage) throws IOException; }
	private record Receipt(QuarantineRequest request, String disposition) { }
	private record FileEvidence(long bytes, String digest) { }

	LobbyManifestRecovery(Path directory, SpatialArtifactPins pins) {
		this(directory, pins, stage -> { });
	}

	LobbyManifestRecovery(Path directory, SpatialArtifactPins pins, Checkpoint checkpoint) {
		this.directory = directory;
		this.pins = pins;
		this.checkpoint = checkpoint;
		this.pendingPath = directory.resolve("." + "manifest-quarantine" + ".pending");
		this.pinOwner = "lobby-manifest-quarantine:" + directory;
		this.pending = new AtomicDocumentStore<>(
			pendingPath,
			MAX_INTENT_BYTES,
			LobbyManifestRecovery::decode);
	}

	Optional<UUID> unresolvedOperation() {
		QuarantineRequest attempt = unresolved;
		return attempt == null ? Optional.empty() : Optional.of(attempt.operationId());
	}

	/**
	 * A stored intent that differs from the one in memory is an error, not a replacement. Pins are
	 * released only when nothing is pending. Any read failure marks the pins unreadable before
	 * rethrowing.
	 */
	boolean refreshPending() throws IOException {
		try {
			Optional<AtomicDocumentStore.Snapshot<QuarantineRequest>> document = pending.read();
			if (document.isPresent()) {
				QuarantineRequest request = document.orElseThrow().value();
				if (unresolved != null && !unresolved.equals(request)) throw new IOException(
					"Lobby manifest quarantine intent changed");
				unresolved = request;
			}
			pins.retain(pinOwner, Set.of(), unresolved == null);
			return unresolved != null;
		} catch (IOException failure) {
			pins.unreadable(pinOwner);
			throw failure;
		}
	}

	/**
	 * Only an incident row with no identity in this snapshot qualifies, and its file must be a
	 * .json directly inside this directory.
	 */
	Evidence inspect(LobbyReleaseInventory.Snapshot snapshot, UUID handle, IoCancellation cancellation) throws IOException {
		var entry = snapshot.entries().stream().filter(row -> handle.equals(row.incidentId())
			&& row.identity() == null).findFirst().orElseThrow(
			() -> new IOException("Unknown or stale lobby manifest incident " + handle));
		Path file = entry.path();
		String name = file.getFileName().toString();
		if (!directory.equals(file.getParent()) || !name.endsWith(".json")) {
			throw new IOException("Incident does not identify a release manifest");
		}
		FileEvidence raw = evidence(file, cancellation);
		String id = name.substring(0, name.length() - ".json".length());
		String code;
		// Checks run in order: the name first, then size. Files over 16 MiB are classified without
		// being read. Only files that pass both are read and decoded.
		if (!LobbyRelease.validId(id)) code = "invalid-name";
		else if (raw.bytes() > 16L * 1024 * 1024) code = "oversized";
		else {
			byte[] bytes = LobbyReleaseStore.readManifestFile(file, cancellation);
			// The second read must reproduce the length and hash from evidence(), or the file
			// changed between the two reads.
			if (bytes.length != raw.bytes() || !PackageHashes.sha256(bytes).equals(raw.digest())) {
				throw new IOException("Raw lobby manifest changed during inspection");
			}
			try {
				// A manifest that decodes now is never quarantined, since the inventory that
				// flagged it is stale.
				LobbyReleaseCodec.decode(id, bytes);
				throw new IOException("Release manifest is valid now. Rebuild the inventory.");
			} catch (LobbyReleaseCodec.RepublishingRequired unsupported) {
				code = "unsupported-format";
			} catch (LobbyReleaseCodec.InvalidManifest invalid) {
				code = "malformed";
			}
		}
		return new Evidence(name, raw.bytes(), raw.digest(),
			snapshot.generation(), code);
	}

	DurableWriteResult<Quarantined> quarantine(QuarantineRequest request, IoCancellation cancellation)
		throws IOException {
		// Only one quarantine may be in flight. A leftover intent must be reconciled first.
		if (refreshPending()) throw new IOException("Reconcile the pending lobby manifest quarantine first");
		Path source = source(request);
		Evidence expected = request.expected();
		requireEvidence(source, expected, cancellation);
		Path archive = archive(request);
		// Each operation id owns its own archive directory, so reusing an id fails here.
		if (!Files.notExists(archive, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Manifest quarantine operation already exists");
		}
		Path parent = archive.getParent();
		// The recovery root and the operation directory must equal their real paths, so neither
		// may be reached through a symlink.
		if (!Files.notExists(parent, LinkOption.NOFOLLOW_LINKS)
			&& !parent.toRealPath().equals(parent)) throw new IOException("Invalid manifest quarantine root");
		DurableFiles.createDirectories(archivedManifest(request).getParent());
		if (!archive.toRealPath().equals(archive)) throw new IOException("Invalid manifest quarantine directory");
		// Memory state and pins change before the intent is written. Any failure from here on
		// still goes through reconcile.
		unresolved = request;
		pins.unreadable(pinOwner);
		IOException failure = null;
		try {
			// The intent is made durable before the move. The evidence is checked again
			// afterwards, so the moved file is the one that was reviewed.
			pending.retainBackup(pendingPath, encode(INTENT_TYPE, request));
			cancellation.check();
			requireEvidence(source, expected, cancellation);
			checkpoint.reached("before-manifest-quarantine");
			// The atomic move leaves the manifest at exactly one of the two paths, and reconcile
			// relies on that.
			Files.move(source, archivedManifest(request), StandardCopyOption.ATOMIC_MOVE);
			checkpoint.reached("after-manifest-quarantine");
		} catch (IOException error) {
			failure = error;
		}
		// Failures are not rethrown. Reconcile decides the outcome from what is on disk.
		return reconcile(request.operationId(), failure, cancellation);
	}

	/**
	 * The outcome follows the files, not mutationFailure. A matching source with no archive means
	 * NotCommitted. No source with a matching archive means Committed. Anything else is
	 * Unresolved, and the intent is kept for a later retry.
	 */
	DurableWriteResult<Quarantined> reconcile(UUID operation, IOException mutationFailure, IoCancellation cancellation)
		throws IOException {
		refreshPending();
		QuarantineRequest request = unresolved;
		if (request == null || !request.operationId().equals(operation)) {
			throw new IOException("Unknown manifest quarantine operation");
		}
		Path source = source(request);
		Path target = archivedManifest(request);
		Evidence expected = request.expected();
		WriteIdentity identity = new WriteIdentity(
			"lobby-manifest-quarantine", operation, expected.sha256(), Optional.of(expected.sha256()));
		try {
			if (!target.getParent().equals(target.getParent().toRealPath())) {
				throw new IOException("Invalid manifest recovery directory");
			}
			Optional<FileEvidence> original = optionalEvidence(source, cancellation);
			Optional<FileEvidence> archived = optionalEvidence(target, cancellation);
			// Exactly one of the two paths must hold the reviewed manifest.
			if (matches(original, expected) && archived.isEmpty()) {
				establish(request, source, target, "not-committed");
				return new DurableWriteResult.NotCommitted<>(Optional.empty(), mutationFailure == null
					? new IOException("Manifest remains at its original path") : mutationFailure, List.of());
			}
			if (original.isEmpty() && matches(archived, expected)) {
				establish(request, target, source, "committed");
				return new DurableWriteResult.Committed<>(new Quarantined(expected, target), List.of());
			}
			throw new IOException("Uncertain raw manifest quarantine paths for " + expected.basename());
		} catch (IOException error) {
			// The original mutation failure stays attached to whatever failed during
			// reconciliation.
			if (mutationFailure != null && mutationFailure != error) error.addSuppressed(mutationFailure);
			return new DurableWriteResult.Unresolved<>(identity, error, List.of());
		}
	}

	/**
	 * The order is: settle the move, write the receipt, delete the intent, sync the directory,
	 * release the pins. A crash before the intent is deleted leaves it for the next
	 * refreshPending.
	 */
	private void establish(QuarantineRequest request, Path present, Path absent, String disposition)
		throws IOException {
		DurableFiles.forceFileMove(present, absent);
		pending.retainBackup(
			archive(request).resolve("receipt.json"),
			encode(RECEIPT_TYPE, new Receipt(request, disposition)));
		Files.deleteIfExists(pendingPath);
		DurableFiles.forceDirectory(directory);
		unresolved = null;
		pins.retain(pinOwner, Set.of(), true);
	}

	private Path source(QuarantineRequest request) {
		return directory.resolve(request.expected().basename());
	}

	private Path archive(QuarantineRequest request) {
		return directory.resolve("manifest-recovery").resolve(request.operationId().toString());
	}

	private Path archivedManifest(QuarantineRequest request) {
		return archive(request).resolve("manifest").resolve(request.expected().basename());
	}

	private static boolean matches(Optional<FileEvidence> raw, Evidence expected) {
		return raw.filter(file -> file.bytes() == expected.byteLength()
			&& file.digest().equals(expected.sha256())).isPresent();
	}

	private static void requireEvidence(Path path, Evidence expected, IoCancellation cancellation)
		throws IOException {
		if (!matches(Optional.of(evidence(path, cancellation)), expected)) {
			throw new IOException("Reviewed raw manifest changed: " + path);
		}
	}

	private static Optional<FileEvidence> optionalEvidence(Path path, IoCancellation cancellation)
		throws IOException {
		try { return Optional.of(evidence(path, cancellation)); }
		catch (NoSuchFileException absent) { return Optional.empty(); }
	}

	/**
	 * Rejects non-regular files and symlinked paths. Hashing honours cancellation and a two-minute
	 * budget. The size, file key and modification time must match before and after the read, or
	 * the file changed while it was being read.
	 */
	private static FileEvidence evidence(Path path, IoCancellation cancellation) throws IOException {
		var before = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		if (!before.isRegularFile() || !path.equals(path.toRealPath())) {
			throw new IOException("Raw manifest is not a regular file: " + path);
		}
		long deadline = System.nanoTime() + Duration.ofMinutes(2).toNanos();
		PackageHashes.Content raw;
		try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
			raw = PackageHashes.inspect(input, () -> {
				cancellation.check();
				if (System.nanoTime() - deadline >= 0L) {
					throw new IOException("Raw manifest inspection exceeded its time budget");
				}
			});
		}
		long bytes = raw.byteLength();
		var after = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		if (before.size() != bytes || after.size() != bytes
			|| !Objects.equals(before.fileKey(), after.fileKey())
			|| !before.lastModifiedTime().equals(after.lastModifiedTime())) {
			throw new IOException("Raw manifest changed during inspection: " + path);
		}
		return new FileEvidence(bytes, raw.sha256());
	}

	/**
	 * The intent must carry documentType, so an unversioned document is refused before
	 * unwrapOrLegacy ever sees it.
	 */
	private static QuarantineRequest decode(byte[] bytes) throws IOException {
		JsonObject document = StrictJson.parse(bytes);
		if (!document.has("documentType")) {
			throw new IOException("Manifest quarantine requires a versioned intent");
		}
		return StrictJson.decode(VersionedJsonEnvelope.unwrapOrLegacy(
			document,
			INTENT_TYPE,
			Set.of("operationId", "expected")), QuarantineRequest.class);
	}

	private static byte[] encode(String type, Record value) {
		JsonObject payload = StrictJson.GSON.toJsonTree(value).getAsJsonObject();
		return StrictJson.GSON.toJson(VersionedJsonEnvelope.wrap(type, payload))
			.getBytes(StandardCharsets.UTF_8);
	}
}
