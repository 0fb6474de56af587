/*
 * Collects telemetry records into a bounded mailbox and exports them through a Sentry client that
 * runs on a single daemon worker thread. Callers submit records or failures from any thread, and a
 * counter for each outcome feeds `status()`. The worker configures the client with an in-memory or
 * durable transport, then captures queued entries through the projector. Between captures it also
 * emits periodic batches that start with a health observation, collects profile summaries and
 * retries the transport. Closing seals the mailbox; the worker drains what is left, closes the
 * exporter within a shared deadline and completes `cleanup`, which closers wait on.
 */
package net.dornerex.veiled.telemetry;

import io.sentry.Scope;
import io.sentry.Scopes;
import io.sentry.SentryClient;
import io.sentry.SentryOptions;
import io.sentry.transport.ITransport;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class TelemetryRuntime implements AutoCloseable {

    /**
     * `persisted` is the same future passed to the mailbox entry, so callers see it resolve when
     * the entry is completed, with false if it was rejected or displaced.
     */
    public record Submission(boolean admitted, CompletableFuture<Boolean> persisted) {
    }

    record PersistenceReceipt(CompletableFuture<Boolean> completion) {
    }

    @FunctionalInterface
    interface CollectorWork {
        void run() throws InterruptedException;
    }

    /**
     * Supplies the DSN, release, environment and the limits for queue size, interval and shutdown
     * time.
     */
    private final TelemetryPolicy policy;
    private final Path directory;
    private final InMemoryTelemetryTransport inMemory;
    private final TelemetryMailbox queue;
    private final CompletableFuture<Void> cleanup = new CompletableFuture<>();
    /**
     * When present, `close(long)` hands the timeout to this callback instead of sealing and
     * waiting itself.
     */
    private final LongConsumer closeOwner;
    /**
     * Set at most once, under the `queue` lock, by whichever of `closeFromOwner` or the worker's
     * shutdown gets there first; both then use that same deadline.
     */
    private volatile ShutdownDeadline deadline;
    private final Thread worker;
    /**
     * These counters are atomic because submitting threads and the worker update them
     * concurrently; `status()` and `health()` read them without locking.
     */
    private final AtomicLong admitted = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    private final AtomicLong schemaRejected = new AtomicLong();
    private final AtomicLong sdkDiscarded = new AtomicLong();
    // Covers accepted entries discarded before an encoded Sentry item exists.
    private final AtomicLong lostBeforeExport = new AtomicLong();
    /**
     * Assigned on the worker before its capture loop starts, and read only by `capture` on that
     * thread.
     */
    private SentryRecordProjector projector;
    private final String processId = UUID.randomUUID().toString();
    /**
     * Holds the canonical lower-case form of the run id system property, or an empty string when
     * the property is absent or malformed.
     */
    private final String launchRunId;
    private final long wallAnchorMillis = System.currentTimeMillis();
    private final long monotonicAnchorNanos = System.nanoTime();
    /**
     * Written by the worker and by closers and read by `status()`, hence volatile; `failure` keeps
     * only the most recent reason code.
     */
    private volatile String state = "COLLECTING";
    private volatile String failure = "";
    /**
     * Stays null when the in-memory transport is used or before the SDK builds its transport;
     * `status()` uses this to choose its reporting path.
     */
    private volatile DurableTransport transport;
    private volatile Supplier<? extends List<? extends TelemetryRecord>> windowSource = List::of;
    /**
     * Maps thread ids to roles; profile summaries receive an immutable snapshot of it so later
     * registrations cannot change a summary in progress.
     */
    private final ConcurrentHashMap<Long, String> threadRoles = new ConcurrentHashMap<>();
    /**
     * The health baseline fields are touched only by `health()` on the worker. A CPU value of -1
     * means there is no earlier reading yet.
     */
    private long previousHealthNanos = System.nanoTime();
    private long previousCpuNanos = -1;
    private long previousGcCount;
    private long previousGcMillis;
    private boolean healthBaseline;

    public TelemetryRuntime(TelemetryPolicy policy, Path directory) { this(policy, directory, null); }

    public TelemetryRuntime(TelemetryPolicy policy, Path directory, InMemoryTelemetryTransport inMemory) {
        this(policy, directory, inMemory, null);
    }

    public TelemetryRuntime(TelemetryPolicy policy, Path directory, InMemoryTelemetryTransport inMemory, LongConsumer closeOwner) {
        this.policy = Objects.requireNonNull(policy);
        this.directory = Objects.requireNonNull(directory);
        this.inMemory = inMemory;
        this.closeOwner = closeOwner;
        ShutdownDeadline.afterMillis(policy.limits().shutdownMillis(), System::nanoTime);
        String suppliedRun = System.getProperty("veiled.telemetry.run_id", "");
        String validRun = "";
        try {
            // `UUID.fromString` also parses non-canonical forms, so the round trip with a length
            // check accepts only the 36-character hyphenated form; any other value leaves the run
            // id empty.
            if (suppliedRun.length() == 36 && UUID.fromString(suppliedRun).toString().equalsIgnoreCase(suppliedRun)) {
                validRun = suppliedRun.toLowerCase(java.util.Locale.ROOT);
            }
        } catch (IllegalArgumentException ignored) {
        }
        launchRunId = validRun;
        queue = new TelemetryMailbox(policy.limits().queueItems());
        // The worker starts at the end of the constructor, once `queue` and the run id are set,
        // because `run()` reads them at once.
        worker = new Thread(this::run, "veiled-telemetry");
        worker.setDaemon(true);
        worker.start();
    }

    public boolean submit(TelemetryRecord record) {
        return admit(new TelemetryMailbox.Entry(Objects.requireNonNull(record), null));
    }

    public void reportFailure(String category, CaptureOrigin origin, Map<String, String> context,
                              Throwable problem, TraceLink trace) {
        // Virtual machine errors, thread death and failures that `SanitizedFailure` marks as
        // expected are dropped without being counted.
        if (problem instanceof VirtualMachineError || problem instanceof ThreadDeath
                || SanitizedFailure.expected(problem)) {
            return;
        }
        try {
            SanitizedFailure sanitized = SanitizedFailure.capture(problem);
            submit(new TelemetryIncident(UUID.randomUUID(), System.currentTimeMillis(), category,
                    TelemetryIncident.Level.ERROR, IncidentKind.ERROR, origin, context,
                    TelemetryNumbers.EMPTY, List.of(category, "{{ default }}"),
                    sanitized.incidentFailures(), trace, null));
        } catch (RuntimeException | LinkageError rejected) {
            // A failure to sanitize or build the incident is counted as a schema rejection rather
            // than thrown back to the reporting code.
            schemaRejected();
        }
    }

    public void schemaRejected() {
        schemaRejected.incrementAndGet();
    }

    private boolean admit(TelemetryMailbox.Entry entry) {
        // The mailbox may evict an older entry to make room; that entry was accepted earlier, so
        // it counts as lost before export, not as rejected.
        TelemetryMailbox.Admission admission = queue.offer(entry);
        if (admission.displaced() != null) {
            lostBeforeExport.incrementAndGet();
            admission.displaced().complete(false);
        }
        if (admission.accepted()) {
            admitted.incrementAndGet();
        } else {
            rejected.incrementAndGet();
            // Completing a refused entry with false resolves any persistence receipt at once, so a
            // `Submission` never waits on a record that was never queued.
            entry.complete(false);
        }
        return admission.accepted();
    }

    public Submission submitPersisted(TelemetryIncident incident) {
        CompletableFuture<Boolean> receipt = new CompletableFuture<>();
        return new Submission(admit(new TelemetryMailbox.Entry(
                Objects.requireNonNull(incident), new PersistenceReceipt(receipt))), receipt);
    }

    public void windowSource(Supplier<? extends List<? extends TelemetryRecord>> source) {
        windowSource = Objects.requireNonNull(source);
    }

    public void registerThread(Thread thread, String role) {
        // Only the five listed roles are accepted. Registering the same thread again replaces its
        // role, because the map is keyed by thread id.
        if (!Set.of("render", "server", "world", "voice", "bootstrap").contains(role)) {
            throw new IllegalArgumentException("Unknown thread role");
        }
        threadRoles.put(thread.threadId(), role);
    }

    public void unregisterThread(Thread thread) {
        threadRoles.remove(thread.threadId());
    }

    public TelemetryStatus status() {
        DurableTransport current = transport;
        // With no durable transport, the delivery counters read zero. Loss combines the local
        // count with the in-memory transport's drops, and the storage state names which case
        // applies.
        if (current == null) {
            return new TelemetryStatus(state, admitted.get(), rejected.get(), 0, 0, 0, 0,
                    lostBeforeExport.get() + (inMemory == null ? 0 : inMemory.dropped()), 0, 0, 0, 0, 0, failure,
                    inMemory == null ? "UNINITIALIZED" : "IN_MEMORY", 0, 0);
        }
        return statusWithLoss(current.status(admitted.get(), rejected.get(), state, failure));
    }

    /**
     * Copies the transport's status unchanged except for `lost`, which also includes the entries
     * dropped here before any Sentry item existed.
     */
    private TelemetryStatus statusWithLoss(TelemetryStatus value) {
        return new TelemetryStatus(value.state(), value.admitted(), value.rejected(), value.persisted(),
                value.attempted(), value.accepted(), value.retries(), value.lost() + lostBeforeExport.get(),
                value.storageFailures(), value.pendingItems(), value.pendingBytes(), value.lastAttemptMillis(),
                value.lastAcceptedMillis(), value.lastFailure(), value.storageState(), value.memoryPendingItems(),
                value.backoffUntilMillis());
    }

    private final class Collector {
        private java.util.concurrent.Future<RollingProfile.Summary> summary;
        private java.util.Iterator<? extends TelemetryRecord> periodic = List.<TelemetryRecord>of().iterator();
        private RollingProfile.Summary profileEvidence;
        private long next;

        /**
         * Runs once per collector turn, only while the mailbox is accepting. It harvests a
         * finished profile summary, starts a new batch when the interval is due and the last batch
         * is used up, and then admits at most one batch record.
         */
        private void collect(RollingProfile recording, java.util.concurrent.ExecutorService profiler)
                throws InterruptedException {
            if (summary != null && summary.isDone()) {
                try {
                    profileEvidence = summary.get();
                    // The summary becomes the evidence passed to each later capture, and its
                    // observation is queued like any other record; if the mailbox refuses it, the
                    // loss is counted here.
                    if (!admit(new TelemetryMailbox.Entry(profileEvidence.observation(), null))) {
                        lostBeforeExport.incrementAndGet();
                    }
                } catch (ExecutionException failed) {
                    failure = "PROFILE_SUMMARY_FAILED";
                }
                summary = null;
            }
            long now = System.nanoTime();
            // Comparing `now - next` with zero keeps the check correct if `nanoTime` wraps. A new
            // batch starts only after the previous one is fully admitted.
            if (now - next >= 0 && !periodic.hasNext()) {
                try {
                    List<TelemetryRecord> batch = new java.util.ArrayList<>(windowSource.get());
                    // Health goes first, so each batch opens with the process snapshot taken at
                    // that moment.
                    batch.addFirst(health());
                    periodic = batch.iterator();
                } catch (RuntimeException | LinkageError ignored) {
                    // If the window source or `health()` throws, `periodic` stays empty and `next`
                    // still advances, so the next attempt waits a full interval.
                    failure = "WINDOW_EXPORT_FAILED";
                }
                if (recording != null && summary == null) {
                    java.util.Map<Long, String> roles = java.util.Map.copyOf(threadRoles);
                    // Only one profile summary runs at a time, because a new one is submitted only
                    // when `summary` is null.
                    summary = profiler.submit(() -> recording.summary(roles));
                }
                // For example, with a 1000 ms interval, `next` becomes `now` plus 1,000,000,000
                // ns.
                next = now + TimeUnit.MILLISECONDS.toNanos(policy.limits().intervalMillis());
            }
            if (periodic.hasNext()
                    && !admit(new TelemetryMailbox.Entry(periodic.next(), null))) {
                lostBeforeExport.incrementAndGet();
            }
        }
    }

    private TelemetryObservation health() {
        MemoryUsage memory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long now = System.nanoTime();
        long gcCount = 0;
        long gcMillis = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // `getCollectionCount` and `getCollectionTime` return -1 when undefined, and clamping
            // to zero keeps such collectors out of the totals.
            gcCount += Math.max(0, gc.getCollectionCount());
            gcMillis += Math.max(0, gc.getCollectionTime());
        }
        // `Map.of` accepts at most ten pairs, so the seven fixed values are copied into a mutable
        // map that receives the rest.
        HashMap<String, Long> values = new HashMap<>(java.util.Map.of(
                "heap_used_bytes", memory.getUsed(), "heap_max_bytes", memory.getMax(),
                "threads", (long) ManagementFactory.getThreadMXBean().getThreadCount(),
                "uptime_ms", ManagementFactory.getRuntimeMXBean().getUptime(),
                "processors", (long) Runtime.getRuntime().availableProcessors(),
                "wall_anchor_ms", wallAnchorMillis, "monotonic_anchor_nanos", monotonicAnchorNanos));
        // On the first call this spans from construction, because `previousHealthNanos` starts at
        // construction time.
        values.put("window_duration_nanos", now - previousHealthNanos);
        values.put("gc_count_total", gcCount);
        values.put("gc_millis_total", gcMillis);
        // The GC deltas are left out of the first snapshot, since no earlier totals exist to
        // subtract.
        if (healthBaseline) {
            values.put("gc_count_delta", gcCount - previousGcCount);
            values.put("gc_millis_delta", gcMillis - previousGcMillis);
        }
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean measured) {
            long cpu = measured.getProcessCpuTime();
            // `getProcessCpuTime` returns -1 when unsupported; a delta is recorded only when both
            // this reading and the previous one are valid.
            if (cpu >= 0 && previousCpuNanos >= 0) {
                values.put("cpu_time_nanos_delta", cpu - previousCpuNanos);
            }
            previousCpuNanos = cpu;
        }
        previousHealthNanos = now;
        previousGcCount = gcCount;
        previousGcMillis = gcMillis;
        healthBaseline = true;
        // Called after the baselines are updated; `status()` only reads counters and the
        // transport, so the order does not affect the values.
        TelemetryStatus delivery = status();
        values.put("admitted", delivery.admitted());
        values.put("persisted", delivery.persisted());
        values.put("http_attempted", delivery.attempted());
        values.put("http_accepted", delivery.accepted());
        values.put("pending_items", (long) delivery.pendingItems());
        values.put("pending_bytes", delivery.pendingBytes());
        values.put("lost", delivery.lost());
        values.put("storage_failures", delivery.storageFailures());
        values.put("sdk_discarded", sdkDiscarded.get());
        values.put("schema_rejected", schemaRejected.get());
        return TelemetryObservation.info("process.health",
                java.util.Map.of("storage_state", delivery.storageState(), "runtime_state", delivery.state()),
                new TelemetryNumbers(values, java.util.Map.of()));
    }

    private void run() {
        SentryClient client = null;
        SentryOptions options = null;
        RollingProfile profile = null;
        java.util.concurrent.ExecutorService profiler = java.util.concurrent.Executors.newSingleThreadExecutor(
                Thread.ofPlatform().daemon().name("veiled-telemetry-profile").factory());
        Collector collector = new Collector();
        try {
            options = new SentryOptions();
            // When no DSN is configured, a fixed placeholder lets the client still be built, and
            // `state` then becomes LOCAL_ONLY.
            options.setDsn(policy.dsn().isEmpty() ? "https://public@example.invalid/1" : policy.dsn());
            options.setRelease(policy.release());
            options.setEnvironment(policy.environment());
            // Clearing integrations and processors and turning off the handlers, hooks and
            // attachments limits the client to what the projector sends explicitly.
            options.getIntegrations().clear();
            options.getEventProcessors().clear();
            options.setEnableExternalConfiguration(false);
            options.setEnableUncaughtExceptionHandler(false);
            options.setEnableShutdownHook(false);
            options.setEnableAutoSessionTracking(false);
            options.getDataCollection().setUserInfo(false);
            options.getDataCollection().setFilePaths(false);
            options.setAttachThreads(false);
            options.setAttachStacktrace(false);
            options.setAttachServerName(false);
            options.setSendModules(false);
            options.setSendClientReports(false);
            options.setSdkVersion(null);
            options.setSampleRate(1.0);
            options.setTracesSampleRate(1.0);
            options.setEnableBackpressureHandling(false);
            options.getLogs().setEnabled(true);
            options.getMetrics().setEnabled(true);
            // Count every item the SDK discards.
            options.setOnDiscard((reason, category, count) -> sdkDiscarded.addAndGet(count));
            // Keep only the private schema's `veiled.` metric namespace.
            options.getMetrics().setBeforeSend((metric, hint) ->
                    metric.getName().startsWith("veiled.") ? metric : null);
            // Pin release, environment and platform on every transaction.
            options.setBeforeSendTransaction((transaction, hint) -> {
                transaction.setRelease(policy.release());
                transaction.setEnvironment(policy.environment());
                transaction.setPlatform("java");
                return transaction;
            });
            // The SDK calls this while the client is built; only the durable path publishes
            // `transport`, so the in-memory path leaves retries and durable status off.
            options.setTransportFactory((configured, request) -> {
                if (inMemory != null) {
                    return inMemory.create(configured.getSerializer());
                }
                DurableTransport durable = new DurableTransport(configured, request, directory, policy);
                transport = durable;
                return durable;
            });
            client = new SentryClient(options);
            Scopes scopes = new Scopes(new Scope(options), new Scope(options), new Scope(options),
                    "veiled.private-playtest");
            scopes.bindClient(client);
            projector = new SentryRecordProjector(scopes, policy, processId, launchRunId);
            if (policy.dsn().isEmpty() && inMemory == null) state = "LOCAL_ONLY";
            if (inMemory == null) {
                try {
                    // A profile that cannot be created records a failure but does not stop export;
                    // no profile is used with the in-memory transport.
                    profile = new RollingProfile(directory, policy.limits());
                } catch (Exception | LinkageError unavailable) {
                    failure = "PROFILE_UNAVAILABLE";
                }
            }
            // These copies are effectively final, as Java requires for use inside the lambdas
            // below.
            SentryClient captureClient = client;
            RollingProfile recording = profile;
            collector.next = System.nanoTime();
            // After `seal()`, the loop keeps going until the mailbox is empty, so entries queued
            // before close are still captured.
            while (queue.accepting() || !queue.empty()) {
                collectorTurn(queue, entry -> capture(captureClient, entry, collector.profileEvidence),
                        () -> collector.collect(recording, profiler),
                        () -> { if (transport != null) transport.retryOne(); },
                        () -> collector.periodic.hasNext() ? 0 : 250);
            }
        } catch (Exception | LinkageError problem) {
            // Any failure during setup or inside the loop ends the worker; the shutdown below
            // still runs.
            state = "CONFIGURATION_FAILED";
            failure = "INITIALIZATION_OR_WORKER_FAILED";
        } finally {
            // Drop whatever is still queued or pending in the collector.
            List<TelemetryMailbox.Entry> discarded = queue.discard();
            // Entries still queued here, for example after a failure, are completed with false and
            // counted as lost.
            lostBeforeExport.addAndGet(discarded.size());
            discarded.forEach(entry -> entry.complete(false));
            // Batch records not yet admitted are counted one by one as lost.
            while (collector.periodic.hasNext()) {
                collector.periodic.next();
                lostBeforeExport.incrementAndGet();
            }
            if (collector.summary != null) collector.summary.cancel(true);
            if (profile != null) profiler.submit(profile::close);
            profiler.shutdown();
            ShutdownDeadline closing;
            // The same lock as `closeFromOwner`, so a deadline already set by a closer is reused
            // and never replaced.
            synchronized (queue) {
                if (deadline == null) {
                    deadline = ShutdownDeadline.afterMillis(policy.limits().shutdownMillis(), System::nanoTime);
                }
                closing = deadline;
            }
            if (transport != null) transport.prepareClose(closing);
            try {
                if (client != null) {
                    // The client's shutdown timeout is whatever time the shared deadline has left,
                    // converted to milliseconds.
                    options.setShutdownTimeoutMillis(TimeUnit.NANOSECONDS.toMillis(closing.remainingNanos()));
                    client.close(false);
                }
            } catch (RuntimeException | LinkageError ignored) {
                failure = "EXPORTER_CLOSE_FAILED";
            }
            // Clearing the interrupt flag lets `awaitTermination` wait for the profile close; the
            // flag is set again at the end.
            boolean interrupted = Thread.interrupted();
            while (!profiler.isTerminated()) {
                try {
                    profiler.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (!state.equals("CONFIGURATION_FAILED")) {
                // Any items still pending in the durable transport turn CLOSED into
                // CLOSED_WITH_PENDING; a configuration failure keeps its own state.
                state = transport != null && transport.status(0, 0, "", "").pendingItems() > 0
                        ? "CLOSED_WITH_PENDING" : "CLOSED";
            }
            // Completes only after the exporter close and the profiler shutdown, so closers
            // waiting on `cleanup` see the final state.
            cleanup.complete(null);
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Serves one high-priority and one routine entry per turn, interleaved with
    // collection and retries; waits for work only when neither lane had any.
    static void collectorTurn(TelemetryMailbox queue, Consumer<TelemetryMailbox.Entry> capture,
                              CollectorWork collect, Runnable retry, LongSupplier waitMillis)
            throws InterruptedException {
        TelemetryMailbox.Entry urgent = queue.pollHighPriority();
        if (urgent != null) capture.accept(urgent);
        // Collection and retries stop once the mailbox is sealed, so the remaining turns only
        // capture entries.
        if (queue.accepting()) collect.run();
        TelemetryMailbox.Entry routine = queue.pollRoutine();
        if (routine != null) capture.accept(routine);
        if (queue.accepting()) retry.run();
        if (urgent == null && routine == null) {
            // Once sealed, the poll does not block, so the loop can exit as soon as both lanes are
            // empty.
            TelemetryMailbox.Entry entry = queue.poll(queue.accepting() ? waitMillis.getAsLong() : 0);
            if (entry != null) capture.accept(entry);
        }
    }

    private void capture(SentryClient client, TelemetryMailbox.Entry entry,
                         RollingProfile.Summary profileEvidence) {
        TelemetryRecord record = entry.record();
        // Without a client, the entry is refused and counted as rejected, with NO_DESTINATION as
        // the reason.
        if (client == null) {
            entry.complete(false);
            rejected.incrementAndGet();
            failure = "NO_DESTINATION";
            return;
        }
        try {
            // The projector receives the entry's receipt and the latest profile summary, which may
            // be null before the first summary arrives.
            projector.capture(record, entry.receipt(), profileEvidence);
        } catch (RuntimeException | LinkageError ignored) {
            failure = "ENCODING_FAILED";
            rejected.incrementAndGet();
        } finally {
            // The entry is completed with false after every attempt, whether or not projection
            // threw.
            entry.complete(false);
        }
    }

    @Override
    public void close() {
        // Uses the policy's shutdown limit as the timeout.
        close(policy.limits().shutdownMillis());
    }

    public void close(long timeoutMillis) {
        // The requested deadline starts counting before any delegation, so time spent in the owner
        // callback counts against it.
        ShutdownDeadline requested = ShutdownDeadline.afterMillis(timeoutMillis, System::nanoTime);
        if (closeOwner != null) {
            closeOwner.accept(timeoutMillis);
            return;
        }
        closeFromOwner(requested);
        // Waits on whichever deadline ends sooner: with 2000 ms requested and an existing deadline
        // 500 ms from expiry, the wait lasts about 500 ms.
        awaitCleanup(requested.remainingNanos() < deadline.remainingNanos() ? requested : deadline);
    }

    public CompletableFuture<Void> closeFromOwner(ShutdownDeadline inherited) {
        synchronized (queue) {
            // The first deadline wins, and later closers reuse it. Sealing under the lock keeps it
            // consistent with the worker's own deadline check.
            if (deadline == null) deadline = Objects.requireNonNull(inherited);
            queue.seal();
        }
        // Return a copy so callers cannot complete the cleanup future.
        return cleanup.copy();
    }

    void ownerQuiescenceIncomplete() {
        failure = "OWNER_QUIESCENCE_INCOMPLETE";
    }

    void noteDrainIncomplete() {
        // Has no effect once cleanup has finished, so a complete shutdown is never marked
        // incomplete.
        if (!cleanup.isDone()) {
            state = "DRAIN_INCOMPLETE";
            failure = "SHUTDOWN_DEADLINE";
        }
    }

    private void awaitCleanup(ShutdownDeadline closing) {
        if (Thread.currentThread() == worker) {
            // The worker must not wait for its own cleanup.
            return;
        }
        try {
            long remaining = closing.remainingNanos();
            // When the deadline has already passed, there is no wait and only the check below
            // runs.
            if (remaining > 0) cleanup.get(remaining, TimeUnit.NANOSECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ignored) {
        }
        // A timeout, an interrupt or a deadline that has already passed all end here while the
        // worker is still draining.
        if (!cleanup.isDone()) {
            state = "DRAIN_INCOMPLETE";
            failure = "SHUTDOWN_DEADLINE";
        }
    }
}
