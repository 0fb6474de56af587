package net.dornerex.veiled.telemetry;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

/// A failure chain kept as cause types and stack frames only: no messages, no paths. Causes run
/// from the thrown failure inwards, and frames innermost first, as Throwable reports them.
public record SanitizedFailure(List<Cause> causes, boolean truncated) {
    private static final int MAX_CAUSES = 6;
    private static final int MAX_FRAMES_PER_CAUSE = 48;
    private static final int SITE_FRAMES = 8;
    private static final int MAX_NAME = 256;

    public SanitizedFailure {
        causes = List.copyOf(causes);
    }

    /// Cancellation and interruption anywhere in the chain are the normal end of work, not
    /// failures.
    public static boolean expected(Throwable failure) {
        for (Throwable current : chain(failure, Integer.MAX_VALUE)) {
            if (current instanceof CancellationException || current instanceof InterruptedException
                    || current instanceof ClosedByInterruptException
                    || current.getClass() == InterruptedIOException.class) {
                return true;
            }
        }
        return false;
    }

    public static SanitizedFailure capture(Throwable failure) {
        List<Throwable> chain = chain(failure, MAX_CAUSES + 1);
        boolean truncated = chain.size() > MAX_CAUSES;
        var causes = new ArrayList<Cause>();
        for (Throwable cause : chain.subList(0, Math.min(MAX_CAUSES, chain.size()))) {
            StackTraceElement[] trace = cause.getStackTrace();
            truncated |= trace.length > MAX_FRAMES_PER_CAUSE;
            causes.add(new Cause(name(cause.getClass().getName()), frames(trace, MAX_FRAMES_PER_CAUSE)));
        }
        return new SanitizedFailure(causes, truncated);
    }

    /// Where a failure was thrown: its type and innermost frames. Used as a throttling key, so
    /// repeats of one failure share a site.
    public static Site site(Throwable failure) {
        return new Site(name(failure.getClass().getName()), frames(failure.getStackTrace(), SITE_FRAMES));
    }

    /// In Sentry order: the innermost cause first, and within each cause the outermost frame
    /// first.
    public List<TelemetryIncident.Failure> incidentFailures() {
        var failures = new ArrayList<TelemetryIncident.Failure>();
        for (Cause cause : causes.reversed()) {
            var frames = new ArrayList<TelemetryIncident.Frame>();
            for (Frame frame : cause.frames().reversed()) {
                frames.add(new TelemetryIncident.Frame(frame.declaringClass(), frame.method(),
                        frame.sourceFile(), frame.line()));
            }
            failures.add(new TelemetryIncident.Failure(cause.type(), frames));
        }
        return failures;
    }

    /// Follows getCause until it ends, repeats itself or reaches the limit.
    private static List<Throwable> chain(Throwable failure, int limit) {
        var chain = new ArrayList<Throwable>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = failure; current != null && chain.size() < limit && seen.add(current);
                current = current.getCause()) {
            chain.add(current);
        }
        return chain;
    }

    private static List<Frame> frames(StackTraceElement[] trace, int limit) {
        var frames = new ArrayList<Frame>();
        for (int i = 0; i < Math.min(limit, trace.length); i++) {
            StackTraceElement element = trace[i];
            String file = element.getFileName();
            // Only a bare source name is kept; anything else, or none, becomes empty.
            if (file == null || !file.matches("[A-Za-z0-9_.$-]{1,120}\\.(java|kt)")) file = "";
            frames.add(new Frame(name(element.getClassName()), name(element.getMethodName()), file,
                    element.getLineNumber()));
        }
        return frames;
    }

    private static String name(String value) {
        return value.length() <= MAX_NAME ? value : value.substring(0, MAX_NAME);
    }

    public record Cause(String type, List<Frame> frames) {
        public Cause {
            frames = List.copyOf(frames);
        }
    }

    public record Frame(String declaringClass, String method, String sourceFile, int line) {
    }

    public record Site(String type, List<Frame> frames) {
        public Site {
            frames = List.copyOf(frames);
        }
    }
}
