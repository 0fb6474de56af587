package net.dornerex.veiled.infrastructure.navigation.search;

import net.minecraft.world.phys.Vec3;

/**
 * Remembers the last unreachable or start-less search so identical requests can be skipped.
 */
public final class NavigationSearchCache {
    /**
     * Holds the key that proved the target unreachable; an unreachable result blocks a repeat from
     * any position.
     */
    private NavigationSearchKey unreachable;
    /**
     * Holds the key whose search found no start node; it is set and cleared together with
     * missingPosition, so that field is non-null whenever this one is.
     */
    private NavigationSearchKey missingStart;
    private Vec3 missingPosition;

    /** Reports whether the cached search proved that the target cannot be reached. */
    public boolean unreachable() {
        return unreachable != null;
    }

    /** Reports whether any impossible-start proof is still current. */
    public boolean unavailable() {
        return unreachable != null || missingStart != null;
    }

    /** Reports whether the current request repeats an impossible-start proof. */
    public boolean blocks(NavigationSearchKey key, Vec3 position) {
        // && binds tighter than ||, so only a start-less repeat needs the position within 0.5
        // blocks (squared distance below 0.25).
        return key.equals(unreachable) || key.equals(missingStart)
                && missingPosition.distanceToSqr(position) < 0.25;
    }

    /** Replaces the cache with the result just observed for the complete search identity. */
    public void remember(NavigationSearchKey key, Vec3 position, NavigationSearchResult result) {
        // Clearing first keeps at most one proof; a Found or Incomplete result leaves the cache
        // empty.
        clear();
        if (result instanceof NavigationSearchResult.Unreachable) {
            unreachable = key;
        } else if (result instanceof NavigationSearchResult.NoStartingNode) {
            missingStart = key;
            missingPosition = position;
        }
    }

    /** Forgets every previous result. */
    public void clear() {
        unreachable = null;
        missingStart = null;
        missingPosition = null;
    }
}
