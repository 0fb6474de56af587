/*
 * Carries out an execution: it checks the ballot, fixes an origin, resolves the death through the
 * session's death service and records an ExecutionRecord whether or not the victim died. When
 * protection prevented the death, it may run one substitute execution on an eligible scapegoat
 * with the same origin. Each record waits in a queue until no pending choice was triggered by its
 * death batch. drainResolved then audits the ready records and emits events for those that died.
 * After discardForGameEnd, execute does nothing and the queue is emptied.
 */
package net.dornerex.veiled.game.mechanics.death.life;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.life.ExecutionOrigin;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.meeting.BallotRef;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionEffect;
import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;
import net.dornerex.veiled.game.mechanics.death.model.ExecutionProtectionPrevented;
import net.dornerex.veiled.game.mechanics.death.model.ExecutionResolution;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Resolves executions, including scapegoat substitution, and releases them once ready. */
public final class ExecutionService {
    /**
     * Nothing in this class resets the flag, so every later execute call returns an empty
     * resolution.
     */
    public void discardForGameEnd() { discarded = true; pending.clear(); }
    private final GameSession session;
    private final Deque<ExecutionRecord> pending = new ArrayDeque<>();
    private boolean discarded;

    public ExecutionService(GameSession session) {
        this.session = session;
    }

    public ExecutionResolution execute(
            ExecutionEffect effect
    ) {
        return execute(effect, true, null);
    }

    /**
     * The public entry allows substitution and has no inherited origin; the scapegoat call passes
     * false and the original origin so that substitutions cannot chain.
     */
    private ExecutionResolution execute(
            ExecutionEffect effect, boolean allowSubstitution, ExecutionOrigin inheritedOrigin
    ) {
        // A discarded service or an already-dead target yields a null execution with no deaths,
        // and nothing is recorded or counted toward the meeting limit.
        if (discarded) return new ExecutionResolution(
                null, List.of());
        GamePlayer target = session.player(effect.victim());
        if (!target.alive()) {
            return new ExecutionResolution(
                    null, List.of());
        }
        ExecutionOrigin origin = inheritedOrigin;
        if (origin == null) {
            BallotRef ballot = null;
            // The ballot must exist in the ledger and name the same victim; either failure throws
            // before any death is attempted.
            if (effect.nominationId() != null) {
                NominationRecord nomination =
                        session.ledger().nomination(effect.nominationId())
                                .orElseThrow(() -> new IllegalStateException("Missing execution ballot"));
                if (!nomination.nominee().equals(effect.victim())) {
                    throw new IllegalArgumentException("Execution ballot names a different nominee");
                }
                ballot = new BallotRef(nomination.round(), nomination.nominationId());
            }
            // Bind the execution to the round and tick that resolve it.
            origin = new ExecutionOrigin(
                    session.round(), session.currentTick(), ballot);
        }
        // Registration matches are prepared before the death resolves and committed only after the
        // execution record exists.
        var registrationMatches = session.committedEffects()
                .prepareExecutionRegistrationMatches(target.id());
        var role = target.role().definition();
        var roleBeforeExecution = new RoleSnapshot(
                role.id(), target.effectiveTeam(), role.archetype()
        );
        // Marks the ledger position, so the protection scan below sees only facts recorded after
        // this point.
        long before = session.ledger().latestFactId();
        var deaths = session.deaths().resolve(List.of(DeathRequest.execution(
                effect.victim(), origin, true
        )));
        // A failed death still yields a record, marked prevented; a successful one takes its batch
        // id from the first death record.
        ExecutionRecord execution = deaths.isEmpty()
                ? ExecutionRecord.preventedWithOrigin(
                        session.round(), session.currentTick(),
                        effect.victim(), roleBeforeExecution, origin
                )
                : ExecutionRecord.successfulWithOrigin(
                        session.round(), session.currentTick(),
                        effect.victim(), roleBeforeExecution,
                        deaths.getFirst().batchId(), origin
                );
        session.ledger().execution(session.factContext(), execution);
        session.committedEffects().commitExecutionRegistrationMatches(
                execution, registrationMatches
        );
        // The record is queued before any substitution; the recursive call queues its own record,
        // so both the prevented original and the scapegoat's execution wait in order.
        pending.addLast(execution);
        // Protection is read only from the facts recorded during this execution.
        boolean protectedExecution = deaths.isEmpty() && session.ledger().timeline().stream()
                .anyMatch(fact -> fact.id() > before && fact.value()
                        instanceof ExecutionProtectionPrevented protection
                        && protection.victim().equals(effect.victim()));
        // The first scapegoat in seat order is chosen if alive, not the victim, free of
        // DUD_ABILITIES, and not a substitute in any ScapegoatSubstitution the selected roles
        // report.
        if (allowSubstitution && protectedExecution) {
            var scapegoat = session.playersBySeat().stream()
                    .filter(player -> player.alive() && !player.id().equals(effect.victim())
                            && player.role().definition().id().equals("scapegoat")
                            && !session.statuses().hasFlag(player, StatusFlag.DUD_ABILITIES)
                            && session.selectedRoles().facts(ScapegoatSubstitution.class)
                            .stream().noneMatch(used -> used.substitute().equals(player.id())))
                    .findFirst();
            if (scapegoat.isPresent()) {
                // countsTowardMeetingLimit is false here, so the substitute does not count a
                // second meeting attempt.
                var replacement = execute(new ExecutionEffect(
                        effect.source(), scapegoat.get().id(),
                        false, effect.nominationId()), false, origin
                );
                // Only a substitute who actually died replaces the deaths and leaves a
                // ScapegoatSubstitution fact; otherwise the original's empty deaths are returned.
                if (replacement.execution() != null && replacement.execution().died()) {
                    deaths = replacement.deaths();
                    session.ledger().causalFact(session.factContext(),
                            new ScapegoatSubstitution(effect.victim(), scapegoat.get().id(),
                                    origin, replacement.execution().deathBatchId()));
                }
            }
        }
        // One execution attempt is counted per meeting-phase execute call, whether it succeeded or
        // was prevented.
        if (session.phase() == MatchPhase.MEETING && effect.countsTowardMeetingLimit()) {
            session.meeting().registerExecutionAttempt();
        }
        return new ExecutionResolution(
                execution, deaths
        );
    }

    public record ScapegoatSubstitution(UUID original, UUID substitute, ExecutionOrigin origin, long deathBatchId)
            implements HistoryFact {}

    /** An execution is ready once no pending choice was triggered by its death batch. */
    private boolean ready(ExecutionRecord execution) {
        return session.choices().pending().stream().noneMatch(choice -> choice.input()
                .trigger() instanceof GameEvent.PlayerDied death
                && death.death().batchId() == execution.deathBatchId());
    }

    /**
     * Executions blocked by pending choices do not count, so this can be false while the queue is
     * not empty.
     */
    public boolean hasPending() {
        return pending.stream().anyMatch(this::ready);
    }

    /**
     * Every ready execution is audited in queue order, but only those that died produce
     * PlayerExecuted; ready ones are then removed and blocked ones stay queued.
     */
    public List<GameEvent> drainResolved() {
        List<GameEvent> events = new ArrayList<>();
        for (ExecutionRecord execution : pending) {
            if (!ready(execution)) continue;
            session.audit("execution_resolved", execution.toString());
            if (execution.died()) {
                events.add(new GameEvent.PlayerExecuted(execution));
            }
        }
        pending.removeIf(this::ready);
        return List.copyOf(events);
    }
}
