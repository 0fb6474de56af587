/*
 * Immutable pairing of a computed navigation route with the context sequence, dimension and target
 * it belongs to.
 */
package net.dornerex.veiled.client.navigation;

import net.dornerex.veiled.infrastructure.navigation.search.NavigationRoute;
import net.dornerex.veiled.spatial.GuidanceTarget;

public record GuidanceRoute(
        long contextSequence,
        String dimension,
        GuidanceTarget target,
        NavigationRoute route) {
}
