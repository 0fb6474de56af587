/*
 * Holds the waiting configuration in memory with its revision and the last snapshot known to be on
 * disk. It sends commit, reload, save and reconcile either to a hosted store or to a single
 * storage worker. Each local operation goes through submit, which records at most one
 * PendingWrite. The worker does only the storage call, and tick folds the result into config,
 * revision, persisted and unresolved once the worker has finished. A write whose outcome is
 * unknown is kept as unresolved until reconcile resubmits it, and closing drains the worker and
 * then applies any last result.
 */
package net.dornerex.veiled.server.setup;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.persistence.DedicatedWaitingConfigStore;
import net.dornerex.veiled.config.persistence.WaitingConfigurationDocument;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

/**
 * Serializes waiting-configuration storage operations on a single storage worker.
 *
 * <p>At most one operation is pending at a time; its result is applied on the next {@link #tick()}
 * after the worker has finished.
 */
public final class WaitingConfigurationCommit {
	private static final System.Logger LOGGER = System.getLogger(WaitingConfigurationCommit.class.getName());
	/**
	 * Message key for the failure returned when a write's durability cannot be determined.
	 */
	public static final String STORAGE_UNCERTAIN = "error.veiled.config.storage_uncertain";

	private final DedicatedWaitingConfigStore store;
	private final Runnable requireWaiting;
	private final Runnable requireWaitingState;
	private final Consumer<WaitingConfig> validate;
	private final Consumer<WaitingConfig> validatePersisted;
	private final Runnable invalidate;
	/**
	 * Receives a done-check and waits on it; close uses it to wait for the storage drain.
	 */
	private final Consumer<BooleanSupplier> managedBlock;
	private final HostedCommit hosted;
	private final WorldIoExecutor storage = new WorldIoExecutor("Veiled-Waiting-Storage", 1);

	/** Hands commits and verification to a host-managed store instead of the local one. */
	public interface HostedCommit {
		CompletableFuture<Void> commit(WaitingConfig candidate, UUID operationId, String digest);

		CompletableFuture<Void> verify();
	}

	/**
	 * workerFinished signals that the worker has stopped; apply then runs inside tick to update
	 * state and complete the caller's future.
	 */
	private record PendingWrite(
		CompletableFuture<Void> workerFinished,
		Runnable apply
	) {
	}

	/**
	 * Last snapshot adopted from storage; adopt compares its sha256 to skip repeats, and
	 * persistedOperation reads its operation id for replays.
	 */
	private Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> persisted = Optional.empty();
	/**
	 * The attempt whose outcome is unknown; while set, uncertain() is true and reconcile resubmits
	 * exactly this object.
	 */
	private AtomicDocumentStore.Attempt<WaitingConfigurationDocument> unresolved;
	private PendingWrite pendingWrite;
	/**
	 * Set only by initialize; save compares memory against it to decide whether the defaults
	 * document can be reused.
	 */
	private WaitingConfigurationDocument defaults;
	private WaitingConfig config;
	private long revision;

	public WaitingConfigurationCommit(
		DedicatedWaitingConfigStore store,
		Runnable requireWaiting,
		Runnable requireWaitingState,
		Consumer<WaitingConfig> validate,
		Consumer<WaitingConfig> validatePersisted,
		Runnable invalidate,
		Consumer<BooleanSupplier> managedBlock,
		HostedCommit hosted
	) {
		this.store = store;
		this.requireWaiting = requireWaiting;
		this.requireWaitingState = requireWaitingState;
		this.validate = validate;
		this.validatePersisted = validatePersisted;
		this.invalidate = invalidate;
		this.managedBlock = managedBlock;
		this.hosted = hosted;
	}

	public WaitingConfig config() {
		return config;
	}

	public long revision() {
		return revision;
	}

	public boolean saving() {
		return pendingWrite != null;
	}

	public boolean uncertain() {
		return unresolved != null;
	}

	public boolean blocked() {
		return saving() || uncertain();
	}

	public Optional<WaitingConfigurationDocument> persistedOperation(UUID operationId) {
		// Only the latest persisted document is checked, so an operation id from an earlier commit
		// no longer counts as a replay once a later commit lands.
		return persisted.map(AtomicDocumentStore.Snapshot::value).filter(document -> operationId.equals(document.operationId()));
	}

	/**
	 * Must run before local save or commit, because save dereferences defaults.
	 */
	public void initialize(Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> persisted) {
		this.persisted = persisted;
		defaults = DedicatedWaitingConfigStore.defaults();
		// With nothing on disk, the defaults document supplies both config and revision.
		WaitingConfigurationDocument current = persisted.map(AtomicDocumentStore.Snapshot::value).orElse(defaults);
		config = current.config();
		revision = current.revision();
	}

	public void initializeHosted(WaitingConfig config, long revision) {
		this.config = config;
		this.revision = revision;
	}

	public void adoptHosted(WaitingConfig config, long revision) {
		// Adopting differs from initializing only by invalidating, so dependents see the new
		// values.
		initializeHosted(config, revision);
		invalidate.run();
	}

	public CompletableFuture<Void> commit(WaitingConfig candidate, UUID operationId, String operationDigest) {
		requireWaiting.run();
		// A retried operation is answered from disk: the same id with the same digest succeeds
		// without writing, and the same id with another digest fails as reused.
		if (operationId != null) {
			Optional<WaitingConfigurationDocument> replay = persistedOperation(operationId);
			if (replay.isPresent()) {
				return Objects.equals(operationDigest, replay.orElseThrow().operationDigest())
					? CompletableFuture.completedFuture(null)
					: CompletableFuture.failedFuture(VeiledOperationException.translated("error.veiled.setup.operation_reused"));
			}
		}
		// An unchanged candidate completes at once and does not bump the revision.
		if (candidate.equals(config)) return CompletableFuture.completedFuture(null);
		// Prove this exact candidate is valid before it is written.
		validate.accept(candidate);
		if (hosted != null) return hosted.commit(candidate, operationId, operationDigest);
		// The revision is memory plus one; for example, 4 becomes 5. incrementExact throws at
		// Long.MAX_VALUE. Memory keeps 4 until tick adopts the committed snapshot.
		WaitingConfigurationDocument document = new WaitingConfigurationDocument(
			1,
			UUID.randomUUID(),
			Math.incrementExact(revision),
			candidate,
			operationId,
			operationDigest
		);
		return write(document);
	}

	public CompletableFuture<Void> reload() {
		requireWaiting.run();
		if (hosted != null) return hosted.verify();
		// Copied into a local so the worker reads a fixed value rather than a field that tick may
		// change.
		Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> prior = persisted;
		// An empty reload result leaves state as it is. The no-op uncertain handler means a failed
		// reload never marks anything unresolved.
		return submit(() -> store.reload(prior), observed -> observed.ifPresent(this::adopt), () -> {});
	}

	/**
	 * Verifies the persisted document when it matches the configuration in memory; otherwise writes
	 * the configuration in memory, reusing the defaults document while memory still equals defaults.
	 */
	public CompletableFuture<Void> save() {
		requireWaiting.run();
		if (hosted != null) return hosted.verify();
		try {
			// When disk already holds the in-memory config, the existing document is only verified
			// (replace false) instead of rewritten.
			if (persisted.isPresent() && persisted.orElseThrow().value().config().equals(config)) {
				return submitAttempt(store.prepareVerification(persisted.orElseThrow()), false);
			}
			// The defaults document is reused only when both config and revision equal the
			// defaults. Otherwise, the current revision is written unchanged, with no operation id
			// or digest.
			WaitingConfigurationDocument document = config.equals(defaults.config())
				&& revision == defaults.revision()
					? defaults
					: new WaitingConfigurationDocument(1, UUID.randomUUID(), revision, config, null, null);
			return write(document);
		} catch (IOException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	public CompletableFuture<Void> reconcile() {
		// Uses the state check rather than the waiting check. Unlike the other entry points, it
		// throws at once when busy or when there is nothing to reconcile.
		requireWaitingState.run();
		if (saving()) throw VeiledOperationException.translated("error.veiled.setup.saving");
		if (unresolved == null) throw VeiledOperationException.translated("error.veiled.config.no_reconciliation");
		return submitAttempt(unresolved, false);
	}

	private CompletableFuture<Void> write(WaitingConfigurationDocument document) {
		try {
			return submitAttempt(store.prepare(persisted, document), true);
		} catch (IOException failure) {
			return CompletableFuture.failedFuture(failure);
		}
	}

	private CompletableFuture<Void> submitAttempt(
		AtomicDocumentStore.Attempt<WaitingConfigurationDocument> attempt,
		boolean replace
	) {
		// Identity comparison: true only when reconcile resubmits the stored unresolved attempt.
		boolean recovering = unresolved == attempt;
		return submit(
			() -> replace ? store.write(attempt) : store.reconcile(attempt),
			result -> {
				// Warnings are logged for every outcome, including successful ones.
				result.warnings().forEach(warning ->
					LOGGER.log(System.Logger.Level.WARNING, warning.operation(), warning.cause()));
				switch (result) {
					case DurableWriteResult.Committed<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> committed -> {
						unresolved = null;
						adopt(committed.value());
					}
					case DurableWriteResult.NotCommitted<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> rejected -> {
						unresolved = null;
						// A rejected retry means the earlier uncertain write did not take effect,
						// so that is treated as resolved and the future completes normally. A
						// rejected fresh write fails with its cause.
						if (!recovering) throw new CompletionException(rejected.cause());
					}
					case DurableWriteResult.Unresolved<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> uncertain -> {
						// The attempt is kept for reconcile, and the caller gets
						// STORAGE_UNCERTAIN.
						unresolved = attempt;
						LOGGER.log(System.Logger.Level.WARNING, "Waiting configuration write is unresolved", uncertain.cause());
						throw VeiledOperationException.translated(STORAGE_UNCERTAIN);
					}
				}
			},
			() -> unresolved = attempt
		);
	}

	private void adopt(AtomicDocumentStore.Snapshot<WaitingConfigurationDocument> snapshot) {
		// An identical hash means the same bytes were already adopted, so nothing is reapplied or
		// invalidated.
		if (persisted.filter(prior -> prior.sha256().equals(snapshot.sha256())).isPresent()) return;
		persisted = Optional.of(snapshot);
		WaitingConfigurationDocument document = snapshot.value();
		// Computed before the fields are overwritten; a revision change alone counts as a change.
		boolean changed = revision != document.revision() || !document.config().equals(config);
		config = document.config();
		revision = document.revision();
		try {
			// A persisted config that fails validation is still adopted; the failure is only
			// logged.
			validatePersisted.accept(config);
		} catch (RuntimeException failure) {
			LOGGER.log(System.Logger.Level.WARNING, "Saved waiting configuration is currently invalid", failure);
		}
		if (changed) {
			try {
				// Failures are logged rather than thrown, so the caller's future still reports the
				// commit that already happened.
				invalidate.run();
			} catch (RuntimeException failure) {
				LOGGER.log(System.Logger.Level.WARNING, "Could not publish committed waiting configuration", failure);
			}
		}
	}

	private <T> CompletableFuture<Void> submit(
		Callable<T> operation,
		Consumer<T> apply,
		Runnable uncertainFailure
	) {
		// Thrown synchronously rather than as a failed future; callers can check saving() first.
		if (pendingWrite != null) throw new IllegalStateException("A waiting configuration operation is already pending");
		WorldIoExecutor.Submission<T> io = storage.submit(operation);
		CompletableFuture<Void> completion = new CompletableFuture<>();
		pendingWrite = new PendingWrite(
			io.workerFinished(),
			() -> {
				T value;
				try {
					// join wraps worker failures in CompletionException, which the
					// RuntimeException catch handles.
					value = io.completion().join();
				} catch (RuntimeException failure) {
					// Only work the worker actually admitted can have touched storage, so only
					// then is the failure treated as uncertain.
					if (io.admitted()) uncertainFailure.run();
					completion.completeExceptionally(failure);
					return;
				}
				try {
					apply.accept(value);
					completion.complete(null);
				} catch (RuntimeException failure) {
					completion.completeExceptionally(failure);
				}
			}
		);
		return completion;
	}

	public void tick() {
		PendingWrite pending = pendingWrite;
		// Until the worker finishes, ticks leave the pending entry in place.
		if (pending == null || !pending.workerFinished().isDone()) return;
		// Cleared before apply runs, because completing the future runs dependent stages
		// synchronously, and they may start a new operation.
		pendingWrite = null;
		pending.apply().run();
	}

	/** Starts draining storage and returns a future that completes once pending work has finished. */
	public CompletableFuture<Void> beginClose() {
		CompletableFuture<Void> drained = storage.drain();
		PendingWrite pending = pendingWrite;
		// Waits for both the drain and the current job so that close can apply the final result.
		return pending == null ? drained : CompletableFuture.allOf(drained, pending.workerFinished());
	}

	/** Blocks until storage has drained, then applies any finished pending result. */
	public void close() {
		CompletableFuture<Void> drained = beginClose();
		managedBlock.accept(drained::isDone);
		// Rethrows if the drain itself failed; after a successful drain, tick applies the finished
		// pending result.
		drained.join();
		tick();
	}

	public void replaceForTest(WaitingConfig candidate) {
		config = candidate;
		// Changes memory only: bumps the revision by one and publishes without writing to storage.
		revision += 1L;
		invalidate.run();
	}

	public void restoreForTest(
		WaitingConfig candidate,
		Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> persisted
	) {
		this.persisted = persisted;
		// Clears any unresolved attempt so that the restored state is not blocked.
		unresolved = null;
		replaceForTest(candidate);
	}
}
