/*
 * Holds a role id, team and archetype as a history fact, built from a registration identity
 * through from().
 */
package net.dornerex.veiled.game.history.information;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;

public record RegistrationSnapshot(String roleId, Team team, RoleArchetype archetype)
    implements HistoryFact {

  public static RegistrationSnapshot from(RegistrationIdentity identity) {
    // Reads the three values off the identity; a null identity throws NullPointerException.
    return new RegistrationSnapshot(identity.roleId(), identity.team(), identity.archetype());
  }
}
