/*
 * Null inputs become an accept-all predicate or an empty key.
 */
package net.dornerex.veiled.game.content.role.roster.model;

import java.util.function.Predicate;

/**
 * Constraints a sampled roster must satisfy, with a key identifying them for caching.
 */
public final class RosterSamplingRules {
    private final Predicate<RoleRoster> predicate;
    private final String cacheKey;

    public RosterSamplingRules(Predicate<RoleRoster> predicate) {
        // Without an explicit key, a null predicate gets "unrestricted" and any other predicate an
        // empty key.
        this(predicate, predicate == null ? "unrestricted" : "");
    }

    public RosterSamplingRules(Predicate<RoleRoster> predicate, String cacheKey) {
        this.predicate = predicate == null ? roster -> true : predicate;
        this.cacheKey = cacheKey == null ? "" : cacheKey;
    }

    public boolean accepts(RoleRoster roster) {
        return predicate.test(roster);
    }

    public String cacheKey() {
        return cacheKey;
    }

    public static RosterSamplingRules unrestricted() {
        return new RosterSamplingRules(null);
    }
}
