/*
 * One player's line in the recap: name, seat, starting and final role, final team, whether they
 * are alive, and their personal result.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;

public record RecapPlayer(
        UUID id,
        String name,
        int seat,
        String startingRoleId,
        String finalRoleId,
        Team finalTeam,
        boolean alive,
        PersonalResult result
) {
    /**
     * Every reference field must be non-null; seat is not range-checked.
     */
    public RecapPlayer {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(startingRoleId);
        Objects.requireNonNull(finalRoleId);
        Objects.requireNonNull(finalTeam);
        Objects.requireNonNull(result);
    }
}
