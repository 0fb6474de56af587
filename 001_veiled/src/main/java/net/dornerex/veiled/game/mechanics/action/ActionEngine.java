/*
 * Serves as a session's entry point for night actions by owning one night decision coordinator,
 * built from the session and the ability executor. Most methods forward unchanged to that
 * coordinator, so selection, passing, readiness, auto-pass timing, blockers and forced resolution
 * all read and change the coordinator's state. Only two methods add behaviour: the
 * manual-selection check also refuses while the session is paused, and night preparation wraps the
 * same coordinator together with a given resolver.
 */
package net.dornerex.veiled.game.mechanics.action;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.intent.ActionOutcome;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionCoordinator;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.mechanics.action.night.NightPreparation;
import net.dornerex.veiled.game.mechanics.action.query.ActionDecisionSnapshot;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.EffectResolver;
import net.dornerex.veiled.game.mechanics.action.resolution.NightResolver;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Action runtime of a session; night decision handling is delegated to the
 * night decision coordinator.
 */
public final class ActionEngine {
    /**
     * Describes one player who is holding the night back: whether that player is connected, and
     * which required and which optional entries are still unresolved. The coordinator builds
     * these; the engine only returns its list.
     */
    public record NightBlocker(
        UUID playerId,
        boolean connected,
        java.util.List<String> unresolvedRequired,
        java.util.List<String> unresolvedOptional
    ) {
    }

    private final GameSession session;

    /**
     * Built once in the constructor and never replaced, so every night's decision state lives in
     * this one object; beginNight is forwarded to it rather than a new coordinator being built.
     */
    private final NightDecisionCoordinator decisions;

    public ActionEngine(GameSession session, AbilityExecutor executor, EffectResolver effects) {
        this.session = session;
        this.decisions = new NightDecisionCoordinator(session, executor);
    }

    /** Identifies the current night selection window. */
    public UUID selectionWindowId() {
        return decisions.selectionWindowId();
    }

    public boolean inputsFrozen() {
        return decisions.inputsFrozen();
    }

    public boolean admitted(LockedNightAction action) {
        return decisions.admitted(action);
    }

    public boolean admitted(AbilityIntent intent) {
        return decisions.admitted(intent);
    }

    public LockedNightAction captured(AbilityIntent intent) {
        return decisions.captured(intent);
    }

    public ActionOutcome select(UUID playerId, UUID abilityInstanceId, AbilityTarget target) {
        return decisions.select(playerId, abilityInstanceId, target);
    }

    public LockedNightAction commitContinuationSelection(
        GamePlayer player,
        AbilityInstance ability,
        AbilityTarget target,
        UUID promptId
    ) {
        return decisions.commitContinuationSelection(player, ability, target, promptId);
    }

    /**
     * Package-private, so only classes in this package can reach the coordinator directly; other
     * callers must use the forwarding methods.
     */
    NightDecisionCoordinator decisionCoordinator() {
        return decisions;
    }

    /**
     * Each call builds a new preparation object, but every one of them shares this engine's
     * coordinator, so it sees the decisions made through the engine.
     */
    public NightPreparation prepareNight(NightResolver resolver) {
        return new NightPreparation(session, resolver, decisions);
    }

    public void beginNight() {
        decisions.beginNight();
    }

    public ActionDecisionSnapshot decisionSnapshot(GamePlayer player, AbilityInstance ability) {
        return decisions.decisionSnapshot(player, ability);
    }

    public boolean manualSelectionAvailable(GamePlayer player, AbilityInstance ability) {
        // The pause check is added here rather than in the coordinator; because && short-circuits,
        // a paused session answers false without consulting the coordinator at all.
        return !session.paused() && decisions.manualSelectionAvailable(player, ability);
    }

    public NightDecisionState peekNightDecisionState(GamePlayer player, AbilityInstance ability) {
        return decisions.peekNightDecisionState(player, ability);
    }

    /**
     * The callback and the target are passed through untouched; the engine applies no check of its
     * own, so when and whether the callback runs is up to the coordinator.
     */
    public AdminResult selectNightIfMissing(
        UUID playerId,
        UUID instanceId,
        AbilityTarget target,
        Runnable beforeCommit
    ) {
        return decisions.selectNightIfMissing(playerId, instanceId, target, beforeCommit);
    }

    /**
     * The allowRequired flag is passed through as given; the engine does not decide whether
     * required abilities may be passed.
     */
    public AdminResult passNightIfMissing(
        UUID playerId,
        UUID id,
        boolean allowRequired,
        Runnable beforeCommit
    ) {
        return decisions.passNightIfMissing(playerId, id, allowRequired, beforeCommit);
    }

    public int autoPassSecondsRemaining(UUID abilityInstanceId) {
        return decisions.autoPassSecondsRemaining(abilityInstanceId);
    }

    public void tickAutoPass() {
        decisions.tickAutoPass();
    }

    public AbilityTarget selectedTarget(UUID actor, UUID abilityInstanceId) {
        return decisions.selectedTarget(actor, abilityInstanceId);
    }

    public boolean nightSelectionLocked(UUID player) {
        return decisions.nightSelectionLocked(player);
    }

    public void installApparentDecision(
        GamePlayer player,
        AbilityInstance ability,
        NightDecisionState state,
        AbilityTarget target
    ) {
        decisions.installApparentDecision(player, ability, state, target);
    }

    public NightDecisionState nightDecisionState(GamePlayer player, AbilityInstance ability) {
        return decisions.nightDecisionState(player, ability);
    }

    public boolean nightComplete(GamePlayer player) {
        return decisions.nightComplete(player);
    }

    public boolean allNightDecisionsResolved() {
        return decisions.allNightDecisionsResolved();
    }

    public boolean nightReady(UUID playerId) {
        return decisions.nightReady(playerId);
    }

    public boolean allNightPlayersReady() {
        return decisions.allNightPlayersReady();
    }

    public java.util.List<net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance> unresolvedRequiredNightAbilities(GamePlayer player) {
        return decisions.unresolvedRequiredNightAbilities(player);
    }

    public java.util.List<net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance> unresolvedOptionalNightAbilities(GamePlayer player) {
        return decisions.unresolvedOptionalNightAbilities(player);
    }

    public java.util.List<NightBlocker> nightBlockers() {
        return decisions.nightBlockers();
    }

    public void passNightAbility(UUID playerId, UUID abilityInstanceId) {
        decisions.passNightAbility(playerId, abilityInstanceId);
    }

    public void clearNightDecision(UUID playerId, UUID abilityInstanceId) {
        decisions.clearNightDecision(playerId, abilityInstanceId);
    }

    /**
     * Resolves decisions for every player; the overload below limits this to one player id, and
     * both return the count reported by the coordinator.
     */
    public int forceResolveNightDecisions() {
        return decisions.forceResolveNightDecisions();
    }

    public int forceResolveNightDecisions(UUID playerId) {
        return decisions.forceResolveNightDecisions(playerId);
    }

    public void reconcilePlayer(GamePlayer player) {
        decisions.reconcilePlayer(player);
    }

    public void invalidateAbility(UUID abilityInstanceId) {
        decisions.invalidateAbility(abilityInstanceId);
    }

}
