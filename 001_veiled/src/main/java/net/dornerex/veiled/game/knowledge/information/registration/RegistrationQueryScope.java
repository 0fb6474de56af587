/*
 * Answers registration queries for one observer and purpose. Each subject's identity is fixed the
 * first time it is chosen, so repeated queries within the scope agree. Until then, possibilities
 * come fresh from RegistrationService; afterwards, the cached choice is the only possibility. An
 * optional replacement player stands in for the player with the same id. Every resolution is
 * traced in first-resolved order.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.GameRandom;

public final class RegistrationQueryScope {
    private final RegistrationService service;
    private final UUID observer;
    private final RegistrationPurpose purpose;
    private final GamePlayer replacement;
    private final GameRandom random;
    /**
     * Holds the chosen identity for each subject. remember runs only on a cache miss, so an entry
     * is never overwritten.
     */
    private final Map<UUID, RegistrationIdentity> cache = new HashMap<>();
    private final Map<UUID, RegistrationResolution> trace = new LinkedHashMap<>();

    /**
     * Uses the session's random source and no replacement.
     */
    RegistrationQueryScope(RegistrationService service, UUID observer, RegistrationPurpose purpose) {
        this(service, observer, purpose, null, service.session().random());
    }

    RegistrationQueryScope(
            RegistrationService service,
            UUID observer,
            RegistrationPurpose purpose,
            GamePlayer replacement,
            GameRandom random
    ) {
        this.service = service;
        this.observer = observer;
        this.purpose = purpose;
        this.replacement = replacement;
        this.random = random;
    }

    public RegistrationIdentity resolve(UUID subject) {
        RegistrationIdentity cached = cache.get(subject);
        if (cached != null) {
            return cached;
        }

        // Picks one fresh possibility, then caches it, so later resolve, possibilities and
        // resolveMatching calls all return the same identity.
        RegistrationIdentity chosen = random.choose(possibilities(subject));
        remember(subject, chosen);
        return chosen;
    }

    public List<RegistrationIdentity> possibilities(UUID subject) {
        RegistrationIdentity cached = cache.get(subject);
        if (cached != null) {
            return List.of(cached);
        }

        // The replacement is matched by id, so its role and team are used in place of the session
        // player's.
        return replacement != null && replacement.id().equals(subject)
                ? service.possibilitiesFresh(observer, replacement, purpose)
                : service.possibilitiesFresh(observer, subject, purpose);
    }

    public Optional<RegistrationIdentity> resolveMatching(
            UUID subject,
            Predicate<RegistrationIdentity> requirement
    ) {
        RegistrationIdentity cached = cache.get(subject);
        if (cached != null) {
            // A cached identity that fails the requirement gives empty rather than a new choice.
            return requirement.test(cached) ? Optional.of(cached) : Optional.empty();
        }

        List<RegistrationIdentity> matching = possibilities(subject).stream()
                .filter(requirement)
                .toList();
        // Nothing is cached on no match, so a later call can still choose freely.
        if (matching.isEmpty()) {
            return Optional.empty();
        }

        RegistrationIdentity chosen = random.choose(matching);
        remember(subject, chosen);
        return Optional.of(chosen);
    }

    private void remember(UUID subject, RegistrationIdentity chosen) {
        RegistrationIdentity actual = service.actualIdentity(subject);
        // For the replacement, the actual identity comes from that player, matching what
        // possibilities used.
        if (replacement != null && replacement.id().equals(subject)) {
            actual = new RegistrationIdentity(
                    replacement.role().definition().id(),
                    replacement.effectiveTeam(),
                    replacement.role().definition().archetype()
            );
        }
        cache.put(subject, chosen);
        // The override is looked up again for the trace, and is null when none applies.
        AppliedRegistrationOverride override =
                service.effects().override(
                        subject,
                        purpose
                ).orElse(null);
        trace.put(
                subject,
                new RegistrationResolution(
                        subject,
                        actual,
                        chosen,
                        actual.roleId(),
                        override,
                        purpose
                )
        );
    }

    public List<RegistrationResolution> trace() {
        return List.copyOf(trace.values());
    }
}
