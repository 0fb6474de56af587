/*
 * Pairs a player id with a role id, for PLAYER_ROLE_PAIRS values.
 */
package net.dornerex.veiled.game.information;

import java.util.UUID;

public record PlayerRoleValue(UUID player, String roleId) {
}
