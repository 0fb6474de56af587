/*
 * A player's username, seat, actual role and apparent role at setup.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record PlayerInitialState(UUID player, String username, int seat, RoleSnapshot actualRole, RoleSnapshot apparentRole) {
}
