/*
 * Revival of a target player, credited to a source player.
 */
package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

public record ReviveEffect(UUID source, UUID target) {
}
