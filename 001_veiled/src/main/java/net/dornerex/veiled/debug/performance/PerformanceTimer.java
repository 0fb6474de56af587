/*
 * Times named stages in two ways. start returns a Scope that records the elapsed nanoseconds into
 * a registry when it is closed, and uses the shared registry if none is given. measure runs a
 * Callable inside such a scope and also emits a JFR event tagged with the stage and its outcome.
 */
package net.dornerex.veiled.debug.performance;

import java.util.concurrent.Callable;

public final class PerformanceTimer {
    private PerformanceTimer() {
    }

    public static Scope start(PerformanceStage stage) {
        return start(PerformanceRegistry.shared, stage);
    }

    public static Scope start(PerformanceRegistry registry, PerformanceStage stage) {
        long started = System.nanoTime();
        // The start time is captured once, here. Each call to close records a fresh duration
        // measured from this same start, so closing twice records two entries.
        return () -> registry.record(stage, System.nanoTime() - started);
    }

    public static <T> T measure(PerformanceStage stage, Callable<T> work) throws Exception {
        // The JFR event mirrors the registry timing so the stage also shows up in flight recordings.
        PerformanceJfrEvent event = new PerformanceJfrEvent();
        event.stage = stage.name();
        event.begin();
        try (var ignored = start(stage)) {
            var result = work.call();
            event.outcome = "success";
            return result;
        } catch (Throwable error) {
            event.outcome = "failure";
            // Try-with-resources has already closed the scope before this catch runs, so the
            // duration is recorded on failure too. The original error is rethrown unchanged.
            throw error;
        } finally {
            event.end();
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }

    /**
     * Narrows close so it throws no checked exception, which lets try-with-resources callers skip
     * a catch clause.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
