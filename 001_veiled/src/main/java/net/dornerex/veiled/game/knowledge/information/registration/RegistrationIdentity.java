/*
 * The role id, team and archetype that a player registers as, compared by value everywhere.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;

public record RegistrationIdentity(String roleId, Team team, RoleArchetype archetype) {}
