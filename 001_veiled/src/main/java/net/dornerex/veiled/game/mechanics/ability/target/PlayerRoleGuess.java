/*
 * Pairs one player with the role id guessed for them.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.UUID;

public record PlayerRoleGuess(UUID player, String roleId) {
}
