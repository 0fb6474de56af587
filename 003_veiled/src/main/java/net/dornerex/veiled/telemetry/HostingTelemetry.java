/*
 * Collects transport metrics for each hosting component and turns them into telemetry observations
 * whenever drain runs; TelemetryHub calls drain from its window source. Every Component gets one
 * TransportMetrics at class load, which callers fetch through metrics and update. drain takes one
 * window from each component and emits queue, pipe and close observations. Each observation is
 * tagged with the component and either a direction or a close reason. Durations come from one
 * shared start time that each drain moves forward, so every window reaches back to the previous
 * drain or to class load.
 */
package net.dornerex.veiled.telemetry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dornerex.veiled.hosting.transport.TransportMetrics;

public final class HostingTelemetry {
  public enum Component {
    GUEST_PIPE,
    HOST_PIPE,
    GUEST_VOICE,
    HOST_VOICE,
    VOICE_INBOX
  }

  /**
   * Filled for every Component constant in the static block below, so metrics returns an instance
   * for each constant.
   */
  private static final EnumMap<Component, TransportMetrics> METRICS =
      new EnumMap<>(Component.class);
  /**
   * Start of the current reporting window in System.nanoTime units, moved forward by each drain.
   */
  private static long windowStart = System.nanoTime();

  static {
    for (Component component : Component.values()) METRICS.put(component, new TransportMetrics());
  }

  private HostingTelemetry() {}

  public static TransportMetrics metrics(Component component) {
    return METRICS.get(component);
  }

  static List<TelemetryObservation> drain() {
    var incidents = new ArrayList<TelemetryObservation>();
    long now = System.nanoTime();
    // Elapsed time since the previous drain. Drains at 1,000,000 and 3,500,000 nanoseconds give
    // 2,500,000 for every observation built in this call.
    long duration = now - windowStart;
    windowStart = now;
    METRICS.forEach(
        (component, metrics) -> {
          // Read once per component, so the queue, pipe and close observations for that component
          // all come from the same window object.
          var window = metrics.drain();
          window
              .queues()
              .forEach(
                  (direction, queue) -> {
                    // Copied into a HashMap because Map.of is immutable and drop counters are
                    // added below. These ten pairs are also the most that Map.of accepts.
                    var values =
                        new HashMap<>(
                            Map.of(
                                "queued_packets", queue.queuedPackets(),
                                "queued_bytes", queue.queuedBytes(),
                                "failures", queue.failures(),
                                "queue_age_count", queue.ageCount(),
                                "queue_age_sum_nanos", queue.ageSumNanos(),
                                "queue_age_max_nanos", queue.ageMaxNanos(),
                                "writes", queue.writes(),
                                "write_sum_nanos", queue.writeSumNanos(),
                                "written_bytes", queue.writtenBytes(),
                                "window_duration_nanos", duration));
                    // Each drop reason becomes its own key, lowercased with Locale.ROOT so the key
                    // does not depend on the default locale; a reason named FULL gives drop_full.
                    queue
                        .drops()
                        .forEach(
                            (drop, count) ->
                                values.put("drop_" + drop.name().toLowerCase(Locale.ROOT), count));
                    incidents.add(
                        TelemetryObservation.info(
                            "hosting.transport.queue",
                            Map.of(
                                "transport_component", component.name(), "direction", direction.name()),
                            new TelemetryNumbers(values, Map.of())));
                  });
          // Pipe observations are emitted for every direction in the window, even when all of
          // their numbers are zero.
          window
              .pipes()
              .forEach(
                  (direction, pipe) ->
                      incidents.add(
                          TelemetryObservation.info(
                              "hosting.transport.pipe",
                              Map.of(
                                  "transport_component", component.name(),
                                  "direction", direction.name()),
                              new TelemetryNumbers(
                                  Map.of(
                                      "writes", pipe.writes(),
                                      "write_sum_nanos", pipe.writeSumNanos(),
                                      "written_bytes", pipe.writtenBytes(),
                                      "write_failures", pipe.writeFailures(),
                                      "blocked_max_nanos", pipe.blockedMaxNanos(),
                                      "window_duration_nanos", duration),
                                  Map.of()))));
          window
              .closes()
              .forEach(
                  (reason, count) -> {
                    // Close reasons with a zero count are skipped, unlike queue and pipe entries.
                    if (count != 0) {
                      incidents.add(
                          TelemetryObservation.info(
                              "hosting.transport.close",
                              Map.of(
                                  "transport_component", component.name(), "reason", reason.name()),
                              new TelemetryNumbers(
                                  Map.of("count", count, "window_duration_nanos", duration), Map.of())));
                    }
                  });
        });
    return incidents;
  }
}
