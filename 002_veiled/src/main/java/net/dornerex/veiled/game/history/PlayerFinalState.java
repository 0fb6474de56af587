/*
 * A player's alive flag and actual role, as kept in an outcome.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record PlayerFinalState(UUID player, boolean alive, RoleSnapshot actualRole) {
}
