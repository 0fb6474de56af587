/*
 * Carries the session, the affected player and that player's role instance to replacement rules.
 */
package net.dornerex.veiled.game.death;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record LethalReplacementContext(GameSession session, GamePlayer owner, net.dornerex.veiled.game.role.RoleInstance role) {
}
