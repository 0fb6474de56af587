/*
 * Applies a status from a source to a target for a duration under a lifetime rule.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.status.StatusDefinition;
import net.dornerex.veiled.game.status.StatusLifetime;

public record StatusApplication(
        UUID source,
        UUID target,
        StatusDefinition status,
        int duration,
        StatusLifetime lifetime
) {
    public StatusApplication(
            UUID source,
            UUID target,
            StatusDefinition status,
            int duration
    ) {
        // The four-argument form supplies a new StatusLifetime.DefinitionDefault, so lifetime is
        // never null when built this way.
        this(source, target, status, duration, new StatusLifetime.DefinitionDefault());
    }
}
