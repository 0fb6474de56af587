/*
 * Keeps retained copies of lobby releases under a bundles directory keyed by manifest digest, and
 * rebuilds a rejected copy from a source tree through a journaled operation directory. Two static
 * tables under one lock coordinate every store in the process: a reader count per bundle and a set
 * of bundles under maintenance. New leases are refused during maintenance, and maintenance is
 * refused while readers exist. A copy moves through the intent phases COPYING, VERIFIED,
 * REPLACE_INTENT, PUBLISHED and COMPLETE, each written before the step it guards, so recover can
 * either discard an unfinished copy or finish publishing it after a crash.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.server.lobby.LobbyReleaseCodec;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;

final class RetainedLobbyBundleStore {
	/**
	 * Guards READERS, MAINTENANCE and each lease's closed flag. It is static, so the tables are
	 * shared by all stores; the save root inside each key keeps different saves apart.
	 */
	private static final Object LEASES = new Object();
	/**
	 * Count of open leases per bundle. An entry is removed when its count drops to zero, so
	 * containsKey means at least one lease is open.
	 */
	private static final HashMap<BundleKey, Integer> READERS = new HashMap<>();
	private static final Set<BundleKey> MAINTENANCE = new HashSet<>();

	private final Path root;
	private final Path bundles;
	private final Path operations;
	private final Path source;
	private final SpatialArtifactPins pins;
	private final PrimaryLobbyInstaller.Checkpoint checkpoint;

	RetainedLobbyBundleStore(
			final Path root,
			final Path source,
			final SpatialArtifactPins pins,
			final PrimaryLobbyInstaller.Checkpoint checkpoint
	) {
		this.root = root;
		this.source = source;
		this.pins = pins;
		this.checkpoint = checkpoint;
		this.bundles = root.resolve("bundles");
		this.operations = root.resolve("bundle-operations");
	}

	/**
	 * The directory must be root/bundles/<digest>: its grandparent is the save root, which gives
	 * the same key that reserve builds from root. Fails with BundleBusyException while the bundle
	 * is under maintenance.
	 */
	static VerifiedLobbyBundle.BundleLease readLease(
			final Path directory,
			final UUID owner,
			final LobbyReleaseIdentity identity,
			final SpatialArtifactPins pins
	) throws IOException {
		final var key = new BundleKey(directory.getParent().getParent(), owner, identity.releaseManifestSha256());
		synchronized (LEASES) {
			if (MAINTENANCE.contains(key)) throw busy(key);
			return addReader(key, identity, pins);
		}
	}

	/**
	 * Callers must hold LEASES. The template artifact revision is pinned before the reader is
	 * counted, so a failing pin leaves the count untouched; closing the lease undoes both.
	 */
	private static VerifiedLobbyBundle.BundleLease addReader(
			final BundleKey key,
			final LobbyReleaseIdentity identity,
			final SpatialArtifactPins pins
	) {
		final var artifact = pins.pin(identity.templateId(), identity.artifactRevision());
		READERS.merge(key, 1, Integer::sum);
		return new VerifiedLobbyBundle.BundleLease() {
			private boolean closed;

			@Override
			public VerifiedLobbyBundle.BundleKey key() {
				return new VerifiedLobbyBundle.BundleKey(key.owner(), key.digest());
			}

			@Override
			public void close() {
				synchronized (LEASES) {
					// A second close returns here, so one lease never decrements the reader count
					// twice.
					if (closed) return;
					closed = true;
					// A count of 1 maps to null, which removes the entry instead of leaving a zero
					// that would still block maintenance.
					READERS.compute(key, (ignored, count) ->
							count == 1 ? null : count - 1);
					artifact.close();
				}
			}
		};
	}

	/**
	 * Throws BundleBusyException if the bundle has readers or is already reserved. The caller must
	 * release the reservation with releaseMaintenance.
	 */
	private BundleKey reserve(
			final UUID owner,
			final LobbyReleaseIdentity identity
	) throws IOException {
		final var key = new BundleKey(root, owner, identity.releaseManifestSha256());
		synchronized (LEASES) {
			if (READERS.containsKey(key) || !MAINTENANCE.add(key))
				throw busy(key);
		}
		return key;
	}

	/**
	 * Returns false instead of throwing when the bundle is busy. Otherwise it runs operation with
	 * the reservation held and releases it afterwards, even when operation throws.
	 */
	boolean tryMaintenance(
			final UUID owner,
			final String digest,
			final MaintenanceOperation operation
	) throws IOException {
		final var key = new BundleKey(root, owner, digest);
		synchronized (LEASES) {
			if (READERS.containsKey(key) || !MAINTENANCE.add(key)) return false;
		}
		try {
			operation.run();
			return true;
		} finally {
			releaseMaintenance(key);
		}
	}

	private static IOException busy(final BundleKey key) {
		return new BundleBusyException(key.digest());
	}

	/**
	 * If opening or verification throws, the finally block closes the lease; on success the lease
	 * belongs to the returned Acquired.
	 */
	Acquired open(
			final UUID owner,
			final LobbyReleaseIdentity identity,
			final IoCancellation cancellation
	) throws IOException {
		final var target = path(identity);
		final var lease = readLease(target, owner, identity, pins);
		var acquired = false;
		try {
			final var bundle = VerifiedLobbyBundle.open(
					target,
					owner,
					identity,
					pins,
					cancellation
			);
			acquired = true;
			return new Acquired(bundle, lease);
		} finally {
			if (!acquired) lease.close();
		}
	}

	/**
	 * Copies from the source tree only when open throws CandidateContentRejected. Any other
	 * failure from open propagates without a copy.
	 */
	Acquired obtain(
			final UUID owner,
			final LobbyReleaseCodec.Document document,
			final IoCancellation cancellation
	) throws IOException {
		final var identity = document.identity();
		final var target = path(identity);
		try {
			return open(owner, identity, cancellation);
		} catch (final CandidateContentRejected invalid) {
			checkpoint.reached("retained-bundle-needs-copy");
		}
		// The reservation is held through the whole copy and publish, so no lease can be taken on
		// a half-built bundle.
		final var key = reserve(owner, identity);
		try {
			final var id = UUID.randomUUID();
			final var operation = operations.resolve(id.toString());
			final var candidate = operation.resolve("candidate");
			// The current target's tree digest is recorded as the prior state. Publish and discard
			// later refuse to go on if the target no longer matches it.
			final var intent = new BundleRepairIntent(
					owner,
					id,
					identity,
					PrimaryLobbyFiles.treeDigest(target, cancellation),
					BundleRepairIntent.Phase.COPYING
			);
			final var plan = plan(intent, document);
			PrimaryLobbyFiles.mkdir(bundles);
			// Space is checked before the operation directory exists, so a lack of space leaves no
			// journal entry to recover.
			plan.requireSpace(bundles);
			PrimaryLobbyFiles.mkdir(operation);
			// The COPYING intent is written before the copy plan and the candidate exist, so
			// recover finds every partial copy through it.
			write(operation, intent);
			checkpoint.reached("bundle-copy-intent");
			LobbyCopyPlanStore.write(operation.resolve("copy-plan.json"), plan, cancellation);
			final var manifest = document.bytes();
			final var sourceManifest = operation.resolve("source-release.json");
			// CREATE_NEW makes a second write into the same operation directory fail instead of
			// overwriting. The copy is then forced together with its directory so recovery can
			// read it again.
			Files.write(sourceManifest, manifest,
					StandardOpenOption.CREATE_NEW,
					StandardOpenOption.WRITE);
			DurableFiles.forceFile(sourceManifest);
			DurableFiles.forceDirectory(operation);
			PrimaryLobbyFiles.mkdir(candidate);
			// Directories are created in the plan's sorted order, which puts each parent before
			// its children.
			for (final var directory : plan.directories()) {
				cancellation.check();
				PrimaryLobbyFiles.mkdir(candidate.resolve(directory));
			}
			for (final var file : plan.files()) {
				LobbyCopyPlan.copyFile(sourcePath(sourceManifest, file.path()),
						candidate.resolve(file.path()),
						cancellation);
				checkpoint.reached("bundle-copy-file");
			}
			// The candidate is verified and forced to disk before VERIFIED is recorded, so
			// recovery can treat a VERIFIED candidate as ready to publish.
			VerifiedLobbyBundle.open(candidate, owner, identity, pins, cancellation)
					.verifyForInstallation(cancellation);
			DurableFiles.forceTree(candidate, cancellation);
			write(operation, intent.phase(BundleRepairIntent.Phase.VERIFIED));
			checkpoint.reached("bundle-verified");
			final var bundle = publish(
					operation,
					intent.phase(BundleRepairIntent.Phase.VERIFIED),
					false,
					cancellation
			);
			// The reader is added under the lock while the maintenance reservation is still held,
			// so no other maintenance can start between publishing and the lease.
			synchronized (LEASES) {
				return new Acquired(bundle, addReader(key, identity, pins));
			}
		} finally {
			releaseMaintenance(key);
		}
	}

	/**
	 * Each intent must belong to owner and sit in the directory named by its operation id;
	 * otherwise recovery stops with a conflict. Copy plan slots are reconciled first. COMPLETE
	 * operations need nothing more, COPYING ones are discarded, and later phases are published
	 * with revalidation.
	 */
	void recover(
			final UUID owner,
			final IoCancellation cancellation
	) throws IOException {
		LobbyDeploymentOperations.recover(
				operations,
				BundleRepairIntent.class,
				cancellation,
				(operation, intent) -> {
					if (!owner.equals(intent.saveOwnerId()) ||
							!operation.getFileName().toString()
									.equals(intent.operationId().toString()))
						throw conflict(operation);
					final var copyPlan = operation.resolve("copy-plan.json");
					PrimaryLobbyJournalStore.reconcileSlot(copyPlan,
							LobbyCopyPlanStore.Descriptor.class,
							Files.notExists(operation.resolve("candidate"), LinkOption.NOFOLLOW_LINKS));
					LobbyCopyPlanStore.reconcilePageSlots(copyPlan);
					if (intent.phase() == BundleRepairIntent.Phase.COMPLETE) return;
					final var key = reserve(owner, intent.identity());
					try {
						if (intent.phase() == BundleRepairIntent.Phase.COPYING) {
							discardInterruptedCopy(operation, intent, cancellation);
						} else {
							publish(operation, intent, true, cancellation);
						}
					} finally {
						releaseMaintenance(key);
					}
				});
	}

	private static void releaseMaintenance(final BundleKey key) {
		synchronized (LEASES) {
			MAINTENANCE.remove(key);
		}
	}

	/**
	 * The target must still match the recorded prior digest, and no prior directory may exist. A
	 * leftover candidate is deleted only after the saved plan equals one rebuilt from the saved
	 * manifest and requirePartial accepts the candidate against the source files. The intent then
	 * becomes COMPLETE.
	 */
	private void discardInterruptedCopy(
			final Path operation,
			final BundleRepairIntent intent,
			final IoCancellation cancellation
	) throws IOException {
		final var candidate = operation.resolve("candidate");
		final var prior = operation.resolve("prior");
		if (!Objects.equals(
				intent.priorTreeDigest(),
				PrimaryLobbyFiles.treeDigest(path(intent.identity()), cancellation)
		) || PrimaryLobbyFiles.treeDigest(prior, cancellation) != null)
			throw conflict(operation);
		PrimaryLobbyFiles.checkDirectories(candidate);
		if (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
			final var sourceManifest = operation.resolve("source-release.json");
			final var plan = LobbyCopyPlanStore.read(
					operation.resolve("copy-plan.json"),
					cancellation
			);
			final var manifest = LobbyReleaseStore.readManifestFile(
					sourceManifest,
					cancellation
			);
			final var document = LobbyReleaseCodec.decode(
					intent.identity().releaseId(),
					manifest
			);
			if (!document.identity().equals(intent.identity()) ||
					!plan.equals(plan(intent, document)))
				throw conflict(operation);
			plan.requirePartial(candidate,
					file -> sourcePath(sourceManifest, file),
					cancellation,
					file -> file.sha256().equals(LobbyCopyPlan.digest(
							sourcePath(sourceManifest, file.path()),
							cancellation
					)));
			deleteVerifiedTree(candidate, cancellation);
		}
		write(operation, intent.phase(BundleRepairIntent.Phase.COMPLETE));
	}

	/**
	 * From VERIFIED, it checks that the target still holds the prior content and records
	 * REPLACE_INTENT. With the candidate present, the old target is moved to prior and the
	 * candidate is moved into place. If the candidate is already gone, the move is taken as done
	 * and only target and prior are checked. The bundle is then opened, the directories forced,
	 * and PUBLISHED and COMPLETE written.
	 */
	private VerifiedLobbyBundle publish(
			final Path operation,
			BundleRepairIntent intent,
			final boolean revalidate,
			final IoCancellation cancellation
	) throws IOException {
		final var target = path(intent.identity());
		final var candidate = operation.resolve("candidate");
		final var prior = operation.resolve("prior");
		var finalDigest = PrimaryLobbyFiles.treeDigest(target, cancellation);
		var priorDigest = PrimaryLobbyFiles.treeDigest(prior, cancellation);
		PrimaryLobbyFiles.checkDirectories(candidate);
		final var candidatePresent = Files.exists(candidate, LinkOption.NOFOLLOW_LINKS);
		if (intent.phase() == BundleRepairIntent.Phase.VERIFIED) {
			if (!Objects.equals(finalDigest, intent.priorTreeDigest()) || priorDigest != null || !candidatePresent)
				throw conflict(operation);
			intent = intent.phase(BundleRepairIntent.Phase.REPLACE_INTENT);
			write(operation, intent);
			checkpoint.reached("bundle-replace-intent");
		}
		if (intent.phase() == BundleRepairIntent.Phase.REPLACE_INTENT && candidatePresent) {
			if (revalidate) {
				VerifiedLobbyBundle.open(candidate, intent.saveOwnerId(), intent.identity(), pins, cancellation)
						.verifyForInstallation(cancellation);
			}
			// Moves the old target aside only if it still holds the recorded content and has not
			// been moved yet. After a crash between the two moves, finalDigest is null and this is
			// skipped. When there was no prior bundle, priorTreeDigest is null and nothing moves.
			if (intent.priorTreeDigest() != null && intent.priorTreeDigest().equals(finalDigest) && priorDigest == null) {
				PrimaryLobbyFiles.move(target, prior);
				checkpoint.reached("bundle-prior-moved");
				priorDigest = PrimaryLobbyFiles.treeDigest(prior, cancellation);
				finalDigest = null;
			}
			// Before the candidate moves, the target must be empty and prior must hold exactly the
			// recorded old content, or be absent when that was null.
			if (finalDigest != null || !Objects.equals(intent.priorTreeDigest(), priorDigest))
				throw conflict(operation);
			PrimaryLobbyFiles.move(candidate, target);
			checkpoint.reached("bundle-candidate-moved");
		} else if (candidatePresent || finalDigest == null ||
				!Objects.equals(intent.priorTreeDigest(), priorDigest)) {
			// The candidate is gone, so its move must already have happened: the target must exist
			// and prior must match the record.
			throw conflict(operation);
		}
		final var bundle = VerifiedLobbyBundle.open(
				target,
				intent.saveOwnerId(),
				intent.identity(),
				pins,
				cancellation
		);
		// Both directories are forced after the moves, so the renames are durable before PUBLISHED
		// is recorded.
		DurableFiles.forceDirectory(operation);
		DurableFiles.forceDirectory(bundles);
		write(operation, intent.phase(BundleRepairIntent.Phase.PUBLISHED));
		checkpoint.reached("bundle-published");
		write(operation, intent.phase(BundleRepairIntent.Phase.COMPLETE));
		checkpoint.reached("bundle-complete");
		return bundle;
	}

	/**
	 * Lists release.json with the manifest's size and digest, then each artifact under worlds/.
	 * Every ancestor directory is collected; for worlds/a/b.dat that is worlds/a and worlds.
	 * Sorting puts worlds before worlds/a, because a prefix sorts first.
	 */
	private LobbyCopyPlan plan(
			final BundleRepairIntent intent,
			final LobbyReleaseCodec.Document document
	) {
		final var directories = new HashSet<String>();
		final var files = new ArrayList<LobbyCopyPlan.File>();
		files.add(new LobbyCopyPlan.File("release.json", document.bytes().length,
				intent.identity().releaseManifestSha256()));
		for (final var artifact : document.release().artifacts()) {
			var path = "worlds/" + artifact.path();
			files.add(new LobbyCopyPlan.File(path, artifact.length(), artifact.sha256()));
			while (path.contains("/")) {
				path = path.substring(0, path.lastIndexOf('/'));
				directories.add(path);
			}
		}
		return new LobbyCopyPlan(
				intent.saveOwnerId(),
				intent.operationId(),
				intent.identity(),
				directories.stream().sorted().toList(),
				files
		);
	}

	/**
	 * release.json maps to the manifest copy in the operation directory, and worlds/a/b.dat maps
	 * to a/b.dat under source.
	 */
	private Path sourcePath(
			final Path sourceManifest,
			final String name
	) {
		return name.equals("release.json") ? sourceManifest
				: source.resolve(name.substring("worlds/".length()));
	}

	private Path path(final LobbyReleaseIdentity identity) {
		return bundles.resolve(identity.releaseManifestSha256());
	}

	private void write(
			final Path operation,
			final BundleRepairIntent intent
	) throws IOException {
		PrimaryLobbyJournalStore.write(
				operation.resolve("intent.json"),
				BundleRepairIntent.class,
				intent,
				checkpoint
		);
	}

	private static IOException conflict(final Path operation) {
		return new PrimaryLobbyInstaller.IdentityException(
				"Retained lobby bundle recovery is required: " + operation
		);
	}

	/**
	 * Reverse lexicographic order visits each child before its parent, so every directory is empty
	 * when deleted. The parent is forced after each delete, ending with root's own parent.
	 */
	static void deleteVerifiedTree(
			final Path root,
			final IoCancellation cancellation
	) throws IOException {
		try (final var walk = Files.walk(root)) {
			for (final var path : walk.sorted(Comparator.reverseOrder()).toList()) {
				cancellation.check();
				Files.delete(path);
				DurableFiles.forceDirectory(path.getParent());
			}
		}
	}

	/**
	 * Closing releases only the read lease; the bundle itself is not closed here.
	 */
	record Acquired(
			VerifiedLobbyBundle bundle,
			VerifiedLobbyBundle.BundleLease lease
	) implements AutoCloseable {
		@Override
		public void close() {
			lease.close();
		}
	}

	/**
	 * The save root is part of the key, so the same owner and digest in different saves do not
	 * block each other.
	 */
	private record BundleKey(
			Path save,
			UUID owner,
			String digest
	) {
	}

	static final class BundleBusyException extends IOException {
		BundleBusyException(final String digest) {
			super("Retained lobby bundle is in use: " + digest);
		}
	}

	@FunctionalInterface
	interface MaintenanceOperation {
		void run() throws IOException;
	}
}
