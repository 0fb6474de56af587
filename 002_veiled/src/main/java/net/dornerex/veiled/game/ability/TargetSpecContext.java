/*
 * Bundles the session, the acting player and the ability instance that a TargetSpecResolver reads.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record TargetSpecContext(
        GameSession session,
        GamePlayer actor,
        AbilityInstance ability
) {
}
