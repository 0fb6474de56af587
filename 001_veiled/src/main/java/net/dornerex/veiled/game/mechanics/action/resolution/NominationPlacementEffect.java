/*
 * Pairs a nomination id with a board placement effect as one immutable value.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import net.dornerex.veiled.game.mechanics.meeting.board.BoardPlacementEffect;

public record NominationPlacementEffect(long nominationId, BoardPlacementEffect effect) {
}
