/*
 * Requests removing a status from a target; appliedRound is a boxed Integer so that it can be
 * null.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.status.StatusDefinition;

public record StatusRemoval(
        UUID source,
        UUID target,
        StatusDefinition status,
        Integer appliedRound
) {
    public StatusRemoval(UUID source, UUID target, StatusDefinition status) {
        // Leaves appliedRound null.
        this(source, target, status, null);
    }
}
