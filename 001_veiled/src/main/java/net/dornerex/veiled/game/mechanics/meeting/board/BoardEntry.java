package net.dornerex.veiled.game.mechanics.meeting.board;

import java.util.UUID;

/**
 * Nominee proposal on the execution board.
 */
public record BoardEntry(UUID nominee, int placementScore, long nominationId) {

}
