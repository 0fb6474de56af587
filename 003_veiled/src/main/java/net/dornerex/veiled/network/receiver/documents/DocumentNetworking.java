/*
 * Registers the document payload codecs and the server handlers that read, edit and tear out
 * notebook pages. Each route confirms the player belongs to a physical session for the payload's
 * match through ParticipantSessionAccess.requirePhysical, then calls the session's item operations
 * or document store. Results come back as a DocumentViewPayload: sendRecord and the success
 * branches build positive views, while sendRejected turns exceptions and Rejected outcomes into
 * failure-coded views. Zero UUIDs stand for an absent page or item id. The receivers in
 * registerServer need the codecs from registerTypes before any of these payloads can be sent or
 * received.
 */
package net.dornerex.veiled.network.receiver.documents;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.document.DocumentRecord;
import net.dornerex.veiled.game.items.document.NotebookOperationOutcome;
import net.dornerex.veiled.game.items.document.StaleDocumentRevisionException;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemOperationResult;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.documents.BookReferencePayload;
import net.dornerex.veiled.network.payload.documents.DocumentViewPayload;
import net.dornerex.veiled.network.payload.documents.EditDocumentPayload;
import net.dornerex.veiled.network.payload.documents.PhysicalDocumentReadResultPayload;
import net.dornerex.veiled.network.payload.documents.RequestDocumentPayload;
import net.dornerex.veiled.network.payload.documents.RequestPublicReferencesPayload;
import net.dornerex.veiled.network.payload.documents.TearOutPagePayload;
import net.dornerex.veiled.network.receiver.common.ParticipantRequestRoute;
import net.dornerex.veiled.network.receiver.common.ParticipantSessionAccess;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.level.ServerPlayer;

public final class DocumentNetworking {
    private DocumentNetworking() {
    }

    /**
     * Registers four client-to-server request types and three server-to-client reply types.
     * PhysicalDocumentReadResultPayload is registered here even though PhysicalDocumentNetworking
     * is the one that sends it.
     */
    public static void registerTypes() {
        PayloadTypeRegistry.clientboundPlay().register(PhysicalDocumentReadResultPayload.TYPE, PhysicalDocumentReadResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestPublicReferencesPayload.TYPE, RequestPublicReferencesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BookReferencePayload.TYPE, BookReferencePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestDocumentPayload.TYPE, RequestDocumentPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EditDocumentPayload.TYPE, EditDocumentPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TearOutPagePayload.TYPE, TearOutPagePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DocumentViewPayload.TYPE, DocumentViewPayload.CODEC);
    }

    public static void registerServer() {
        // The public references request goes straight to the runtime configuration with the
        // client's room epoch. There is no participant check here and no reply from this handler.
        ServerPlayNetworking.registerGlobalReceiver(RequestPublicReferencesPayload.TYPE, (payload, context) ->
                ServerRuntime.get(context.server())
                        .configuration()
                        .requestReferences(context.player(), payload.roomEpoch()));

        // Any RuntimeException from the session check or from sendPage is answered twice: once
        // with a rejected view for the requested page, and once with the generic failure notice.
        ParticipantRequestRoute.DOCUMENT_READ.register((request, context) -> {
            RequestDocumentPayload payload = (RequestDocumentPayload) request;
            ServerPlayer player = context.player();
            try {
                GameSession session = ParticipantSessionAccess.requirePhysical(player, payload.matchId());
                sendPage(player, session, payload.requestId(), payload.notebookId(), payload.page());
            } catch (RuntimeException exception) {
                sendRejected(player, payload.matchId(), payload.requestId(), payload.notebookId(), payload.page(), exception);
                VeiledNetworking.sendFailure(player, "request_document", exception);
            }
        });

        ParticipantRequestRoute.DOCUMENT_EDIT.register((request, context) -> {
            EditDocumentPayload payload = (EditDocumentPayload) request;
            ServerPlayer player = context.player();
            NotebookOperationOutcome outcome;
            try {
                GameSession session = ParticipantSessionAccess.requirePhysical(player, payload.matchId());
                // Edits must carry a timed request id as judged by ItemRequestIds. Otherwise the
                // thrown IllegalArgumentException lands in the catch below and is reported as
                // REJECTED.
                if (!ItemRequestIds.timed(payload.requestId())) {
                    throw new IllegalArgumentException("Invalid item request identity");
                }
                outcome = session.itemOperations().editNotebookPage(player.getUUID(), payload.requestId(),
                        payload.notebookId(), payload.page(), payload.revision(), payload.text());
            } catch (RuntimeException exception) {
                sendRejected(player, payload.matchId(), payload.requestId(), payload.notebookId(), payload.page(), exception);
                VeiledNetworking.sendFailure(player, "edit_document", exception);
                return;
            }
            // A Rejected outcome is mapped through failure() and only gets a rejected view. Unlike
            // a thrown exception, it does not also send the generic failure notice.
            if (outcome instanceof NotebookOperationOutcome.Rejected rejection) {
                sendRejected(player, payload.matchId(), payload.requestId(), payload.notebookId(),
                        payload.page(), failure(rejection.error()));
                return;
            }
            // Any outcome that is not Rejected is cast to Saved. Its page id, new revision and
            // stored text are echoed back with both flags set.
            NotebookOperationOutcome.Saved saved = (NotebookOperationOutcome.Saved) outcome;
            // By this point the edit has already been applied. A send failure is therefore only
            // logged and never becomes a rejection.
            try {
                ServerPlayNetworking.send(player, new DocumentViewPayload(payload.matchId(),
                        payload.requestId(), payload.notebookId(), saved.pageId(), payload.page(),
                        saved.revision(), saved.text(), true, true, new UUID(0L, 0L),
                        DocumentViewPayload.Failure.NONE));
            } catch (RuntimeException exception) {
                Veiled.LOGGER.warn("Notebook save result delivery failed", exception);
            }
        });

        ParticipantRequestRoute.DOCUMENT_TEAR.register((request, context) -> {
            TearOutPagePayload payload = (TearOutPagePayload) request;
            ServerPlayer player = context.player();
            // Declared outside the try so the commit-fault catch can pass it to
            // recordItemCommitFault. It is still null if the session lookup itself threw.
            GameSession session = null;
            NotebookOperationOutcome outcome;
            try {
                session = ParticipantSessionAccess.requirePhysical(player, payload.matchId());
                // The destination must be hotbar index 0 to 8 and currently empty. For example,
                // slot 9 or an occupied slot 3 yields false. That flag is handed to tearOutPage
                // rather than rejected here.
                boolean available = payload.destinationSlot() >= 0 && payload.destinationSlot() < 9
                        && player.getInventory().getItem(payload.destinationSlot()).isEmpty();
                if (!ItemRequestIds.timed(payload.requestId())) {
                    throw new IllegalArgumentException("Invalid item request identity");
                }
                outcome = session.itemOperations().tearOutPage(player.getUUID(), payload.requestId(),
                        payload.notebookId(), payload.page(), payload.destinationSlot(), payload.revision(),
                        session.currentTick(), available);
            } catch (ItemCommitFailureException exception) {
                ServerRuntime.get(context.server()).recordItemCommitFault(session, exception);
                VeiledNetworking.sendFailure(player, "tear_out_page", exception);
                return;
            } catch (RuntimeException exception) {
                sendRejected(player, payload.matchId(), payload.requestId(), payload.notebookId(), payload.page(), exception);
                VeiledNetworking.sendFailure(player, "tear_out_page", exception);
                return;
            }
            if (outcome instanceof NotebookOperationOutcome.Rejected rejection) {
                sendRejected(player, payload.matchId(), payload.requestId(), payload.notebookId(),
                        payload.page(), failure(rejection.error()));
                return;
            }
            NotebookOperationOutcome.TornOut torn = (NotebookOperationOutcome.TornOut) outcome;
            // After a successful tear-out, the host reconciles this player's match inventory. If
            // that fails, the failure is logged and the reply below is still sent.
            try {
                session.host().reconcileMatchInventory(session, player.getUUID());
            } catch (RuntimeException exception) {
                Veiled.LOGGER.warn("Notebook inventory reconciliation failed", exception);
            }
            try {
                // The tear-out reply has revision 0, empty text, exists false and success true,
                // and carries the new item id of the torn page.
                ServerPlayNetworking.send(player, new DocumentViewPayload(payload.matchId(),
                        payload.requestId(), payload.notebookId(), torn.pageId(), payload.page(),
                        0L, "", false, true, torn.itemId(), DocumentViewPayload.Failure.NONE));
            } catch (RuntimeException exception) {
                Veiled.LOGGER.warn("Notebook tear-out result delivery failed", exception);
            }
        });
    }

    /**
     * Entry point for server-side callers. It re-checks physical access using the session's own
     * match id. Exceptions propagate to the caller instead of becoming rejected views.
     */
    public static void openNotebookPage(ServerPlayer player, GameSession session, UUID requestId,
                                        UUID notebookId, int page) {
        ParticipantSessionAccess.requirePhysical(player, session.matchId().value());
        sendPage(player, session, requestId, notebookId, page);
    }

    private static void sendPage(ServerPlayer player, GameSession session, UUID requestId,
                                 UUID notebookId, int page) {
        MatchItem item = session.items().require(notebookId);
        // A page is only shown for a NOTEBOOK held by this same player. A notebook held by someone
        // else or stored elsewhere throws, and the read route reports that as REJECTED.
        if (item.kind() != ItemKind.NOTEBOOK
                || !(item.location() instanceof ItemLocation.Held held)
                || !held.playerId().equals(player.getUUID())) {
            throw new IllegalStateException("Notebook is not held");
        }
        // sendRecord accepts a null record and reports it as a page that does not exist, with
        // revision 0 and empty text.
        DocumentRecord record = session.documents().notebookPage(notebookId, page);
        sendRecord(player, session, requestId, notebookId, page, record);
    }

    /**
     * The four listed item errors map to failures of the same name. Every other error collapses
     * into REJECTED.
     */
    private static DocumentViewPayload.Failure failure(ItemOperationResult.ItemError error) {
        return switch (error) {
            case STALE_REVISION -> DocumentViewPayload.Failure.STALE_REVISION;
            case SLOT_OCCUPIED -> DocumentViewPayload.Failure.SLOT_OCCUPIED;
            case NOT_OWNER -> DocumentViewPayload.Failure.NOT_OWNER;
            case INVALID_TARGET -> DocumentViewPayload.Failure.INVALID_TARGET;
            default -> DocumentViewPayload.Failure.REJECTED;
        };
    }

    /**
     * Only StaleDocumentRevisionException keeps a specific code, so the client can tell a stale
     * revision apart from all other exceptions.
     */
    private static void sendRejected(ServerPlayer player, UUID match, UUID request, UUID notebook,
                                     int page, RuntimeException exception) {
        sendRejected(player, match, request, notebook, page,
                exception instanceof StaleDocumentRevisionException
                        ? DocumentViewPayload.Failure.STALE_REVISION
                        : DocumentViewPayload.Failure.REJECTED);
    }

    /**
     * A rejected view has zero page and item ids, revision 0, empty text and both flags false, so
     * only the failure code carries meaning.
     */
    private static void sendRejected(ServerPlayer player, UUID match, UUID request, UUID notebook,
                                     int page, DocumentViewPayload.Failure failure) {
        ServerPlayNetworking.send(player, new DocumentViewPayload(match, request, notebook,
                new UUID(0L, 0L), page, 0L, "", false, false, new UUID(0L, 0L), failure));
    }

    /**
     * The match id comes from the session rather than the request. The exists flag mirrors whether
     * a record was found, while success is always true.
     */
    private static void sendRecord(ServerPlayer player, GameSession session, UUID requestId,
                                   UUID notebookId, int page, DocumentRecord record) {
        ServerPlayNetworking.send(player, new DocumentViewPayload(session.matchId().value(),
                requestId, notebookId, record == null ? new UUID(0L, 0L) : record.id(), page,
                record == null ? 0L : record.revision(), record == null ? "" : record.text(), record != null, true,
                new UUID(0L, 0L), DocumentViewPayload.Failure.NONE));
    }
}
