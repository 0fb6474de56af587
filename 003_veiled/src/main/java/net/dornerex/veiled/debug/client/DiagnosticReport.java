/*
 * Holds one client diagnostic incident: its ids, timing, kind, optional failure or anomaly signal,
 * frame-stall evidence, context values, a flight-recorder timeline and UI marks. The two shorter
 * constructors fill in defaults and hand off to the canonical constructor. That constructor checks
 * that the kind agrees with the evidence supplied, and rebuilds the context so only listed keys
 * with accepted values remain. fingerprint() then builds a grouping key from the kind and, where
 * one applies, the failure, the workload context value or the signal name.
 */
package net.dornerex.veiled.debug.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record DiagnosticReport(UUID id, UUID diagnosticSession, long unixMillis, long triggerNanos,
                               Kind kind, DiagnosticFailurePoint failurePoint, SanitizedFailure failure,
                               long frameIntervalNanos, long baselineNanos, Map<String, String> context,
                               ClientFlightRecorder.Snapshot timeline, DiagnosticSignal signal,
                               List<UiMark> uiHistory,
                               DetectorKind detectorKind, long targetBudgetNanos) {
    /**
     * Kind decides which checks the canonical constructor applies and which fingerprint form is
     * returned.
     */
    public enum Kind { ERROR, FRAME_STALL, MANUAL, TEST_UPLOAD, ANOMALY }
    /**
     * By the constructor checks, RELATIVE_FRAME stalls carry a zero target budget, while
     * SUSTAINED_BUDGET stalls need a positive budget and a zero baseline.
     */
    public enum DetectorKind { RELATIVE_FRAME, SUSTAINED_BUDGET }
    public static final int SCHEMA_VERSION = 3;
    /**
     * Context entries whose key is not in this set are dropped. Listed keys are still subject to
     * the per-key value checks in the canonical constructor.
     */
    public static final Set<String> CONTEXT_KEYS = Set.of("release","build","minecraft","loader","java","java_vendor",
            "os","arch","operation_id","parent_operation_id","connection_generation","configuration_revision",
            "gpu_vendor","gpu_name","gpu_driver","graphics_backend","window_width","window_height","vsync",
            "render_distance","frame_limit","fullscreen","frame_budget_source","work_origin","transparency",
            "phase","screen",
            "sprinting","moving","focused","heap_used_bytes","heap_max_bytes","gc_collections",
            "gc_collection_millis","diagnostics_dropped","frames_observed","eligible_frames_observed","workload",
            "navigation_reason","room_surface","startup_stage","panorama_state","map_operation_stage",
            "voice_state","launch_mode","selection_matches","voice_activation_mode");
    /**
     * For these keys the value must equal one of the listed strings exactly, case included, or the
     * entry is dropped.
     */
    private static final Map<String, Set<String>> PRESENTATION_VALUES = Map.of(
            "room_surface", Set.of("PRIVATE_ROOM", "PREPARING_MATCH", "ACTIVE_PARTICIPANT",
                    "ACTIVE_OBSERVER", "PUBLIC_LOBBY"),
            "startup_stage", Set.of("WAITING", "PREPARING", "MATCH_ACTIVE", "RETURNING",
                    "RECOVERING", "CLOSING"),
            "panorama_state", Set.of("FALLBACK", "READY", "REPLACING"),
            "map_operation_stage", Set.of("IDLE", "QUEUED", "AUTHENTICATING", "DOWNLOADING",
                    "VERIFYING_ARCHIVE", "EXTRACTING", "VALIDATING_CONTENT", "PROMOTING_CACHE",
                    "READY_TO_COMMIT", "COMMITTING", "COMPLETED", "CANCELLED", "FAILED"),
            "voice_state", Set.of("DISCONNECTED", "DISABLED", "MUTED", "CONNECTED", "TALKING"),
            "launch_mode", Set.of("HOST_SELECTED", "RESUME_PROFILE"),
            "selection_matches", Set.of("true", "false"),
            "voice_activation_mode", Set.of("VOICE", "PUSH_TO_TALK", "UNAVAILABLE"));

    public DiagnosticReport(UUID id, UUID diagnosticSession, long unixMillis, long triggerNanos, Kind kind,
                            DiagnosticFailurePoint failurePoint, SanitizedFailure failure, long frameIntervalNanos,
                            long baselineNanos, Map<String, String> context, ClientFlightRecorder.Snapshot timeline) {
        // Defaults to no signal and an empty UI history. The next constructor then derives the
        // detector fields.
        this(id, diagnosticSession, unixMillis, triggerNanos, kind, failurePoint, failure, frameIntervalNanos,
                baselineNanos, context, timeline, null, List.of());
    }

    public DiagnosticReport(UUID id, UUID diagnosticSession, long unixMillis, long triggerNanos, Kind kind,
                            DiagnosticFailurePoint failurePoint, SanitizedFailure failure, long frameIntervalNanos,
                            long baselineNanos, Map<String, String> context, ClientFlightRecorder.Snapshot timeline,
                            DiagnosticSignal signal, List<UiMark> uiHistory) {
        // FRAME_STALL gets RELATIVE_FRAME with a zero budget and every other kind gets no
        // detector, so the stall checks pass. A SUSTAINED_BUDGET report can only be built through
        // the canonical constructor.
        this(id, diagnosticSession, unixMillis, triggerNanos, kind, failurePoint, failure, frameIntervalNanos,
                baselineNanos, context, timeline, signal, uiHistory,
                kind == Kind.FRAME_STALL ? DetectorKind.RELATIVE_FRAME : null, 0L);
    }

    /**
     * context and uiHistory are used without null checks, so a null for either ends in
     * NullPointerException.
     */
    public DiagnosticReport {
        Objects.requireNonNull(id);
        Objects.requireNonNull(diagnosticSession);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(timeline);
        // fingerprint() for ERROR calls failure.fingerprint(failurePoint), so both must be
        // present.
        if (kind == Kind.ERROR && (failurePoint == null || failure == null)) {
            throw new IllegalArgumentException("Error report requires a sanitized failure");
        }
        // An anomaly must name a signal, which fingerprint() lowercases, and must carry no failure
        // or failure point.
        if (kind == Kind.ANOMALY && (signal == null || failure != null || failurePoint != null)) {
            throw new IllegalArgumentException("Anomaly requires a signal without an exception");
        }
        // A detector is present exactly when kind is FRAME_STALL, the budget is never negative, it
        // is positive exactly for SUSTAINED_BUDGET, and SUSTAINED_BUDGET needs baseline 0. For
        // example, FRAME_STALL with SUSTAINED_BUDGET, budget 16666667 and baseline 0 passes; the
        // same with baseline 5 throws.
        if ((kind == Kind.FRAME_STALL) != (detectorKind != null) || targetBudgetNanos < 0
                || (detectorKind == DetectorKind.SUSTAINED_BUDGET) != (targetBudgetNanos > 0)
                || detectorKind == DetectorKind.SUSTAINED_BUDGET && baselineNanos != 0) {
            throw new IllegalArgumentException("Inconsistent stall detector evidence");
        }
        // A connection test may hold no failure, signal, frames, spans or UI marks. failurePoint
        // is not checked here.
        if (kind == Kind.TEST_UPLOAD && (failure != null || signal != null || !timeline.frames().isEmpty()
                || !timeline.spans().isEmpty() || !uiHistory.isEmpty())) {
            throw new IllegalArgumentException("Connection test cannot contain gameplay history");
        }
        // The list is copied before the size check, so the stored list is unmodifiable and later
        // changes by the caller cannot affect the 64-entry limit.
        uiHistory = List.copyOf(uiHistory);
        // 64 marks are accepted; 65 throw.
        if (uiHistory.size() > 64) {
            throw new IllegalArgumentException("UI history exceeds policy");
        }
        // Entries are filtered into a fresh map. The final Map.copyOf gives an unmodifiable result
        // whose iteration order is unspecified.
        Map<String, String> safe = new LinkedHashMap<>();
        context.forEach((key, value) -> {
            // Unknown keys and null values are skipped without error. A return inside this lambda
            // skips only the current entry.
            if (CONTEXT_KEYS.contains(key) && value != null) {
                // Operation ids must be lowercase, hyphenated UUID text; uppercase text is
                // dropped.
                if ((key.equals("operation_id") || key.equals("parent_operation_id"))
                        && !value.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
                    return;
                }
                if (key.equals("connection_generation") || key.equals("configuration_revision")) {
                    // The regex admits up to 19 digits, but text above Long.MAX_VALUE, such as
                    // 9999999999999999999, makes parseLong throw and the entry is dropped.
                    if (!value.matches("[0-9]{1,19}")) return;
                    try {
                        if (Long.parseLong(value) < 0L) return;
                    } catch (NumberFormatException invalid) {
                        return;
                    }
                }
                // The value must be an exact enum constant name: "WORLD" is kept, "world" is
                // dropped.
                if (key.equals("workload") && !enumValue(DiagnosticWorkload.class, value)
                        || key.equals("navigation_reason") && !enumValue(NavigationReason.class, value)) {
                    return;
                }
                if (PRESENTATION_VALUES.containsKey(key) && !PRESENTATION_VALUES.get(key).contains(value)) {
                    return;
                }
                if (key.equals("frame_budget_source")
                        && !Set.of("unknown", "configured_cap").contains(value)) return;
                if (key.equals("work_origin")
                        && !Set.of("current", "stale_connection").contains(value)) return;
                // Control characters become spaces and the result is cut to 180 characters, so a
                // 200-character value keeps its first 180.
                String text = value.replaceAll("[\\p{Cntrl}]", " ");
                safe.put(key, text.substring(0, Math.min(180, text.length())));
            }
        });
        // The caller's map is not kept; only the filtered, unmodifiable copy is stored.
        context = Map.copyOf(safe);
    }

    /**
     * A stall with workload MAP_PREVIEW gives "veiled.client.frame_stall.MAP_PREVIEW", and with no
     * workload key it ends in OTHER. An anomaly ends in the signal name lowercased, such as
     * "map_intent_mismatch".
     */
    public String fingerprint() {
        return switch (kind) {
            case ERROR -> failure.fingerprint(failurePoint);
            case FRAME_STALL -> "veiled.client.frame_stall."
                    + context.getOrDefault("workload", "OTHER");
            case MANUAL -> "veiled.client.manual";
            case TEST_UPLOAD -> "veiled.client.test_upload";
            case ANOMALY -> "veiled.client.anomaly."
                    + signal.name().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant; that
     * exception is turned into false here.
     */
    private static <E extends Enum<E>> boolean enumValue(Class<E> type, String value) {
        try {
            Enum.valueOf(type, value);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
