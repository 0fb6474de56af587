/*
 * Roster and player count that feasibility checks bound resolved values against.
 */
package net.dornerex.veiled.config.role;

import net.dornerex.veiled.game.role.RosterConfiguration;

public record RoleRuleValidationContext(RosterConfiguration roster, int playerCount) {
}
