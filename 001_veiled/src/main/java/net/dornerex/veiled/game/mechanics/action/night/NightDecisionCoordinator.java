/*
 * Tracks each player's night ability decisions from the start of a night until they are admitted
 * and committed as locked actions. Selections, passes and clears from players, admins and the
 * auto-pass timer all go through shared input state, and each change is re-derived and published
 * by decisionChanged. Freezing closes input for every player, turns recorded passes into decision
 * records and returns the selected choices in seat order. Admission locks those selections, and
 * commit consumes uses, writes history and queues immediate resolution. beginNight must run before
 * a new night so that the window id, the frozen flag, the snapshot and the per-ability input maps
 * all start empty.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.content.core.abilities.policy.GoonRecruitment;
import net.dornerex.veiled.game.content.core.roles.state.HarbingerCommitments;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.NightTargetCommitmentRecord;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.knowledge.information.lunatic.DecisionOrigin;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.definition.AutomaticPassPolicy;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.ConsumptionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.ActionEngine;
import net.dornerex.veiled.game.mechanics.action.ActionSubmissionService;
import net.dornerex.veiled.game.mechanics.action.intent.ActionOutcome;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.mechanics.action.intent.NightChoice;
import net.dornerex.veiled.game.mechanics.action.intent.NightSelection;
import net.dornerex.veiled.game.mechanics.action.query.ActionDecisionSnapshot;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityUseValidator;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Owns all mutable per-night choice and admission state. */
public final class NightDecisionCoordinator implements NightAdmissionState {

    private final GameSession session;
    private final AbilityUseValidator validator;
    private final AbilityExecutor executor;
    /**
     * Per-ability input state: current choice, captured selection, accepted decision, use
     * reservation, auto-pass deadline and completion target, all keyed by ability instance id.
     */
    private final NightInputWindow input = new NightInputWindow();
    private final NightCompletion completion;
    /**
     * Holds the locked actions produced from frozen selections and remembers which of them have
     * already been committed.
     */
    private final NightAdmission admission = new NightAdmission();
    /**
     * Counter mixed into each captured selection's id; it is never reset, so ids stay distinct
     * across nights of the same match.
     */
    private long selectionSequence;
    /**
     * Set by the first freeze and cleared only by beginNight; while true, player edits are
     * rejected and selections are never treated as stale.
     */
    private boolean inputsFrozen;
    /**
     * Regenerated at every beginNight, so decision snapshots from different nights carry different
     * window ids.
     */
    private UUID selectionWindowId = UUID.randomUUID();
    /**
     * Cached result of the first successful lock, so repeated lockAllAndSnapshot calls return the
     * same actions instead of admitting again.
     */
    private List<LockedNightAction> lockedSnapshot;
    private final ActionSubmissionService submissions;

    public UUID selectionWindowId() {
        return selectionWindowId;
    }

    @Override
    public boolean inputsFrozen() {
        return inputsFrozen;
    }

    /**
     * Identity check against the admission set, used by commit to refuse actions that were never
     * admitted.
     */
    public boolean admitted(LockedNightAction action) {
        return admission.contains(action);
    }

    public boolean admitted(AbilityIntent intent) {
        // Uses the selection currently captured for the intent's ability, so an intent whose
        // selection was replaced or cleared after admission no longer matches.
        NightSelection selection = input.selection(intent.abilityInstanceId());
        return admission.contains(selection, intent);
    }

    /**
     * Precondition: the intent must be admitted, otherwise this throws instead of returning null.
     */
    public LockedNightAction captured(AbilityIntent intent) {
        NightSelection selection = input.selection(intent.abilityInstanceId());
        if (!admitted(intent))
            throw new IllegalArgumentException("Night action was not admitted");
        return admission.captured(selection);
    }

    /**
     * Players whose night input is closed; freeze adds every player at once, and beginNight
     * empties it.
     */
    private final Set<UUID> finalizedPlayers = new HashSet<>();

    /**
     * Central change hook: re-derives the decision state and target, stores them as the accepted
     * decision, notifies response tracking and lunatic observations, and republishes the player's
     * view.
     */
    private void decisionChanged(
            final GamePlayer player, final AbilityInstance ability, DecisionOrigin origin,
            final boolean locked) {
        final var state = nightDecisionState(player, ability);
        final var target = selectedTarget(player.id(), ability.instanceId());
        // The accepted decision from before this change, used both to keep the origin on locked
        // commits and to detect whether anything visible changed.
        final var previous = input.accepted(ability.instanceId());
        // A locked commit keeps the origin of the decision that was accepted earlier.
        if (locked && previous != null) origin = previous.origin();
        final var next = new NightInputWindow.Accepted(state, target, origin);
        input.accept(ability.instanceId(), next);
        // Response content only counts as changed for unlocked edits that actually alter the state
        // or target; re-selecting the same target or a commit does not notify.
        if (!locked
                && (previous == null || previous.state() != state
                || !Objects.equals(previous.target(), target)))
            session.nightResponses().contentChanged(player.id());
        session.lunaticObservations().accepted(player, ability, state, target, locked, origin);
        session.views().publish(player.id());
    }

    /**
     * The completion tracker reads decisions through peekNightDecisionState, and the validator
     * receives this coordinator as its admission state, so both see the same live input.
     */
    public NightDecisionCoordinator(final GameSession session, final AbilityExecutor executor) {
        this.session = session;
        completion = new NightCompletion(session, this::peekNightDecisionState);
        validator = new AbilityUseValidator(session, this);
        this.executor = executor;
        submissions = new ActionSubmissionService(session, executor);
    }

    public ActionOutcome select(
            final UUID playerId, final UUID abilityInstanceId, final AbilityTarget target) {
        // Player-originated selection; the provenance callback runs only after validation passes,
        // so a rejected request leaves provenance untouched.
        return select(
                playerId, abilityInstanceId, target, DecisionOrigin.PLAYER,
                () -> session.adminDecisionProvenance().playerEdited(playerId, abilityInstanceId));
    }

    /**
     * Shared selection path for players and admins: resolves ownership, which also discards stale
     * selections, validates the target, then branches on the ability's window and timing.
     */
    private ActionOutcome select(
            final UUID playerId, final UUID abilityInstanceId, final AbilityTarget target,
            final DecisionOrigin origin, final Runnable beforeCommit) {
        final var owned = ownedAbility(playerId, abilityInstanceId);
        final var player = owned.player();
        final var ability = owned.ability();
        validator.validateUse(player, ability, target, editingPaidNightSelection(ability));
        beforeCommit.run();
        // Any explicit selection stops the auto-pass timer for this ability.
        input.cancelAutomaticPass(abilityInstanceId);
        // Night-window abilities only record the choice and capture a selection; consuming a use
        // and locking both wait until commit.
        if (ability.definition().actionWindow() == ActionWindow.NIGHT) {
            input.choose(abilityInstanceId, new NightChoice.Selected(target));
            captureSelection(player, ability, target);
            decisionChanged(player, ability, origin, false);
            return ActionOutcome.ACTOR_ONLY;
        }
        // Immediate non-night abilities execute right away through the submission service and skip
        // the input choice entirely.
        if (ability.definition().resolutionTiming() == ResolutionTiming.IMMEDIATE)
            return submissions.executeImmediate(player, ability, target, origin);
        input.choose(abilityInstanceId, new NightChoice.Selected(target));
        session.audit("ability_selection", playerId + ":" + abilityInstanceId + ":" + target);
        // For on-selection consumption, a use is consumed only when reserve succeeds, so
        // re-selecting an already reserved ability does not consume a second use.
        if (ability.definition().consumptionTiming() == ConsumptionTiming.ON_SELECTION
                && input.reserve(abilityInstanceId))
            ability.consume();
        decisionChanged(player, ability, origin, false);
        return ActionOutcome.ACTOR_ONLY;
    }

    /**
     * Always reports the lock to selected-role tracking; a target commitment fact is added only
     * for active night triggers with a target naming at least one explicit player.
     */
    private void recordDirectNightTargets(
            final GamePlayer actor, final AbilityInstance ability, final AbilityTarget target) {
        session.selectedRoles().locked(actor, ability, target);
        if (ability.definition().trigger() == AbilityTrigger.ACTIVE_NIGHT && target != null) {
            final var targets = target.explicitPlayers();
            if (targets.isEmpty()) return;
            session.ledger().causalFact(session.factContext(), new NightTargetCommitmentRecord(
                    session.round(), actor.id(), ability.definition().id(),
                    actor.effectiveTeam(), targets));
        }
    }

    /**
     * Used when a follow-up prompt supplies the target: the selection is captured, checked for
     * eligibility, locked and registered before commit, because commit rejects actions that are
     * not admitted.
     */
    public LockedNightAction commitContinuationSelection(
            final GamePlayer player, final AbilityInstance ability, final AbilityTarget target,
            final UUID promptId) {
        captureSelection(player, ability, target);
        final var selection = input.selection(ability.instanceId());
        if (!selection.eligible(session)) throw new IllegalStateException("Continuation not eligible for admission");
        // Locking produces the action and its execution id, which the provenance entry then ties
        // to the prompt id rather than to the ability instance id.
        final var action = selection.lock(session);
        session.adminDecisionProvenance().execution(player.id(), promptId, action.executionId());
        admission.register(selection, action);
        input.choose(ability.instanceId(), new NightChoice.Selected(target));
        commit(action);
        return action;
    }

    /**
     * Writes the SELECTED decision to provenance and the ledger under the action's execution id,
     * then records direct targets and recruitment effects for the same lock.
     */
    private void recordSelectedNightDecision(
            final GamePlayer player, final AbilityInstance ability, final AbilityTarget target,
            final ActionExecutionId executionId) {
        session.adminDecisionProvenance().execution(player.id(), ability.instanceId(), executionId);
        session.ledger().abilityDecision(session.factContext(), new AbilityDecisionRecord(
                player.id(), ability.instanceId(), ability.definition().id(),
                AbilityDecisionRecord.DecisionKind.SELECTED, target,
                ability.definition().trigger(), executionId));
        recordDirectNightTargets(player, ability, target);
        GoonRecruitment.locked(
                session, player.id(), ability.instanceId(), ability.definition().id(),
                ability.definition().trigger(), target);
    }

    /**
     * Idempotent lock: the first successful call freezes and admits, and later calls reuse the
     * cached snapshot; every call still runs the decision commit again.
     */
    public Map<UUID, AbilityIntent> lockAllAndSnapshot() {
        // Deferred choices must all be settled first, because freezing would otherwise lock
        // actions whose inputs are still open.
        if (!session.choices().pending().isEmpty())
            throw new IllegalStateException("Deferred choices must settle before admission");
        // When input was frozen elsewhere but no snapshot exists yet, the actions already admitted
        // are reused rather than freezing again.
        if (inputsFrozen && lockedSnapshot == null) lockedSnapshot = admission.admitted();
        if (lockedSnapshot == null) {
            if (!allNightDecisionsResolved())
                throw new IllegalStateException("Cannot lock night with unresolved decisions");
            lockedSnapshot = admit(freeze());
        }
        decisionCommit.commit(session, this);
        // Keyed by ability instance id; at most one locked action per instance is expected, since
        // duplicate keys would make toUnmodifiableMap throw.
        return lockedSnapshot.stream().collect(Collectors.toUnmodifiableMap(
                value -> value.ability().instanceId(), LockedNightAction::intent));
    }

    /**
     * Starts empty each night; freezing replaces it with the night's passed decisions and
     * admission adds the locked actions to it.
     */
    private NightPreparation.DecisionCommit decisionCommit =
            new NightPreparation.DecisionCommit(List.of());

    public NightPreparation.Commitment commitment() {
        return decisionCommit;
    }

    /**
     * Builds one PASSED record with a fresh execution id for every ability whose current choice is
     * a pass; abilities left unresolved or cleared produce no record.
     */
    private void freezePassedDecisions() {
        final var passes = new ArrayList<NightPreparation.PassedDecision>();
        for (final var player : session.players())
            for (final var ability : player.abilities()) {
                if (!(input.choice(ability.instanceId()) instanceof NightChoice.Passed)) continue;
                passes.add(new NightPreparation.PassedDecision(new AbilityDecisionRecord(
                        player.id(), ability.instanceId(), ability.definition().id(),
                        AbilityDecisionRecord.DecisionKind.PASSED, null,
                        ability.definition().trigger(), ActionExecutionId.create()), session.round()));
            }
        decisionCommit = new NightPreparation.DecisionCommit(passes);
    }

    private void captureSelection(
            final GamePlayer player, final AbilityInstance ability, final AbilityTarget target) {
        // Name-based UUID from the match id and the running counter; for example the third capture
        // in a match hashes "<matchId>:selection:2", so the id is reproducible from those inputs.
        final var id = UUID.nameUUIDFromBytes((session.matchId() + ":selection:"
                + selectionSequence++).getBytes(StandardCharsets.UTF_8));
        // The selection stores the player's role generation and life revision at capture time,
        // which staleSelection later compares against the player's current values.
        input.select(ability.instanceId(), new NightSelection(
                id, new AbilityIntent(player.id(), ability.instanceId(), target), ability,
                session.round(), player.roleGeneration(), player.lifeRevision(),
                ability.definition().effectiveTargetSpec(
                        new TargetSpecContext(session, player, ability))));
    }

    /**
     * Passed decisions are recorded only on the first freeze, so calling freeze again neither
     * duplicates nor replaces them.
     */
    public List<NightSelection> freeze() {
        if (!inputsFrozen) freezePassedDecisions();
        inputsFrozen = true;
        finalizedPlayers.addAll(session.players().stream().map(GamePlayer::id).toList());
        // Only abilities whose current choice is Selected are returned, ordered by the actor's
        // seat index and then by ability definition id, which gives a stable resolution order.
        return input.selections().stream()
                .filter(value -> input.choice(value.ability().instanceId())
                        instanceof NightChoice.Selected)
                .sorted(Comparator.comparingInt((NightSelection value) ->
                        session.player(value.intent().actorId()).seatIndex())
                        .thenComparing(value -> value.ability().definition().id()))
                .toList();
    }

    /**
     * Admission decides which frozen selections become locked actions, and the same list is added
     * to the pending decision commit.
     */
    public List<LockedNightAction> admit(final List<NightSelection> frozen) {
        final var admitted = admission.admit(session, frozen);
        decisionCommit.admit(admitted);
        return admitted;
    }

    /**
     * Safe to repeat: commitOnce makes a second commit of the same action a no-op, so uses are
     * consumed and history is written only once.
     */
    public void commit(final LockedNightAction action) {
        if (!admitted(action)) throw new IllegalStateException("Action not admitted");
        if (!admission.commitOnce(action)) return;
        final var ability = action.ability();
        final var player = session.player(action.actor());
        final var target = action.intent().target();
        // Both on-selection and on-lock consumption spend the use here, at the point the action
        // becomes locked.
        if (ability.definition().consumptionTiming() == ConsumptionTiming.ON_SELECTION
                || ability.definition().consumptionTiming() == ConsumptionTiming.ON_LOCK)
            ability.consume();
        recordSelectedNightDecision(player, ability, target, action.executionId());
        HarbingerCommitments.locked(session, action);
        if (session.journal() != null)
            session.journal().committed(CommittedHistoryBatch.single(
                    new CommittedHistoryBatch.AbilityChoice(player.id(), ability.definition().id(), target)));
        recordPublicAction(player, ability, target);
        session.apparentRoles().committed(player, ability, NightDecisionState.SELECTED, target);
        // Passed as a locked change, so the accepted origin from the earlier selection is kept and
        // response content is not marked changed.
        decisionChanged(player, ability, DecisionOrigin.PLAYER, true);
        // Immediate abilities are queued for evaluation at once; the callback records the target
        // as completed, which then counts as SELECTED and blocks further edits.
        if (ability.definition().resolutionTiming() == ResolutionTiming.IMMEDIATE)
            session.resolution().enqueueChoiceEvaluation(
                    executor.beginLocked(action).map(List::of),
                    () -> input.complete(ability.instanceId(), target));
    }

    /**
     * Resets every per-night structure before the first auto-pass tick, so deadlines are computed
     * against a clean, unfrozen window.
     */
    public void beginNight() {
        selectionWindowId = UUID.randomUUID();
        session.adminDecisionProvenance().beginNight();
        lockedSnapshot = null;
        decisionCommit = new NightPreparation.DecisionCommit(List.of());
        inputsFrozen = false;
        input.clearSelections();
        admission.reset();
        session.choices().openBoundary();
        session.selectedRoles().expireGrants();
        session.nightResponses().clear();
        session.lunaticObservations().beginNight();
        session.apparentRoles().beginNight();
        input.clear();
        finalizedPlayers.clear();
        tickAutoPass();
        session.audit("night_start", Long.toString(session.currentTick()));
    }

    /**
     * False for abilities the player does not own, before the validator is consulted.
     */
    public boolean manualSelectionAvailable(final GamePlayer player, final AbilityInstance ability) {
        return ownsAbility(player, ability.instanceId()) && validator.manualSelectionAvailable(
                player, ability, editingPaidNightSelection(ability));
    }

    /**
     * True only when a night-window, on-selection ability already has a selected choice and holds
     * a reservation, which tells the validator the player is editing a selection already paid for.
     */
    private boolean editingPaidNightSelection(final AbilityInstance ability) {
        return input.choice(ability.instanceId()) instanceof NightChoice.Selected
                && input.reserved(ability.instanceId())
                && ability.definition().consumptionTiming() == ConsumptionTiming.ON_SELECTION
                && ability.definition().actionWindow() == ActionWindow.NIGHT;
    }

    /**
     * A stale selection is reported as if nothing were chosen, with no target, without clearing
     * it; the locked flag applies only to night-window abilities.
     */
    public ActionDecisionSnapshot decisionSnapshot(
            final GamePlayer player, final AbilityInstance ability) {
        final boolean stale = staleSelection(player, ability);
        final var state = stateForChoice(
                player, ability, stale ? null : input.choice(ability.instanceId()));
        final var target = stale ? null : selectedTarget(player.id(), ability.instanceId());
        final boolean locked = ability.definition().actionWindow() == ActionWindow.NIGHT
                && nightSelectionLocked(player.id());
        return new ActionDecisionSnapshot(
                ability.instanceId(), selectionWindowId(), state,
                Optional.ofNullable(target), locked);
    }

    /**
     * Read-only state lookup that ignores stale selections without invalidating them, which is why
     * the completion tracker uses it.
     */
    public NightDecisionState peekNightDecisionState(
            final GamePlayer player, final AbilityInstance ability) {
        final boolean stale = staleSelection(player, ability);
        final var choice = stale ? null : input.choice(ability.instanceId());
        return stateForChoice(player, ability, choice);
    }

    /**
     * Admin fill-in: acts only when the decision is still unresolved and records the FORCED
     * origin, returning unchanged if the player already answered.
     */
    public AdminResult selectNightIfMissing(
            final UUID playerId, final UUID instanceId, final AbilityTarget target,
            final Runnable beforeCommit) {
        final var player = session.player(playerId);
        final var ability = editableAdminNight(player, instanceId);
        if (peekNightDecisionState(player, ability) != NightDecisionState.UNRESOLVED)
            return AdminResult.unchanged("already_answered");
        select(playerId, instanceId, target, DecisionOrigin.FORCED, beforeCommit);
        return AdminResult.applied("night_selected");
    }

    /**
     * Admin edits require the selection phase, unfrozen input, an unfinalized player and a
     * night-window ability, in that order.
     */
    private AbilityInstance editableAdminNight(
            final GamePlayer player, final UUID id) {
        if (session.phase() != MatchPhase.NIGHT_SELECTION
                || inputsFrozen || nightSelectionLocked(player.id()))
            throw new GameRuleException("NIGHT_CHOICES_LOCKED");
        final var ability = session.findAbility(player, id);
        if (ability.definition().actionWindow() != ActionWindow.NIGHT)
            throw new GameRuleException("ABILITY_HAS_NO_NIGHT_DECISION");
        return ability;
    }

    /**
     * Admin pass; required abilities are rejected unless allowRequired is set, and any reserved
     * use is refunded before the selection is dropped.
     */
    public AdminResult passNightIfMissing(
            final UUID playerId, final UUID id, final boolean allowRequired,
            final Runnable beforeCommit) {
        final var player = session.player(playerId);
        final var ability = editableAdminNight(player, id);
        if (peekNightDecisionState(player, ability) != NightDecisionState.UNRESOLVED)
            return AdminResult.unchanged("already_answered");
        if (!allowRequired && ability.definition().choiceRequirement() == ChoiceRequirement.REQUIRED)
            return AdminResult.rejected(AdminResult.Code.UNAVAILABLE, "recovery_not_configured");
        beforeCommit.run();
        refundSelection(ability);
        input.clearSelection(id);
        input.choose(id, new NightChoice.Passed());
        input.cancelAutomaticPass(id);
        decisionChanged(player, ability, DecisionOrigin.FORCED, false);
        session.audit("night_force_skip", playerId + ":" + ability.definition().id());
        return AdminResult.applied("night_passed");
    }

    /**
     * Ceiling division to whole seconds: exactly one SECOND of ticks remaining gives 1, one tick
     * more gives 2, and a passed deadline gives 0; with no deadline set it is also 0.
     */
    public int autoPassSecondsRemaining(final UUID abilityInstanceId) {
        final var deadline = input.deadline(abilityInstanceId);
        return deadline == null ? 0 : (int) Math.max(0, (deadline - session.currentTick() + VeiledTicks.SECOND - 1) / VeiledTicks.SECOND);
    }

    /**
     * Runs once per tick: sets a deadline 400 ticks ahead for each unresolved ability with
     * auto-pass enabled, passes it when the deadline arrives, and drops deadlines once they no
     * longer apply.
     */
    public void tickAutoPass() {
        for (final var player : session.players()) {
            boolean changed = false;
            for (final var ability : player.abilities()) {
                final var id = ability.instanceId();
                if (ability.definition().automaticPassPolicy() == AutomaticPassPolicy.DISABLED
                        || input.automaticPassCancelled(id)
                        || nightDecisionState(player, ability) != NightDecisionState.UNRESOLVED) {
                    changed |= input.removeDeadline(id);
                    continue;
                }
                final var deadline = input.deadline(id);
                if (deadline == null) {
                    input.deadline(id, session.currentTick() + 400L);
                    changed = true;
                } else if (session.currentTick() >= deadline) {
                    passNightAbility(player.id(), id);
                    changed = true;
                } else if ((deadline - session.currentTick()) % 20L == 0) {
                    changed = true;
                }
            }
            // Views are published at most once per player per tick, however many abilities
            // changed.
            if (changed) session.views().publish(player.id());
        }
    }

    /**
     * Returns null for unknown players or abilities they do not own; otherwise the selected
     * target, or the target recorded when an immediate action completed.
     */
    public AbilityTarget selectedTarget(
            final UUID actor, final UUID abilityInstanceId) {
        final var player = session.findPlayer(actor);
        if (player == null || !ownsAbility(player, abilityInstanceId)) return null;
        if (input.choice(abilityInstanceId) instanceof NightChoice.Selected selected)
            return selected.target();
        return input.completed(abilityInstanceId);
    }

    private boolean ownsAbility(
            final GamePlayer player, final UUID abilityInstanceId) {
        return player.abilities().stream().anyMatch(ability -> ability.instanceId().equals(abilityInstanceId));
    }

    @Override public boolean selectionLocked(final UUID player) { return nightSelectionLocked(player); }
    @Override
    public boolean immediateSelectionCompleted(final UUID abilityInstanceId) {
        return input.isCompleted(abilityInstanceId);
    }

    /**
     * Finalized players are exactly those present at the last freeze, so selection locking is
     * all-or-nothing per night.
     */
    public boolean nightSelectionLocked(final UUID player) {
        return finalizedPlayers.contains(player);
    }

    /**
     * Installs a decision for an apparent ability with CONVERSION origin, bypassing validation and
     * the change hook; a SELECTED state requires a non-null target and captures a fresh selection.
     */
    public void installApparentDecision(
            final GamePlayer player, final AbilityInstance ability,
            final NightDecisionState state, final AbilityTarget target) {
        if (ability.nature() != AbilityNature.APPARENT)
            throw new IllegalArgumentException("Not apparent");
        switch (state) {
            case SELECTED -> input.choose(ability.instanceId(), new NightChoice.Selected(Objects.requireNonNull(target)));
            case PASSED -> input.choose(ability.instanceId(), new NightChoice.Passed());
            default -> input.clearChoice(ability.instanceId());
        }
        input.accept(ability.instanceId(), new NightInputWindow.Accepted(state, target, DecisionOrigin.CONVERSION));
        if (state == NightDecisionState.SELECTED) captureSelection(player, ability, target);
    }

    public NightDecisionState nightDecisionState(
            final GamePlayer player, final AbilityInstance ability) {
        return peekNightDecisionState(player, ability);
    }

    /**
     * Drops selections captured before a death or role change, but only while input is open for
     * this player; the ability list is iterated from a copy.
     */
    public void reconcilePlayer(final GamePlayer player) {
        if (inputsFrozen || nightSelectionLocked(player.id())) return;
        for (final var ability : List.copyOf(player.abilities()))
            if (staleSelection(player, ability)) invalidateAbility(ability.instanceId());
    }

    private boolean staleSelection(
            final GamePlayer player, final AbilityInstance ability) {
        final var selection = input.selection(ability.instanceId());
        // A selection becomes stale only while input is open, when the player's life revision or
        // role generation no longer matches the values captured with it.
        return !inputsFrozen && selection != null && (selection.lifeRevision()
                != player.lifeRevision()
                || selection.roleGeneration() != player.roleGeneration());
    }

    private NightDecisionState stateForChoice(
            final GamePlayer player, final AbilityInstance ability, final NightChoice choice) {
        // A Selected choice or a completed immediate action both count as SELECTED; otherwise a
        // pass is PASSED, and anything else is UNRESOLVED if the ability still applies or holds a
        // reservation, else NOT_APPLICABLE.
        if (!(choice instanceof NightChoice.Selected) && !input.isCompleted(ability.instanceId())) {
            if (choice instanceof NightChoice.Passed) return NightDecisionState.PASSED;
            return nightDecisionApplies(player, ability) || input.reserved(ability.instanceId())
                    ? NightDecisionState.UNRESOLVED
                    : NightDecisionState.NOT_APPLICABLE;
        }
        return NightDecisionState.SELECTED;
    }

    public boolean nightComplete(final GamePlayer player) {
        return completion.complete(player);
    }

    public boolean allNightDecisionsResolved() {
        return completion.allComplete();
    }

    public boolean nightReady(final UUID playerId) {
        return completion.complete(session.player(playerId));
    }

    public boolean allNightPlayersReady() {
        return completion.allComplete();
    }

    public List<AbilityInstance> unresolvedRequiredNightAbilities(
            final GamePlayer player) {
        return completion.unresolved(player, ChoiceRequirement.REQUIRED);
    }

    public List<AbilityInstance> unresolvedOptionalNightAbilities(
            final GamePlayer player) {
        return completion.unresolved(player, ChoiceRequirement.OPTIONAL);
    }

    public List<ActionEngine.NightBlocker> nightBlockers() {
        return completion.blockers();
    }

    /**
     * Player pass through the same edit gate as clearing; required abilities cannot be passed, and
     * a reserved use is refunded.
     */
    public void passNightAbility(final UUID playerId, final UUID abilityInstanceId) {
        final var ability = editableNightAbility(playerId, abilityInstanceId);
        if (ability.definition().choiceRequirement() == ChoiceRequirement.REQUIRED)
            throw new GameRuleException("ABILITY_REQUIRES_CHOICE");
        session.adminDecisionProvenance().playerEdited(playerId, abilityInstanceId);
        refundSelection(ability);
        input.choose(abilityInstanceId, new NightChoice.Passed());
        playerDecisionChanged(playerId, ability, abilityInstanceId);
        session.audit("night_pass", playerId + ":" + ability.definition().id());
    }

    /**
     * Returns the ability to no choice, refunding any reserved use; it may become UNRESOLVED or
     * NOT_APPLICABLE depending on whether it still applies.
     */
    public void clearNightDecision(final UUID playerId, final UUID abilityInstanceId) {
        final var ability = editableNightAbility(playerId, abilityInstanceId);
        session.adminDecisionProvenance().playerEdited(playerId, abilityInstanceId);
        refundSelection(ability);
        input.clearChoice(abilityInstanceId);
        playerDecisionChanged(playerId, ability, abilityInstanceId);
        session.audit("night_decision_clear", playerId + ":" + abilityInstanceId);
    }

    /**
     * The auto-pass timer is cancelled after the change is published, so a player edit stops later
     * auto-passing for that ability.
     */
    private void playerDecisionChanged(
            final UUID playerId, final AbilityInstance ability,
            final UUID abilityInstanceId) {
        decisionChanged(session.player(playerId), ability, DecisionOrigin.PLAYER, false);
        input.cancelAutomaticPass(abilityInstanceId);
    }

    private record OwnedAbility(GamePlayer player, AbilityInstance ability) { }

    /**
     * Lookup failures become ABILITY_NOT_OWNED; the player is then reconciled so stale selections
     * are cleared before the caller inspects the ability.
     */
    private OwnedAbility ownedAbility(
            final UUID playerId, final UUID abilityInstanceId) {
        final OwnedAbility owned;
        try {
            final var player = session.player(playerId);
            owned = new OwnedAbility(player, session.findAbility(player, abilityInstanceId));
        } catch (final IllegalArgumentException exception) {
            throw new GameRuleException("ABILITY_NOT_OWNED");
        }
        reconcilePlayer(owned.player());
        return owned;
    }

    /**
     * Checks run from the cheapest gate to ownership; an ability that no longer applies can still
     * be edited while it has an existing choice, so that choice can be cleared or changed.
     */
    private AbilityInstance editableNightAbility(
            final UUID playerId, final UUID abilityInstanceId) {
        if (inputsFrozen)
            throw new GameRuleException("NIGHT_CHOICES_LOCKED");
        if (session.phase() != MatchPhase.NIGHT_SELECTION)
            throw new GameRuleException("NOT_NIGHT");
        if (nightSelectionLocked(playerId))
            throw new GameRuleException("NIGHT_CHOICES_LOCKED");
        final var owned = ownedAbility(playerId, abilityInstanceId);
        final var ability = owned.ability();
        if (input.isCompleted(abilityInstanceId))
            throw new GameRuleException("NIGHT_ACTION_ALREADY_USED");
        if (!nightDecisionApplies(owned.player(), ability)
                && input.choice(abilityInstanceId) == null)
            throw new GameRuleException("ABILITY_HAS_NO_NIGHT_DECISION");
        return ability;
    }

    /**
     * Passes every unresolved decision for every player and returns the total number forced.
     */
    public int forceResolveNightDecisions() {
        int forced = 0;
        for (final var player : session.players()) {
            forced += forceResolveNightDecisions(player.id());
        }
        return forced;
    }

    /**
     * Only UNRESOLVED abilities are passed, each with FORCED origin and an audit entry, so already
     * answered or inapplicable ones are left alone.
     */
    public int forceResolveNightDecisions(final UUID playerId) {
        final var player = session.player(playerId);
        int forced = 0;
        for (final var ability : player.abilities()) {
            if (nightDecisionState(player, ability) != NightDecisionState.UNRESOLVED) continue;
            input.choose(ability.instanceId(), new NightChoice.Passed());
            decisionChanged(player, ability, DecisionOrigin.FORCED, false);
            session.audit("night_force_skip", player.id() + ":" + ability.definition().id());
            forced++;
        }
        return forced;
    }

    /**
     * A use is refunded only when a reservation was actually released, so clearing twice refunds
     * at most once.
     */
    private void refundSelection(final AbilityInstance ability) {
        if (input.release(ability.instanceId())) ability.refundOneUse();
    }

    /**
     * Outside the selection phase this does nothing; otherwise the first unfinalized owner has the
     * choice and selection removed, any reserved use refunded, and the change published as FORCED.
     */
    public void invalidateAbility(final UUID abilityInstanceId) {
        if (session.phase() != MatchPhase.NIGHT_SELECTION) return;
        for (final var player : session.players()) {
            if (nightSelectionLocked(player.id())) continue;
            for (final var ability : player.abilities()) {
                if (!ability.instanceId().equals(abilityInstanceId)) continue;
                session.adminDecisionProvenance().playerEdited(player.id(), abilityInstanceId);
                refundSelection(ability);
                input.clearChoice(abilityInstanceId);
                input.clearSelection(abilityInstanceId);
                decisionChanged(player, ability, DecisionOrigin.FORCED, false);
                return;
            }
        }
    }

    /**
     * Every gate must pass for a night decision to be expected; apparent abilities skip the team
     * check, and required abilities also need at least one legal target.
     */
    private boolean nightDecisionApplies(
            final GamePlayer player, final AbilityInstance ability) {
        if (ability.nature() != AbilityNature.APPARENT
                && !RoleCapabilities.teamAllows(player, ability)) return false;
        if (!session.selectedRoles().grantAvailable(ability)) return false;
        if (HarbingerCommitments.replacedNightAttack(session, player, ability))
            return false;
        if (session.phase() != MatchPhase.NIGHT_SELECTION) return false;
        final AbilityDefinition definition = ability.definition();
        if (definition.actionWindow() != ActionWindow.NIGHT) return false;
        if (!ability.hasUses()) return false;
        if (!AbilityUseValidator.lifePolicyAllows(player, definition.ownerLifePolicy()))
            return false;
        if (session.statuses().hasFlag(player, StatusFlag.BLOCK_ACTIVE_ABILITIES))
            return false;
        if (definition.choiceRequirement() == ChoiceRequirement.REQUIRED
                && !AbilityTargetValidator.hasLegalTarget(
                session, player, ability, definition.effectiveTargetSpec(
                        new TargetSpecContext(session, player, ability))))
            return false;
        return definition.availabilityRule().available(
                new AbilityAvailabilityContext(session, player, ability, null));
    }

    /**
     * Only publicly visible abilities produce a public action record, stamped with the current
     * round and tick.
     */
    private void recordPublicAction(
            final GamePlayer actor, final AbilityInstance ability, final AbilityTarget target) {
        if (ability.definition().actionVisibility() == ActionVisibility.PUBLIC)
            session.ledger().publicAction(session.factContext(), new PublicActionRecord(
                    session.round(), session.currentTick(), actor.id(),
                    ability.definition().id(), target));
    }
}
