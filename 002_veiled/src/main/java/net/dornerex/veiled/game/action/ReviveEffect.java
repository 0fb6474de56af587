/*
 * Records that a source player revives a target player.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

public record ReviveEffect(UUID source, UUID target) {}
