/*
 * Watches server tick progress and reports failures and stalls as telemetry incidents. The tick
 * hooks (running, started, completed, enter and Scope) replace a single Progress snapshot, which a
 * daemon watchdog thread samples at a fixed rate. When a running, unpaused server has not
 * completed a tick within the policy threshold, one stall incident carrying the server thread's
 * frames is captured and later settled as recovered or shutdown. Failure reports are deduplicated
 * by stage and failure site before submission, and admitted and rejected counts feed a health
 * observation. The constructor registers health and starts sampling; close stops sampling, settles
 * any stall and submits a final health report.
 */
package net.dornerex.veiled.server.diagnostic;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.debug.client.IncidentAdmission;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionObserver;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.telemetry.CaptureOrigin;
import net.dornerex.veiled.telemetry.IncidentKind;
import net.dornerex.veiled.telemetry.SanitizedFailure;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryIncident;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;
import net.dornerex.veiled.telemetry.WatchdogPolicy;
import net.minecraft.server.MinecraftServer;

public final class ServerDiagnostics implements AutoCloseable {
    /**
     * The server supplies the tick count, the pause state and the running thread that the watchdog
     * inspects.
     */
    private final MinecraftServer server;

    /**
     * Carries the identity of a map mutation into its worker-thread boundary, so that a failure
     * inside the executor can be reported with its operation id and map revision.
     */
    public record EditorPreparation(UUID operationId, long mapRevision) {
    }

    /**
     * Stalls are flagged only in RUNNING. STOPPING and STOPPED make any open stall settle as
     * "shutdown".
     */
    private enum Lifecycle {
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED
    }

    /**
     * All times come from System.nanoTime: entered marks when the current stage began, started
     * marks the current tick's start, and completed marks the last tick completion. The watchdog
     * measures heartbeat age from completed.
     */
    private record Progress(
        Lifecycle lifecycle,
        long tick,
        PerformanceStage stage,
        long entered,
        long started,
        long completed
    ) {
    }

    /**
     * Stores the id of the submitted stall incident and the last completion time before the stall,
     * so settlement can report how long the stall lasted.
     */
    private record Stall(UUID id, long started) {
    }

    /**
     * A random id tags every incident and observation as server_instance_id and keys the health
     * registration.
     */
    private final String instance = UUID.randomUUID().toString();
    /**
     * The snapshot starts in STARTING with started and completed set to zero. Because the watchdog
     * ignores any state other than RUNNING, those zeros cannot trigger a stall.
     */
    private final AtomicReference<Progress> progress = new AtomicReference<>(
        new Progress(
            Lifecycle.STARTING,
            0,
            PerformanceStage.SERVER_TICK,
            System.nanoTime(),
            0,
            0
        )
    );
    /**
     * A single daemon thread runs the sampler, so it never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(
        task -> {
            Thread thread = new Thread(task, "Veiled-Server-Watchdog");
            thread.setDaemon(true);
            return thread;
        }
    );

    /**
     * This key deduplicates failures, so repeats of the same stage and failure site compete for
     * one admission entry.
     */
    private record FailureKey(PerformanceStage stage, SanitizedFailure.Site site) {
    }

    private record MatchContext(
        MatchPhase phase,
        long tick,
        OptionalLong publicRevision,
        long mapRevision
    ) {
    }

    /**
     * The watchdog uses its own admission instance, so its counts stay separate from the counts
     * for ordinary failures.
     */
    private final IncidentAdmission admission = new IncidentAdmission();
    private final IncidentAdmission watchdogAdmission = new IncidentAdmission();
    private final AtomicLong admitted = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    /**
     * The value is non-null only while a captured stall is waiting to be settled.
     */
    private final AtomicReference<Stall> stall = new AtomicReference<>();

    public ServerDiagnostics(MinecraftServer server) {
        this.server = server;
        TelemetryHub.serverHealth(instance, this::health);
        long poll = WatchdogPolicy.DEFAULT.pollInterval().toNanos();
        // The first sample runs one poll interval after construction and then once per interval.
        sampler.scheduleAtFixedRate(this::sample, poll, poll, TimeUnit.NANOSECONDS);
    }

    public void running() {
        lifecycle(Lifecycle.RUNNING);
    }

    public void stopping() {
        lifecycle(Lifecycle.STOPPING);
    }

    /**
     * A lifecycle change resets the stage to SERVER_TICK and sets every timestamp to now. Entering
     * RUNNING therefore starts the heartbeat age at zero.
     */
    private void lifecycle(Lifecycle state) {
        long now = System.nanoTime();
        progress.set(new Progress(
            state,
            server.getTickCount(),
            PerformanceStage.SERVER_TICK,
            now,
            now,
            now
        ));
    }

    /**
     * Records the new tick number but keeps the previous completed time, so the heartbeat age
     * keeps counting from the last finished tick.
     */
    public void started() {
        Progress previous = progress.get();
        long now = System.nanoTime();
        progress.set(new Progress(
            previous.lifecycle(),
            server.getTickCount(),
            PerformanceStage.SERVER_TICK,
            now,
            now,
            previous.completed()
        ));
    }

    /**
     * Refreshing completed is the heartbeat that resets the watchdog's age. The tick number set by
     * started is kept.
     */
    public void completed() {
        Progress previous = progress.get();
        long now = System.nanoTime();
        progress.set(new Progress(
            previous.lifecycle(),
            previous.tick(),
            PerformanceStage.SERVER_TICK,
            now,
            previous.started(),
            now
        ));
    }

    /**
     * The stage is marked current for the life of the returned scope. If building the scope fails,
     * null is returned instead, and a try-with-resources block simply skips closing a null
     * resource.
     */
    public Scope enter(PerformanceStage stage) {
        try {
            Progress previous = progress.get();
            long now = System.nanoTime();
            Scope scope = new Scope(stage, now, previous);
            progress.set(new Progress(
                previous.lifecycle(),
                previous.tick(),
                stage,
                now,
                previous.started(),
                previous.completed()
            ));
            return scope;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Each scope keeps the Progress it replaced, so that nested scopes unwind back to their
     * enclosing stage in order.
     */
    public final class Scope implements AutoCloseable {
        private final PerformanceStage stage;
        private final long started;
        private final Progress parent;

        Scope(PerformanceStage stage, long started, Progress parent) {
            this.stage = stage;
            this.started = started;
            this.parent = parent;
        }

        @Override
        public void close() {
            Progress current = progress.get();
            // Lifecycle, tick, started and completed come from the current snapshot because they
            // may have moved on during the scope; only the stage and its entered time are
            // restored. For example, with SERVER_TICK entered at 5 and a scope entered at 10 and
            // closed at 20, the stage reverts to SERVER_TICK with entered 5.
            progress.set(new Progress(
                current.lifecycle(),
                current.tick(),
                parent.stage(),
                parent.entered(),
                current.started(),
                current.completed()
            ));
            try {
                // The elapsed time since the scope was entered is recorded against the scope's
                // stage.
                PerformanceRegistry.shared.record(stage, System.nanoTime() - started);
            } catch (RuntimeException | LinkageError ignored) {
                // A closing scope must not turn observability into a new failure.
            }
        }
    }

    public void failure(PerformanceStage stage, Throwable failure) {
        // Both public overloads forward to the private reporter with no match context and no
        // editor identity.
        failure(stage, failure, null);
    }

    public void failure(PerformanceStage stage, Throwable failure, UUID match) {
        failure(stage, failure, match, null, null);
    }

    /**
     * Reports a failure of an active match's tick together with its phase, tick, public view
     * revision and map revision.
     */
    public void matchTickFailure(ActiveMatch active, long tick, Throwable failure) {
        // Everything, including reading the session, stays inside the guard so that a reporting
        // failure cannot escape into the caller.
        try {
            net.dornerex.veiled.game.session.state.GameSession session = active.session();
            // A publisher exists only when the session host is a MinecraftMatchHost. Otherwise the
            // public view revision is left empty and is not reported.
            net.dornerex.veiled.server.match.MatchViewPublisher publisher =
                session.host() instanceof net.dornerex.veiled.server.match.MinecraftMatchHost host
                    ? host.viewPublisher() : null;
            MatchContext context = new MatchContext(
                session.phase(),
                tick,
                publisher == null
                    ? OptionalLong.empty()
                    : publisher.publicRevisionForDiagnostics(),
                active.runtimeMap().definition().revision()
            );
            failure(
                PerformanceStage.SERVER_ACTIVE_MATCH,
                failure,
                session.matchId().value(),
                context,
                null
            );
        } catch (RuntimeException | LinkageError ignored) {
            // Failure reporting must never propagate into the match tick.
        }
    }

    /**
     * Reports a failure of a background map operation with the identity of the editor operation
     * that started it.
     */
    public void editorPreparationFailure(Throwable failure, EditorPreparation editor) {
        // The editor identity supplies operation_id and map_revision, and no match id is passed.
        failure(PerformanceStage.SERVER_EDITOR_PREPARATION_EXECUTION, failure, null, null, editor);
    }

    private void failure(
        PerformanceStage stage,
        Throwable failure,
        UUID match,
        MatchContext context,
        EditorPreparation editor
    ) {
        try {
            // VM errors, ThreadDeath and failures that SanitizedFailure classes as expected return
            // without being reported or counted.
            if (failure instanceof VirtualMachineError
                || failure instanceof ThreadDeath
                || SanitizedFailure.expected(failure)) {
                return;
            }
            FailureKey key = new FailureKey(stage, SanitizedFailure.site(failure));
            // Admission is checked before the failure is captured, so a suppressed repeat skips
            // the capture work entirely.
            if (!admission.acquire(key, System.nanoTime())) {
                return;
            }
            SanitizedFailure captured = SanitizedFailure.capture(failure);
            // Map.of is copied into a HashMap so that optional dimensions can be added.
            HashMap<String, String> dimensions = new HashMap<>(Map.of(
                "stage",
                stage.name(),
                "server_instance_id",
                instance
            ));
            if (match != null) {
                dimensions.put("match_id", match.toString());
            }
            HashMap<String, Long> numbers = new HashMap<>();
            if (context != null) {
                dimensions.put("mechanical_phase", context.phase().name());
                numbers.put("tick", context.tick());
                numbers.put("map_revision", context.mapRevision());
                context.publicRevision().ifPresent(revision -> numbers.put("public_view_revision", revision));
            }
            // The editor value is written after the context value, so if both were supplied the
            // editor's map revision would win.
            if (editor != null) {
                dimensions.put("operation_id", editor.operationId().toString());
                numbers.put("map_revision", editor.mapRevision());
            }
            boolean submitted = TelemetryHub.submit(new TelemetryIncident(
                UUID.randomUUID(),
                System.currentTimeMillis(),
                "server.failure",
                TelemetryIncident.Level.ERROR,
                IncidentKind.ERROR,
                CaptureOrigin.HANDLED_FAILURE,
                dimensions,
                new TelemetryNumbers(numbers, Map.of()),
                List.of("server.failure", stage.name(), "{{ default }}"),
                captured.incidentFailures(),
                null,
                null
            ));
            // These counters feed the admitted and rejected figures in the health observation.
            if (submitted) {
                admitted.incrementAndGet();
            } else {
                rejected.incrementAndGet();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Incident capture is an observer of failures, never a second authority over them.
        }
    }

    public void resolutionFailure(UUID match, ResolutionObserver.Failure failure) {
        Throwable cause = failure.cause();
        // Unlike the general reporter, this path has no expected-failure check and is not wrapped
        // in a guard.
        if (cause instanceof VirtualMachineError || cause instanceof ThreadDeath) {
            return;
        }

        // A failure without a cause is keyed on its kind name with no frames. For example, kind X
        // with a null cause deduplicates on (RULE_RESOLUTION, Site("X", [])), so such failures
        // still collapse per kind.
        SanitizedFailure.Site site = cause == null
            ? new SanitizedFailure.Site(failure.kind().name(), List.of())
            : SanitizedFailure.site(cause);
        FailureKey identity = new FailureKey(PerformanceStage.RULE_RESOLUTION, site);
        if (!admission.acquire(identity, System.nanoTime())) {
            return;
        }
        List<TelemetryIncident.Failure> causes = cause == null
            ? List.of() : SanitizedFailure.capture(cause).incidentFailures();
        Map<String, String> dimensions = Map.of(
            "server_instance_id", instance,
            "match_id", match.toString(),
            "stage", PerformanceStage.RULE_RESOLUTION.name(),
            "failure_kind", failure.kind().name()
        );
        // The int counts are widened to long so that every value fits the Map<String, Long> passed
        // to TelemetryNumbers.
        TelemetryNumbers numbers = new TelemetryNumbers(Map.of(
            "cascade_candidates", failure.cascadeCandidates(),
            "cascade_events", failure.cascadeEvents(),
            "pending_batches", (long) failure.pendingBatches(),
            "pending_effects", (long) failure.pendingEffects(),
            "prompt_candidates", (long) failure.promptCandidates()
        ), Map.of());
        // The "{{ default }}" grouping entry is added only when a cause exists, matching the
        // general failure reporter.
        List<String> grouping = cause == null
            ? List.of("server.resolution.failure", failure.kind().name())
            : List.of("server.resolution.failure", failure.kind().name(), "{{ default }}");
        boolean submitted = TelemetryHub.submit(new TelemetryIncident(
            UUID.randomUUID(),
            System.currentTimeMillis(),
            "server.resolution.failure",
            TelemetryIncident.Level.ERROR,
            IncidentKind.ERROR,
            CaptureOrigin.HANDLED_FAILURE,
            dimensions,
            numbers,
            grouping,
            causes,
            null,
            null
        ));
        if (submitted) {
            admitted.incrementAndGet();
        } else {
            rejected.incrementAndGet();
        }
    }

    private void sample() {
        try {
            Progress current = progress.get();
            long now = System.nanoTime();
            long threshold = WatchdogPolicy.DEFAULT.serverUnresponsiveAfter().toNanos();
            // As an example, with a 10 s threshold, a RUNNING and unpaused server whose last
            // completed tick was 12 s ago counts as stalled. A paused server, or any lifecycle
            // other than RUNNING, never does.
            boolean stalled = current.lifecycle() == Lifecycle.RUNNING
                && !server.isPaused()
                && now - current.completed() >= threshold;
            if (!stalled) {
                // Shutdown is legitimate quiescence, not recovery from a stall.
                settleStall(now, shuttingDown(progress.get()) ? "shutdown" : "recovered");
                return;
            }
            // Only one incident is captured per stall, until it is settled.
            if (stall.get() != null) {
                return;
            }
            // All watchdog captures share the constant key 0, so they compete for a single
            // admission entry.
            if (!watchdogAdmission.acquire(0, now)) {
                return;
            }

            Thread thread = server.getRunningThread();
            // The server thread's frames are sampled from this watchdog thread while the server
            // thread is still stalled.
            List<TelemetryIncident.Frame> frames = TelemetryHub.watchdogFrames(thread);
            UUID id = UUID.randomUUID();
            boolean captured = TelemetryHub.submit(new TelemetryIncident(
                id,
                System.currentTimeMillis(),
                "server.watchdog.stalled",
                TelemetryIncident.Level.WARNING,
                IncidentKind.WATCHDOG,
                CaptureOrigin.WATCHDOG_SAMPLE,
                Map.of(
                    "operation_id", id.toString(),
                    "server_instance_id", instance,
                    "stage", current.stage().name(),
                    "thread_state", thread.getState().name()
                ),
                new TelemetryNumbers(Map.of(
                    "tick", current.tick(),
                    "heartbeat_age_ns", now - current.completed(),
                    "stage_age_ns", now - current.entered()
                ), Map.of()),
                List.of("server.watchdog.stalled", current.stage().name()),
                List.of(new TelemetryIncident.Failure("ServerUnresponsive", frames)),
                null,
                null
            ));
            if (captured) {
                // The stall is recorded only if the submission succeeded, so a rejected capture
                // lets a later sample try again. Its start is the last completion time, so the
                // settled duration covers the whole stall.
                stall.set(new Stall(id, current.completed()));
                if (shuttingDown(progress.get())) {
                    // A fast graceful exit may be observed only after this capture has queued.
                    settleStall(System.nanoTime(), "shutdown");
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // The failure is reported instead of rethrown, because an exception escaping a
            // scheduleAtFixedRate task would cancel every later sample.
            failure(PerformanceStage.SERVER_TICK, failure);
        }
    }

    /**
     * Both STOPPING and STOPPED count as shutting down.
     */
    private static boolean shuttingDown(Progress progress) {
        return progress.lifecycle() == Lifecycle.STOPPING || progress.lifecycle() == Lifecycle.STOPPED;
    }

    private void settleStall(long now, String outcome) {
        // getAndSet hands each stall to exactly one caller, so the sampler and close cannot both
        // settle it.
        Stall previous = stall.getAndSet(null);
        if (previous == null) {
            return;
        }
        TelemetryHub.submit(TelemetryObservation.info(
            "server.watchdog.settled",
            Map.of(
                "operation_id", previous.id().toString(),
                "server_instance_id", instance,
                "watchdog_outcome", outcome
            ),
            new TelemetryNumbers(Map.of(
                "operation_ns", now - previous.started()
            ), Map.of())
        ));
    }

    /**
     * The observation snapshots both admission instances and the submission counters. It is
     * registered as the health callback and is also submitted once more on close.
     */
    private TelemetryObservation health() {
        return TelemetryObservation.info(
            "server.health",
            Map.of("server_instance_id", instance),
            new TelemetryNumbers(Map.of(
                "occurrences", admission.occurrences(),
                "suppressed", admission.suppressed(),
                "suppressed_repeats", admission.suppressedRepeats(),
                "suppressed_budget", admission.suppressedBudget(),
                "admitted", admitted.get(),
                "rejected", rejected.get(),
                "watchdog_occurrences", watchdogAdmission.occurrences(),
                "watchdog_suppressed", watchdogAdmission.suppressed()
            ), Map.of())
        );
    }

    @Override
    public void close() {
        // STOPPED is set first so that a sample still running treats the quiet server as a
        // shutdown rather than a stall. The sampler is then stopped before the final settle and
        // health report.
        lifecycle(Lifecycle.STOPPED);
        sampler.shutdownNow();
        TelemetryHub.serverHealth(instance, null);
        try {
            settleStall(System.nanoTime(), "shutdown");
            TelemetryHub.submit(health());
        } catch (RuntimeException | LinkageError failure) {
            // A failure while submitting the final reports is not rethrown from close; it is
            // reported through schemaRejected instead.
            TelemetryHub.schemaRejected();
        }
    }

    /**
     * Maps a stage name to its server performance stage. The fixed prefix keeps callers to
     * server stages.
     */
    public static PerformanceStage stage(String name) {
        // Hyphens become underscores and the name is upper-cased with Locale.ROOT so the result
        // does not depend on the default locale. For example, "active-match" maps to
        // SERVER_ACTIVE_MATCH, and a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return PerformanceStage.valueOf("SERVER_" + name.replace('-', '_').toUpperCase(Locale.ROOT));
    }
}
