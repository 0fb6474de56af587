/*
 * Closed set of recap link targets (a role id, a team, a role archetype or a term id), so switches
 * over links can be exhaustive.
 */
package net.dornerex.veiled.client.screen.recap;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;

public sealed interface RecapLink permits RecapLink.Role, RecapLink.Team, RecapLink.Archetype, RecapLink.Term {
    record Role(String roleId) implements RecapLink {}
    record Team(net.dornerex.veiled.game.content.role.definition.Team value) implements RecapLink {}
    record Archetype(RoleArchetype value) implements RecapLink {}
    record Term(String termId) implements RecapLink {}
}
