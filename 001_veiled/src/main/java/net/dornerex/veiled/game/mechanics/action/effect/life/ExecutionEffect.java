package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

/**
 * Direct result of a completed Execute meeting action.
 *
 * @param source                    executing meeting actor
 * @param victim                    nominee
 * @param countsTowardMeetingLimit  whether the execution counts toward the meeting limit
 * @param nominationId              nomination resolved by the execution, or null
 */
public record ExecutionEffect(UUID source, UUID victim, boolean countsTowardMeetingLimit,
                              Long nominationId) {
    /**
     * Used for an execution that resolves no nomination. The nominationId is left null, which is
     * why it is a boxed Long.
     */
    public ExecutionEffect(UUID source, UUID victim, boolean countsTowardMeetingLimit) {
        this(source, victim, countsTowardMeetingLimit, null);
    }
}
