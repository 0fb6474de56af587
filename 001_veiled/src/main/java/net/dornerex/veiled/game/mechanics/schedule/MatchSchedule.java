/*
 * Keeps a match's pending commitments and releases them as the session moves through rounds,
 * phases and meeting states. The commitments are observations due at a morning and deaths due at a
 * later occurrence. occurrence() turns the session's position into a PhaseOccurrence, and a
 * segment change within the same round and phase settles deaths due at the segment just left.
 * Deaths are scheduled with postpone and then add. Finalizing them removes the commitments,
 * finalizes the requests through the session, writes ledger facts, and then enqueues the resulting
 * events and pumps resolution.
 */
package net.dornerex.veiled.game.mechanics.schedule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.ResultContextRecord;
import net.dornerex.veiled.game.history.life.ExecutionOrigin;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.event.GameEvents;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Commitments whose due time is an occurrence in the match state machine. */
public final class MatchSchedule {
    private final GameSession session;
    private final List<MatchCommitment> commitments = new ArrayList<>();
    /**
     * Counts how many times each round:phase:segment key has been entered, which supplies the next
     * ordinal for that key.
     */
    private final Map<String, Integer> occurrences = new HashMap<>();
    private PhaseOccurrence current;
    /**
     * Counter behind commitment IDs. clear does not reset it, so IDs keep advancing across a
     * reset.
     */
    private long sequence;
    private boolean terminalObservationsDelivered;

    public MatchSchedule(GameSession session) {
        this.session = session;
    }

    private UUID nextId() {
        // A name-based UUID built from the match ID and the counter, so a match issuing
        // commitments in the same order gets the same IDs.
        return UUID.nameUUIDFromBytes(
                (session.matchId() + ":commitment:" + sequence++).getBytes(StandardCharsets.UTF_8));
    }

    public void observe(Observation observation) {
        // A matching ObservationDelay fact for this observer and round pushes delivery one morning
        // later. In round 3 the observation is due at morning 4, or at morning 5 if delayed.
        boolean delayed = session.ledger().timeline().stream().map(RecordedFact::value)
                .anyMatch(fact -> fact instanceof ObservationDelay delay
                        && delay.recipient().equals(observation.observer())
                        && delay.sourceRound() == session.round());
        commitments.add(new ScheduledObservation(nextId(),
                PhaseOccurrence.morning(session.round() + (delayed ? 2 : 1)), observation));
    }

    public void deliverMorning(int round) {
        // The items are collected into a list before delivery because deliver removes them from
        // commitments. Overdue items from earlier rounds are included.
        var due = commitments.stream()
                .filter(ScheduledObservation.class::isInstance)
                .map(ScheduledObservation.class::cast)
                .filter(item -> item.due().round() <= round)
                .toList();
        deliver(due);
    }

    public void deliverTerminalObservations(int finalRound) {
        if (terminalObservationsDelivered) {
            return;
        }
        var due = commitments.stream()
                .filter(ScheduledObservation.class::isInstance)
                .map(ScheduledObservation.class::cast)
                .filter(item -> item.due().round() <= finalRound + 1).toList();
        deliver(due);
        terminalObservationsDelivered = true;
    }

    private void deliver(List<ScheduledObservation> due) {
        for (var item : due) {
            session.information().deliverStoredOnce(item.commitmentId(), item.observation());
            commitments.remove(item);
        }
    }

    public PhaseOccurrence occurrence() {
        // During a meeting the meeting's own state is the segment, so each meeting state is a
        // separate occurrence; otherwise the phase name is the segment.
        String segment = session.phase() == MatchPhase.MEETING
                ? session.meeting().state().name() : session.phase().name();
        if (current == null || current.round() != session.round()
                || current.phase() != session.phase() || !current.segment().equals(segment)) {
            var previous = current;
            String key = session.round() + ":" + session.phase() + ":" + segment;
            // The ordinal counts earlier entries of the key: the first entry gets 0, and a later
            // return to the same round, phase and segment gets 1.
            int ordinal = occurrences.merge(key, 1, Integer::sum) - 1;
            current = new PhaseOccurrence(session.round(), session.phase(), segment, ordinal);
            // Only a segment change inside the same round and phase settles the segment just left,
            // and only while the match has no outcome.
            if (previous != null && session.outcome() == null
                    && previous.round() == session.round() && previous.phase() == session.phase()) {
                settleDeaths(previous);
            }
        }
        return current;
    }

    public ScheduledDeath postpone(DeathRequest request) {
        // Execution deaths start at the meeting's execution segment, deaths during night selection
        // or resolution at lethal, and all others at the current occurrence. The death falls due
        // at that coordinate one round later, so a night kill in round 4 is due at lethal round 5.
        // Nothing is stored until add is called.
        var origin = request.cause() == DeathCause.EXECUTION ? PhaseOccurrence.execution(session.round())
                : session.phase() == MatchPhase.NIGHT_RESOLUTION || session.phase() == MatchPhase.NIGHT_SELECTION
                ? PhaseOccurrence.lethal(session.round()) : occurrence();
        return new ScheduledDeath(nextId(), origin.nextDay(), origin, request);
    }

    public void add(ScheduledDeath death) {
        commitments.add(death);
        // The commitment itself becomes a ledger fact, which finalizeDeaths later finds by
        // equality and cites.
        session.ledger().causalFact(session.factContext(), death);
    }

    public void retireDeath(UUID player) {
        // Drops every pending death for that victim without finalizing it or writing any fact.
        commitments.removeIf(item -> item instanceof ScheduledDeath death
                && death.request().victim().equals(player));
    }

    public PhaseOccurrence effectiveDue(PhaseOccurrence due) {
        // Only night-resolution dues shift, and each deferred night moves the due one round later.
        // For example, lethal 5 with rounds 5 and 6 deferred becomes lethal 7.
        if (due.phase() != MatchPhase.NIGHT_RESOLUTION) {
            return due;
        }
        while (session.nightDeferrals().wasDeferred(due.round())) {
            due = due.nextDay();
        }
        return due;
    }

    public boolean isDue(PhaseOccurrence due, PhaseOccurrence boundary) {
        due = effectiveDue(due);
        // Phase and segment must match exactly. A due from an earlier round counts at any ordinal,
        // while one from the boundary's round counts only up to its ordinal.
        return due.phase() == boundary.phase() && due.segment().equals(boundary.segment())
                && (due.round() < boundary.round()
                || due.round() == boundary.round() && due.ordinal() <= boundary.ordinal());
    }

    public void settleDeaths(PhaseOccurrence occurrence) {
        var due = commitments.stream().filter(ScheduledDeath.class::isInstance)
                .map(ScheduledDeath.class::cast).filter(item -> isDue(item.due(), occurrence)).toList();
        finalizeDeaths(due);
    }

    public boolean endPhase() {
        var due = commitments.stream().filter(ScheduledDeath.class::isInstance)
                .map(ScheduledDeath.class::cast)
                .filter(item -> effectiveDue(item.due()).round() <= session.round()
                        && item.due().phase() == session.phase()).toList();
        finalizeDeaths(due);
        return !due.isEmpty();
    }

    private void finalizeDeaths(List<ScheduledDeath> due) {
        // Removing the commitments before finalizing and pumping means nothing reached from those
        // calls can pick up the same commitments again.
        commitments.removeAll(due);
        if (due.isEmpty()) {
            return;
        }
        var deaths = session.deaths().finalizeResolved(due.stream().map(ScheduledDeath::request).toList());
        var facts = session.ledger().timeline();
        for (var commitment : due) {
            // Links each finalized DeathRecord for this victim, plus the fact holding the
            // commitment, into a DEATH_DEFERRED record. Nothing is written if there is no such
            // record or the player is not found.
            var affected = facts.stream().filter(fact -> fact.value() instanceof DeathRecord death
                    && deaths.contains(death) && death.victim().equals(commitment.request().victim()))
                    .map(RecordedFact::id).toList();
            GamePlayer player = session.findPlayer(commitment.request().victim());
            if (!affected.isEmpty() && player != null) {
                session.ledger().causalFact(session.factContext(), new ResultContextRecord(
                        ResultContextRecord.Kind.DEATH_DEFERRED, HistoricalIdentity.from(player), List.of(),
                        Stream.concat(affected.stream(), facts.stream()
                                .filter(fact -> fact.value().equals(commitment))
                                .map(RecordedFact::id)).toList(), ""));
            }
        }
        var events = new ArrayList<GameEvent>(GameEvents.forDeaths(deaths));
        for (var death : deaths) {
            if (death.cause() != DeathCause.EXECUTION) {
                continue;
            }
            // Each execution death must match a due request for the same victim that has an
            // execution origin; otherwise orElseThrow throws NoSuchElementException.
            ExecutionOrigin origin = due.stream().map(ScheduledDeath::request)
                    .filter(request -> request.victim().equals(death.victim())
                            && request.executionOrigin() != null)
                    .findFirst().orElseThrow().executionOrigin();
            var execution = ExecutionRecord.successfulWithOrigin(session.round(), session.currentTick(),
                    death.victim(), death.victimRole(), death.batchId(), origin);
            session.ledger().execution(session.factContext(), execution);
            events.add(new GameEvent.PlayerExecuted(execution));
        }
        // Death and execution events enter resolution as one batch, and pump is called immediately
        // after.
        session.resolution().enqueueBatch(events);
        session.resolution().pump();
    }

    public List<MatchCommitment> pending() {
        // A snapshot copy, so later schedule changes do not show in it.
        return List.copyOf(commitments);
    }

    public void clear() {
        commitments.clear();
        occurrences.clear();
        current = null;
        terminalObservationsDelivered = false;
    }
}
