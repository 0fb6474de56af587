/*
 * Holds a candidate role claim: either two players with a role id, or an explicit no-match with
 * neither.
 */
package net.dornerex.veiled.game.knowledge.information.value;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleFamilies;

public record CandidateRoleValue(
        List<UUID> players,
        String roleId,
        boolean noMatchingRegistration) {
    public CandidateRoleValue {
        // The role id is normalized through RoleFamilies.publicRoleId before the validity check,
        // so both the check and the stored value use the normalized id.
        roleId = RoleFamilies.publicRoleId(roleId);
        players = List.copyOf(players);
        if (noMatchingRegistration
                ? (!players.isEmpty() || roleId != null)
                : (players.size() != 2 || roleId == null)) {
            throw new IllegalArgumentException("Invalid candidate role claim");
        }
    }

    public static CandidateRoleValue noMatch() {
        return new CandidateRoleValue(List.of(), null, true);
    }

    public static CandidateRoleValue candidates(List<UUID> players, String roleId) {
        return new CandidateRoleValue(players, roleId, false);
    }
}
