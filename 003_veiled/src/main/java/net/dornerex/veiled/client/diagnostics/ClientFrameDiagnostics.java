/*
 * Called once per rendered frame, frameBoundary measures the gap since the previous boundary and
 * classifies it by coverage and workload. It then feeds that gap into a per-workload frame window,
 * while stage timings arrive separately through recordStage. When the telemetry interval elapses
 * or the configuration changes, flushFrameWindows drains all windows into telemetry records,
 * updates the sustained-budget detectors and may enqueue a degradation report. Each frame also
 * passes a continuity-gated eligibility flag to the flight recorder, whose stalls become
 * FRAME_STALL reports when admission allows. The previous* fields hold the last frame's context
 * for comparison; resetContinuity clears them so the next frame starts a fresh segment.
 */
package net.dornerex.veiled.client.diagnostics;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.debug.client.ClientFlightRecorder;
import net.dornerex.veiled.debug.client.DiagnosticReport;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.debug.client.DiagnosticWorkload;
import net.dornerex.veiled.debug.client.FrameWindowAccumulator;
import net.dornerex.veiled.debug.client.IncidentAdmission;
import net.dornerex.veiled.debug.client.StageWindowAccumulator;
import net.dornerex.veiled.debug.client.SustainedFrameDetector;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;
import net.dornerex.veiled.telemetry.TelemetryRecord;
import net.minecraft.client.Minecraft;

/** Render-thread frame segmentation, stage windows, watchdog heartbeat, and workload scope. */
final class ClientFrameDiagnostics {
    private final ClientDiagnosticEnvironment environment;
    private final ClientDiagnosticDelivery delivery;
    private final IncidentAdmission admission;
    private final UUID session;
    /**
     * Shared drop counter whose current value is copied into stall report context.
     */
    private final AtomicLong dropped;
    private final StageWindowAccumulator stageWindows = new StageWindowAccumulator();
    private final ClientWatchdog watchdog = new ClientWatchdog();
    private static final DiagnosticWorkload[] WORKLOADS = DiagnosticWorkload.values();
    /**
     * One accumulator per workload, indexed by DiagnosticWorkload ordinal; every accumulator gets
     * the same nanosecond bucket boundaries.
     */
    private final FrameWindowAccumulator[] frameWindows = Arrays.stream(WORKLOADS)
            .map(ignored -> new FrameWindowAccumulator(new long[]{
                    8_333_334L, 16_666_667L, 25_000_000L, 33_333_334L, 50_000_000L,
                    100_000_000L, 250_000_000L, 1_000_000_000L}))
            .toArray(FrameWindowAccumulator[]::new);
    /**
     * One detector per workload, indexed by the same ordinal as frameWindows, so both arrays must
     * stay aligned with WORKLOADS.
     */
    private final SustainedFrameDetector[] sustainedFrames = Arrays.stream(WORKLOADS)
            .map(ignored -> new SustainedFrameDetector(
                    120L, 2_000_000_000L, 0.25D, 0.10D, 2))
            .toArray(SustainedFrameDetector[]::new);

    /**
     * Meaningful only while hasFrameBoundary is true.
     */
    private long lastFrameBoundary;
    /**
     * Nano-time start of the current flush window; frameWindowUnixMillis is the matching
     * wall-clock start reported as window_start_unix_ms.
     */
    private long frameWindowStarted;
    private long frameWindowUnixMillis;
    private long frameWindowSequence;
    private boolean hasFrameBoundary;
    private boolean renderThreadRegistered;
    private FrameWindowAccumulator.Coverage previousCoverage;
    private Object previousScreenObject;
    private long previousBudgetNanos;
    /**
     * Only these two counters are volatile; all other state is plain fields written by
     * frameBoundary and the flush and reset paths.
     */
    private volatile long framesObserved;
    private volatile long eligibleFramesObserved;

    /**
     * Snapshot of the last frame's context, compared against the next frame to decide continuity
     * and used as the context of stall reports.
     */
    private Object previousLevel;
    private boolean previousEligible;
    private net.dornerex.veiled.debug.client.DiagnosticWorkload previousWorkload =
            net.dornerex.veiled.debug.client.DiagnosticWorkload.INELIGIBLE;
    private long previousSceneRevision;
    private long previousConnectionGeneration;
    private ClientDiagnosticObservation.Observation previousObservation;
    private boolean previousSprinting;
    private boolean previousMoving;
    private String previousPhase = "NO_MATCH";
    private String previousScreen = "menu";

    ClientFrameDiagnostics(
            ClientDiagnosticEnvironment environment,
            ClientDiagnosticDelivery delivery,
            IncidentAdmission admission,
            UUID session,
            AtomicLong dropped) {
        this.environment = environment;
        this.delivery = delivery;
        this.admission = admission;
        this.session = session;
        this.dropped = dropped;
        // The first window is measured from the environment's lastEnvironmentRefresh value rather
        // than from construction time.
        frameWindowStarted = environment.lastEnvironmentRefresh;
        frameWindowUnixMillis = System.currentTimeMillis();
    }

    void recordStage(DiagnosticStage stage, long durationNanos, long units) {
        stageWindows.record(stage, durationNanos, units);
    }

    void disconnect() {
        configurationChanging(System.nanoTime());
    }

    void configurationChanging(long now) {
        // Flushing comes first so pending intervals are reported under the old context, and a
        // sustained report can still use previousObservation, before resetContinuity clears it.
        flushFrameWindows(now);
        resetContinuity(now);
    }

    void reset() {
        // Unlike configurationChanging, reset discards pending stage and frame windows without
        // emitting them.
        stageWindows.drain();
        for (FrameWindowAccumulator accumulator : frameWindows) accumulator.drain();
        resetContinuity(System.nanoTime());
    }

    private void resetContinuity(long now) {
        for (SustainedFrameDetector detector : sustainedFrames) detector.reset();
        // The last observation's recorder is suspended before the reference is dropped.
        if (previousObservation != null) previousObservation.recorder().suspend();
        // With no boundary, the next frameBoundary records no interval and only sets the starting
        // point.
        hasFrameBoundary = false;
        previousEligible = false;
        previousScreenObject = null;
        previousLevel = null;
        previousObservation = null;
        previousCoverage = null;
        previousConnectionGeneration = 0L;
        previousSceneRevision = 0L;
        previousBudgetNanos = 0L;
        previousWorkload = DiagnosticWorkload.INELIGIBLE;
        previousMoving = false;
        previousSprinting = false;
        previousPhase = "NO_MATCH";
        previousScreen = "menu";
        frameWindowStarted = now;
        frameWindowUnixMillis = System.currentTimeMillis();
    }

    void close() {
        watchdog.close();
    }

    long framesObserved() {
        return framesObserved;
    }

    long eligibleFramesObserved() {
        return eligibleFramesObserved;
    }

    DiagnosticWorkload workload() {
        return previousWorkload;
    }

    void frameBoundary(Minecraft client, ClientDiagnosticObservation.Observation observed) {
        long now = System.nanoTime();
        // The render thread is registered with TelemetryHub once, on the first frame.
        if (!renderThreadRegistered) {
            TelemetryHub.registerThread(Thread.currentThread(), "render");
            renderThreadRegistered = true;
        }
        Window window = client.getWindow();
        // Loading is assumed while an overlay is shown, or while there is neither a level nor a
        // screen.
        boolean initializingReason = client.gui.overlay() != null
                || client.level == null && client.gui.screen() == null;
        FrameWindowAccumulator.Coverage coverage = ClientFrameClassifier.scene(window.isIconified(),
                window.isFocused(), initializingReason, client.isPaused(),
                client.gui.screen() != null);
        int visibleFrameRate = client.options.framerateLimit().get();
        // A limit of 260 or more is treated as unlimited, giving a budget of 0. A limit of 120
        // gives a ceiling of 1e9/120, which is 8,333,334 ns.
        long budget = ClientFrameClassifier.targetPeriodNanos(
                visibleFrameRate >= 260 ? 0 : visibleFrameRate,
                client.options.enableVsync().get());
        boolean eligible = coverage == FrameWindowAccumulator.Coverage.ACTIVE_WORLD
                || coverage == FrameWindowAccumulator.Coverage.ACTIVE_UI;
        watchdog.heartbeat(now, eligible);
        DiagnosticWorkload workload = RoomDiagnosticScene.classify(client.gui.screen());
        long sceneRevision = RoomDiagnosticScene.revision();
        long connectionGeneration = ClientRoomSession.token().generation();
        // Continuity requires every piece of context to match the previous frame. Level,
        // observation and screen are compared by reference, so a new object with equal content
        // still breaks it.
        boolean continuous = previousLevel == client.level && previousObservation == observed
                && previousWorkload == workload && previousSceneRevision == sceneRevision
                && previousConnectionGeneration == connectionGeneration
                && previousCoverage == coverage
                && previousScreenObject == client.gui.screen()
                && previousBudgetNanos == budget;
        // The elapsed interval belongs to the frame that just ended, so it is charged to the
        // previous workload and budget. It is marked TRANSITION if anything changed.
        if (hasFrameBoundary) {
            frameWindows[previousWorkload.ordinal()].add(
                    now - lastFrameBoundary,
                    ClientFrameClassifier.interval(previousCoverage, coverage, continuous),
                    previousBudgetNanos,
                    1_000_000L);
            // Only a change of budget, observation, connection generation or level flushes and
            // resets. A change of screen, workload, coverage or scene revision just makes this
            // interval discontinuous.
            if (previousBudgetNanos != budget || previousObservation != observed
                    || previousConnectionGeneration != connectionGeneration
                    || previousLevel != client.level) {
                configurationChanging(now);
            }
        }
        lastFrameBoundary = now;
        hasFrameBoundary = true;
        long interval = TimeUnit.MILLISECONDS.toNanos(
                TelemetryHub.policy().limits().intervalMillis());
        // Once the telemetry policy interval has elapsed since the window started, the windows are
        // flushed on this frame.
        if (now - frameWindowStarted >= interval) flushFrameWindows(now);
        // After a discontinuity, previousEligible is cleared, so this frame neither counts as
        // eligible nor lets the recorder treat it as eligible. Eligibility needs two consecutive
        // eligible frames with unchanged context.
        if (!continuous) {
            observed.recorder().suspend();
            previousEligible = false;
            previousLevel = client.level;
        }
        framesObserved++;
        // Counts a frame only if the previous frame was also eligible.
        if (eligible && previousEligible) eligibleFramesObserved++;
        Optional<ClientFlightRecorder.Stall> stall = observed.recorder().frame(
                now, eligible && previousEligible && continuous, workload);
        // The admission key separates frame stalls (1<<33 plus ordinal) from sustained reports
        // (3<<32 plus ordinal), per workload. For ordinal 2 the key is 8,589,934,594, while
        // sustained keys start at 12,884,901,888.
        if (stall.isPresent() && admission.acquire((1L << 33) + workload.ordinal(), now)) {
            ClientFlightRecorder.Stall value = stall.get();
            // The context uses the previous* values, which were captured at the end of the prior
            // frameBoundary call, not this frame's state.
            Map<String, String> context = environment.context(
                    previousPhase, previousScreen, previousSprinting, previousMoving, true,
                    previousWorkload, observed.history(), dropped.get(), framesObserved,
                    eligibleFramesObserved);
            delivery.enqueue(new DiagnosticReport(
                    UUID.randomUUID(), session, System.currentTimeMillis(), now,
                    DiagnosticReport.Kind.FRAME_STALL, null, null,
                    value.intervalNanos(), value.baselineNanos(), context,
                    observed.recorder().snapshot(), null, observed.history().snapshot()));
        }
        // The environment is updated only after stall handling, so the report above still carries
        // the prior frame's values.
        environment.focused = window.isFocused();
        environment.sprinting = client.player != null && client.player.isSprinting();
        environment.moving = client.player != null
                && client.player.getDeltaMovement().lengthSqr() > 1.0e-6;
        PlayerGameView view = ClientGameState.view();
        environment.phase = view == null ? "NO_MATCH" : view.phase().name();
        // Any open screen reports "menu"; otherwise an active map editor reports "editor", an
        // eligible frame "world", and anything else "loading".
        environment.screen = client.gui.screen() != null
                ? "menu"
                : ClientMapEditorState.view() != null ? "editor" : eligible ? "world" : "loading";
        // These values become the comparison baseline for the next frame.
        previousEligible = eligible;
        previousSprinting = environment.sprinting;
        previousMoving = environment.moving;
        previousPhase = environment.phase;
        previousScreen = environment.screen;
        previousWorkload = workload;
        previousSceneRevision = sceneRevision;
        previousConnectionGeneration = connectionGeneration;
        previousObservation = observed;
        previousCoverage = coverage;
        previousScreenObject = client.gui.screen();
        previousBudgetNanos = budget;
    }

    boolean flushFrameWindows(long now) {
        long started = frameWindowStarted;
        long startedUnix = frameWindowUnixMillis;
        // The sequence advances on every flush, even when no records are produced.
        long sequence = ++frameWindowSequence;
        frameWindowStarted = now;
        frameWindowUnixMillis = System.currentTimeMillis();
        List<StageWindowAccumulator.Window> stages = stageWindows.drain();
        ArrayList<TelemetryRecord> records = new ArrayList<>();
        for (StageWindowAccumulator.Window stage : stages) {
            // Map.of is immutable, so it is copied into a HashMap that can take the histogram
            // buckets added below.
            HashMap<String, Long> numbers = new HashMap<>(Map.of(
                    "count", stage.count(), "sum_nanos", stage.sumNanos(),
                    "maximum_nanos", stage.maximumNanos(), "units", stage.units(),
                    "sequence", sequence, "window_duration_nanos", now - started,
                    "configuration_revision", environment.configurationRevision));
            for (int index = 0; index < stage.histogram().size(); index++) {
                numbers.put("duration_bucket_" + index, stage.histogram().get(index));
            }
            // Each drained stage window becomes one client.stage.window record, with its histogram
            // as duration_bucket_N entries.
            records.add(TelemetryObservation.info("client.stage.window", java.util.Map.of(
                    "stage", stage.stage().name(), "histogram_schema", "log2_ns_v1"),
                    new TelemetryNumbers(numbers, java.util.Map.of())));
        }
        for (DiagnosticWorkload workload : WORKLOADS) {
            FrameWindowAccumulator.Window window = frameWindows[workload.ordinal()].drain();
            // The detector is updated even with an empty window, before the skip check below.
            SustainedFrameDetector.Result sustained =
                    sustainedFrames[workload.ordinal()].update(window);
            long classified = java.util.Arrays.stream(window.countByCoverage()).sum();
            // A workload with no classified intervals and no invalid ones emits no frame record.
            if (classified == 0L && window.invalidIntervals() == 0L) continue;
            // A sustained-degradation report also needs a live observation and a positive budget,
            // so it is never sent while vsync is on or the frame rate is unlimited.
            if (sustained.canReportDegradation() && previousObservation != null
                    && previousBudgetNanos > 0L
                    && admission.acquire((3L << 32) + workload.ordinal(), now)) {
                ClientDiagnosticObservation.Observation observation = previousObservation;
                delivery.enqueue(new DiagnosticReport(
                        UUID.randomUUID(), session, System.currentTimeMillis(), now,
                        DiagnosticReport.Kind.FRAME_STALL, null, null,
                        window.maximumActiveNanos(), 0L,
                        Map.of("workload", workload.name(), "release", environment.release()),
                        observation.recorder().snapshot(), null, observation.history().snapshot(),
                        DiagnosticReport.DetectorKind.SUSTAINED_BUDGET,
                        previousBudgetNanos));
            }
            HashMap<String, String> tags = new HashMap<>();
            tags.put("component", "client");
            tags.put("workload", workload.name());
            tags.put("policy_version", "1");
            tags.put("sustained_state", sustained.state().name());
            tags.put("sustained_evidence", sustained.evidence().name());
            tags.put("duration_histogram_schema", "frame_ns_v1");
            // Map.ofEntries is used because there are more than ten entries. The mean uses integer
            // division and is 0 when there are no active frames.
            HashMap<String, Long> numbers = new HashMap<>(Map.ofEntries(
                    Map.entry("sequence", sequence),
                    Map.entry("window_start_unix_ms", startedUnix),
                    Map.entry("window_duration_nanos", now - started),
                    Map.entry("active_frames", window.activeFrames()),
                    Map.entry("active_nanos", window.activeNanos()),
                    Map.entry("window_max_nanos", window.maximumActiveNanos()),
                    Map.entry("window_mean_nanos", window.activeFrames() == 0L
                            ? 0L : window.activeNanos() / window.activeFrames()),
                    Map.entry("budgeted_frames", window.budgetedFrames()),
                    Map.entry("budgeted_nanos", window.budgetedNanos()),
                    Map.entry("over_budget_frames", window.overBudgetFrames()),
                    Map.entry("excess_budget_nanos", window.excessBudgetNanos()),
                    Map.entry("invalid_intervals", window.invalidIntervals()),
                    Map.entry("configuration_revision", environment.configurationRevision)));
            long[] counts = window.countByCoverage();
            long[] nanos = window.nanosByCoverage();
            long[] histogram = window.activeDurationBuckets();
            FrameWindowAccumulator.Coverage[] coverages = FrameWindowAccumulator.Coverage.values();
            // Array positions are paired with Coverage.values() order to name the per-coverage
            // frame and nanosecond totals.
            for (int index = 0; index < coverages.length; index++) {
                String coverage = coverages[index].name().toLowerCase(Locale.ROOT);
                numbers.put("coverage_" + coverage + "_frames", counts[index]);
                numbers.put("coverage_" + coverage + "_nanos", nanos[index]);
            }
            for (int index = 0; index < histogram.length; index++) {
                numbers.put("active_duration_bucket_" + index, histogram[index]);
            }
            // The budget source comes from the environment snapshot, falling back to "unknown"
            // when it is absent.
            tags.put("frame_budget_source", environment.snapshot().getOrDefault(
                    "frame_budget_source", "unknown"));
            records.add(TelemetryObservation.info("client.frame.window", tags,
                    new TelemetryNumbers(numbers, java.util.Map.of())));
        }
        // All stage and frame records go to delivery as one batch, and its result is returned to
        // the caller.
        return delivery.measurements(records);
    }
}
