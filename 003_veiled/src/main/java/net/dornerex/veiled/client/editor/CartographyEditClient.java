package net.dornerex.veiled.client.editor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.network.codec.cartography.PixelCodec;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorAckPayload;
import net.dornerex.veiled.network.payload.cartography.CartographyEditorSnapshotRequestPayload;
import net.dornerex.veiled.network.payload.cartography.MapEditorActionPayload;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.network.chat.Component;

/// Submits editor actions and keeps only a light continuity preview.
public final class CartographyEditClient {

    private CartographyEditClient() {
    }

    /// Identifies one transmitted submission.
    public record SubmissionTicket(UUID sessionId, UUID operationId, long baseRevision) {
    }

    /// Exposes whether a transmitted intent is waiting for or has received authority.
    public enum SubmissionStatus { PENDING, ACCEPTED, REJECTED }

    /// Base revision of the unresolved edit, or -1 when none is pending.
    private static long pendingRevision = -1;

    /// Session that owns every local operation-retention choice.
    private static UUID session;

    /// Operation whose snapshot timeout can recover continuity.
    private static UUID operationId;

    /// Monotonic deadline for one lightweight absent-snapshot refetch.
    private static long recoveryAt;

    /// Optional element continuity preview; authoritative state is never mutated directly.
    private static MapElement preview;

    /// Optional raster continuity preview.
    private static MapEditorAction.PaintMapPixels pixelPreview;

    /// Ordered records for actions the local UI successfully transmitted.
    private record TrackedSubmission(SubmissionTicket ticket, SubmissionStatus status, long acceptedRevision) {}

    private static final Map<UUID, TrackedSubmission> submissions = new LinkedHashMap<>();

    /// Snapshot revision acknowledged by the unresolved operation.
    private static long acknowledgedRevision = -1;

    /// Reports whether an unacknowledged operation still governs this screen.
    public static boolean pending() {
        var view = ClientMapEditorState.view();
        // The accepted edit counts as visible once the acknowledged revision has arrived in the
        // same session's draft. When cartography is configured, it must also be ready.
        var acceptedRevisionVisible = view != null && view.sessionId().equals(session)
                && acknowledgedRevision >= 0 && view.draftRevision() >= acknowledgedRevision
                && (!view.cartography().configured() || ClientMapEditorState.cartographyReady());
        // Losing the view or switching session ends continuity as well, but only a visible
        // accepted revision marks the submission ACCEPTED.
        if (view == null || !view.sessionId().equals(session) || acceptedRevisionVisible) {
            if (acceptedRevisionVisible) {
                var tracked = submissions.get(operationId);
                if (tracked != null && tracked.status() == SubmissionStatus.PENDING) {
                    submissions.put(operationId, new TrackedSubmission(tracked.ticket(),
                            SubmissionStatus.ACCEPTED, acknowledgedRevision));
                }
            }
            pendingRevision = -1;
            preview = null;
            pixelPreview = null;
        }
        return pendingRevision >= 0;
    }

    /// Returns the provisional element for renderers while an edit is pending.
    public static MapElement preview() {
        return pending() ? preview : null;
    }

    /// Returns a provisional raster for continuity; canonical revision remains unchanged.
    public static MapEditorAction.PaintMapPixels pixelPreview() {
        return pending() ? pixelPreview : null;
    }

    /// Applies the server's acknowledgement to a tracked submission.
    public static void acknowledge(CartographyEditorAckPayload ack) {
        var tracked = submissions.get(ack.operationId());
        // Acks for unknown or evicted operations, or for another session, are ignored.
        if (tracked == null || !tracked.ticket().sessionId().equals(ack.sessionId())) return;
        if (!ack.accepted()) {
            submissions.put(ack.operationId(),
                    new TrackedSubmission(tracked.ticket(), SubmissionStatus.REJECTED, -1));
            // Only a rejection of the current operation clears previews and notifies the editor
            // state. Older rejections are just recorded.
            if (ack.operationId().equals(operationId) && pendingRevision >= 0) {
                pendingRevision = -1;
                preview = null;
                pixelPreview = null;
                ClientMapEditorState.rejectCartographyEdit();
            }
            return;
        }
        // An accepted ack stays PENDING until the draft is seen reaching acceptedRevision.
        submissions.put(ack.operationId(),
                new TrackedSubmission(tracked.ticket(), SubmissionStatus.PENDING, ack.acceptedRevision()));
        if (ack.operationId().equals(operationId)) {
            acknowledgedRevision = ack.acceptedRevision();
        }
    }

    /// Requests a fresh snapshot once the recovery deadline passes.
    public static void tick() {
        // While an edit is pending, a snapshot request is sent at most once per 20-second
        // deadline.
        if (!recoveryDue(System.nanoTime())) return;
        ClientMapEditorState.recoverCartography();
        ClientPlayNetworking.send(new CartographyEditorSnapshotRequestPayload(
                session, pendingRevision, operationId));
    }

    /// Tests one recovery deadline and pushes it back before the protocol round trip.
    static boolean recoveryDue(long now) {
        if (pending() && now >= recoveryAt) {
            // 20_000_000_000 ns is 20 s. The deadline moves forward before the request is sent, so
            // later ticks do not resend during the round trip.
            recoveryAt = now + 20_000_000_000L;
            return true;
        }
        return false;
    }

    /// Transmits one user action and retains enough state for selected continuity.
    public static boolean submit(MapEditorAction action) {
        return trackedSubmit(action) != null;
    }

    /// Transmits an action and returns its tracking ticket, or null when it was not sent.
    public static SubmissionTicket trackedSubmit(MapEditorAction action) {
        var view = ClientMapEditorState.view();
        // Only one previewed edit may be unresolved at a time, and nothing is sent while saving.
        if (view == null || view.saving() || pending()) return null;
        try {
            // Compression serves only as a size check; its output is discarded and a failure
            // aborts before anything is sent.
            if (action instanceof MapEditorAction.PaintMapPixels paint) {
                PixelCodec.compress(paint.spans());
            } else if (action instanceof MapEditorAction.PaintMapTerrain paint) {
                PixelCodec.compress(paint.coverage());
            }
        } catch (RuntimeException invalidPixels) {
            ClientUiState.showError("cartography", Component.translatable("screen.veiled.cartography.title"),
                    Component.translatable("validation.veiled.cartography.size"), List.of());
            return null;
        }
        var id = UUID.randomUUID();
        ClientPlayNetworking.send(new MapEditorActionPayload(view.sessionId(), view.draftRevision(), id, action));
        var ticket = new SubmissionTicket(view.sessionId(), id, view.draftRevision());
        remember(ticket);
        // && binds tighter than ||. Brush control counts only for commands other than FINISH and
        // CLOSE, and corner capture only for the first corner. These actions record the operation
        // but leave pendingRevision at -1, so they neither block later submits nor schedule
        // recovery.
        if (action instanceof MapEditorAction.Save || action instanceof MapEditorAction.SaveDraft
                || action instanceof MapEditorAction.StartWorldBrush
                || action instanceof MapEditorAction.ControlWorldBrush control
                && control.command() != MapEditorAction.ControlWorldBrush.Command.FINISH
                && control.command() != MapEditorAction.ControlWorldBrush.Command.CLOSE
                || action instanceof MapEditorAction.CaptureMapCorner corner && corner.first()) {
            session = view.sessionId();
            operationId = id;
            acknowledgedRevision = -1;
            return ticket;
        }
        track(view.sessionId(), view.draftRevision(), id, action, System.nanoTime());
        return ticket;
    }

    /// Reconciles one transmitted submission with authoritative content, without the mutable current selection.
    public static SubmissionStatus status(SubmissionTicket ticket) {
        if (ticket == null) return null;
        var tracked = submissions.get(ticket.operationId());
        // A ticket with a known operation id but a different session or base revision is not
        // recognised.
        if (tracked == null || !tracked.ticket().equals(ticket)) return null;
        // Promotion to ACCEPTED happens lazily when a caller polls.
        if (tracked.status() == SubmissionStatus.PENDING && tracked.acceptedRevision() >= 0) {
            var view = ClientMapEditorState.view();
            if (view != null && view.sessionId().equals(ticket.sessionId())
                    && view.draftRevision() >= tracked.acceptedRevision()
                    && (!view.cartography().configured() || ClientMapEditorState.cartographyReady())) {
                tracked = new TrackedSubmission(ticket, SubmissionStatus.ACCEPTED, tracked.acceptedRevision());
                submissions.put(ticket.operationId(), tracked);
            }
        }
        return tracked.status();
    }

    /// Stores the ticket as pending and evicts the oldest records beyond 64.
    private static void remember(SubmissionTicket ticket) {
        submissions.put(ticket.operationId(),
                new TrackedSubmission(ticket, SubmissionStatus.PENDING, -1));
        while (submissions.size() > 64) submissions.remove(submissions.keySet().iterator().next());
    }

    /// Creates only the continuity objects needed to survive acknowledgment latency.
    static void track(UUID sessionId, long revision, UUID id, MapEditorAction action, long now) {
        session = sessionId;
        pendingRevision = revision;
        operationId = id;
        remember(new SubmissionTicket(sessionId, id, revision));
        // The first recovery refetch becomes due 20 s after sending.
        recoveryAt = now + 20_000_000_000L;
        acknowledgedRevision = -1;
        // Only PaintMapPixels gets a raster preview. Terrain paints and other actions get none.
        pixelPreview = action instanceof MapEditorAction.PaintMapPixels paint ? paint : null;
        preview = switch (action) {
            case MapEditorAction.AddMapElement add -> add.element();
            case MapEditorAction.ReplaceMapElement replace -> replace.element();
            default -> null;
        };
    }
}
