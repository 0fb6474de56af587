/*
 * An early-end vote, holding its caller and its end tick.
 */
package net.dornerex.veiled.game.meeting;

import java.util.UUID;

public record EarlyEndVote(UUID caller, long endTick) {
}
