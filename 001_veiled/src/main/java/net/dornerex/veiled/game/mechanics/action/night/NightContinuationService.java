/*
 * Re-offers night abilities to players while the night is being resolved. Callers queue requests
 * through request or requestHydra, and only while the phase is NIGHT_RESOLUTION.
 * takeReadyPromptBatch drains the queue and drops requests whose player died or changed role
 * generation or life revision since queuing. Each remaining request becomes private prompts, each
 * keyed by a fresh random id in offered. accept later looks up that id and repeats the staleness
 * checks, then hands on the Hydra decision, records a pass, or commits the choice and enqueues it
 * on the resolver.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecValidator;
import net.dornerex.veiled.game.mechanics.action.resolution.NightResolver;
import net.dornerex.veiled.game.mechanics.prompt.PendingAbilityPrompt;
import net.dornerex.veiled.game.mechanics.prompt.PromptAnswer;
import net.dornerex.veiled.game.mechanics.prompt.PromptRoute;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class NightContinuationService {

    /**
     * Snapshot taken when a continuation is requested; generation and lifeRevision are compared
     * with the player's current values to reject requests that outlived a death or role change. A
     * non-null hydra marks a Hydra handoff request and carries the locked decision later passed to
     * handoff.
     */
    private record Request(UUID player, int generation, long lifeRevision, CollectiveNightActionService.LockedHydraDecision hydra) {
    }

    private final GameSession session;
    private final NightResolver resolver;
    /**
     * Requests queued but not yet turned into prompts; the next takeReadyPromptBatch consumes each
     * one whether or not it yields a prompt.
     */
    private final List<Request> requests = new ArrayList<>();
    /**
     * Maps prompt id to the request it came from; several prompts from one batch can share one
     * request, and each entry is removed on its first answer.
     */
    private final Map<UUID, Request> offered = new HashMap<>();

    public NightContinuationService(GameSession session, NightResolver resolver) {
        this.session = session;
        this.resolver = resolver;
    }

    /**
     * Requests outside NIGHT_RESOLUTION are dropped silently; the player's current life revision
     * is captured now so later checks can tell whether they died and came back in between.
     */
    public void request(UUID player, int generation) {
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION) {
            requests.add(new Request(player, generation, session.player(player).lifeRevision(), null));
        }
    }

    public void requestHydra(UUID player, int generation, CollectiveNightActionService.LockedHydraDecision before) {
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION) {
            requests.add(new Request(player, generation, session.player(player).lifeRevision(), before));
        }
    }

    public List<PendingAbilityPrompt> takeReadyPromptBatch() {
        var result = new ArrayList<PendingAbilityPrompt>();
        // Iterates over a copy because each request is removed from the live list as it is
        // visited, so a request is processed once even when it is skipped.
        for (var request : List.copyOf(requests)) {
            requests.remove(request);
            var player = session.player(request.player());
            if (!player.alive()
                    || player.roleGeneration() != request.generation()
                    || player.lifeRevision() != request.lifeRevision()) continue;
            if (request.hydra() != null) {
                // If the protection-and-lethal step is no longer ahead, the whole request is
                // dropped, including the ordinary night abilities below.
                if (!resolver.future(ResolutionStep.PROTECTION_AND_LETHAL)) continue;
                // Throws if the player holds no ability with the id hydra_resolve; by then the
                // request has already been removed from the queue.
                var ability = player.abilities().stream().filter(a -> a.definition().id().equals("hydra_resolve")).findFirst().orElseThrow();
                var id = UUID.randomUUID();
                offered.put(id, request);
                result.add(new PendingAbilityPrompt(id, player.id(), ability.instanceId(), null,
                        CollectiveNightActionService.HYDRA_TARGETS, PromptVisibility.PRIVATE,
                        TickMath.deadline(session.currentTick(), session.config().triggeredPromptTimeoutTicks()),
                        player.roleGeneration(), PromptRoute.HYDRA_HOLDER_HANDOFF));
            }
            // After any Hydra prompt, control falls through, so the same request can also offer
            // the player's other night abilities.
            resolver.captureAcquiredAutomatic(player.id());
            for (var ability : player.abilities()) {
                var definition = ability.definition();
                if (definition.actionWindow() != ActionWindow.NIGHT) continue;
                // Only abilities whose resolution step still lies ahead can be offered; abilities
                // whose step is no longer ahead are audited as deferred.
                if (!resolver.future(definition.resolutionStep())) {
                    session.audit("continuation_deferred", player.id() + ":" + definition.id());
                    continue;
                }
                if (!ability.hasUses() || !definition.availabilityRule().available(new AbilityAvailabilityContext(session, player, ability, null))) {
                    session.audit("continuation_unavailable", player.id() + ":" + definition.id());
                    continue;
                }
                var spec = definition.effectiveTargetSpec(new TargetSpecContext(session, player, ability));
                if (!AbilityTargetValidator.hasLegalTarget(session, player, ability, spec)) {
                    session.audit("continuation_impossible", player.id() + ":" + definition.id());
                    continue;
                }
                var id = UUID.randomUUID();
                offered.put(id, request);
                session.audit("continuation_offered", player.id() + ":" + definition.id());
                result.add(new PendingAbilityPrompt(id, player.id(), ability.instanceId(), null, spec, PromptVisibility.PRIVATE,
                        TickMath.deadline(session.currentTick(), session.config().triggeredPromptTimeoutTicks()), player.roleGeneration(), PromptRoute.QUEUE_NIGHT_ACTION));
            }
        }
        return List.copyOf(result);
    }

    public void accept(PendingAbilityPrompt prompt, PromptAnswer answer) {
        // Removing first makes an answer count once: an unknown or already answered id returns
        // quietly, and an answer rejected below still uses up the prompt.
        var request = offered.remove(prompt.promptId());
        if (request == null) return;
        var player = session.player(request.player());
        if (!player.alive()
                || player.roleGeneration() != request.generation()
                || player.lifeRevision() != request.lifeRevision()) {
            return;
        }
        var ability = session.findAbility(player, prompt.abilityInstance());
        // The resolver may have moved past the ability's step between offer and answer; in that
        // case the answer is dropped.
        if (!resolver.future(ability.definition().resolutionStep())) return;
        if (prompt.route() == PromptRoute.HYDRA_HOLDER_HANDOFF) {
            // Any answer other than a target, such as a skip, hands off with a null target, and a
            // null target skips validation.
            AbilityTarget target = answer instanceof PromptAnswer.Target selected ? selected.value() : null;
            if (target != null && !TargetSpecValidator.valid(session, player, CollectiveNightActionService.HYDRA_TARGETS, target)) {
                throw new IllegalArgumentException("Invalid Hydra handoff target");
            }
            session.collectiveNightActions().handoff(request.hydra(), player.id(), target);
            resolver.captureAcquiredAutomatic(player.id());
            return;
        }
        if (answer instanceof PromptAnswer.Skipped) {
            session.ledger().abilityDecision(session.factContext(), new AbilityDecisionRecord(
                    player.id(), ability.instanceId(), ability.definition().id(), AbilityDecisionRecord.DecisionKind.PASSED,
                    null, ability.definition().trigger()));
            session.audit("continuation_skipped", player.id() + ":" + ability.definition().id());
            return;
        }
        // Any answer that is neither Skipped nor Target fails this cast.
        var target = ((PromptAnswer.Target) answer).value();
        // Uses, availability and target are checked again because state may have changed since the
        // prompt was built; the target is checked against the spec stored in the prompt.
        if (!ability.hasUses()
                || !ability.definition().availabilityRule().available(new AbilityAvailabilityContext(session, player, ability, null))
                || !AbilityTargetValidator.valid(session, player, ability, prompt.targetSpec(), target)) {
            throw new IllegalArgumentException("Invalid continuation choice");
        }
        var action = session.actions().commitContinuationSelection(player, ability, target, prompt.promptId());
        resolver.enqueueContinuation(action);
    }

    /**
     * Drops queued requests and outstanding offers, so answers to earlier prompts are ignored
     * afterwards.
     */
    public void clear() {
        requests.clear();
        offered.clear();
    }
}
