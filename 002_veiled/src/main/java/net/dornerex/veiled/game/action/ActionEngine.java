/*
 * Tracks each player's ability decisions for the current night and runs abilities that resolve at
 * once. select checks a use and then either executes an IMMEDIATE ability on the spot or stores a
 * deferred selection. passNightAbility, clearNightDecision, forceResolveNightDecisions and the
 * auto-pass timer change those deferred decisions until the night is locked. All state is kept per
 * ability instance id or player id in collections that beginNight empties for each new night.
 * lockAllAndSnapshot throws unless every player's night is complete; it finalizes each player,
 * writing ledger and journal records and consuming lock-time uses, then returns the selected
 * intents. nightDecisionState, nightComplete and nightBlockers derive readiness from these same
 * collections.
 */
package net.dornerex.veiled.game.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityIntent;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTargetValidator;
import net.dornerex.veiled.game.ability.ActionVisibility;
import net.dornerex.veiled.game.ability.ActionWindow;
import net.dornerex.veiled.game.ability.ActionWindowRules;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.ConsumptionTiming;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.ResolutionTiming;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetSpecContext;
import net.dornerex.veiled.game.history.PublicActionRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.status.StatusFlag;
import net.dornerex.veiled.server.GameRuleException;

public final class ActionEngine {
    private final GameSession session;
    private final AbilityExecutor executor;
    private final EffectResolver effects;
    /**
     * One entry per player whose night is not complete; the required list merges ability
     * definition ids with collective action ids rendered as strings and sorts them together.
     */
    public record NightBlocker(UUID playerId, boolean connected, List<String> unresolvedRequired,
                              List<String> unresolvedOptional) {}
    /**
     * Deferred decision per ability instance id, either Selected with a target or Passed; no entry
     * means no decision yet. IMMEDIATE abilities never get an entry here.
     */
    private final Map<UUID, NightChoice> nightChoices = new HashMap<>();
    /**
     * Targets of IMMEDIATE night abilities already executed this night; an entry counts as
     * SELECTED and blocks a second use.
     */
    private final Map<UUID, AbilityTarget> completedImmediateNightSelections = new HashMap<>();
    /**
     * Player ids already finalized; membership makes finalizePlayer run once per player and
     * rejects further night edits.
     */
    private final Set<UUID> finalizedPlayers = new HashSet<>();
    /**
     * Ability ids whose use was consumed when a deferred ON_SELECTION choice was made, so
     * re-selecting does not consume again and a pass or clear refunds exactly one use.
     */
    private final Set<UUID> selectionConsumption = new HashSet<>();
    /**
     * Absolute tick at which tickAutoPass passes an optional ability.
     */
    private final Map<UUID, Long> autoPassDeadlines = new HashMap<>();
    /**
     * Abilities the player or the timer has already acted on this night; tickAutoPass never starts
     * a timer for them again until beginNight.
     */
    private final Set<UUID> autoPassCancelled = new HashSet<>();

    public ActionEngine(GameSession session, AbilityExecutor executor, EffectResolver effects) {
        this.session = session;
        this.executor = executor;
        this.effects = effects;
    }

    /**
     * Throws GameRuleException with a code on any failed check; returns PUBLIC only when an
     * IMMEDIATE public ability succeeded, otherwise ACTOR_ONLY.
     */
    public ActionOutcome select(UUID playerId, UUID abilityInstanceId, AbilityTarget target) {
        GamePlayer player;
        AbilityInstance ability;
        try {
            player = session.player(playerId);
            ability = session.findAbility(player, abilityInstanceId);
        } catch (IllegalArgumentException exception) {
            throw new GameRuleException("ABILITY_NOT_OWNED");
        }
        // True when the player re-targets a deferred night choice whose use was already taken at
        // selection; validateUse then skips the remaining-uses check, which would otherwise reject
        // a change after the last use was consumed.
        boolean editing = nightChoices.get(abilityInstanceId) instanceof NightChoice.Selected &&
                selectionConsumption.contains(abilityInstanceId) &&
                ability.definition().consumptionTiming() == ConsumptionTiming.ON_SELECTION &&
                ability.definition().actionWindow() == ActionWindow.NIGHT;
        validateUse(player, ability, target, editing);
        // Any manual selection stops the auto-pass timer for this ability for the rest of the
        // night.
        autoPassDeadlines.remove(abilityInstanceId);
        autoPassCancelled.add(abilityInstanceId);
        if (ability.definition().resolutionTiming() == ResolutionTiming.IMMEDIATE) {
            // Immediate night abilities get their ledger decision here, because finalizePlayer
            // writes no SELECTED record for abilities in completedImmediateNightSelections.
            if (ability.definition().actionWindow() == ActionWindow.NIGHT)
                session.ledger().abilityDecision(session.factContext(), new net.dornerex.veiled.game.history.AbilityDecisionRecord(
                        player.id(), ability.instanceId(), ability.definition().id(),
                        net.dornerex.veiled.game.history.AbilityDecisionRecord.DecisionKind.SELECTED, target));
            // This consume is not tracked in selectionConsumption, so refundSelection never
            // returns it.
            if (ability.definition().consumptionTiming() == ConsumptionTiming.ON_SELECTION) ability.consume();
            var result = executor.execute(new net.dornerex.veiled.game.ability.AbilityIntent(
                    playerId, abilityInstanceId, target), null);
            // The resolution is applied to the session before the journal and public records are
            // written, with deaths attributed to ABILITY.
            session.applyAbilityResolutions(List.of(result), DeathCause.ABILITY);
            if (session.journal() != null)
                session.journal().abilityResolved(playerId, ability.definition().id(), target, result.successful());
            if (result.successful() && ability.definition().actionVisibility() == ActionVisibility.PUBLIC)
                recordPublicAction(player, ability, target);
            if (ability.definition().actionWindow() == ActionWindow.NIGHT) {
                // Storing the target makes nightDecisionState report SELECTED and lets validateUse
                // and editableNightAbility reject a second use this night.
                completedImmediateNightSelections.put(ability.instanceId(), target);
                session.audit("immediate_night_selection", playerId + ":" + ability.definition().id() + ":" + target);
            }
            return result.successful() && ability.definition().actionVisibility() == ActionVisibility.PUBLIC
                    ? ActionOutcome.PUBLIC : ActionOutcome.ACTOR_ONLY;
        }
        // The choice replaces any earlier one for this ability and is returned later by
        // lockAllAndSnapshot.
        nightChoices.put(abilityInstanceId, new NightChoice.Selected(target));
        session.audit("ability_selection", playerId + ":" + abilityInstanceId + ":" + target);
        // Set.add returns false once the id is present, so selecting the same ability three times
        // consumes a single use.
        if (ability.definition().consumptionTiming() == ConsumptionTiming.ON_SELECTION &&
                selectionConsumption.add(abilityInstanceId)) ability.consume();
        return ActionOutcome.ACTOR_ONLY;
    }

    /**
     * Writes the player's final night decisions to ledger and journal, consumes ON_LOCK uses for
     * selected abilities and records public actions; a second call for the same player returns at
     * once.
     */
    private void finalizePlayer(GamePlayer player) {
        if (!finalizedPlayers.add(player.id())) return;
        for (AbilityInstance ability : player.abilities()) {
            if (ability.definition().actionWindow() != ActionWindow.NIGHT) continue;
            AbilityTarget target = selectedTarget(player.id(), ability.instanceId());
            if (target != null) {
                // Immediate selections already got their ledger record in select, so only the
                // journal entry is written for them here.
                if (!completedImmediateNightSelections.containsKey(ability.instanceId())) {
                    session.ledger().abilityDecision(session.factContext(), new net.dornerex.veiled.game.history.AbilityDecisionRecord(
                            player.id(), ability.instanceId(), ability.definition().id(),
                            net.dornerex.veiled.game.history.AbilityDecisionRecord.DecisionKind.SELECTED, target));
                }
                if (session.journal() != null)
                    session.journal().abilityChoice(player.id(), ability.definition().id(), target);
            } else if (nightChoices.get(ability.instanceId()) instanceof NightChoice.Passed) {
                session.ledger().abilityDecision(session.factContext(), new net.dornerex.veiled.game.history.AbilityDecisionRecord(
                        player.id(), ability.instanceId(), ability.definition().id(),
                        net.dornerex.veiled.game.history.AbilityDecisionRecord.DecisionKind.PASSED, null));
            }
            // Only deferred Selected choices reach the ON_LOCK consume and the public record;
            // immediate abilities have no nightChoices entry and were handled in select.
            var choice = nightChoices.get(ability.instanceId());
            if (ability.definition().consumptionTiming() == ConsumptionTiming.ON_LOCK &&
                    choice instanceof NightChoice.Selected) ability.consume();
            if (choice instanceof NightChoice.Selected selected) {
                // recordPublicAction itself skips abilities that are not PUBLIC.
                recordPublicAction(player, ability, selected.target());
            }
        }
        session.audit("night_lock", player.id().toString());
    }

    /**
     * Refuses to lock while any decision is open. After finalizing everyone it returns an
     * immutable map from ability instance id to intent for each deferred Selected choice; passed
     * and immediate abilities are left out.
     */
    public Map<UUID, AbilityIntent> lockAllAndSnapshot() {
        if (!allNightDecisionsResolved()) throw new IllegalStateException("Cannot lock night with unresolved decisions");
        for (GamePlayer player : session.players()) finalizePlayer(player);
        Map<UUID, AbilityIntent> snapshot = new HashMap<>();
        for (GamePlayer player : session.players()) for (AbilityInstance ability : player.abilities()) {
            if (nightChoices.get(ability.instanceId()) instanceof NightChoice.Selected selected) {
                snapshot.put(ability.instanceId(),
                        new AbilityIntent(player.id(), ability.instanceId(), selected.target()));
            }
        }
        return Map.copyOf(snapshot);
    }

    /**
     * All per-night state is cleared first, so the following tickAutoPass starts fresh deadlines
     * from the current tick for every optional ability that is still unresolved.
     */
    public void beginNight() {
        nightChoices.clear();
        completedImmediateNightSelections.clear(); finalizedPlayers.clear(); selectionConsumption.clear();
        autoPassDeadlines.clear(); autoPassCancelled.clear();
        tickAutoPass();
        session.audit("night_start", Long.toString(session.currentTick()));
    }

    /**
     * Turns remaining ticks into whole seconds at 20 ticks per second, rounding up: 400 ticks left
     * gives 419 / 20 = 20, 1 tick gives 1, and a missing or elapsed deadline gives 0.
     */
    public int autoPassSecondsRemaining(UUID abilityInstanceId) {
        Long deadline = autoPassDeadlines.get(abilityInstanceId);
        return deadline == null ? 0 :
                (int) Math.max(0L, (deadline - session.currentTick() + 19L) / 20L);
    }

    /**
     * For each optional, unresolved ability not yet acted on, this starts, fires or refreshes a
     * countdown, and publishes a player's view only when one of their abilities changed.
     */
    public void tickAutoPass() {
        for (GamePlayer player : session.players()) {
            boolean changed = false;
            for (AbilityInstance ability : player.abilities()) {
                UUID id = ability.instanceId();
                // Unresolved optional choices are passed automatically after 400 ticks.
                if (ability.definition().choiceRequirement() == ChoiceRequirement.OPTIONAL &&
                        !"po_kill".equals(ability.definition().id()) &&
                        !autoPassCancelled.contains(id) &&
                        nightDecisionState(player, ability) == NightDecisionState.UNRESOLVED) {
                    Long deadline = autoPassDeadlines.get(id);
                    if (deadline == null) {
                        // Example: at tick 1000 the deadline becomes 1400.
                        autoPassDeadlines.put(id, session.currentTick() + 400L);
                        changed = true;
                    } else if (session.currentTick() >= deadline) {
                        // passNightAbility also marks the ability as acted on, so the timer fires
                        // only once.
                        passNightAbility(player.id(), id);
                        changed = true;
                    } else if ((deadline - session.currentTick()) % 20L == 0L) {
                        changed = true;
                    }
                } else changed |= autoPassDeadlines.remove(id) != null;
            }
            if (changed) session.views().publish(player.id());
        }
    }

    /**
     * Returns the deferred selected target, else the target of an immediate night ability already
     * executed; null for an unknown player, an ability they do not own, or no selection.
     */
    public AbilityTarget selectedTarget(UUID actor, UUID abilityInstanceId) {
        GamePlayer player = session.findPlayer(actor);
        if (player == null || !ownsAbility(player, abilityInstanceId)) return null;
        if (nightChoices.get(abilityInstanceId) instanceof NightChoice.Selected selected) return selected.target();
        return completedImmediateNightSelections.get(abilityInstanceId);
    }

    private boolean ownsAbility(GamePlayer player, UUID abilityInstanceId) {
        return player.abilities().stream().anyMatch(ability -> ability.instanceId().equals(abilityInstanceId));
    }

    public boolean nightSelectionLocked(UUID player) { return finalizedPlayers.contains(player); }

    /**
     * Any selection, deferred or immediate, takes precedence, then an explicit pass; only after
     * that does applicability decide between UNRESOLVED and NOT_APPLICABLE.
     */
    public NightDecisionState nightDecisionState(GamePlayer player, AbilityInstance ability) {
        var choice = nightChoices.get(ability.instanceId());
        if (choice instanceof NightChoice.Selected) return NightDecisionState.SELECTED;
        if (completedImmediateNightSelections.containsKey(ability.instanceId())) {
            return NightDecisionState.SELECTED;
        }
        if (choice instanceof NightChoice.Passed) return NightDecisionState.PASSED;
        // The selectionConsumption check keeps an ability that took a use on selection counted as
        // unresolved even when nightDecisionApplies turns false because no uses remain.
        if (nightDecisionApplies(player, ability) || selectionConsumption.contains(ability.instanceId())) {
            return NightDecisionState.UNRESOLVED;
        }
        return NightDecisionState.NOT_APPLICABLE;
    }

    /**
     * A player is complete only when none of their abilities is UNRESOLVED and the collective
     * night actions also report them complete.
     */
    public boolean nightComplete(GamePlayer player) {
        return player.abilities().stream()
                .map(ability -> nightDecisionState(player, ability))
                .noneMatch(state -> state == NightDecisionState.UNRESOLVED)
                && session.collectiveNightActions().nightComplete(player.id());
    }

    public boolean allNightDecisionsResolved() {
        return session.players().stream().allMatch(this::nightComplete);
    }

    public boolean nightReady(java.util.UUID playerId) { return nightComplete(session.player(playerId)); }

    private List<AbilityInstance> unresolvedNightAbilities(GamePlayer player) {
        return player.abilities().stream()
                .filter(ability -> nightDecisionState(player, ability) == NightDecisionState.UNRESOLVED)
                .toList();
    }

    public List<AbilityInstance> unresolvedRequiredNightAbilities(GamePlayer player) {
        return unresolvedNightAbilities(player).stream()
                .filter(ability -> ability.definition().choiceRequirement() == ChoiceRequirement.REQUIRED)
                .toList();
    }

    public List<AbilityInstance> unresolvedOptionalNightAbilities(GamePlayer player) {
        return unresolvedNightAbilities(player).stream()
                .filter(ability -> ability.definition().choiceRequirement() == ChoiceRequirement.OPTIONAL)
                .toList();
    }

    public List<NightBlocker> nightBlockers() {
        return session.players().stream()
                .filter(player -> !nightComplete(player))
                .map(player -> new NightBlocker(
                        player.id(), player.connected(),
                        Stream.concat(
                                unresolvedRequiredNightAbilities(player).stream()
                                        .map(ability -> ability.definition().id()),
                                session.collectiveNightActions()
                                        .unresolvedRequiredIds(player.id()).stream()
                                        .map(java.util.UUID::toString))
                                .sorted().toList(),
                        unresolvedOptionalNightAbilities(player).stream()
                                .map(ability -> ability.definition().id())
                                .sorted().toList()))
                .toList();
    }
    /**
     * Rejects REQUIRED abilities; for optional ones it returns any use taken at selection, stores
     * a Passed choice and stops the auto-pass timer.
     */
    public void passNightAbility(UUID playerId, UUID abilityInstanceId) {
        AbilityInstance ability = editableNightAbility(playerId, abilityInstanceId);
        if (ability.definition().choiceRequirement() == ChoiceRequirement.REQUIRED)
            throw new GameRuleException("ABILITY_REQUIRES_CHOICE");
        refundSelection(ability);
        nightChoices.put(abilityInstanceId, new NightChoice.Passed());
        autoPassDeadlines.remove(abilityInstanceId); autoPassCancelled.add(abilityInstanceId);
        session.audit("night_pass", playerId + ":" + ability.definition().id());
    }

    /**
     * Removes the decision and refunds a use taken at selection, so the ability returns to
     * UNRESOLVED if it still applies; auto-pass stays cancelled, so no timer restarts for it this
     * night.
     */
    public void clearNightDecision(UUID playerId, UUID abilityInstanceId) {
        AbilityInstance ability = editableNightAbility(playerId, abilityInstanceId);
        refundSelection(ability); nightChoices.remove(abilityInstanceId);
        autoPassDeadlines.remove(abilityInstanceId); autoPassCancelled.add(abilityInstanceId);
        session.audit("night_decision_clear", playerId + ":" + abilityInstanceId);
    }

    /**
     * Shared guard for pass and clear; the order of checks decides which error code is reported.
     */
    private AbilityInstance editableNightAbility(UUID playerId, UUID abilityInstanceId) {
        if (session.phase() != MatchPhase.NIGHT_SELECTION) throw new GameRuleException("NOT_NIGHT");
        if (nightSelectionLocked(playerId)) throw new GameRuleException("NIGHT_CHOICES_LOCKED");
        GamePlayer player; AbilityInstance ability;
        try { player = session.player(playerId); ability = session.findAbility(player, abilityInstanceId); }
        catch (IllegalArgumentException exception) { throw new GameRuleException("ABILITY_NOT_OWNED"); }
        if (completedImmediateNightSelections.containsKey(abilityInstanceId)) {
            throw new GameRuleException("NIGHT_ACTION_ALREADY_USED");
        }
        // An ability that no longer applies can still be edited while it holds a choice, so a
        // stale selection can be passed or cleared.
        if (!nightDecisionApplies(player, ability) && !nightChoices.containsKey(abilityInstanceId))
            throw new GameRuleException("ABILITY_HAS_NO_NIGHT_DECISION");
        return ability;
    }

    /**
     * Marks every UNRESOLVED ability of every player as Passed, REQUIRED ones included, without
     * the checks of passNightAbility and without refunding any use. Returns the count, e.g. two
     * players with one and two open abilities give 3.
     */
    public int forceResolveNightDecisions() {
        int forced = 0;
        for (GamePlayer player : session.players()) {
            for (AbilityInstance ability : player.abilities()) {
                if (nightDecisionState(player, ability) != NightDecisionState.UNRESOLVED) continue;
                nightChoices.put(ability.instanceId(), new NightChoice.Passed());
                session.audit("night_force_skip", player.id() + ":" + ability.definition().id());
                forced++;
            }
        }
        return forced;
    }

    /**
     * Does the same for one player only.
     */
    public int forceResolveNightDecisions(java.util.UUID playerId) {
        GamePlayer player = session.player(playerId); int forced = 0;
        for (AbilityInstance ability : player.abilities()) {
            if (nightDecisionState(player, ability) != NightDecisionState.UNRESOLVED) continue;
            nightChoices.put(ability.instanceId(), new NightChoice.Passed());
            session.audit("night_force_skip", player.id() + ":" + ability.definition().id());
            forced++;
        }
        return forced;
    }

    /**
     * Removing the id before refunding guarantees at most one refund per selection-time
     * consumption.
     */
    private void refundSelection(AbilityInstance ability) {
        if (selectionConsumption.remove(ability.instanceId())) ability.refundOneUse();
    }
    /**
     * Drops a deferred choice and refunds its selection-time use; does nothing outside
     * NIGHT_SELECTION or when the owner is locked, and stops at the first matching ability.
     */
    public void invalidateAbility(UUID abilityInstanceId) {
        if (session.phase() != MatchPhase.NIGHT_SELECTION) return;
        for (GamePlayer player : session.players()) {
            if (nightSelectionLocked(player.id())) continue;
            for (AbilityInstance ability : player.abilities()) {
                if (ability.instanceId().equals(abilityInstanceId)) {
                    refundSelection(ability); nightChoices.remove(abilityInstanceId); return;
                }
            }
        }
    }

    /**
     * A night decision is needed only if every check passes in order: selection phase, NIGHT
     * window, uses left, owner life state, no BLOCK_ACTIVE_ABILITIES flag, a legal target for
     * REQUIRED abilities, and finally the availability rule.
     */
    private boolean nightDecisionApplies(GamePlayer player, AbilityInstance ability) {
        if (session.phase() != MatchPhase.NIGHT_SELECTION) return false;
        var definition = ability.definition();
        if (definition.actionWindow() != ActionWindow.NIGHT) return false;
        if (!ability.hasUses()) return false;
        if (!lifePolicyAllows(player, definition.ownerLifePolicy())) return false;
        if (session.statuses().hasFlag(player, StatusFlag.BLOCK_ACTIVE_ABILITIES)) return false;
        // A REQUIRED ability with no legal target counts as not applicable, so it cannot hold up
        // the night.
        if (definition.choiceRequirement() == ChoiceRequirement.REQUIRED &&
                !AbilityTargetValidator.hasLegalTarget(session, player, ability, definition
                        .effectiveTargetSpec(new net.dornerex.veiled.game.ability.TargetSpecContext(session, player, ability)))) return false;
        return definition.availabilityRule().available(new net.dornerex.veiled.game.ability.AbilityAvailabilityContext(
                session, player, ability, null));
    }

    private boolean lifePolicyAllows(GamePlayer player, OwnerLifePolicy policy) {
        return switch (policy) {
            case ALIVE_ONLY -> player.alive();
            case DEAD_ONLY -> !player.alive();
            case ALIVE_OR_DEAD -> true;
            // ON_DEATH_ONLY abilities are never allowed here, so they can neither be chosen
            // manually nor require a night decision.
            case ON_DEATH_ONLY -> false;
        };
    }

    /**
     * The first failing check sets the error code; for example a blocked player using a night
     * ability during the day gets ACTIVE_ABILITIES_BLOCKED rather than NOT_NIGHT.
     */
    private void validateUse(GamePlayer player, AbilityInstance ability, AbilityTarget target,
                             boolean editing) {
        var definition = ability.definition();
        if (!editing && !ability.hasUses()) throw new GameRuleException("NO_USES_REMAINING");
        if (!lifePolicyAllows(player, definition.ownerLifePolicy())) {
            throw new GameRuleException("ABILITY_LIFE_STATE_DISALLOWED");
        }
        if (!definition.availabilityRule().available(new net.dornerex.veiled.game.ability
                .AbilityAvailabilityContext(session, player, ability, null))) {
            throw new GameRuleException("ABILITY_UNAVAILABLE");
        }
        if (session.statuses().hasFlag(player, StatusFlag.BLOCK_ACTIVE_ABILITIES)) {
            throw new GameRuleException("ACTIVE_ABILITIES_BLOCKED");
        }
        ActionWindow window = definition.actionWindow();
        // NONE is rejected before the window switch, so that switch's NONE branch cannot be
        // reached.
        if (window == ActionWindow.NONE) throw new GameRuleException("ABILITY_NOT_MANUAL");
        if (!ActionWindowRules.allows(session, window)) {
            throw new GameRuleException(switch (window) {
                case NIGHT -> "NOT_NIGHT";
                case FREE_DAY -> "NOT_FREE_DAY";
                case OPEN_DAY -> "NOT_OPEN_DAY";
                case NONE -> throw new IllegalStateException("NONE handled above");
            });
        }
        TargetSpec targetSpec = definition.effectiveTargetSpec(new TargetSpecContext(session, player, ability));
        if (!AbilityTargetValidator.valid(session, player, ability, targetSpec, target)) {
            throw new GameRuleException("INVALID_TARGET");
        }
        // The lock and already-used checks come after target validation, so a locked player with
        // an invalid target gets INVALID_TARGET.
        if (window == ActionWindow.NIGHT && nightSelectionLocked(player.id())) {
            throw new GameRuleException("NIGHT_CHOICES_LOCKED");
        }
        if (window == ActionWindow.NIGHT &&
                definition.resolutionTiming() == ResolutionTiming.IMMEDIATE &&
                completedImmediateNightSelections.containsKey(ability.instanceId())) {
            throw new GameRuleException("NIGHT_ACTION_ALREADY_USED");
        }
    }

    /**
     * Writes a public ledger entry stamped with round and current tick, but only for PUBLIC
     * abilities, so callers may pass any ability.
     */
    private void recordPublicAction(GamePlayer actor, AbilityInstance ability,
                                    AbilityTarget target) {
        if (ability.definition().actionVisibility() == ActionVisibility.PUBLIC) {
            session.ledger().publicAction(session.factContext(), new PublicActionRecord(
                    session.round(), session.currentTick(), actor.id(),
                    ability.definition().id(), target));
        }
    }
}
