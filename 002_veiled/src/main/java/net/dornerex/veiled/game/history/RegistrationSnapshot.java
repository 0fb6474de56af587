/*
 * Holds a role id, team and archetype taken from a registration identity.
 */
package net.dornerex.veiled.game.history;

import net.dornerex.veiled.game.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public record RegistrationSnapshot(String roleId,
                                   Team team,
                                   RoleArchetype archetype) {
    /**
     * Reads the three fields from the identity when called; passing a null identity throws a
     * NullPointerException.
     */
    public static RegistrationSnapshot from(RegistrationIdentity identity) {
        return new RegistrationSnapshot(identity.roleId(),
                identity.team(), identity.archetype());
    }
}
