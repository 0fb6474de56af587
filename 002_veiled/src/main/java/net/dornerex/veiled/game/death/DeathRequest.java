/*
 * Pending death for one victim, built from its sources and lethal attempts; requests for the same
 * victim are combined with merge before they are resolved.
 */
package net.dornerex.veiled.game.death;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.action.LethalAttempt;

public record DeathRequest(
        UUID victim,
        DeathCause cause,
        List<DeathSource> sources,
        boolean replaceable,
        List<LethalAttempt> attempts
) {
    /**
     * Both lists are copied immutably; a null list or element throws.
     */
    public DeathRequest {
        sources = List.copyOf(sources);
        attempts = List.copyOf(attempts);
    }

    public DeathRequest(UUID victim, DeathCause cause, List<DeathSource> sources,
                        boolean replaceable) {
        this(victim, cause, sources, replaceable, List.of());
    }

    /**
     * Keeps this request's cause, appends the other's sources and attempts after its own, and
     * stays replaceable only if both are. Example: a replaceable night kill merged with a
     * non-replaceable one gives a non-replaceable request with both sources.
     */
    public DeathRequest merge(DeathRequest other) {
        if (!victim.equals(other.victim)) {
            throw new IllegalArgumentException("Cannot merge different victims");
        }
        return new DeathRequest(
                victim,
                cause,
                Stream.concat(sources.stream(), other.sources.stream()).toList(),
                replaceable && other.replaceable,
                Stream.concat(attempts.stream(), other.attempts.stream()).toList());
    }
}
