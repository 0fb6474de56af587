/*
 * Runs lobby restart-selection changes from the server thread, allowing one operation at a time; a
 * write with an unknown outcome blocks further changes until reconcile names it. change validates
 * on the server thread, then verifies the release and loads the prior selection through the map
 * storage executor. It returns to the server thread to recheck the host and compute the desired
 * state, writes on storage, and finally updates confirmed, revision and unresolved in complete on
 * the server thread. statusChanged runs when an operation starts or finishes and when observe
 * applies its read.
 */
package net.dornerex.veiled.server.lobby.selection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.config.model.LobbyStability;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.server.lobby.LobbyReleaseCodec;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PrimaryLobbyCompatibility;
import net.dornerex.veiled.server.lobby.PublicLobbyConfig;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyOwnership;
import net.dornerex.veiled.server.lobby.content.LobbyHostSnapshot;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.MinecraftServer;

/** Coordinates lobby restart selection changes on the server thread. */
public final class LobbySelectionCoordinator {
	private final MinecraftServer server;
	private final LobbySelectionStore store;
	private final LobbyReleaseStore releases;
	private final MapStorageCoordinator storage;
	private final Runnable requireWaiting;
	private final Runnable statusChanged;
	/**
	 * The last selection known to this coordinator; it may be the startup value rather than the
	 * stored one until selectionLoaded is set.
	 */
	private PublicLobbyConfig confirmed;
	/**
	 * When false, change ignores confirmed and has storage load or import the prior selection.
	 * observe does not set this flag.
	 */
	private boolean selectionLoaded;
	/**
	 * Set once confirmed reflects a stored read, either through observe or after change loads the
	 * prior.
	 */
	private boolean selectionObserved;
	private final Path primary;
	private final boolean enrolledAtStartup;
	/**
	 * A write whose outcome is unknown. While set, change refuses to run and reconcile must be
	 * given its operation ID.
	 */
	private UnresolvedWrite unresolved;
	/**
	 * The operation in flight; non-null from admit until finish.
	 */
	private OperationView active;
	/**
	 * Bumped whenever confirmed is replaced with a different or newly committed selection.
	 */
	private long revision;

	/** Externally visible mutation class. */
	public enum ChangeKind {
		SELECT, DISABLE, CLEAR_TARGET, UPDATE_STABILITY
	}

	/** Public operation identity without filesystem paths or cryptographic evidence. */
	public record OperationView(
			UUID operationId, ChangeKind kind, Optional<String> requestedRelease) {
		public OperationView {
			Objects.requireNonNull(operationId);
			Objects.requireNonNull(kind);
			Objects.requireNonNull(requestedRelease);
			// Parses as (kind == SELECT) != isPresent, so SELECT must carry a release and every
			// other kind must not.
			if (kind == ChangeKind.SELECT != requestedRelease.isPresent())
				throw new IllegalArgumentException("Invalid lobby selection operation");
		}

		/**
		 * Each call mints a fresh random operation ID.
		 */
		static OperationView of(LobbySelectionChange change) {
			final UUID operationId = UUID.randomUUID();
			return switch (change) {
				case LobbySelectionChange.Select select -> new OperationView(
						operationId, ChangeKind.SELECT, Optional.of(select.releaseId()));
				case LobbySelectionChange.Disable ignored -> new OperationView(
						operationId, ChangeKind.DISABLE, Optional.empty());
				case LobbySelectionChange.ClearTarget ignored -> new OperationView(
						operationId, ChangeKind.CLEAR_TARGET, Optional.empty());
				case LobbySelectionChange.UpdateStability ignored -> new OperationView(
						operationId, ChangeKind.UPDATE_STABILITY, Optional.empty());
			};
		}
	}

	/** Effective restart deployment displayed by the manager. */
	public record SelectionView(boolean enabled, Optional<String> release, long stabilityMillis) {
		public SelectionView {
			Objects.requireNonNull(release);
			LobbyStability.require(stabilityMillis);
			if (enabled && release.isEmpty())
				throw new IllegalArgumentException("Enabled deployment needs a target");
		}
	}

	/** Confirmed selection with any in-flight or unresolved operation. */
	public record Status(
			SelectionView confirmed, Optional<OperationView> pending,
			Optional<UUID> unresolvedOperation, boolean busy) {
		public Status {
			Objects.requireNonNull(confirmed);
			Objects.requireNonNull(pending);
			Objects.requireNonNull(unresolvedOperation);
			// pending must be present exactly when busy or unresolved. For example, with busy
			// false and an unresolved ID, pending must be the unresolved operation with that same
			// ID.
			if (pending.isPresent() != (busy || unresolvedOperation.isPresent())
					|| unresolvedOperation.filter(
					id -> !id.equals(pending.orElseThrow().operationId())).isPresent())
				throw new IllegalArgumentException("Invalid lobby selection status");
		}
	}

	private record UnresolvedWrite(
			OperationView operation,
			AtomicDocumentStore.Attempt<LobbySelectionDocument> attempt) { }

	public LobbySelectionCoordinator(
			MinecraftServer server, LobbySelectionStore store, LobbyReleaseStore releases,
			MapStorageCoordinator storage, Runnable requireWaiting,
			PublicLobbyConfig initial, boolean selectionLoaded,
			Path primary, boolean enrolledAtStartup, Runnable statusChanged) {
		this.server = server;
		this.store = store;
		this.releases = releases;
		this.storage = storage;
		this.requireWaiting = requireWaiting;
		this.confirmed = initial;
		this.selectionLoaded = selectionLoaded;
		// Observation starts as true only when the startup selection was loaded from the store.
		this.selectionObserved = selectionLoaded;
		this.primary = primary;
		this.enrolledAtStartup = enrolledAtStartup;
		this.statusChanged = statusChanged;
	}

	public long revision() {
		return revision;
	}

	public boolean observed() {
		return selectionObserved;
	}

	/** Reads the stored selection once, unless it has already been observed. */
	public CompletableFuture<Void> observe() {
		requireOwner();
		if (selectionObserved)
			return CompletableFuture.completedFuture(null);
		if (active != null)
			throw new IllegalStateException("Lobby restart selection is busy");
		// The read runs on storage and the result is applied on the server thread. The guard drops
		// it if a change started or already set the selection in the meantime. copy() keeps a
		// caller completing the returned future from affecting the internal chain.
		return submit(store::readConfig).thenAcceptAsync(config -> {
			if (!selectionObserved && active == null) {
				confirmed = config;
				selectionObserved = true;
				revision++;
				statusChanged.run();
			}
		}, server).copy();
	}

	/** Returns the latest confirmed selection and in-flight operation, if any. */
	public Status status() {
		final var state = LobbySelectionState.from(confirmed);
		final var view = new SelectionView(
				state.enabled(),
				state.target().map(LobbySelectionDocument.Target::releaseId),
				state.stabilityMillis());
		// The active operation wins. When idle, the unresolved operation is still reported as
		// pending; during reconcile both share the same operation.
		final OperationView pending = active != null ? active
				: unresolved == null ? null : unresolved.operation();
		return new Status(
				view,
				Optional.ofNullable(pending),
				Optional.ofNullable(unresolved).map(
						write -> write.operation().operationId()),
				active != null);
	}

	/**
	 * Verifies the requested release and atomically commits the complete desired state.
	 *
	 * <p>A selected release is checked against the captured host contract, which is rechecked on
	 * the server thread before the durable commit.
	 */
	public CompletableFuture<DurableWriteResult<
			AtomicDocumentStore.Snapshot<LobbySelectionDocument>>>
	change(LobbySelectionChange change) {
		requireOwner();
		if (active != null)
			throw new IllegalStateException("Lobby restart selection is busy");
		if (unresolved != null)
			throw new IllegalStateException("Reconcile the unresolved lobby restart selection first");
		requireWaiting.run();
		// Checked here against the startup enrollment, then rechecked against current enrollment
		// on storage before reading and before writing.
		requireEnrollmentAllows(change, enrolledAtStartup);
		final var select = change instanceof LobbySelectionChange.Select value ? value : null;
		// The host snapshot is only needed for a selection; requireCurrent below confirms the host
		// has not changed since capture.
		final var host = select == null ? null : LobbyHostSnapshot.capture(server);
		final var operation = OperationView.of(change);
		// confirmed is trusted as the prior only when it came from the store; otherwise the
		// storage step loads or imports it.
		final PublicLobbyConfig knownPrior = selectionLoaded ? confirmed : null;
		return admit(operation, () -> {
			requireCurrentEnrollmentAllows(change);
			LobbyReleaseCodec.Document document = null;
			if (select != null) {
				document = releases.readDocument(select.releaseId());
				// Fails when the manifest on disk no longer has the digest the client saw.
				if (select.expectedDigest().isPresent() && !select.expectedDigest().orElseThrow()
						.equals(document.identity().releaseManifestSha256())) {
					throw new IOException("Release changed before restart selection: " + select.releaseId());
				}
				releases.verify(document.release());
				PrimaryLobbyCompatibility.require(
						host.contract(), host.content(), document.release(), releases.runtimeStem(document.release()));
			}
			final var prior = knownPrior != null ? knownPrior : store.loadOrImport(releases);
			return new Assessment(Optional.ofNullable(document), prior);
		}).thenComposeAsync(accepted -> {
			requireWaiting.run();
			if (host != null)
				host.requireCurrent(server);
			// A reload equal to confirmed does not bump revision, so listeners see no spurious
			// change.
			if (!confirmed.equals(accepted.prior()))
				revision++;
			confirmed = accepted.prior();
			selectionLoaded = true;
			selectionObserved = true;
			// The desired state is derived from the freshly confirmed prior, so the change applies
			// to what is on disk.
			final var desired = LobbySelectionState.from(confirmed)
					.apply(change, accepted.document().map(LobbyReleaseCodec.Document::identity));
			try {
				// prepare runs on the server thread against confirmed. Its IOException becomes a
				// failed future, which still reaches complete and clears active.
				final var attempt = store.prepare(operation.operationId(), desired, confirmed);
				return submit(() -> {
					// A selected release is written while its verified document is held current.
					requireCurrentEnrollmentAllows(change);
					if (accepted.document().isPresent()) {
						// The write happens while the verified release document is held current.
						return releases.withCurrentDocument(
								accepted.document().orElseThrow(),
								() -> new Outcome(attempt, store.write(attempt)));
					}
					return new Outcome(attempt, store.write(attempt));
				});
			} catch (IOException exception) {
				return CompletableFuture.failedFuture(exception);
			}
		}, server)
				.whenCompleteAsync(this::complete, server)
				.thenApply(Outcome::result).copy();
	}

	/** Rechecks the current enrollment for changes that disable the lobby. */
	private void requireCurrentEnrollmentAllows(LobbySelectionChange change) throws IOException {
		// Only Disable and ClearTarget are rechecked, using the enrollment state read from the
		// primary path now.
		if (disables(change))
			requireEnrollmentAllows(change,
					PrimaryLobbyOwnership.enrollment(primary) == PrimaryLobbyOwnership.Enrollment.ENROLLED);
	}

	private static boolean disables(LobbySelectionChange change) {
		return change instanceof LobbySelectionChange.Disable
				|| change instanceof LobbySelectionChange.ClearTarget;
	}

	/** Enrolled servers may not disable deployment or clear the target. */
	static void requireEnrollmentAllows(
			LobbySelectionChange change, boolean enrolled) {
		// Select and UpdateStability are always allowed; a disabling change fails only when
		// enrolled.
		if (enrolled && disables(change)) {
			throw VeiledOperationException.translated("error.veiled.lobby.offline_decommission_required");
		}
	}

	/** Retries or acknowledges the selection named by a prior unresolved status. */
	public CompletableFuture<DurableWriteResult<
			AtomicDocumentStore.Snapshot<LobbySelectionDocument>>>
	reconcile(UUID operationId) {
		requireOwner();
		// The ID must match the retained unresolved write, so a stale status cannot reconcile a
		// different operation.
		final var retained = unresolved;
		if (retained == null || !retained.operation().operationId().equals(operationId))
			throw new IllegalArgumentException("Unknown restart selection operation");
		if (active != null)
			throw new IllegalStateException("Lobby restart selection is busy");
		requireWaiting.run();
		// The retained operation becomes active again, so status keeps reporting the same
		// operation ID.
		return admit(retained.operation(), () ->
				new Outcome(retained.attempt(), store.reconcile(retained.attempt())))
				.whenCompleteAsync(this::complete, server)
				.thenApply(Outcome::result).copy();
	}

	/**
	 * active is set before statusChanged so listeners see the operation as busy. If notification
	 * or submission throws synchronously, finish clears active before the exception is rethrown.
	 */
	private <T> CompletableFuture<T> admit(OperationView operation, Callable<T> action) {
		active = operation;
		try {
			statusChanged.run();
			return submit(action);
		} catch (RuntimeException | Error exception) {
			finish();
			throw exception;
		}
	}

	private <T> CompletableFuture<T> submit(Callable<T> action) {
		// Each task holds a storage reservation, released when the task's future completes or at
		// once if submission itself throws.
		final var reservation = storage.reserve();
		try {
			return storage.submit(reservation, action).whenComplete((result, failure) -> reservation.close());
		} catch (RuntimeException | Error exception) {
			ResourceCleanup.closeAfterFailure(reservation, exception);
			throw exception;
		}
	}

	private record Assessment(
			Optional<LobbyReleaseCodec.Document> document, PublicLobbyConfig prior) { }

	private record Outcome(
			AtomicDocumentStore.Attempt<LobbySelectionDocument> attempt,
			DurableWriteResult<
					AtomicDocumentStore.Snapshot<LobbySelectionDocument>> result) { }

	/**
	 * On failure, confirmed and unresolved are left unchanged, so a failed reconcile keeps its
	 * unresolved write. NotCommitted clears unresolved without touching confirmed.
	 */
	private void complete(Outcome outcome, Throwable failure) {
		requireOwner();
		if (failure == null) {
			switch (outcome.result()) {
				case DurableWriteResult.Committed<AtomicDocumentStore.Snapshot<LobbySelectionDocument>>
						committed -> {
					confirmed = LobbySelectionStore.config(committed.value());
					revision++;
					unresolved = null;
				}
				case DurableWriteResult.NotCommitted<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> ignored ->
						unresolved = null;
				case DurableWriteResult.Unresolved<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> ignored ->
						unresolved = new UnresolvedWrite(active, outcome.attempt());
			}
		}
		finish();
	}

	private void finish() {
		active = null;
		statusChanged.run();
	}

	private void requireOwner() {
		if (!server.isSameThread())
			throw new IllegalStateException("Lobby restart selection requires the server thread");
	}
}
