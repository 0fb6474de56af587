/*
 * Runs night preparation as a resumable state machine: it freezes the night's selections, checks
 * that no due choices are pending, records passed decisions and checks for a win, admits and locks
 * actions, settles NIGHT_LOCK abilities one by one, and then hands the NIGHT_END actions to the
 * night resolver. Each call to advance moves as far as it can. It returns early whenever the
 * session's resolution queue is not stable and picks up on the next call. Cursors and flags stop
 * finished work from running twice on the next call. A runtime exception in any step is kept as a
 * failure, and every later call fails with it.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.List;

import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.mechanics.action.intent.NightSelection;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.NightResolver;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class NightPreparation {

    /**
     * advanceSteps walks these in declared order, except that CHECK_OUTCOME jumps straight to DONE
     * when a win condition is met.
     */
    public enum PreparationStep {
        FREEZE_INPUTS,
        SETTLE_DUE_CHOICES,
        CHECK_OUTCOME,
        ADMIT_ACTIONS,
        COMMIT_SELECTION_EFFECTS,
        RESOLVE_NIGHT_CONTROLS,
        START_RESOLVER,
        DONE
    }

    /**
     * Pairs a passed decision with the round number written into its PASSED resolution record.
     */
    record PassedDecision(AbilityDecisionRecord decision, int round) {
    }

    /**
     * commit may be called again after the resolution queue goes unstable, and it must carry on
     * from where it stopped; selectionCursor reports how many selections it has committed so far.
     */
    public interface Commitment {

        void commit(GameSession session, NightDecisionCoordinator coordinator);

        int selectionCursor();
    }

    // Cursors let commit resume where it stopped once the resolution queue is stable again.
    static final class DecisionCommit implements Commitment {

        /**
         * Passed decisions are written in full on the first commit; cursor then equals their
         * count, so later commits skip this loop.
         */
        private final List<PassedDecision> passed;
        private int cursor;
        /**
         * Stays empty until admit is called, so a commit before that only records passed
         * decisions.
         */
        private List<LockedNightAction> selected = List.of();
        private int selectionCursor;

        void admit(List<LockedNightAction> selected) {
            this.selected = List.copyOf(selected);
        }

        public @Override int selectionCursor() {
            return selectionCursor;
        }

        DecisionCommit(List<PassedDecision> passed) {
            this.passed = List.copyOf(passed);
        }

        /**
         * Each passed decision gets a provenance entry, a decision fact and a PASSED resolution
         * fact for the night selection phase. Selections are then committed one at a time, and the
         * method stops after any commit that leaves the queue unstable.
         */
        public @Override void commit(GameSession session, NightDecisionCoordinator coordinator) {
            while (cursor < passed.size()) {
                var value = passed.get(cursor++);
                var decision = value.decision();
                session.adminDecisionProvenance().execution(decision.actor(), decision.abilityInstanceId(), decision.executionId());
                session.ledger().abilityDecision(session.factContext(), decision);
                session.ledger().actionResolution(session.factContext(), new ActionResolutionRecord(decision.executionId(), decision.actor(),
                        decision.abilityInstanceId(), decision.abilityId(), value.round(), MatchPhase.NIGHT_SELECTION, ActionResolutionStatus.PASSED,
                        List.of()
                ));
            }
            while (selectionCursor < selected.size()) {
                // The cursor moves past the selection before it is committed, so a later call
                // resumes at the next selection instead of committing this one again.
                coordinator.commit(selected.get(selectionCursor++));
                session.resolution().pump();
                if (!session.resolution().stable()) {
                    return;
                }
            }
        }
    }

    private final GameSession session;
    private final NightResolver resolver;
    private final NightDecisionCoordinator coordinator;
    private PreparationStep step = PreparationStep.FREEZE_INPUTS;
    private List<NightSelection> frozen = List.of();
    private List<LockedNightAction> admitted = List.of();
    /**
     * Null until FREEZE_INPUTS obtains it from the coordinator.
     */
    private Commitment decisions;
    /**
     * Index of the next admitted action to check for NIGHT_LOCK timing; it keeps its place across
     * early returns.
     */
    private int controlCursor;
    /**
     * Set before the collective lock, so re-entering COMMIT_SELECTION_EFFECTS after an early
     * return does not lock again.
     */
    private boolean collectiveCommitted;
    private boolean resolverStarted;
    /**
     * Holds the step name and exception text of the first failure; once it is set, advance refuses
     * to run again.
     */
    private String failure;

    public NightPreparation(GameSession session, NightResolver resolver, NightDecisionCoordinator coordinator) {
        this.session = session;
        this.resolver = resolver;
        this.coordinator = coordinator;
    }

    public PreparationStep step() {
        return step;
    }

    public List<NightSelection> frozen() {
        return frozen;
    }

    public List<LockedNightAction> admitted() {
        return admitted;
    }

    /**
     * Returns 0 until FREEZE_INPUTS has set the commitment.
     */
    public int commitmentCursor() {
        return decisions == null ? 0 : decisions.selectionCursor();
    }

    public boolean resolverStarted() {
        return resolverStarted;
    }

    public String failure() {
        return failure;
    }

    /**
     * Safe to call repeatedly until step is DONE. A call that meets an unstable queue just
     * returns, and the caller calls again later. The exception is recorded and then rethrown, so
     * the caller still sees it.
     */
    public void advance() {
        if (failure != null) {
            throw new IllegalStateException(failure);
        }
        try {
            advanceSteps();
        } catch (RuntimeException exception) {
            failure = step + ":" + exception;
            throw exception;
        }
    }

    // Runs steps until done, or returns early while the resolution queue still has work pending.
    private void advanceSteps() {
        while (step != PreparationStep.DONE) {
            // A failed resolution queue ends preparation at once, whatever the current step.
            if (session.resolution().status() == net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus.FAILED) {
                throw new IllegalStateException(
                        "Night preparation failed: " + session.resolution().failure());
            }
            // Every step waits for the queue to settle, including the step just entered after a
            // pump.
            if (!session.resolution().stable()) {
                return;
            }
            switch (step) {
                case FREEZE_INPUTS -> {
                    frozen = coordinator.freeze();
                    decisions = coordinator.commitment();
                    session.collectiveNightActions().freeze();
                    session.choices().closeBoundary();
                    // The step advances before the pump, so an unstable queue after this pump
                    // resumes at SETTLE_DUE_CHOICES.
                    step = PreparationStep.SETTLE_DUE_CHOICES;
                    session.resolution().pump();
                }
                case SETTLE_DUE_CHOICES -> {
                    // Choices that are still pending once the boundary is closed and the queue is
                    // stable count as an error, not as something to wait for.
                    if (!session.choices().pending().isEmpty()) {
                        throw new IllegalStateException("Due choices have unresolved dependencies");
                    }
                    step = PreparationStep.CHECK_OUTCOME;
                }
                case CHECK_OUTCOME -> {
                    // Commits before the win check; if a side wins, no actions are admitted,
                    // preparation ends and game end begins.
                    decisions.commit(session, coordinator);
                    if (session.checkWinConditions()) {
                        admitted = List.of();
                        step = PreparationStep.DONE;
                        session.beginGameEnd();
                        return;
                    }
                    step = PreparationStep.ADMIT_ACTIONS;
                }
                case ADMIT_ACTIONS -> {
                    admitted = coordinator.admit(frozen);
                    session.collectiveNightActions().admit();
                    step = PreparationStep.COMMIT_SELECTION_EFFECTS;
                }
                case COMMIT_SELECTION_EFFECTS -> {
                    if (!collectiveCommitted) {
                        collectiveCommitted = true;
                        session.collectiveNightActions().lock();
                        session.resolution().pump();
                        if (!session.resolution().stable()) {
                            return;
                        }
                    }
                    // Runs after the collective lock has settled, and returns without changing
                    // step if a selection leaves the queue unstable.
                    decisions.commit(session, coordinator);
                    if (!session.resolution().stable()) {
                        return;
                    }
                    step = PreparationStep.RESOLVE_NIGHT_CONTROLS;
                }
                case RESOLVE_NIGHT_CONTROLS -> {
                    // For example, with admitted actions [NIGHT_END, NIGHT_LOCK, NIGHT_LOCK], the
                    // first is skipped. The second is begun and pumped, and if the queue is then
                    // unstable the method returns with controlCursor at 2, so the next advance
                    // starts with the third.
                    while (controlCursor < admitted.size()) {
                        var action = admitted.get(controlCursor++);
                        if (action.ability().definition().resolutionTiming()
                                != net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming.NIGHT_LOCK) {
                            continue;
                        }
                        // The begun execution is wrapped as a one-element list, and its completion
                        // callback does nothing.
                        session.resolution().enqueueChoiceEvaluation(
                                new AbilityExecutor(session).beginLocked(action).map(List::of), () -> {
                                });
                        session.resolution().pump();
                        if (!session.resolution().stable()) {
                            return;
                        }
                    }
                    step = PreparationStep.START_RESOLVER;
                }
                case START_RESOLVER -> {
                    // Preparation is over, so choices and prompts raised while the night resolves
                    // wait for their players again.
                    session.choices().openBoundary();
                    // Only NIGHT_END actions reach the resolver, because NIGHT_LOCK actions were
                    // already started in the previous step.
                    resolver.begin(admitted.stream()
                            .filter(action -> action.ability().definition().resolutionTiming()
                                    == net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming.NIGHT_END)
                            .toList());
                    resolverStarted = true;
                    step = PreparationStep.DONE;
                }
                default -> {
                }
            }
        }
    }
}
