/*
 * Builds navigation access snapshots that mark which graph portals are locked at night. The
 * session phase decides through the guidance policy whether guidance is permitted at all, and a
 * per-player snapshot also requires the player to be a session participant. When guidance is not
 * permitted, the blocked set is empty and the lock predicate is never asked.
 */
package net.dornerex.veiled.server.match;

import java.util.HashSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationGuidancePolicy;
import net.minecraft.core.BlockPos;

public final class NavigationAccessProjector {
    private final Predicate<BlockPos> nightLocked;

    public NavigationAccessProjector(Predicate<BlockPos> nightLocked) {
        this.nightLocked = nightLocked;
    }

    /**
     * A player who is not in the session gets a snapshot with permitted false and nothing blocked,
     * whatever the phase.
     */
    public NavigationAccessSnapshot forPlayer(GameSession session, UUID playerId, NavigationGraph graph, long revision) {
        boolean permitted = NavigationGuidancePolicy.permitted(session.phase())
                && session.players().stream().anyMatch(player -> player.id().equals(playerId));
        return project(graph, revision, permitted);
    }

    public NavigationAccessSnapshot forMembers(GameSession session, NavigationGraph graph) {
        // The member snapshot depends only on the phase and always carries revision 0.
        return project(graph, 0L, NavigationGuidancePolicy.permitted(session.phase()));
    }

    private NavigationAccessSnapshot project(NavigationGraph graph, long revision, boolean permitted) {
        var blocked = new HashSet<Integer>();
        if (permitted) {
            // Blocked entries are indices into graph.portals(), so they stay valid only while the
            // same graph's portal order is used.
            for (int i = 0; i < graph.portals().size(); ++i) {
                if (nightLocked.test(graph.portals().get(i))) {
                    blocked.add(i);
                }
            }
        }
        return new NavigationAccessSnapshot(revision, permitted, blocked);
    }
}
