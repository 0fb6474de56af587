/*
 * Gives what a player registers as; record equality on all three fields drives deduplication.
 */
package net.dornerex.veiled.game.information.registration;

import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public record RegistrationIdentity(String roleId, Team team, RoleArchetype archetype) {}
