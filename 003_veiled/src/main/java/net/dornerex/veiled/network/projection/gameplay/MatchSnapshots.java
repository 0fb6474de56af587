/*
 * Keeps the latest public match snapshot and this viewer's private snapshot, and joins them into a
 * PlayerGameView only when they agree. Each receive method drops stale revisions and anything from
 * an ended match, returning null when there is nothing new to show. A public snapshot for another
 * match marks the old match ended and discards the private snapshot.
 */
package net.dornerex.veiled.network.projection.gameplay;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivatePlayerView;
import net.dornerex.veiled.network.view.gameplay.publicview.MatchClockView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;

public final class MatchSnapshots {

    private PublicMatchView shared;
    private PrivatePlayerView own;
    private final Set<UUID> ended = new HashSet<>();

    public PlayerGameView receive(PublicMatchView snapshot) {
        if (ended.contains(snapshot.matchId())) {
            return null;
        }
        // Equal revisions are dropped too: revision 5 after 5 yields null.
        if (shared != null
                && shared.matchId().equals(snapshot.matchId())
                && shared.revision() >= snapshot.revision()) {
            return null;
        }
        if (shared != null && !shared.matchId().equals(snapshot.matchId())) {
            ended.add(shared.matchId());
            own = null;
        }
        shared = snapshot;
        return assemble();
    }

    public PlayerGameView receive(PrivatePlayerView snapshot, UUID viewerId) {
        if (ended.contains(snapshot.matchId()) || !viewerId.equals(snapshot.viewerId())) {
            return null;
        }
        // A private snapshot for a match other than the current public one is discarded, not
        // buffered. With no public snapshot yet, it is kept.
        if (shared != null && !shared.matchId().equals(snapshot.matchId())) {
            return null;
        }
        if (own != null
                && own.matchId().equals(snapshot.matchId())
                && own.revision() >= snapshot.revision()) {
            return null;
        }
        own = snapshot;
        return assemble();
    }

    public PlayerGameView receive(MatchClockView clock) {
        if (ended.contains(clock.matchId())) {
            return null;
        }
        PublicMatchView next = clock.applyTo(shared);
        // When applyTo returns the same instance, nothing is reassembled.
        if (next == shared) {
            return null;
        }
        shared = next;
        return assemble();
    }

    /**
     * Both snapshots must be present, otherwise this throws a NullPointerException.
     */
    public HistoryHead[] historyHeads() {
        return new HistoryHead[]{
                own.knowledgeHead(),
                shared.actionsHead(),
                shared.declarationsHead()
        };
    }

    private PlayerGameView assemble() {
        // Combines only when the private view was built against this exact public revision and
        // sampled no earlier. For example, shared revision 7 with publicRevision 6 gives null
        // until a matching private snapshot arrives.
        return shared != null && own != null
                && shared.matchId().equals(own.matchId())
                && shared.revision() == own.publicRevision()
                && own.sampledTick() >= shared.sampledTick()
                ? own.combine(shared)
                : null;
    }

    public void end(UUID matchId) {
        ended.add(matchId);
        if (shared != null && shared.matchId().equals(matchId)) {
            shared = null;
        }
        if (own != null && own.matchId().equals(matchId)) {
            own = null;
        }
    }

    public void clear() {
        shared = null;
        own = null;
        ended.clear();
    }
}
