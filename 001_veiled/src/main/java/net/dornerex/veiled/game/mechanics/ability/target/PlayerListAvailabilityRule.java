package net.dornerex.veiled.game.mechanics.ability.target;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * A player-list rule that can tell directly whether any legal list exists,
 * instead of having every combination of players searched.
 */
public interface PlayerListAvailabilityRule extends TargetRule {
    /**
     * The result replaces the search entirely, so it alone decides whether a player-list ability
     * has any legal target.
     */
    boolean hasLegalTargetList(GameSession session, GamePlayer actor,
                               AbilityInstance ability, TargetSpec spec);
}
