/*
 * Runs one night's locked actions through a fixed order of resolution steps, spread across ticks.
 * begin collects and sorts the actions and works out which rounds to walk. tick then starts one
 * StepCursor per step, and the cursor claims work from the session's resolution coordinator within
 * a per-tick budget. Each finished step is committed to the coordinator, and its follow-up
 * (settling deaths, hostage orders) runs once the coordinator is stable again. Just before
 * INFORMATION, if the match has ended, a terminal cursor commits only observation-only results and
 * records every other result in the ledger as not applied.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.core.roles.state.HostageOrders;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.mechanics.action.night.NightResolutionState;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.event.AutomaticDispatchCursor;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.RuleResolutionCoordinator;
import net.dornerex.veiled.game.mechanics.schedule.PhaseOccurrence;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class NightResolver {
	/**
	 * History fact added to a resolution when the night is merged or the action was selected in an
	 * earlier round, so both rounds are recorded.
	 */
	public record DeferredActionResolved(
			UUID actor,
			String abilityId,
			AbilityTarget target,
			int selectedRound,
			int resolveRound) implements HistoryFact {
	}

	private final GameSession session;
	private final AbilityExecutor executor;
	/**
	 * Sorted by selected round, seat index, ability id, then selection sequence. It is always
	 * replaced with a new list, never changed in place, so a running cursor keeps iterating the
	 * list it captured.
	 */
	private List<LockedNightAction> lockedActions = List.of();
	/**
	 * True when this night also takes in deferred nights. In that case automatic actions come from
	 * the deferrals instead of the NightStep event cursor, and every resolved locked action gets a
	 * DeferredActionResolved fact.
	 */
	private boolean mergedNight;
	/**
	 * Distinct ascending selected rounds plus the current round; for example, actions from rounds
	 * 2 and 3 in round 3 give [2, 3].
	 */
	private List<Integer> resolutionRounds = List.of();
	/**
	 * Index into STEPS of the step being run or next to run. It advances when a non-terminal
	 * step's evaluation finishes, before that step settles.
	 */
	private int stepIndex;
	private boolean started;
	private boolean complete;
	private boolean terminalInformationResolved;
	private NightResolutionState state = NightResolutionState.IDLE;
	private StepCursor pending;
	/**
	 * Continuation held until the coordinator reports stable after a commit; it runs at the start
	 * of resumePendingEvaluation.
	 */
	private Runnable afterSettlement;

	/**
	 * Resumable position inside one step. Round, action, in-flight evaluation and automatic cursor
	 * are all kept, so a slice cut short by budget or a refused claim picks up exactly where it
	 * stopped.
	 */
	private final class StepCursor {
		final ResolutionStep step;
		final boolean terminal;
		final List<LockedNightAction> locked = lockedActions;
		final List<Integer> rounds = resolutionRounds;
		final List<AbilityResolution> results = new ArrayList<>();
		final AbilityExecutor.EvaluationStage stage;
		final RuleResolutionCoordinator.ExternalEvaluation token;
		int roundIndex;
		int lockedIndex;
		AutomaticDispatchCursor automatic;
		ExactWork<AbilityResolution> evaluation;

		StepCursor(ResolutionStep step,boolean terminal) {
			this.step = step;
			this.terminal = terminal;
			// Terminal cursors get no evaluation stage, so their slices run directly instead of
			// inside executor.inStage.
			stage = terminal ? null : executor.newEvaluationStage();
			// The token ties this cursor to the coordinator; once the coordinator stops owning it,
			// resume cancels the cursor.
			token = session.resolution().beginExternalEvaluation();
		}

		/**
		 * Returns true only after every round has been walked; false means stopped mid-way on
		 * budget or claim.
		 */
		boolean slice(long tick) {
			var budget = session.resolution().workBudgetForTick(tick);
			while(roundIndex < rounds.size()) {
				var selectedRound = rounds.get(roundIndex);
				while(lockedIndex < locked.size()) {
					var action = locked.get(lockedIndex);
					if(evaluation == null) {
						// Each candidate is claimed before it is filtered, keyed by step and
						// execution id; a refused claim pauses here with nothing consumed.
						if(!session.resolution().claimExternalCandidate(token,tick,"night:"+step+":"+action.executionId())) return false;
						// Every locked action is scanned once per round per step, and only those
						// matching both round and step run; for example, 2 rounds and 3 actions
						// give 6 checks.
						if(action.selectedRound() != selectedRound || action.ability().definition().resolutionStep() != step) {
							lockedIndex++;
							continue;
						}
						var actor = session.player(action.actor());
						// An action is invalidated and logged, not run, if its deferral is no
						// longer valid, or if its actor is dead and the ability uses
						// CANCEL_ON_DEATH. Other death policies let a dead actor's action resolve.
						if(!session.nightDeferrals().valid(action) || (!actor.alive() && action.ability().definition().pendingDeathPolicy() == PendingActionDeathPolicy.CANCEL_ON_DEATH)) {
							recordUnexecuted(action,ActionResolutionStatus.INVALIDATED);
							lockedIndex++;
							continue;
						}
						evaluation = executor.beginLocked(action);
					}
					// An evaluation may span several slices; keeping it non-null lets the next
					// slice skip the claim and re-validation.
					if(!evaluation.advance(budget)) return false;
					var resolved = evaluation.completedValue();
					evaluation = null;
					lockedIndex++;
					if(mergedNight || action.selectedRound() != session.round()) {
						resolved.effects().causalFact(new DeferredActionResolved(action.actor(),action.ability().definition().id(),action.intent().target(),action.selectedRound(),session.round()));
					}
					results.add(resolved);
				}
				// NightStep-triggered automatic abilities run only for the current round of an
				// unmerged night; merged nights already hold their automatic actions in
				// lockedActions.
				if(!mergedNight && selectedRound == session.round()) {
					if(automatic == null) {
						automatic = session.events().automaticCursor(List.of(new GameEvent.NightStep(session.round(),step)),ability -> ability.definition().resolutionStep() == step,false);
					}
					while(automatic.hasNext()) {
						// A new claim is needed only before starting an automatic ability, not
						// while resuming one mid-evaluation.
						if(!automatic.evaluating() && !session.resolution().claimExternalCandidate(token,tick,"night automatic:"+step)) return false;
						if(!automatic.advance(budget)) return false;
					}
					results.addAll(automatic.completedResults());
					automatic = null;
				}
				// lockedIndex is reset so the whole list is scanned again for the next round.
				roundIndex++;
				lockedIndex = 0;
			}
			return true;
		}

		void cancel() {
			if(evaluation != null) evaluation.cancel();
			if(automatic != null) automatic.cancel();
		}
	}

	/**
	 * Runs any settled continuation first, then advances the pending cursor inside the
	 * coordinator's observation.
	 */
	public void resumePendingEvaluation(long tick) {
		if(afterSettlement != null && session.resolution().stable()) {
			var completeStep = afterSettlement;
			afterSettlement = null;
			completeStep.run();
		}
		var work = pending;
		if(work == null) return;
		// Ownership was lost to the coordinator, so the cursor is dropped without committing.
		if(!session.resolution().owns(work.token)) {
			work.cancel();
			pending = null;
			return;
		}
		try {
			boolean done = session.resolution().observeExternalEvaluation(work.token,() -> work.stage == null ? work.slice(tick) : executor.inStage(work.stage,() -> work.slice(tick)));
			if(!done) return;
			pending = null;
			if(work.terminal) {
				finishTerminalInformation(work);
				return;
			}
			// Advanced before the commit so that finishStep's completion check sees the index
			// after this step.
			stepIndex++;
			// Set before the commit because the commit may leave the coordinator unstable. If it
			// is stable right away, the continuation is cleared and run here, so it runs once
			// either way.
			afterSettlement = () -> finishStep(work.step);
			// PROTECTION_AND_LETHAL results commit with NIGHT_KILL as the cause; all others commit
			// with ABILITY.
			session.resolution().commitExternalEvaluation(
					work.token,
					work.results,
					work.step == ResolutionStep.PROTECTION_AND_LETHAL ? DeathCause.NIGHT_KILL : DeathCause.ABILITY
			);
			if(session.resolution().stable()) {
				afterSettlement = null;
				finishStep(work.step);
			}
		} catch(RuntimeException failure) {
			work.cancel();
			pending = null;
			session.resolution().failEvaluation(failure);
			throw failure;
		}
	}

	/**
	 * INFORMATION comes last so the match-end check in tick can run before it. DEATH_EFFECTS is
	 * not a step here; finishStep enters that state directly.
	 */
	private static final List<ResolutionStep> STEPS = List.of(
			ResolutionStep.INFORMATION_MODIFIERS,
			ResolutionStep.CONTROL,
			ResolutionStep.PROTECTION_AND_LETHAL,
			ResolutionStep.POST_LETHAL,
			ResolutionStep.NIGHT_END,
			ResolutionStep.INFORMATION
	);

	public NightResolver(GameSession session,AbilityExecutor executor,EffectResolver effects) {
		this.session = session;
		this.executor = executor;
	}

	/**
	 * Drives ticks at the current tick until the night is complete, a prompt is pending, or a tick
	 * changes neither stepIndex nor state. In that last case the remaining work waits for later
	 * ticks.
	 */
	public void resolve(Map<java.util.UUID,AbilityIntent> intents) {
		begin(intents);
		while(!complete && !session.prompts().hasPending()) {
			var previousStep = stepIndex;
			var previousState = state;
			tick(session.currentTick());
			if(complete || session.prompts().hasPending()) return;
			if(previousStep == stepIndex && previousState == state) return;
		}
	}

	public void begin(Map<java.util.UUID,AbilityIntent> intents) {
		begin(intents.values().stream().map(session.actions()::captured).toList());
	}

	/**
	 * Throws if already started; reset is needed before reuse.
	 */
	public void begin(List<LockedNightAction> selected) {
		if(started) throw new IllegalStateException("Night resolver already started");
		// While deferrals are active, the selections are held for a later night and this night
		// completes at once without resolving anything.
		if(session.nightDeferrals().active()) {
			session.nightDeferrals().hold(selected,executor);
			started = complete = true;
			state = NightResolutionState.COMPLETE;
			return;
		}
		mergedNight = session.nightDeferrals().receivingDeferredNight();
		var combined = new ArrayList<>(session.nightDeferrals().takeDue());
		// From fresh selections, only NIGHT_END-timed actions are taken; due deferrals are
		// included whatever their timing.
		combined.addAll(selected.stream().filter(action -> action.ability().definition().resolutionTiming() == ResolutionTiming.NIGHT_END).toList());
		if(mergedNight) combined.addAll(session.nightDeferrals().automaticActions(executor));
		lockedActions = combined.stream().sorted(Comparator.comparingInt(LockedNightAction::selectedRound)
						.thenComparingInt(action -> session.player(action.actor()).seatIndex())
						.thenComparing(action -> action.ability().definition().id())
						.thenComparingLong(LockedNightAction::selectionSequence))
				.toList();
		resolutionRounds = Stream.concat(lockedActions.stream().map(LockedNightAction::selectedRound),Stream.of(session.round()))
				.distinct().sorted().toList();
		stepIndex = 0;
		started = true;
		complete = false;
		state = NightResolutionState.INFORMATION_MODIFIERS;
	}

	/**
	 * Any pending cursor or settlement continuation is handled first. Otherwise the tick waits for
	 * stability, leaves DEATH_EFFECTS after pumping, checks for match end before INFORMATION, then
	 * starts the next step and runs its first slice right away.
	 */
	public void tick(long currentTick) {
		if(!started || complete) return;
		if(pending != null) {
			resumePendingEvaluation(currentTick);
			return;
		}
		if(afterSettlement != null) {
			resumePendingEvaluation(currentTick);
			return;
		}
		if(!session.resolution().stable()) return;
		if(state == NightResolutionState.DEATH_EFFECTS) {
			session.resolution().pump();
			if(!session.resolution().stable()) return;
			// stepIndex has already been advanced, so after PROTECTION_AND_LETHAL (index 2) it is
			// 3 and the state becomes POST_LETHAL.
			state = nextState();
		}
		if(beforeInformationBoundary()) {
			if(!session.resolution().stable()) return;
			// Once the match has ended, tick stops here; the terminal cursor then either runs via
			// pending or has already completed the night.
			if(finishIfTerminal()) return;
		}
		if(stepIndex >= STEPS.size()) {
			state = NightResolutionState.COMPLETE;
			complete = true;
			return;
		}
		var step = STEPS.get(stepIndex);
		state = stateFor(step);
		pending = new StepCursor(step,false);
		resumePendingEvaluation(currentTick);
	}

	private void finishStep(ResolutionStep step) {
		if(step == ResolutionStep.INFORMATION) {
			// If any end-of-night hostage orders exist, they are applied and the state switches to
			// DEATH_EFFECTS, so the next tick pumps their deaths.
			var hostageOrders = HostageOrders.endNightHostageOrders(session);
			if(!hostageOrders.isEmpty()) {
				session.applyAbilityResolutions(hostageOrders,DeathCause.ABILITY);
				state = NightResolutionState.DEATH_EFFECTS;
				return;
			}
		}
		if(step == ResolutionStep.PROTECTION_AND_LETHAL) {
			session.schedule().settleDeaths(PhaseOccurrence.lethal(session.round()));
			state = NightResolutionState.DEATH_EFFECTS;
			return;
		}
		// With a prompt pending, completion is left for a later tick, which sets it once stepIndex
		// is past the end.
		if(session.prompts().hasPending()) return;
		complete = stepIndex >= STEPS.size();
		if(complete) state = NightResolutionState.COMPLETE;
	}

	private boolean beforeInformationBoundary() {
		return stepIndex < STEPS.size() && STEPS.get(stepIndex) == ResolutionStep.INFORMATION;
	}

	private NightResolutionState nextState() {
		if(stepIndex >= STEPS.size()) return NightResolutionState.COMPLETE;
		return stateFor(STEPS.get(stepIndex));
	}

	/**
	 * The match counts as ended when an outcome is set or checkWinConditions reports a win.
	 */
	private boolean finishIfTerminal() {
		if(session.outcome() == null && !session.checkWinConditions()) return false;
		if(!terminalInformationResolved) {
			pending = new StepCursor(ResolutionStep.INFORMATION,true);
			resumePendingEvaluation(session.currentTick());
		}
		return true;
	}

	/**
	 * Only successful results whose effects are all observations are committed. The rest are
	 * logged as INVALIDATED if their effects were invalidated, CANCELLED_AT_MATCH_END if
	 * successful, and NO_EFFECT otherwise.
	 */
	private void finishTerminalInformation(StepCursor work) {
		var results = work.results;
		var safe = results.stream().filter(result -> result.successful() && result.effects().hasOnlyObservations()).toList();
		for(var result : results) {
			if(safe.contains(result)) continue;
			session.ledger().actionResolution(session.factContext(),result.history(session,
					result.effects().invalidated()
							? ActionResolutionStatus.INVALIDATED
							: result.successful()
									? ActionResolutionStatus.CANCELLED_AT_MATCH_END
									: ActionResolutionStatus.NO_EFFECT,
					List.of()));
		}
		afterSettlement = this::completeTerminalInformation;
		session.resolution().commitExternalEvaluation(work.token,safe,DeathCause.ABILITY);
		if(session.resolution().stable()) {
			afterSettlement = null;
			completeTerminalInformation();
		}
	}

	/**
	 * Terminal observations are delivered before the night is marked complete.
	 */
	private void completeTerminalInformation() {
		session.schedule().deliverTerminalObservations(session.round());
		terminalInformationResolved = true;
		complete = true;
		state = NightResolutionState.COMPLETE;
	}

	private NightResolutionState stateFor(ResolutionStep step) {
		return switch(step) {
			case INFORMATION_MODIFIERS -> NightResolutionState.INFORMATION_MODIFIERS;
			case CONTROL -> NightResolutionState.CONTROL;
			case PROTECTION_AND_LETHAL -> NightResolutionState.LETHAL;
			// Mapped for completeness; STEPS never yields DEATH_EFFECTS.
			case DEATH_EFFECTS -> NightResolutionState.DEATH_EFFECTS;
			case POST_LETHAL -> NightResolutionState.POST_LETHAL;
			case NIGHT_END -> NightResolutionState.NIGHT_END;
			case INFORMATION -> NightResolutionState.INFORMATION;
		};
	}

	public boolean started() { return started; }

	/**
	 * The step at stepIndex, including one currently running, counts as future.
	 */
	public boolean future(ResolutionStep step) {
		return started && !complete && STEPS.indexOf(step) >= stepIndex;
	}

	/**
	 * Accepted only for a future step in this round, with a valid deferral, an actor still holding
	 * that exact ability instance, and no locked action sharing its instance id. The list is
	 * re-sorted with the same order as begin.
	 */
	public void enqueueContinuation(LockedNightAction action) {
		if(!future(action.ability().definition().resolutionStep())
				|| action.selectedRound() != session.round()
				|| action.resolveRound() != session.round()
				|| !session.nightDeferrals().valid(action)
				|| session.player(action.actor()).abilities().stream().noneMatch(value -> value == action.ability())
				|| lockedActions.stream().anyMatch(value -> value.ability().instanceId().equals(action.ability().instanceId()))) {
			throw new IllegalArgumentException("Invalid night continuation");
		}
		var combined = new ArrayList<>(lockedActions);
		combined.add(action);
		lockedActions = combined.stream().sorted(Comparator.comparingInt(LockedNightAction::selectedRound)
						.thenComparingInt(value -> session.player(value.actor()).seatIndex())
						.thenComparing(value -> value.ability().definition().id())
						.thenComparingLong(LockedNightAction::selectionSequence))
				.toList();
	}

	/**
	 * Merged nights only. Newly acquired automatic actions are queued if their step is still
	 * future; the instance-id check avoids the duplicate rejection in enqueueContinuation.
	 */
	public void captureAcquiredAutomatic(UUID player) {
		if(!mergedNight) return;
		for(var action : session.nightDeferrals().automaticActions(executor)) {
			if(action.actor().equals(player) && future(action.ability().definition().resolutionStep())
					&& lockedActions.stream().noneMatch(value -> value.ability().instanceId().equals(action.ability().instanceId()))) enqueueContinuation(action);
		}
	}

	public boolean complete() { return complete; }

	public NightResolutionState state() { return state; }

	/**
	 * Also clears the session's night continuations.
	 */
	public void reset() {
		afterSettlement = null;
		cancelPendingEvaluation();
		session.nightContinuations().clear();
		started = false; complete = false; state = NightResolutionState.IDLE;
		lockedActions = List.of(); resolutionRounds = List.of(); mergedNight = false;
		terminalInformationResolved = false; stepIndex = 0;
	}

	/**
	 * Logged under NIGHT_SELECTION and the selected round, with no effects.
	 */
	public void recordUnexecuted(LockedNightAction action,ActionResolutionStatus status) {
		session.ledger().actionResolution(session.factContext(),new ActionResolutionRecord(
				action.executionId(),action.actor(),action.ability().instanceId(),action.ability().definition().id(),
				action.selectedRound(),MatchPhase.NIGHT_SELECTION,status,List.of()));
	}

	/**
	 * At match end, partial results of the running cursor and its automatic cursor are logged as
	 * cancelled, followed by every locked action and every pending deferral. A null round or phase
	 * falls back to the current one.
	 */
	public void recordTerminalCancellations() {
		afterSettlement = null;
		if(pending != null) {
			var results = new ArrayList<>(pending.results);
			if(pending.automatic != null) results.addAll(pending.automatic.evaluatedResults());
			for(var result : results) session.ledger().actionResolution(session.factContext(),new ActionResolutionRecord(
					result.executionId(),result.intent().actorId(),result.selectedAbilityInstanceId(),result.selectedAbilityId(),
					result.selectedRound() == null ? session.round() : result.selectedRound(),
					result.selectedPhase() == null ? session.phase() : result.selectedPhase(),
					ActionResolutionStatus.CANCELLED_AT_MATCH_END,List.of()));
			cancelPendingEvaluation();
		}
		for(var action : lockedActions) recordUnexecuted(action,ActionResolutionStatus.CANCELLED_AT_MATCH_END);
		for(var action : session.nightDeferrals().pending())
			recordUnexecuted(action,ActionResolutionStatus.CANCELLED_AT_MATCH_END);
	}

	/**
	 * Cancels cursor work and hands the token back to the coordinator.
	 */
	private void cancelPendingEvaluation() {
		if(pending == null) return;
		pending.cancel();
		session.resolution().cancelExternalEvaluation(pending.token);
		pending = null;
	}
}
