/*
 * Information value claiming that one of two players holds a given role, or that no matching
 * registration exists; the factories build the two valid shapes.
 */
package net.dornerex.veiled.game.information;

import java.util.List;
import java.util.UUID;

public record CandidateRoleValue(List<UUID> players, String roleId, boolean noMatchingRegistration) {
    public CandidateRoleValue {
        players = List.copyOf(players);
        // In the no-match shape there are no players and roleId is null. A claim needs exactly two
        // players and a roleId, so a claim with one player throws.
        if (!(noMatchingRegistration
                ? players.isEmpty() && roleId == null
                : players.size() == 2 && roleId != null)) throw new IllegalArgumentException(
                        "Invalid candidate role claim");
    }

    public static CandidateRoleValue noMatch() {
        return new CandidateRoleValue(List.of(), null, true);
    }

    public static CandidateRoleValue candidates(List<UUID> players, String roleId) {
        return new CandidateRoleValue(players, roleId, false);
    }
}
