/*
 * Describes the execution of a victim by a source, whether it counts toward the meeting limit, and
 * an optional nomination id, which the three-argument constructor leaves null.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

public record ExecutionEffect(UUID source,
                              UUID victim,
                              boolean countsTowardMeetingLimit,
                              Long nominationId) {
    public ExecutionEffect(UUID source, UUID victim, boolean countsTowardMeetingLimit) {
        this(source, victim, countsTowardMeetingLimit, null);
    }
}
