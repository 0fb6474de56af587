/*
 * Builds one player's snapshot of the navigation portals that are locked at night. Access is
 * authorized only when the session phase permits guidance and the player belongs to the session,
 * and only then is each portal position checked against the night-lock predicate.
 */
package net.dornerex.veiled.server.match;

import java.util.HashSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.navigation.NavigationAccessSnapshot;
import net.dornerex.veiled.navigation.NavigationGraph;
import net.dornerex.veiled.navigation.NavigationGuidancePolicy;
import net.minecraft.core.BlockPos;

public final class NavigationAccessProjector {
    private final Predicate<BlockPos> nightLocked;

    public NavigationAccessProjector(Predicate<BlockPos> nightLocked) {
        this.nightLocked = nightLocked;
    }

    public NavigationAccessSnapshot forPlayer(
            GameSession session,
            UUID playerId,
            NavigationGraph graph,
            long revision) {
        boolean authorized = NavigationGuidancePolicy.permitted(session.phase())
                && session.players().stream().anyMatch(player -> player.id().equals(playerId));
        var locked = new HashSet<Integer>();
        if (authorized) {
            // Locked entries are portal indices in graph.portals() order. An unauthorized player
            // gets an empty set, and the predicate is never called.
            for (int i = 0; i < graph.portals().size(); i++) {
                if (nightLocked.test(graph.portals().get(i))) {
                    locked.add(i);
                }
            }
        }
        return new NavigationAccessSnapshot(revision, authorized, locked);
    }
}
