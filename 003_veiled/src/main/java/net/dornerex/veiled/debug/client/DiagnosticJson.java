/*
 * Serialises a diagnostic report into one JSON object by appending to a StringBuilder in a fixed
 * field order. Identifiers and timings come first, then a context map sorted by key, then a
 * failure object or null. The application frames, work spans and UI history follow, each time
 * written as an offset from the report's trigger time. The field, number and string helpers do all
 * key writing and string escaping.
 */
package net.dornerex.veiled.debug.client;

import java.util.Map;
import java.util.TreeMap;

/** Dependency-free JSON encoder for diagnostic reports. */
public final class DiagnosticJson {
    public static final int MAX_BYTES = 1_048_576;
    private DiagnosticJson() {}

    public static String encode(DiagnosticReport report) {
        StringBuilder out = new StringBuilder(16 * 1024);
        // The object opens with schema_version, so every later field and number call can prepend
        // its comma unconditionally.
        out.append("{\"schema_version\":").append(3);
        field(out, "report_id", report.id().toString());
        field(out, "diagnostic_session", report.diagnosticSession().toString());
        number(out, "unix_millis", report.unixMillis());
        field(out, "kind", report.kind().name());
        // Optional members are left out when null, and target_budget_nanos when not positive,
        // rather than written as null.
        if (report.signal() != null) field(out, "signal", report.signal().name());
        field(out, "fingerprint", report.fingerprint());
        number(out, "frame_interval_nanos", report.frameIntervalNanos());
        number(out, "baseline_nanos", report.baselineNanos());
        if (report.detectorKind() != null) field(out, "detector_kind", report.detectorKind().name());
        if (report.targetBudgetNanos() > 0L) number(out, "target_budget_nanos", report.targetBudgetNanos());
        out.append(",\"context\":{");
        boolean first = true;
        // Copying the context into a TreeMap sorts its keys, so equal contexts always encode to
        // the same text.
        for (Map.Entry<String, String> entry : new TreeMap<>(report.context()).entrySet()) {
            if (!first) out.append(',');
            string(out, entry.getKey());
            out.append(':');
            string(out, entry.getValue());
            first = false;
        }
        out.append("},\"failure\":");
        if (report.failure() == null) {
            out.append("null");
        } else {
            // The failure point is read only when a failure is present.
            out.append("{\"point\":"); string(out, report.failurePoint().name());
            out.append(",\"truncated\":").append(report.failure().truncated());
            out.append(",\"causes\":[");
            first = true;
            for (SanitizedFailure.Cause cause : report.failure().causes()) {
                if (!first) out.append(',');
                out.append("{\"type\":"); string(out, cause.type()); out.append(",\"frames\":[");
                boolean frameFirst = true;
                for (SanitizedFailure.Frame frame : cause.frames()) {
                    if (!frameFirst) out.append(',');
                    out.append("{\"class\":"); string(out, frame.declaringClass());
                    field(out, "method", frame.method());
                    field(out, "file", frame.sourceFile());
                    number(out, "line", frame.line());
                    out.append('}');
                    frameFirst = false;
                }
                out.append("]}");
                first = false;
            }
            out.append("]}");
        }
        out.append(",\"application_frames\":[");
        first = true;
        for (ClientFlightRecorder.Frame frame : report.timeline().frames()) {
            if (!first) out.append(',');
            // Offsets are measured from triggerNanos, so entries recorded before the trigger get
            // negative values.
            out.append("{\"start_offset_nanos\":").append(frame.startedNanos() - report.triggerNanos());
            number(out, "interval_nanos", frame.durationNanos());
            field(out, "workload", frame.workload().name());
            out.append('}');
            first = false;
        }
        out.append("],\"work_spans\":[");
        first = true;
        for (ClientFlightRecorder.Span span : report.timeline().spans()) {
            if (!first) out.append(',');
            out.append("{\"stage\":"); string(out, span.stage().name());
            number(out, "start_offset_nanos", span.startedNanos() - report.triggerNanos());
            number(out, "wall_duration_nanos", span.durationNanos());
            number(out, "work_units", span.units());
            out.append('}');
            first = false;
        }
        out.append("],\"ui_history\":[");
        first = true;
        for (UiMark mark : report.uiHistory()) {
            if (!first) out.append(',');
            out.append("{\"offset_nanos\":").append(mark.atNanos() - report.triggerNanos());
            field(out, "reason", mark.reason().name());
            field(out, "from", mark.from().name());
            field(out, "to", mark.to().name());
            // Booleans are appended directly as the JSON literals true and false.
            out.append(",\"required\":").append(mark.required());
            out.append(",\"permitted_child\":").append(mark.permittedChild());
            out.append(",\"edit_setup\":").append(mark.editSetup());
            out.append('}');
            first = false;
        }
        out.append("]}");
        return out.toString();
    }

    /**
     * field and number always start with a comma, so they must follow an earlier member of the
     * same object; first members, such as class in a frame, are written with string directly.
     */
    private static void field(StringBuilder out, String key, String value) {
        out.append(','); string(out, key); out.append(':'); string(out, value);
    }

    private static void number(StringBuilder out, String key, long value) {
        out.append(','); string(out, key); out.append(':').append(value);
    }

    /**
     * Quotes, backslashes and the common whitespace characters get short escapes. Other characters
     * below 0x20, and every surrogate half, become backslash-u escapes padded to four hex digits,
     * so 0x1 is written as u0001 after the backslash. A character outside the BMP therefore
     * becomes two such escapes, which JSON readers join again.
     */
    private static void string(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20 || Character.isSurrogate(ch)) {
                        out.append("\\u");
                        String hex = Integer.toHexString(ch);
                        // The padding takes as many zeros as the hex text lacks, so a two-digit
                        // hex string gets two leading zeros.
                        out.append("0000", 0, 4 - hex.length()).append(hex);
                    } else out.append(ch);
                }
            }
        }
        out.append('"');
    }
}
