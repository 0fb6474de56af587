/*
 * Holds registration answers for one observer, so repeated questions about a subject within one
 * scope get the same identity. The first resolution draws at random from the service's fresh
 * possibilities and caches the choice. After that, possibilities and resolve report only the
 * cached identity. trace lists one resolution per subject in the order they were first resolved.
 */
package net.dornerex.veiled.game.information.registration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

public final class RegistrationQueryScope {
    private final RegistrationService service;
    private final UUID observer;
    private final Map<UUID, RegistrationIdentity> cache = new HashMap<>();
    private final Map<UUID, RegistrationResolution> trace = new LinkedHashMap<>();

    RegistrationQueryScope(RegistrationService service, UUID observer) {
        this.service = service;
        this.observer = observer;
    }

    public RegistrationIdentity resolve(UUID subject) {
        RegistrationIdentity cached = cache.get(subject);
        if (cached != null) return cached;

        // The random draw happens only once per subject; later calls return the cached identity.
        RegistrationIdentity selected = service.session().random().choose(possibilities(subject));
        remember(subject, selected);
        return selected;
    }

    public List<RegistrationIdentity> possibilities(UUID subject) {
        RegistrationIdentity cached = cache.get(subject);
        return cached == null ? service.possibilitiesFresh(observer, subject) : List.of(cached);
    }

    public Optional<RegistrationIdentity> resolveMatching(UUID subject, Predicate<RegistrationIdentity> predicate) {
        RegistrationIdentity cached = cache.get(subject);
        // A cached identity that fails the predicate yields empty rather than a fresh draw.
        if (cached != null) return predicate.test(cached) ? Optional.of(cached) : Optional.empty();
        List<RegistrationIdentity> matches = possibilities(subject).stream()
                .filter(predicate)
                .toList();
        // No match leaves the subject uncached, so a later resolve can still pick any possibility.
        if (matches.isEmpty()) return Optional.empty();
        RegistrationIdentity selected = service.session().random().choose(matches);
        remember(subject, selected);
        return Optional.of(selected);
    }

    private void remember(UUID subject, RegistrationIdentity selected) {
        RegistrationIdentity actual = service.actualIdentity(subject);
        cache.put(subject, selected);
        // sourceRoleId records the subject's actual role id.
        trace.put(subject, new RegistrationResolution(subject, actual, selected, actual.roleId()));
    }

    public List<RegistrationResolution> trace() {
        return List.copyOf(trace.values());
    }
}
