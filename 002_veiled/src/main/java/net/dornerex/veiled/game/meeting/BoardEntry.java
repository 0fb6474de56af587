/*
 * A board entry records a nominee, its placement score and the id of its nomination.
 */
package net.dornerex.veiled.game.meeting;

import java.util.UUID;

public record BoardEntry(UUID nominee, int placementScore, long nominationId) {
}
