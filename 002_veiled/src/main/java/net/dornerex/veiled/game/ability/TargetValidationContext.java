/*
 * Carries what target checks need and decides whether a player counts as alive. An unknown player
 * is never alive. Under AUTHORITATIVE the player's real state is used. Under any other view,
 * players other than the actor are judged by the session's public presentation, while the actor is
 * judged by their own real state.
 */
package net.dornerex.veiled.game.ability;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record TargetValidationContext(
        GameSession session,
        GamePlayer actor,
        AbilityInstance ability,
        TargetLifeView lifeView
) {
    public TargetValidationContext(GameSession session, GamePlayer actor, AbilityInstance ability) {
        this(session, actor, ability, TargetLifeView.AUTHORITATIVE);
    }

    public boolean alive(UUID playerId) {
        GamePlayer target = session.findPlayer(playerId);
        if (target == null) {
            return false;
        }
        if (lifeView != TargetLifeView.AUTHORITATIVE && !playerId.equals(actor.id())) {
            return session.presentation().publiclyAlive(playerId);
        }
        return target.alive();
    }
}
