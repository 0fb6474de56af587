/*
 * Carries the session and voter to modifiers when they snapshot at lock time.
 */
package net.dornerex.veiled.game.meeting;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

public record VoteLockContext(GameSession session, GamePlayer voter) {
}
