/*
 * Records a player's role id before and after a change.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record RoleChangeRecord(int round, UUID player, String previousRole, String newRole) {
}
