/*
 * Groups the session, acting player and ability instance that a TargetSpecResolver reads to build
 * a spec.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record TargetSpecContext(
        GameSession session,
        GamePlayer actor,
        AbilityInstance ability
) {
}
