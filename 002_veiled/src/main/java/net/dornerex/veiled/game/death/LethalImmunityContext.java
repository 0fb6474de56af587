/*
 * Bundles the session and the protected player that immunity rules receive.
 */
package net.dornerex.veiled.game.death;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record LethalImmunityContext(GameSession session, GamePlayer owner) {
}
