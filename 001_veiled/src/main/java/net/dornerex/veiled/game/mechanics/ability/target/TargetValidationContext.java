package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Runtime facts explicitly supplied to a contextual target specification. */
public record TargetValidationContext(
    GameSession session,
    GamePlayer actor,
    AbilityInstance ability,
    TargetLifeView lifeView,
    TargetCheckStage stage,
    int selectedRound
) {
    /** Selection-stage construction for the current round using authoritative factual state. */
    public TargetValidationContext(GameSession session, GamePlayer actor, AbilityInstance ability) {
        // Defaults to the authoritative life view, the selection stage and the session's current
        // round.
        this(session, actor, ability, TargetLifeView.AUTHORITATIVE, TargetCheckStage.SELECTION, session.round());
    }

    /** Selection-stage construction for the current round using the given life view. */
    public TargetValidationContext(GameSession session, GamePlayer actor, AbilityInstance ability, TargetLifeView lifeView) {
        this(session, actor, ability, lifeView, TargetCheckStage.SELECTION, session.round());
    }

    /**
     * An id unknown to the session counts as not alive. The actor always sees their own true
     * state; other players use public presentation unless the view is authoritative.
     */
    public boolean alive(UUID playerId) {
        GamePlayer target = session.findPlayer(playerId);
        if (target == null) return false;
        return lifeView == TargetLifeView.AUTHORITATIVE || playerId.equals(actor.id()) ?
            target.alive() :
            session.presentation().publiclyAlive(playerId);
    }
}
