/*
 * Tracks each pending photograph exposure by its id and, from the end-of-client-tick hook, resends
 * uploads, status probes or cancellations on separate schedules until a server receipt ends the
 * operation. submitted and cancel create or reuse an entry and try to send at once; receive,
 * deferred and retry adjust the entry's deadlines and counters, and tick reads them to decide what
 * to send next. All timing is measured against the shared tick counter, which advances only from
 * the hook that register installs. An entry leaves the map only on a terminal receipt or on clear.
 */
package net.dornerex.veiled.client.photography;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.photography.CancelCameraExposurePayload;
import net.dornerex.veiled.network.payload.photography.PhotographOutcome;
import net.dornerex.veiled.network.payload.photography.PhotographResultPayload;
import net.dornerex.veiled.network.payload.photography.PhotographStatusRequestPayload;
import net.dornerex.veiled.network.payload.photography.UploadPhotographPayload;
import net.minecraft.client.Minecraft;

/** Bounded client-side scheduler that retries photograph uploads, status probes and
 * cancellations for pending exposures until the server reports a terminal result. */
public final class ClientCaptureOperations {
    /**
     * Cap on entries that carry an upload payload; entries created by cancel do not count toward
     * it.
     */
    private static final int MAX_OPERATIONS = 4;
    private static final long UPLOAD_RETRY_TICKS = 40L;
    /**
     * Base status-probe gap, which tick doubles with each probe sent, up to the cap below.
     */
    private static final long STATUS_RETRY_TICKS = 100L;
    private static final long MAX_STATUS_RETRY_TICKS = 1_200L;
    /**
     * Separate budgets for upload sends and for status probes; a server receipt resets only the
     * status count.
     */
    private static final int MAX_RETRIES = 20;

    private static final Map<UUID, Operation> OPERATIONS = new HashMap<>();
    /**
     * Client tick counter that every retry deadline is compared against.
     */
    private static long tick;
    private static boolean registered;

    private ClientCaptureOperations() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(ClientCaptureOperations::tick);
    }

    public static void submitted(UploadPhotographPayload payload) {
        submitted(payload, null);
    }

    public static void submitted(
            UploadPhotographPayload payload,
            ClientDiagnostics.WorkToken work) {
        // A new exposure is refused once four upload-carrying entries exist, while an exposure
        // already tracked is always let through so a resubmit reuses its entry.
        if (OPERATIONS.values().stream()
                .filter(candidate -> candidate.payload != null)
                .count() >= MAX_OPERATIONS
                && !OPERATIONS.containsKey(payload.exposureId())) {
            // The refused exposure is still cancelled on the server, which leaves a payload-less
            // entry that tick keeps probing, while the caller's work token is closed as failed at
            // once.
            cancel(payload.matchId(), payload.exposureId());
            complete(work, WorkOutcome.FAILED);
            ClientPhotographCapture.viewClientMessage(
                    "screen.veiled.camera.capture_failed");
            return;
        }
        // An existing entry keeps its counters and its payload, so an entry created earlier by
        // cancel keeps a null payload and never uploads.
        Operation operation = OPERATIONS.computeIfAbsent(
                payload.exposureId(),
                ignored -> new Operation(
                        payload.matchId(),
                        payload.exposureId(),
                        payload));
        // Only the first non-null token for an exposure is stored.
        if (operation.work == null) {
            operation.work = work;
        }
        sendUpload(operation);
    }

    public static void cancel(UUID matchId, UUID exposureId) {
        // Cancelling an unknown exposure still creates an entry, so the cancellation is retried
        // and its terminal receipt is accepted.
        Operation operation = OPERATIONS.computeIfAbsent(
                exposureId,
                ignored -> new Operation(matchId, exposureId, null));
        operation.cancelRequested = true;
        sendCancellation(operation);
    }

    /** Applies a server request to postpone the next upload or status attempt. */
    public static void deferred(RequestDeferredPayload reply) {
        // The reply's operation id is looked up as an exposure id, and the reply is applied only
        // when its match context names this entry's match.
        Operation operation = OPERATIONS.get(reply.operationId());
        if (operation == null
                || !(reply.context()
                        instanceof RequestDeferredPayload.Context.Match match)
                || !operation.matchId.equals(match.id())) {
            return;
        }
        // The new deadline replaces the old one, so it can move the next attempt earlier as well
        // as later.
        long deadline = tick + reply.retryAfterTicks();
        switch (reply.family()) {
            case PHOTO_UPLOAD -> operation.uploadRetryAt = deadline;
            // Cancellation resends share the status deadline because tick sends them from the
            // status branch.
            case PHOTO_STATUS, EXPOSURE_CANCEL -> operation.statusRetryAt = deadline;
            default -> {}
        }
    }

    /**
     * Re-arms an entry that was given up on, making its status probe due on the next tick with a
     * fresh budget, and likewise its upload when the server does not yet hold the image; returns
     * false for unknown, other-match or still-active entries.
     */
    public static boolean retry(UUID matchId, UUID exposureId) {
        Operation operation = OPERATIONS.get(exposureId);
        if (operation == null
                || !operation.matchId.equals(matchId)
                || !operation.unresolved) {
            return false;
        }
        operation.unresolved = false;
        operation.statusRetries = 0;
        operation.statusRetryAt = tick;
        if (!operation.imageStoredOnServer) {
            operation.uploadRetries = 0;
            operation.uploadRetryAt = tick;
        }
        return true;
    }

    /**
     * Marks the entry as given up so tick skips it, and shows the message once until retry or a
     * processing receipt clears the flag.
     */
    private static void unresolved(Operation operation) {
        if (operation.unresolved) {
            return;
        }
        operation.unresolved = true;
        ClientPhotographCapture.viewClientMessage(
                "screen.veiled.camera.outcome_unknown");
    }

    /** Applies one server receipt and reports whether it was the first processing or terminal one. */
    public static Receipt receive(PhotographResultPayload payload) {
        Operation operation = OPERATIONS.get(payload.exposureId());
        if (operation == null || !operation.matchId.equals(payload.matchId())) {
            return Receipt.IGNORED;
        }
        // Any matching receipt restarts the probe backoff from the base gap.
        operation.statusRetryAt = tick + STATUS_RETRY_TICKS;
        operation.statusRetries = 0;
        if (payload.outcome() == PhotographOutcome.UPLOAD_REQUIRED) {
            operation.imageStoredOnServer = false;
            // Only actual send attempts may exhaust the upload budget.
            if (!operation.cancelRequested
                    && operation.uploadRetries >= MAX_RETRIES) {
                unresolved(operation);
            }
            return Receipt.IGNORED;
        }
        if (payload.outcome() == PhotographOutcome.PROCESSING) {
            operation.imageStoredOnServer = true;
            // A processing receipt revives a given-up entry, and PROCESSING_FIRST is returned once
            // per exposure.
            operation.unresolved = false;
            if (operation.processingNotified) {
                return Receipt.IGNORED;
            }
            operation.processingNotified = true;
            return Receipt.PROCESSING_FIRST;
        }
        // Every other outcome is terminal; for example, a non-SAVED outcome after a cancel request
        // gives CANCELLED, and without one gives FAILED.
        complete(operation.work, payload.outcome() == PhotographOutcome.SAVED
                ? WorkOutcome.COMPLETED
                : operation.cancelRequested ? WorkOutcome.CANCELLED : WorkOutcome.FAILED);
        OPERATIONS.remove(payload.exposureId());
        return Receipt.TERMINAL_FIRST;
    }

    public static void clear() {
        // Pending tokens are closed as cancelled and every entry dropped, so later receipts for
        // them return IGNORED.
        OPERATIONS.values().forEach(operation -> complete(operation.work,
                WorkOutcome.CANCELLED));
        OPERATIONS.clear();
    }

    private static void complete(ClientDiagnostics.WorkToken work, WorkOutcome outcome) {
        ClientDiagnostics.completeWork(DiagnosticStage.PHOTO_CAPTURE, work, 1L, outcome,
                DiagnosticFailurePoint.PHOTO_UPLOAD, null);
    }

    private static void tick(Minecraft client) {
        // The counter advances while disconnected too, so deadlines that passed offline fire once
        // a connection returns.
        tick += 1L;
        if (client.getConnection() == null) {
            return;
        }
        for (Operation operation : OPERATIONS.values()) {
            if (operation.unresolved) {
                continue;
            }
            // With no receipts in between, probes go out at counts 0 to 19 with gaps of 100, 200,
            // 400, 800 and then 1200 ticks, so the give-up comes about 20,700 ticks after the
            // first probe fell due.
            if (operation.statusRetries >= MAX_RETRIES && tick >= operation.statusRetryAt) {
                unresolved(operation);
                continue;
            }
            // Uploads stop once a cancel is requested or the server holds the image; running out
            // of upload budget does not by itself give up.
            if (!operation.cancelRequested
                    && !operation.imageStoredOnServer
                    && operation.uploadRetries < MAX_RETRIES
                    && tick >= operation.uploadRetryAt) {
                sendUpload(operation);
            }
            // Taken from the count before this attempt: 0 gives 100, 1 gives 200, 2 gives 400, 3
            // gives 800, and 4 or more gives 1600, capped to 1200.
            long statusInterval = Math.min(
                    MAX_STATUS_RETRY_TICKS,
                    STATUS_RETRY_TICKS << Math.min(operation.statusRetries, 4));
            if (operation.statusRetries < MAX_RETRIES
                    && tick >= operation.statusRetryAt
                    && ClientPlayNetworking.canSend(PhotographStatusRequestPayload.TYPE)) {
                // A cancelled entry repeats the cancellation instead of probing until the server
                // reports it holds the image; the deadline set by that send is overwritten below.
                if (operation.cancelRequested && !operation.imageStoredOnServer) {
                    sendCancellation(operation);
                } else {
                    ClientPlayNetworking.send(new PhotographStatusRequestPayload(
                            operation.matchId,
                            operation.exposureId));
                }
                operation.statusRetries++;
                operation.statusRetryAt = tick + statusInterval;
            }
        }
    }

    private static void sendUpload(Operation operation) {
        // A failed guard skips the attempt without spending budget or moving the deadline.
        if (operation.payload == null
                || operation.cancelRequested
                || operation.imageStoredOnServer
                || operation.uploadRetries >= MAX_RETRIES
                || !ClientPlayNetworking.canSend(UploadPhotographPayload.TYPE)) {
            return;
        }
        ClientPlayNetworking.send(operation.payload);
        operation.uploadRetries++;
        operation.uploadRetryAt = tick + UPLOAD_RETRY_TICKS;
    }

    private static void sendCancellation(Operation operation) {
        // When the send is not possible, tick retries the cancellation when the status deadline
        // falls due.
        if (!ClientPlayNetworking.canSend(CancelCameraExposurePayload.TYPE)) {
            return;
        }
        ClientPlayNetworking.send(new CancelCameraExposurePayload(
                operation.matchId,
                operation.exposureId));
        operation.statusRetryAt = tick + STATUS_RETRY_TICKS;
    }

    /**
     * Per-exposure retry state, whose first deadlines are counted from the tick at creation.
     */
    private static final class Operation {
        private final UUID matchId;
        private final UUID exposureId;
        private final UploadPhotographPayload payload;
        private long uploadRetryAt;
        private long statusRetryAt;
        private boolean processingNotified;
        private boolean imageStoredOnServer;
        private int uploadRetries;
        private int statusRetries;
        private boolean cancelRequested;
        private boolean unresolved;
        private ClientDiagnostics.WorkToken work;

        private Operation(UUID matchId, UUID exposureId, UploadPhotographPayload payload) {
            this.matchId = matchId;
            this.exposureId = exposureId;
            this.payload = payload;
            this.uploadRetryAt = tick + UPLOAD_RETRY_TICKS;
            this.statusRetryAt = tick + STATUS_RETRY_TICKS;
        }
    }

    /**
     * Only the first processing receipt and the terminal receipt for a tracked exposure yield a
     * value other than IGNORED.
     */
    public enum Receipt {
        IGNORED,
        PROCESSING_FIRST,
        TERMINAL_FIRST
    }
}
