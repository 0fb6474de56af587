/*
 * Remembers the key of the last failed search, so that an identical search can be skipped. An
 * unreachable failure blocks its key at any position. A missing start blocks it only near the
 * position where it happened.
 */
package net.dornerex.veiled.navigation;

import net.minecraft.world.phys.Vec3;

public final class NavigationSearchCache {
    private NavigationSearchKey unreachable;
    private NavigationSearchKey missingStart;
    private Vec3 missingPosition;

    public boolean unreachable() {
        return unreachable != null;
    }

    public boolean unavailable() {
        return unreachable != null || missingStart != null;
    }

    public boolean blocks(NavigationSearchKey key, Vec3 position) {
        // && binds tighter than ||, so a missing start blocks only within squared distance 0.25,
        // that is within 0.5 of the remembered position.
        return key.equals(unreachable)
                || key.equals(missingStart) && missingPosition.distanceToSqr(position) < 0.25;
    }

    /**
     * Only one failure is kept at a time; any other result just clears it.
     */
    public void remember(NavigationSearchKey key, Vec3 position, NavigationSearchResult result) {
        clear();
        if (result instanceof NavigationSearchResult.Unreachable) {
            unreachable = key;
        } else if (result instanceof NavigationSearchResult.NoStartingNode) {
            missingStart = key;
            missingPosition = position;
        }
    }

    public void clear() {
        unreachable = null;
        missingStart = null;
        missingPosition = null;
    }
}
