package net.dornerex.veiled.game.mechanics.ability.event;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Predicate deciding whether an observed event can trigger an ability. */
@FunctionalInterface
public interface EventRule {
    /**
     * Owner and ability are passed so a rule can bind to the holder of this grant, not to any
     * player.
     */
    boolean matches(GameSession session, GamePlayer owner, AbilityInstance ability, GameEvent event);
}
