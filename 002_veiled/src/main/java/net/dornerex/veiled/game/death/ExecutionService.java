/*
 * Runs executions and queues their records until drained. execute prepares registration matches,
 * snapshots the target's role, resolves a replaceable EXECUTION request through DeathService,
 * records a successful or prevented execution in the ledger, commits the matches against that
 * record and queues it. drainResolved later turns the queue into audit entries and executed events
 * and empties it.
 */
package net.dornerex.veiled.game.death;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.action.ExecutionEffect;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.player.GamePlayer;

public final class ExecutionService {
    private final GameSession session;
    /**
     * Records not yet drained, in the order they were executed.
     */
    private final Deque<ExecutionRecord> pending = new ArrayDeque<>();

    public ExecutionService(GameSession session) {
        this.session = session;
    }

    public ExecutionResolution execute(ExecutionEffect effect) {
        GamePlayer target = session.player(effect.victim());
        // A dead target gets no record, no queue entry and no meeting count.
        if (!target.alive()) {
            return new ExecutionResolution(null, List.of());
        }

        // Prepared while the target is still alive and committed only once the execution record
        // exists.
        var registrationMatches = session.committedEffects()
                .prepareExecutionRegistrationMatches(target.id());

        var role = target.role().definition();
        // Taken before resolution, so the record keeps the role the target held before execution.
        RoleSnapshot roleBeforeExecution = new RoleSnapshot(role.id(), role.team(), role.archetype());

        // Replaceable, so interceptors may cancel it; an empty result means the execution was
        // prevented.
        List<DeathRecord> deaths = session.deaths().resolve(List.of(new DeathRequest(
                effect.victim(), DeathCause.EXECUTION, List.of(), true)));
        ExecutionRecord execution = deaths.isEmpty()
                ? ExecutionRecord.prevented(session.round(), session.currentTick(), effect.victim(),
                roleBeforeExecution, effect.nominationId())
                : ExecutionRecord.successful(session.round(), session.currentTick(), effect.victim(),
                roleBeforeExecution, deaths.getFirst().batchId(), effect.nominationId());
        session.ledger().execution(session.factContext(), execution);
        session.committedEffects().commitExecutionRegistrationMatches(execution, registrationMatches);
        pending.addLast(execution);
        // Only meeting-phase executions flagged to count register an attempt, and prevented
        // executions count as well.
        if (session.phase() == MatchPhase.MEETING && effect.countsTowardMeetingLimit()) {
            session.meeting().registerExecutionAttempt();
        }
        return new ExecutionResolution(execution, deaths);
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Every queued execution is audited, but only records whose died() is true produce a
     * PlayerExecuted event; the queue is then cleared.
     */
    public List<GameEvent> drainResolved() {
        List<GameEvent> events = new ArrayList<>();
        for (ExecutionRecord execution : pending) {
            session.audit("execution_resolved", execution.toString());
            if (execution.died()) {
                events.add(new GameEvent.PlayerExecuted(execution));
            }
        }
        pending.clear();
        return List.copyOf(events);
    }
}
