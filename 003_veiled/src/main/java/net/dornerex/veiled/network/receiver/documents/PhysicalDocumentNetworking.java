/*
 * Handles a popup read action on a held physical document and answers with exactly one
 * PhysicalDocumentReadResultPayload per call. readResult works through stale-popup checks, then a
 * permission check, then the popup's source item, then the session's document read service, and
 * the first failure decides the rejection. On success, read first closes the popup and broadcasts
 * menu changes, and only then sends the result.
 */
package net.dornerex.veiled.network.receiver.documents;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.items.document.DocumentReadService;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.payload.documents.PhysicalDocumentReadResultPayload;
import net.dornerex.veiled.network.payload.inventory.PopupActionPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.dornerex.veiled.server.item.physical.MatchPhysicalAccess;
import net.minecraft.server.level.ServerPlayer;

public final class PhysicalDocumentNetworking {
    private PhysicalDocumentNetworking() {
    }

    public static void read(ServerPlayer player, VeiledInventoryMenu menu, PopupActionPayload request) {
        PhysicalDocumentReadResultPayload.Result result = readResult(player, menu, request);
        if (result instanceof PhysicalDocumentReadResultPayload.Success) {
            ServerPlayNetworking.send(player, menu.closePopup());
            menu.broadcastChanges();
        }
        ServerPlayNetworking.send(player, new PhysicalDocumentReadResultPayload(request.requestId(), result));
    }

    private static PhysicalDocumentReadResultPayload.Result readResult(
            ServerPlayer player,
            VeiledInventoryMenu menu,
            PopupActionPayload request) {
        // A null menu, or a popup session id or generation that doesn't match, means the request
        // is STALE_POPUP. This is checked before any permission check.
        if (menu == null || !menu.matchesPopup(request.popupSessionId(), request.generation())) {
            return PhysicalDocumentReadResultPayload.Rejection.STALE_POPUP;
        }
        GameManager manager = ServerRuntime.get(player.level().getServer());
        GameSession session = manager.session();
        // A read acts only on the popup's own source item, so any target player or target item id
        // is denied. Players who fail the physical-mutation check are denied too.
        if (request.targetPlayer() != null || request.targetItemId() != null
                || !MatchPhysicalAccess.mutation(manager, session, player)) {
            return PhysicalDocumentReadResultPayload.Rejection.DENIED;
        }
        // A null source means the popup's item is no longer valid for this player, which is
        // treated as a stale popup rather than a denial.
        MatchItem source = menu.validatedPopupSource(player);
        if (source == null) {
            return PhysicalDocumentReadResultPayload.Rejection.STALE_POPUP;
        }
        return switch (session.itemSystems().documentReads().readHeld(player.getUUID(), source.id())) {
            case DocumentReadService.Snapshot snapshot ->
                    new PhysicalDocumentReadResultPayload.Success(session.matchId().value(), snapshot);
            case DocumentReadService.Failure.NOT_HELD ->
                    PhysicalDocumentReadResultPayload.Rejection.NOT_HELD;
            case DocumentReadService.Failure.NOT_A_DOCUMENT ->
                    PhysicalDocumentReadResultPayload.Rejection.NOT_A_DOCUMENT;
            // An invalid attachment is recorded as a server inventory enforcement failure. The
            // client only sees UNAVAILABLE.
            case DocumentReadService.Failure.INVALID_ATTACHMENT -> {
                ServerRuntime.recordFailure(
                        player.level().getServer(),
                        PerformanceStage.SERVER_INVENTORY_ENFORCEMENT,
                        new IllegalStateException("Held physical document has an invalid attachment"),
                        null);
                yield PhysicalDocumentReadResultPayload.Rejection.UNAVAILABLE;
            }
        };
    }
}
