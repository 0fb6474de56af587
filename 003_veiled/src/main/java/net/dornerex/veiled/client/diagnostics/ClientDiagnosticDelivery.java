/*
 * Delivers diagnostic reports on a DiagnosticWorkQueue. Each report is encoded as UTF-8 JSON,
 * written to a local store, and may be turned into a telemetry incident; callers get a future
 * holding a status message. A shared counter records every submission that is lost. The closed
 * flag and the drain future, guarded by lifecycleLock, stop new work once shutdown has begun, and
 * repeated shutdown calls share a single drain.
 */
package net.dornerex.veiled.client.diagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import net.dornerex.veiled.debug.client.DiagnosticJson;
import net.dornerex.veiled.debug.client.DiagnosticReport;
import net.dornerex.veiled.debug.client.DiagnosticReportStore;
import net.dornerex.veiled.debug.client.DiagnosticWorkQueue;
import net.dornerex.veiled.telemetry.ShutdownDeadline;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryIncident;
import net.dornerex.veiled.telemetry.TelemetryRecord;
import net.dornerex.veiled.telemetry.TelemetryRuntime;
import net.dornerex.veiled.telemetry.TraceLink;

final class ClientDiagnosticDelivery {
    private final Path reportDirectory;
    private final DiagnosticReportStore store;
    /**
     * Shared with the caller and bumped on rejected telemetry submits, on failed local saves, and
     * through the callback handed to the work queue.
     */
    private final AtomicLong dropped;
    private final DiagnosticWorkQueue worker;
    private final LocalDiagnosticProfile profile = new LocalDiagnosticProfile();
    private final Object lifecycleLock = new Object();
    /**
     * Volatile so collecting can read it without the lock; it is set only inside shutdown while
     * the lock is held.
     */
    private volatile boolean closed;
    private CompletableFuture<String> drain;

    ClientDiagnosticDelivery(Path reportDirectory, AtomicLong dropped) {
        this.reportDirectory = reportDirectory;
        this.dropped = dropped;
        store = new DiagnosticReportStore(reportDirectory, 16);
        worker = new DiagnosticWorkQueue(4, dropped::incrementAndGet);
    }

    boolean collecting() {
        return !closed;
    }

    /**
     * Every record is submitted even after a rejection. Each rejection adds one to dropped, and
     * the result is false if any record was rejected.
     */
    boolean measurements(List<TelemetryRecord> batch) {
        boolean accepted = true;
        for (TelemetryRecord observation : batch) {
            if (!TelemetryHub.submit(observation)) {
                dropped.incrementAndGet();
                accepted = false;
            }
        }
        return accepted;
    }

    CompletableFuture<String> enqueue(DiagnosticReport report) {
        // Manual reports stay local by default; every other kind may be sent remotely, without a
        // trace link.
        return enqueue(report, report.kind() != DiagnosticReport.Kind.MANUAL, null);
    }

    CompletableFuture<String> enqueue(DiagnosticReport report, boolean remote, TraceLink trace) {
        if (!collecting()) {
            return CompletableFuture.completedFuture("Diagnostics are stopping.");
        }
        return worker.submit(() -> {
            byte[] bytes = DiagnosticJson.encode(report).getBytes(StandardCharsets.UTF_8);
            String local = saveLocal(report, bytes);
            boolean queued = false;
            // Remote delivery needs both the caller's request and a non-empty dsn in the telemetry
            // policy; otherwise only the local result is reported.
            if (remote && !TelemetryHub.policy().dsn().isEmpty()) {
                TelemetryIncident incident = ClientIncidentProjector.project(report, bytes, trace);
                // Test uploads use persisted submission and wait up to the policy's shutdown limit
                // for persistence. A timeout, a failed future, or a false result all lead to the
                // admitted-but-unconfirmed message.
                if (report.kind() == DiagnosticReport.Kind.TEST_UPLOAD) {
                    TelemetryRuntime.Submission receipt = TelemetryHub.submitPersisted(incident);
                    if (!receipt.admitted()) {
                        return local + " Destination check telemetry admission was rejected.";
                    }
                    ShutdownDeadline deadline = ShutdownDeadline.afterMillis(
                            TelemetryHub.policy().limits().shutdownMillis(), System::nanoTime);
                    try {
                        if (receipt.persisted().get(deadline.remainingNanos(), TimeUnit.NANOSECONDS)) {
                            return local + " Destination check persisted locally. HTTP acceptance is unconfirmed.";
                        }
                    } catch (TimeoutException | ExecutionException ignored) {
                    }
                    return local + " Destination check was admitted. Local persistence is unconfirmed.";
                }
                queued = TelemetryHub.submit(incident);
            }
            return local + (queued ? " Submitted to telemetry." : " No upload submitted.");
        });
    }

    /**
     * Runs under the lock, so the terminal task is either queued before shutdown sets closed or
     * skipped entirely. It saves locally only and never uploads.
     */
    void retainTerminalLocally(DiagnosticReport report) {
        synchronized (lifecycleLock) {
            if (closed) {
                return;
            }
            worker.terminal(() -> {
                byte[] bytes = DiagnosticJson.encode(report).getBytes(StandardCharsets.UTF_8);
                return saveLocal(report, bytes);
            });
        }
    }

    /**
     * Store failures are counted as dropped and returned as a message, so the worker task itself
     * completes normally.
     */
    private String saveLocal(DiagnosticReport report, byte[] bytes) {
        try {
            return "Diagnostic report saved locally: " + store.write(report, bytes);
        } catch (IOException | RuntimeException failure) {
            dropped.incrementAndGet();
            return "Local report could not be saved.";
        }
    }

    /**
     * resetObservation runs on the calling thread under the lock, before the store clear is
     * queued; nothing is reset once shutdown has started.
     */
    CompletableFuture<String> clearLocal(Runnable resetObservation) {
        synchronized (lifecycleLock) {
            if (closed) {
                return CompletableFuture.completedFuture("Diagnostics are stopping.");
            }
            resetObservation.run();
            return worker.submit(() -> {
                store.clear();
                return "Retained JSON reports and timing history cleared. Pending delivery and saved profiles are unchanged.";
            });
        }
    }

    CompletableFuture<String> profile(boolean start) {
        if (!collecting()) {
            return CompletableFuture.completedFuture("Diagnostics are stopping.");
        }
        return worker.submit(() -> {
            if (start) {
                profile.start();
                return "Local JFR recording started; capture stops after two minutes. Use profile stop to save. JFR is never uploaded automatically.";
            }
            return "Local JFR saved: " + profile.stopAndSave(reportDirectory.resolve("profiles"))
                    + ". Review its contents before sharing.";
        });
    }

    /**
     * The first call sets closed and queues the drain; later calls return that same future.
     * closeResources runs even if closing the profile throws.
     */
    CompletableFuture<String> shutdown(Runnable closeResources) {
        synchronized (lifecycleLock) {
            if (drain != null) {
                return drain;
            }
            closed = true;
            drain = worker.shutdown(() -> {
                try {
                    profile.close();
                } finally {
                    closeResources.run();
                }
                return "Diagnostics stopped.";
            });
            return drain;
        }
    }
}
