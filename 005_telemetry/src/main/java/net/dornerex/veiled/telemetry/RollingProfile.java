/*
 * Keeps one JFR recording running from construction until close, and on each summary call turns it
 * into a profile observation plus optional stack evidence. summary dumps the recording to a
 * temporary file in the outbox directory and reads the events that ended since the previous call.
 * It counts garbage collections for every thread, but counts execution samples only for threads in
 * the given role map, and ranks their stacks with offer. summarizedUntilMillis is the only state
 * carried between calls, and it advances only after a successful read.
 */
package net.dornerex.veiled.telemetry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedThread;
import jdk.jfr.consumer.RecordingFile;

/// A rolling JFR recording of execution samples and garbage collections, bounded by the limits'
/// size and age. Each summary covers the events that ended since the previous one, so summaries
/// never overlap. Stacks of threads with a registered role are counted with the space-saving
/// algorithm over 64 counters.
final class RollingProfile implements AutoCloseable {
    /**
     * These bound the evidence to at most 64 stacks of at most 16 frames each.
     */
    private static final int COUNTERS = 64;
    private static final int STACK_FRAMES = 16;
    /**
     * Names the counting scheme in both the observation attributes and the evidence JSON.
     */
    private static final String SCHEMA = "space_saving_64_v1";

    private final Path directory;
    private final Recording recording;
    /// Read and written only on the profiler thread that runs summary.
    private long summarizedUntilMillis;

    /**
     * Keys the counters; records compare by value, so identical frames under different roles are
     * counted separately.
     */
    private record Stack(String role, List<String> frames) {}

    RollingProfile(Path outboxRoot, TelemetryLimits limits) throws Exception {
        directory = outboxRoot;
        Files.createDirectories(directory);
        recording = new Recording();
        // Any runtime failure during setup releases the recording before it propagates, since the
        // constructor then returns no object whose close could do it.
        try {
            recording.setName("veiled-telemetry-profile");
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(limits.profilePeriodMillis()));
            recording.enable("jdk.GarbageCollection");
            recording.setToDisk(true);
            recording.setMaxSize(limits.profileBytes());
            recording.setMaxAge(Duration.ofMillis(limits.profileAgeMillis()));
            recording.start();
        } catch (RuntimeException failure) {
            recording.close();
            throw failure;
        }
        summarizedUntilMillis = System.currentTimeMillis();
    }

    Summary summary(Map<Long, String> threadRoles) throws Exception {
        // Worked window: if the previous summary ended at 1000 and now is 1500, events ending at
        // 1001 through 1500 are counted, and one ending at 1000 was already counted last time.
        long start = summarizedUntilMillis;
        long end = System.currentTimeMillis();
        long samples = 0;
        long gcCount = 0;
        long gcNanos = 0;
        long replacements = 0;
        var counters = new HashMap<Stack, long[]>();
        Path dump;
        try {
            // If no temp file can be created, the summary is unavailable and summarizedUntilMillis
            // stays where it was.
            dump = Files.createTempFile(directory, "profile-", ".jfr");
        } catch (IOException unwritable) {
            return Summary.unavailable();
        }
        try {
            recording.dump(dump);
            try (var file = new RecordingFile(dump)) {
                while (file.hasMoreEvents()) {
                    RecordedEvent event = file.readEvent();
                    long ended = event.getEndTime().toEpochMilli();
                    // Events up to the previous summary were counted there, later ones wait for
                    // the next.
                    if (ended <= start || ended > end) continue;
                    // Garbage collections are counted for every thread and need no role.
                    if (event.getEventType().getName().equals("jdk.GarbageCollection")) {
                        gcCount++;
                        gcNanos += event.getDuration().toNanos();
                        continue;
                    }
                    // Samples from threads without a registered role are skipped and are not
                    // included in samples.
                    RecordedThread thread = event.getThread("sampledThread");
                    String role = thread == null ? null : threadRoles.get(thread.getJavaThreadId());
                    if (role == null) continue;
                    samples++;
                    var frames = new ArrayList<String>();
                    if (event.getStackTrace() != null) {
                        for (RecordedFrame frame : event.getStackTrace().getFrames()) {
                            if (frames.size() == STACK_FRAMES) break;
                            frames.add(frame.getMethod().getType().getName() + "." + frame.getMethod().getName()
                                    + ":" + frame.getLineNumber());
                        }
                    }
                    // List.copyOf gives an immutable key, so its hash cannot change while it sits
                    // in the map.
                    replacements += offer(counters, new Stack(role, List.copyOf(frames)));
                }
            }
        } catch (IOException unreadable) {
            return Summary.unavailable();
        } finally {
            Files.deleteIfExists(dump);
        }
        // Advanced only here, after a complete read; the early IOException returns leave it
        // unchanged, so the next summary covers this interval too.
        summarizedUntilMillis = end;
        var observation = TelemetryObservation.info("process.profile.summary",
                Map.of("coverage", "disjoint_retained_events", "stack_summary_schema", SCHEMA),
                new TelemetryNumbers(Map.of("samples", samples, "gc_count", gcCount, "gc_duration_nanos", gcNanos,
                        "stack_replacements", replacements, "interval_start_ms", start, "interval_end_ms", end), Map.of()));
        // Evidence is null when no thread with a role was sampled, even if garbage collections
        // were counted.
        return new Summary(observation, start, end, counters.isEmpty() ? null : evidence(counters, start, end, samples));
    }

    /// Space-saving: a new stack on a full table replaces the least counted one and inherits its
    /// count as the error bound. Returns 1 for a replacement.
    private static int offer(Map<Stack, long[]> counters, Stack stack) {
        // Each value is {count, error}; a stack already held only increments its count, and its
        // error bound stays as it was set on entry.
        long[] counter = counters.get(stack);
        if (counter != null) {
            counter[0]++;
            return 0;
        }
        // Below capacity a new stack enters with an exact count of 1 and error 0.
        if (counters.size() < COUNTERS) {
            counters.put(stack, new long[] {1, 0});
            return 0;
        }
        // Worked example: with 64 stacks held and a smallest count of 3, that stack is evicted and
        // the new one enters as {4, 3}, so its true count lies between 1 and 4. Among ties,
        // whichever the stream meets first is evicted.
        var least = counters.entrySet().stream().min(Comparator.comparingLong(entry -> entry.getValue()[0])).orElseThrow();
        long minimum = least.getValue()[0];
        counters.remove(least.getKey());
        counters.put(stack, new long[] {minimum + 1, minimum});
        return 1;
    }

    /**
     * Writes the stacks highest count first, each with its role, count, error bound and frames,
     * next to the interval and the sample total.
     */
    private static byte[] evidence(Map<Stack, long[]> counters, long start, long end, long samples) {
        var root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("interval_start_ms", start);
        root.addProperty("interval_end_ms", end);
        root.addProperty("samples", samples);
        var stacks = new JsonArray();
        counters.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<Stack, long[]> entry) -> entry.getValue()[0]).reversed())
                .forEach(entry -> {
                    var stack = new JsonObject();
                    stack.addProperty("role", entry.getKey().role());
                    stack.addProperty("count", entry.getValue()[0]);
                    stack.addProperty("error", entry.getValue()[1]);
                    var frames = new JsonArray();
                    entry.getKey().frames().forEach(frames::add);
                    stack.add("frames", frames);
                    stacks.add(stack);
                });
        root.add("stacks", stacks);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        recording.close();
    }

    static final class Summary {
        private final TelemetryRecord observation;
        private final long startMillis;
        private final long endMillis;
        private final byte[] evidence;

        private Summary(TelemetryRecord observation, long startMillis, long endMillis, byte[] evidence) {
            this.observation = observation;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.evidence = evidence;
        }

        /// Nothing could be summarized; the observation says so and covers no time.
        private static Summary unavailable() {
            // Start 1 and end 0 make overlaps false for every time.
            return new Summary(TelemetryObservation.info("process.profile.unavailable", Map.of("reason", "SUMMARY_FAILED")),
                    1, 0, null);
        }

        TelemetryRecord observation() {
            return observation;
        }

        /**
         * Both bounds are inclusive, so a time exactly on the boundary between two consecutive
         * summaries overlaps both.
         */
        boolean overlaps(long unixMillis) {
            return startMillis <= unixMillis && unixMillis <= endMillis;
        }

        /// JSON of the counted stacks, or null when none were sampled.
        byte[] evidence() {
            return evidence;
        }
    }
}
