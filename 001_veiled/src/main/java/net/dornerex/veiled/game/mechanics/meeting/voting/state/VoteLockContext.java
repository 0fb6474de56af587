/*
 * Inputs available when a vote is locked: the session and the voting player.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record VoteLockContext(GameSession session, GamePlayer voter) {}
