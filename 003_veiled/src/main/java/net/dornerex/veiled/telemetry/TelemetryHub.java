/*
 * Process-wide static entry point for telemetry. initialize loads the policy and builds a
 * TelemetryRuntime once, and the other methods forward to that runtime when it exists and
 * otherwise do nothing or report failure. The runtime pulls periodic records through drainWindows,
 * which gathers performance windows, counters, gauges, hosting, voice and movement-correction
 * windows, completed startup and publication operations, and registered health sources. Closing
 * goes through one shared CloseAttempt created on the first request, so the shutdown hook, the
 * runtime callback and explicit callers all finish the same attempt.
 */
package net.dornerex.veiled.telemetry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.dornerex.veiled.debug.performance.ObservedOperationIdentity;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceSnapshot;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.voice.VoiceTelemetry;
import net.dornerex.veiled.server.match.MovementCorrectionWindows;

public final class TelemetryHub {
  /**
   * Default policy used until initialize loads the built one, and kept when loading fails.
   * requestClose reads the shutdown limit from whichever policy is current.
   */
  private static volatile TelemetryPolicy policy =
      new TelemetryPolicy("", "veiled@unknown+development", "development", false, TelemetryLimits.defaults());
  /**
   * Null until initialize succeeds. Each forwarding method copies it into a local first, so the
   * null check and the call see the same value.
   */
  private static volatile TelemetryRuntime runtime;
  /**
   * Set when either the policy load or the runtime construction fails. status then reports
   * CONFIGURATION_FAILED even if a runtime was built.
   */
  private static volatile boolean configurationFailed;
  /**
   * Guarded by the class lock. Once created it is never replaced, so every later close request
   * gets the same attempt.
   */
  private static CloseAttempt closeAttempt;
  /**
   * Invoked by close only when claimFallback on the attempt returns true; the returned future is
   * not awaited.
   */
  private static volatile Supplier<CompletableFuture<String>> evidenceDrain = () -> CompletableFuture.completedFuture("No client producer.");
  private static volatile Supplier<TelemetryObservation> clientHealth;
  /**
   * Guarded by synchronizing on the map itself and capped at eight entries by serverHealth.
   */
  private static final Map<String, Supplier<TelemetryObservation>> serverHealth = new HashMap<>();
  /**
   * Used only by drainWindows: sequence numbers the drained windows starting at 1, and windowStart
   * marks where the next window begins.
   */
  private static long sequence;
  private static long windowStart = System.nanoTime();

  private TelemetryHub() {}

  /**
   * Keeps at most 32 frames from the start of the stack trace, which are the innermost calls, then
   * reverses them so the list runs from the outermost kept frame to the innermost.
   */
  public static List<TelemetryIncident.Frame> watchdogFrames(Thread thread) {
    var frames = new ArrayList<TelemetryIncident.Frame>();
    for (var frame : thread.getStackTrace()) {
      var file = frame.getFileName();
      // A missing file name, or one that is not a plain name of 1 to 120 safe characters ending in
      // .java or .kt, is replaced by an empty string.
      if (file == null || !file.matches("[A-Za-z0-9_.$-]{1,120}\\.(java|kt)")) file = "";
      frames.add(
          new TelemetryIncident.Frame(
              frame.getClassName(), frame.getMethodName(), file, frame.getLineNumber()));
      if (frames.size() == 32) break;
    }
    Collections.reverse(frames);
    return frames;
  }

  /**
   * Synchronized and returns early once a runtime exists. If runtime construction fails, runtime
   * stays null and a later call tries again, although configurationFailed stays set.
   */
  public static synchronized void initialize() {
    if (runtime != null) return;
    try {
      // A failed load keeps the default policy and still goes on to build a runtime with it.
      policy = TelemetryBuild.fromGameResource();
    } catch (Exception | LinkageError failure) {
      configurationFailed = true;
    }
    try {
      // The callback passed last routes to close, so anything that invokes it goes through the
      // shared CloseAttempt. The outbox path is relative to the working directory.
      runtime = new TelemetryRuntime(policy, Path.of(".veiled", "telemetry-outbox"), null, ignored -> close());
      // Registers drainWindows as the source of periodic window records for this runtime.
      runtime.windowSource(TelemetryHub::drainWindows);
      // The hook is registered only after the runtime was built, and it shares the same close
      // path.
      Runtime.getRuntime().addShutdownHook(new Thread(TelemetryHub::close, "veiled-telemetry-shutdown"));
    } catch (RuntimeException | LinkageError failure) {
      configurationFailed = true;
    }
  }

  public static TelemetryPolicy policy() {
    return policy;
  }

  public static TelemetryRuntime runtime() {
    return runtime;
  }

  /**
   * Returns false when no runtime exists, so callers can tell that the record was not taken.
   */
  public static boolean submit(TelemetryRecord incident) {
    var owner = runtime;
    return owner != null && owner.submit(incident);
  }

  public static void schemaRejected() {
    var owner = runtime;
    if (owner != null) owner.schemaRejected();
  }

  public static void reportFailure(
      String category, CaptureOrigin origin, Map<String, String> context, Throwable failure, TraceLink trace) {
    var owner = runtime;
    if (owner != null) owner.reportFailure(category, origin, context, failure, trace);
  }

  /**
   * Without a runtime, returns a Submission built from false and an already-completed false
   * future, so callers that wait on it do not block.
   */
  public static TelemetryRuntime.Submission submitPersisted(TelemetryIncident incident) {
    var owner = runtime;
    return owner == null
        ? new TelemetryRuntime.Submission(false, CompletableFuture.completedFuture(false))
        : owner.submitPersisted(incident);
  }

  public static void registerThread(Thread thread, String role) {
    var owner = runtime;
    if (owner == null) return;
    try {
      owner.registerThread(thread, role);
    } catch (RuntimeException | LinkageError ignored) {
      // Registration failures are ignored.
    }
  }

  public static void unregisterThread(Thread thread) {
    var owner = runtime;
    if (owner != null) owner.unregisterThread(thread);
  }

  public static void evidenceDrain(Supplier<CompletableFuture<String>> drain) {
    evidenceDrain = Objects.requireNonNull(drain);
  }

  /**
   * Passing null removes the client source. drainWindows reads this field once per call.
   */
  public static void clientHealth(Supplier<TelemetryObservation> source) {
    clientHealth = source;
  }

  /**
   * A null source removes the id. Once eight sources are registered no put happens at all, not
   * even one that would replace an existing id.
   */
  public static void serverHealth(String id, Supplier<TelemetryObservation> source) {
    synchronized (serverHealth) {
      if (source == null) serverHealth.remove(id);
      else if (serverHealth.size() < 8) serverHealth.put(id, source);
    }
  }

  /**
   * Null until the first close request.
   */
  public static synchronized ShutdownDeadline activeCloseDeadline() {
    return closeAttempt == null ? null : closeAttempt.deadline();
  }

  /**
   * The deadline is computed from shutdownMillis of the current policy and System.nanoTime at the
   * first request. Every later call returns that same attempt and deadline.
   */
  public static synchronized CloseAttempt requestClose() {
    if (closeAttempt == null) {
      closeAttempt =
          new CloseAttempt(
              ShutdownDeadline.afterMillis(policy.limits().shutdownMillis(), System::nanoTime));
    }
    return closeAttempt;
  }

  /**
   * The identity check under the class lock rejects attempts that did not come from requestClose.
   * finish runs outside the lock, so a slow finish does not block requestClose or
   * activeCloseDeadline.
   */
  public static void finishClose(CloseAttempt attempt) {
    synchronized (TelemetryHub.class) {
      if (attempt != closeAttempt) throw new IllegalArgumentException("Unknown process close attempt");
    }
    // Passes the current runtime, which is null when initialize never built one.
    attempt.finish(runtime);
  }

  /**
   * Every close path ends here. The fallback evidence drain runs only when the attempt grants it,
   * and finishClose runs after it either way.
   */
  public static void close() {
    var attempt = requestClose();
    if (attempt.claimFallback()) {
      try {
        evidenceDrain.get();
      } catch (RuntimeException | LinkageError ignored) {
        // A failing drain must not stop the close from finishing.
      }
    }
    finishClose(attempt);
  }

  public static TelemetryStatus status() {
    var owner = runtime;
    return configurationFailed || owner == null
        ? new TelemetryStatus("CONFIGURATION_FAILED", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "INVALID_BUILD_CONFIGURATION")
        : owner.status();
  }

  /**
   * Called through the runtime's window source. Each call closes the window opened by the previous
   * call and stamps every performance record of this call with the same new sequence number.
   */
  private static List<TelemetryRecord> drainWindows() {
    long end = System.nanoTime();
    long start = windowStart;
    windowStart = end;
    long current = ++sequence;
    var windows = PerformanceRegistry.shared.drainWindows();
    var result = new ArrayList<TelemetryRecord>();
    // Per-stage metrics arrive in five domains, and each domain is appended under its own label.
    append(result, "execution", windows.execution(), start, end, current);
    append(result, "queue_wait", windows.queueWait(), start, end, current);
    append(result, "wall", windows.wall(), start, end, current);
    append(result, "apply_wait", windows.applyWait(), start, end, current);
    append(result, "result_age", windows.resultAge(), start, end, current);
    windows
        .counters()
        .forEach((counter, count) -> {
          // Counters are emitted only when nonzero, while gauges below are emitted on every call
          // together with their sample time.
          if (count != 0) {
            result.add(
                TelemetryObservation.info(
                    "performance.counter.window",
                    Map.of("counter", counter.name()),
                    new TelemetryNumbers(Map.of("count", count, "sequence", current, "window_duration_nanos", end - start), Map.of())));
          }
        });
    windows
        .gauges()
        .forEach(
            (gauge, value) ->
                result.add(
                    TelemetryObservation.info(
                        "performance.gauge",
                        Map.of("gauge", gauge.name()),
                        new TelemetryNumbers(
                            Map.of("value", value, "sampled_unix_ms", windows.sampledUnixMillis()),
                            Map.of()))));
    // HostingTelemetry keeps its own window start, so its window_duration_nanos is measured apart
    // from start and end here.
    result.addAll(HostingTelemetry.drain());
    result.addAll(VoiceTelemetry.drain());
    result.addAll(MovementCorrectionWindows.drain());
    var completed = PerformanceRegistry.shared.drainCompletedOperations();
    for (var startup : completed.startups()) {
      var numbers = new HashMap<String, Long>();
      numbers.put("operation_ns", startup.wallDurationNanos());
      numbers.put("map_revision", startup.mapRevision());
      numbers.put("participants", (long) startup.participants());
      startup.counters().forEach((key, value) -> {
        // A counter key is kept only if it starts with a letter and has at most 64 letters, digits
        // or underscores. warm_hits becomes counter_warm_hits, while 3d_loads or a key with a dash
        // is dropped.
        if (key.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) numbers.put("counter_" + key, value);
      });
      // Stage and outcome are carried over by enum name, so OperationOutcome must declare every
      // outcome name the registry produces or valueOf throws IllegalArgumentException.
      var spans = startup.spans().stream().map(span -> new OperationSpan(
          trace(span.identity()), span.stage().name(), span.startOffsetNanos(), span.wallDurationNanos(),
          OperationOutcome.valueOf(span.outcome().name()), TelemetryNumbers.EMPTY)).toList();
      numbers.put("omitted_spans", startup.omittedSpans());
      result.add(new TelemetryOperation(
          startup.identity().operationId(), startup.startedUnixMillis(), "server.startup.operation",
          Map.of("operation_id", startup.identity().operationId().toString(), "match_id",
              startup.matchId().toString(), "coverage", startup.omittedSpans() == 0L ? "complete" : "incomplete"),
          new TelemetryNumbers(numbers, Map.of()), trace(startup.identity()), startup.wallDurationNanos(),
          OperationOutcome.valueOf(startup.outcome().name()), spans));
    }
    for (var publication : completed.publications()) {
      var numbers = new HashMap<String, Long>();
      numbers.put("map_revision", publication.revision());
      // Timing numbers are added only when a report exists; otherwise the record carries
      // map_revision alone.
      if (publication.report() != null) {
        var report = publication.report();
        numbers.put("capture_ns", report.captureWallNanos());
        numbers.put("queue_wait_ns", report.workerQueueNanos());
        numbers.put("acoustic_execution_ns", report.acousticCompilationNanos());
        numbers.put("navigation_execution_ns", report.navigationCompilationNanos());
        numbers.put("captured_sections", report.capturedSections());
        numbers.put("reused_sections", report.reusedSections());
        numbers.put("navigation_artifact_bytes", report.navigationArtifactBytes());
      }
      result.add(new TelemetryOperation(
          publication.identity().operationId(), publication.startedUnixMillis(), "server.publication.operation",
          Map.of("operation_id", publication.identity().operationId().toString()),
          new TelemetryNumbers(numbers, Map.of()), trace(publication.identity()), publication.durationNanos(),
          OperationOutcome.valueOf(publication.outcome().name()), List.of()));
    }
    // Suppliers are copied under the map lock and invoked after it is released. They run outside
    // the lock, and registrations made during a drain do not disturb this iteration.
    List<Supplier<TelemetryObservation>> servers;
    synchronized (serverHealth) {
      servers = List.copyOf(serverHealth.values());
    }
    servers.forEach(server -> result.add(server.get()));
    // Read once into a local, so a concurrent clientHealth(null) between the check and the call
    // cannot lead to a call on null.
    Supplier<TelemetryObservation> client = clientHealth;
    if (client != null) result.add(client.get());
    return result;
  }

  /**
   * Builds the link from the trace, span and parent span ids of the identity; it is used for both
   * operations and their spans.
   */
  private static TraceLink trace(ObservedOperationIdentity identity) {
    return new TraceLink(identity.traceId(), identity.spanId(), identity.parentSpanId());
  }

  /**
   * Emits one observation for each stage with a nonzero count, labelled with the domain, the stage
   * and the fixed histogram schema.
   */
  private static void append(
      List<TelemetryRecord> result,
      String domain,
      Map<PerformanceStage, PerformanceSnapshot.Metric> metrics,
      long start,
      long end,
      long sequence) {
    metrics.forEach((stage, metric) -> {
      if (metric.count() == 0) return;
      // A HashMap copy is needed because bucket entries are added after Map.of builds the six
      // fixed numbers. A histogram of three entries adds duration_bucket_0 through
      // duration_bucket_2.
      var numbers = new HashMap<>(Map.of(
          "start_nanos", start, "end_nanos", end, "sequence", sequence,
          "count", metric.count(), "sum_nanos", metric.totalNanos(), "maximum_nanos", metric.maximumNanos()));
      for (int i = 0; i < metric.histogram().size(); i++) numbers.put("duration_bucket_" + i, metric.histogram().get(i));
      result.add(
          TelemetryObservation.info(
              "performance.window",
              Map.of("scope", "process_shared", "domain", domain, "stage", stage.name(), "histogram_schema", "log2_ns_v1"),
              new TelemetryNumbers(numbers, Map.of())));
    });
  }
}
