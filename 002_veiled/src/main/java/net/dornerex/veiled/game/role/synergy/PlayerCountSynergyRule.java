/*
 * Pairs a role and a mechanic id with the fewest players it needs.
 */
package net.dornerex.veiled.game.role.synergy;

public record PlayerCountSynergyRule(String roleId, String mechanicId, int minimumPlayers) {
}
