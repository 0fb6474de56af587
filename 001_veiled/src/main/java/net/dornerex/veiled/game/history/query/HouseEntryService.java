/*
 * Writes a house-entered fact to the ledger when a visitor sampled during the free day moves, with
 * continuous movement, into a different player's house than at that visitor's previous sample on
 * the same day. Each sample overwrites the visitor's entry in a per-visitor map of last owner and
 * round. Sampling outside the free day or calling forget clears the entry, so the next sample only
 * primes the map.
 */
package net.dornerex.veiled.game.history.query;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.HouseEnteredRecord;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Records continuous player movement into another player's house during the free day. */
public final class HouseEntryService {
    private final GameSession session;
    private final Map<UUID, Occupancy> previous = new HashMap<>();

    public HouseEntryService(GameSession session) {
        this.session = session;
    }

    public void sample(UUID visitor, UUID owner, boolean continuousMovement) {
        session.requireParticipant(visitor);
        if (owner != null) session.requireParticipant(owner);
        if (session.phase() != MatchPhase.FREE_DAY) {
            previous.remove(visitor);
            return;
        }
        Occupancy current = new Occupancy(owner, session.round());
        Occupancy before = previous.put(visitor, current);
        // The first sample of a day only records the owner; e.g. owner A at round 2 and then owner
        // B at round 2 with continuous movement records entry into B.
        if (!continuousMovement || before == null || before.day() != current.day()) return;
        // Being outside any house, staying in the same house, or being in one's own house never
        // produces a fact.
        if (owner == null
                || owner.equals(before.owner())
                || owner.equals(visitor)) {
            return;
        }
        session.ledger().causalFact(session.factContext(),
                new HouseEnteredRecord(session.round(), session.currentTick(), visitor, owner));
    }

    public void forget(UUID visitor) { previous.remove(visitor); }

    private record Occupancy(UUID owner, int day) {
    }
}
