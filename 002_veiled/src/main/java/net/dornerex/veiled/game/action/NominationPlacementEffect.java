/*
 * Ties a board placement effect to the id of the nomination it applies to.
 */
package net.dornerex.veiled.game.action;

import net.dornerex.veiled.game.meeting.BoardPlacementEffect;

public record NominationPlacementEffect(long nominationId, BoardPlacementEffect effect) {
}
