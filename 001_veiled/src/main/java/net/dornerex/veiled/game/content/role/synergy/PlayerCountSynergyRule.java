/*
 * Pairs a role and mechanic with a minimum player count.
 */
package net.dornerex.veiled.game.content.role.synergy;

public record PlayerCountSynergyRule(String roleId, String mechanicId, int minimumPlayers) {
}
