/*
 * The roster and player count passed to each feasibility check.
 */
package net.dornerex.veiled.config.role;

import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;

public record RoleRuleValidationContext(RosterConfiguration roster, int playerCount) {
}
