/*
 * Checks and routes player input for a GameSession. Every input first requires that the session
 * accept player inputs and that the actor be a participant; nominations, early-end calls and night
 * ability choices also need stable resolution. Changes run inside views().mutate and are published
 * to the acting player or to everyone, depending on visibility. Shop orders pass a separate gate,
 * shopMutationsAllowed, and throw SHOP_UNAVAILABLE when it fails.
 */
package net.dornerex.veiled.game.session.state;

import java.util.UUID;

import net.dornerex.veiled.game.items.economy.ShopFailureCode;
import net.dornerex.veiled.game.items.economy.ShopPurchaseException;
import net.dornerex.veiled.game.items.economy.ShopReceipt;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.intent.ActionOutcome;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.session.error.GameRuleException;

public final class SessionPlayerActions {
    private final GameSession session;

    SessionPlayerActions(GameSession session) {
        this.session = session;
    }

    private void requireStableResolution() {
        if (!session.resolution().stable()) throw new GameRuleException("RESOLUTION_UNSETTLED");
    }

    /**
     * Input acceptance is checked before resolution stability, so a session that takes no input
     * reports that first.
     */
    private void requireStableParticipant(UUID actor) {
        session.requirePlayerInputs();
        requireStableResolution();
        session.requireParticipant(actor);
    }

    void nominate(UUID nominator, UUID nominee) {
        requireStableParticipant(nominator);
        session.meeting().nominate(nominator, nominee);
    }

    void callEarlyEnd(UUID caller) {
        requireStableParticipant(caller);
        session.meeting().callEarlyEnd(caller);
    }

    void selectAbility(UUID actor, UUID abilityInstance, AbilityTarget target) {
        requireStableParticipant(actor);
        session.views().mutate(() -> {
            // Abilities handled by the collective night handler never reach the per-player
            // actions, and only the actor's view is republished for them.
            if (session.collectiveNightActions().handles(abilityInstance)) {
                session.collectiveNightActions().select(actor, abilityInstance, target);
                session.views().publish(actor);
            } else if (session.actions().select(actor, abilityInstance, target) == ActionOutcome.PUBLIC) {
                session.views().publishAll();
            } else {
                session.views().publish(actor);
            }
        });
    }

    void clearNightDecision(UUID actor, UUID abilityInstance) {
        requireStableParticipant(actor);
        session.views().mutate(() -> {
            if (session.collectiveNightActions().handles(abilityInstance)) {
                session.collectiveNightActions().clear(actor, abilityInstance);
            } else {
                session.actions().clearNightDecision(actor, abilityInstance);
            }
            session.views().publish(actor);
        });
    }

    void passAbility(UUID actor, UUID abilityInstance) {
        requireStableParticipant(actor);
        // Collective abilities cannot be passed because they need a choice, so they are rejected
        // before any change is made.
        if (session.collectiveNightActions().handles(abilityInstance)) {
            throw new GameRuleException("ABILITY_REQUIRES_CHOICE");
        }
        session.views().mutate(() -> {
            session.actions().passNightAbility(actor, abilityInstance);
            session.views().publish(actor);
        });
    }

    /**
     * Unlike ability choices, prompt answers skip the stability check; a confirmed choice is
     * followed straight away by a resolution pump.
     */
    void answerPrompt(UUID playerId, UUID promptId, AbilityTarget target) {
        session.requirePlayerInputs();
        session.requireParticipant(playerId);
        session.views().mutate(() -> {
            // Ids that choices knows are confirmed there; any other id is treated as a prompt
            // answer.
            if (session.choices().contains(promptId)) {
                session.choices().confirm(playerId, promptId, target);
                session.resolution().pump();
            } else {
                session.prompts().answer(playerId, promptId, target);
            }
            session.views().publishAll();
        });
    }

    void skipPrompt(UUID playerId, UUID promptId) {
        session.requirePlayerInputs();
        session.requireParticipant(playerId);
        session.views().mutate(() -> { session.prompts().skip(playerId, promptId); session.views().publishAll(); });
    }

    /**
     * Needs physical access, a known player, an unpaused and unfinished session, no evaluation in
     * progress, resolution not FAILED, and a phase other than STARTING or GAME_END.
     */
    public boolean shopMutationsAllowed(UUID playerId, boolean physicalAccess) {
        return physicalAccess && session.findPlayer(playerId) != null && !session.paused() && !session.finished()
                && !session.resolution().evaluating()
                && session.resolution().status() != ResolutionStatus.FAILED
                && session.phase() != MatchPhase.STARTING && session.phase() != MatchPhase.GAME_END;
    }

    public ShopReceipt placeShopOrder(UUID playerId, UUID requestId, String productId,
                                      int expectedPrice, boolean physicalAccess) {
        if (!shopMutationsAllowed(playerId, physicalAccess)) {
            throw new ShopPurchaseException(ShopFailureCode.SHOP_UNAVAILABLE);
        }
        // The current round and the client's expected price are passed along with the order.
        return session.shop().placeOrder(playerId, requestId, productId, session.round(), true, expectedPrice);
    }

    public ShopReceipt cancelShopOrder(UUID playerId, UUID orderId, UUID requestId,
                                       boolean physicalAccess) {
        if (!shopMutationsAllowed(playerId, physicalAccess)) {
            throw new ShopPurchaseException(ShopFailureCode.SHOP_UNAVAILABLE);
        }
        // Cancellation passes the same gate as placing an order, so an order cannot be cancelled
        // while the shop is closed.
        return session.shop().cancelOrder(playerId, orderId, requestId);
    }
}
