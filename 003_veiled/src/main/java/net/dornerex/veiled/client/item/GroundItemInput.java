/*
 * Turns a targeted ground item into an InteractGroundItemPayload with a fresh request id and sends
 * it as a ground-interaction participant request. The payload carries the entity's network id and
 * UUID together with the item instance id and revision captured when the item was targeted.
 */
package net.dornerex.veiled.client.item;

import java.util.UUID;

import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.inventory.InteractGroundItemPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;

/** Sends a pickup request for the exact ground item currently targeted by the client. */
public final class GroundItemInput {
    private GroundItemInput() {
    }

    public static void requestPickup(GroundItemTargeting.GroundItemTarget target) {
        final PlayerGameView view = ClientGameState.view();
        final UUID packetNonce = ClientGameplayOutbox.nonce();
        // Without a game view, a target or an outbox nonce, nothing is sent and no request id is
        // created.
        if (view == null || target == null || packetNonce == null) {
            return;
        }

        final UUID requestId = ClientItemRequestIds.create();
        // Both completion callbacks are empty, so no client state changes on the outcome.
        ClientParticipantRequests.send(RequestDeferredPayload.Family.GROUND_INTERACTION,
                new RequestDeferredPayload.Context.Match(view.matchId()), requestId,
                new InteractGroundItemPayload(
                        packetNonce,
                        requestId,
                        view.matchId(),
                        target.entityId(),
                        target.entityUuid(),
                        target.itemId(),
                        target.revision()
                ),
                result -> { }, () -> { });
    }
}
