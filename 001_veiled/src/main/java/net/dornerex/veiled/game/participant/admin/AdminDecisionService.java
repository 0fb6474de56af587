/*
 * Lets an administrator list and answer decisions players still owe: unresolved night ability and
 * collective choices, unanswered prompts and open deferred choices. pending scans players in seat
 * order, builds a reference for each outstanding decision and pairs it with a token. describe and
 * the choose, recover and emergencySkip entry points take the token back and revalidate the
 * reference against live session state, throwing when it is stale. apply then routes the decision
 * to the owning subsystem inside a views mutation. On a change it records provenance and an audit
 * line, lets resolution continue, and publishes updated views.
 */
package net.dornerex.veiled.game.participant.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.night.CollectiveNightActionService;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.mechanics.choice.DeferredChoiceService;
import net.dornerex.veiled.game.mechanics.prompt.PendingAbilityPrompt;
import net.dornerex.veiled.game.mechanics.prompt.PromptAnswer;
import net.dornerex.veiled.game.mechanics.prompt.PromptRoute;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class AdminDecisionService {

    private final GameSession session;

    /**
     * missing is true while the decision still needs an answer; for a prompt that has left the
     * pending list, targetSpec is null and abilityId is empty.
     */
    public record Descriptor(
            AdminDecisionRef reference,
            TargetSpec targetSpec,
            boolean missing,
            String abilityId
    ) {
    }

    public record Pending(UUID token, Descriptor descriptor) {
    }

    /**
     * Tokens live as long as this service, so a token from an earlier pending call still resolves,
     * but every use revalidates its reference.
     */
    private final AdminDecisionTokens tokens = new AdminDecisionTokens();

    public AdminDecisionService(GameSession session) {
        this.session = session;
    }

    /**
     * A null ownerFilter lists every player. Within each player the order is night ability,
     * collective, prompt, then deferred decisions.
     */
    public List<Pending> pending(UUID ownerFilter) {
        var references = new ArrayList<AdminDecisionRef>();
        UUID match = session.matchId().value();
        for (GamePlayer owner : session.playersBySeat()) {
            if (ownerFilter != null && !owner.id().equals(ownerFilter)) continue;
            // Night decisions are offered only while night selection is open: not frozen for
            // everyone and not locked for this owner.
            if (session.phase() == MatchPhase.NIGHT_SELECTION
                    && !session.actions().inputsFrozen()
                    && !session.actions().nightSelectionLocked(owner.id())) {
                // Only abilities in the NIGHT window whose decision is still UNRESOLVED are
                // listed.
                for (AbilityInstance ability : owner.abilities())
                    if (ability.definition().actionWindow() == ActionWindow.NIGHT
                            && session.actions().peekNightDecisionState(owner, ability)
                            == NightDecisionState.UNRESOLVED)
                        references.add(new AdminDecisionRef.Night(match, owner.id(),
                                AdminDecisionRef.NightKind.ABILITY, ability.instanceId(),
                                session.actions().selectionWindowId(), session.round(), owner.roleGeneration(),
                                owner.lifeRevision()));
                // The snapshot covers all participants, so entries for other players are skipped,
                // as are all entries once this owner's collective selection is locked.
                for (CollectiveNightActionService.CollectiveDecision decision :
                        session.collectiveNightActions().adminSnapshot()) {
                    if (!decision.participant().equals(owner.id())) continue;
                    if (session.collectiveNightActions().selectionLocked(owner.id())) continue;
                    if (session.collectiveNightActions().peekDecisionState(owner.id(), decision.instanceId())
                            != NightDecisionState.UNRESOLVED)
                        continue;
                    references.add(new AdminDecisionRef.Night(match, owner.id(),
                            AdminDecisionRef.NightKind.COLLECTIVE, decision.instanceId(),
                            session.actions().selectionWindowId(), session.round(),
                            owner.roleGeneration(),
                            owner.lifeRevision()));
                }
            }
            // A prompt is listed when it belongs to this owner, has no answer and was issued under
            // the owner's current role generation; a dead owner still sees TRIGGER_NOW prompts but
            // no others.
            for (PendingAbilityPrompt prompt : session.prompts().pending()) {
                if (!prompt.player().equals(owner.id())
                        || session.prompts().hasAnswer(prompt.promptId())
                        || owner.roleGeneration() != prompt.ownerRoleGeneration()) continue;
                if (prompt.route() == PromptRoute.TRIGGER_NOW || owner.alive())
                    references.add(new AdminDecisionRef.Prompt(match, owner.id(), prompt.promptId(),
                            prompt.ownerRoleGeneration()));
            }
            // Choices must be OPEN and the choice boundary still open. RETAIN_ACQUIRED choices
            // survive a role change; any other policy needs the generation the choice was made
            // under to equal the owner's current one.
            for (var choice : session.choices().pending()) {
                if (!choice.owner().equals(owner.id())
                        || choice.state() != DeferredChoiceService.State.OPEN
                        || session.choices().boundaryClosed()) continue;
                if (choice.rolePolicy() == DeferredChoiceService.RolePolicy.RETAIN_ACQUIRED
                        || choice.input().ownerRoleGeneration() == owner.roleGeneration())
                    references.add(new AdminDecisionRef.Deferred(match, owner.id(), choice.id(),
                            choice.input().ownerRoleGeneration()));
            }
        }
        // issue returns the same token for an equal reference, so listing again keeps earlier
        // tokens valid.
        return references.stream().map(ref -> new Pending(tokens.issue(ref), describeReference(ref))).toList();
    }

    /**
     * An unknown token, or one issued for another owner, fails with STALE_ADMIN_DECISION before
     * any session check.
     */
    public Descriptor describe(UUID owner, UUID token) {
        return describeReference(tokens.require(token, owner));
    }

    /**
     * Throws GameRuleException with a code when the reference no longer holds; otherwise yields
     * its target spec, whether an answer is still missing, and an ability id.
     */
    private Descriptor describeReference(AdminDecisionRef reference) {
        if (!session.matchId().value().equals(reference.matchId())) throw new GameRuleException("STALE_MATCH");
        GamePlayer owner = session.requireParticipant(reference.owner());
        return switch (reference) {
            case AdminDecisionRef.Night night -> {
                // A night reference is tied to the round and selection window it was listed in: a
                // reference from round 2 fails once the session is in round 3, even during
                // NIGHT_SELECTION.
                if (session.phase() != MatchPhase.NIGHT_SELECTION || session.round() != night.round()
                        || !session.actions().selectionWindowId().equals(night.windowId()))
                    throw new GameRuleException("STALE_ACTION_WINDOW");
                // A change to the owner's role generation or life revision since listing makes the
                // reference stale.
                if (owner.roleGeneration() != night.roleGeneration() || owner.lifeRevision() != night.lifeRevision())
                    throw new GameRuleException("STALE_ADMIN_DECISION");
                if (session.actions().inputsFrozen() || session.actions().nightSelectionLocked(owner.id()))
                    throw new GameRuleException("NIGHT_CHOICES_LOCKED");
                // ABILITY references must still match one of the owner's current ability
                // instances; the target spec is computed for the current session.
                if (night.kind() == AdminDecisionRef.NightKind.ABILITY) {
                    AbilityInstance ability = owner.abilities().stream()
                            .filter(value -> value.instanceId().equals(night.instanceId()))
                            .findFirst()
                            .orElseThrow(() -> new GameRuleException("STALE_ADMIN_DECISION"));
                    yield new Descriptor(reference, ability.definition()
                            .effectiveTargetSpec(new TargetSpecContext(session,
                                    owner, ability)),
                            session.actions().peekNightDecisionState(owner, ability)
                                    == NightDecisionState.UNRESOLVED, ability.definition().id());
                }
                // COLLECTIVE references must still appear in the snapshot for this owner and use
                // the shared collective target spec instead of an ability's.
                if (session.collectiveNightActions().adminSnapshot().stream()
                        .noneMatch(value -> value.instanceId().equals(night.instanceId())
                                && value.participant().equals(owner.id())))
                    throw new GameRuleException("STALE_ADMIN_DECISION");
                if (session.collectiveNightActions().selectionLocked(owner.id()))
                    throw new GameRuleException("NIGHT_CHOICES_LOCKED");
                yield new Descriptor(reference, CollectiveNightActionService.HYDRA_TARGETS,
                        session.collectiveNightActions().peekDecisionState(owner.id(), night.instanceId())
                                == NightDecisionState.UNRESOLVED, "hydra_consensus");
            }
            case AdminDecisionRef.Prompt input -> {
                if (owner.roleGeneration() != input.acquiredRoleGeneration())
                    throw new GameRuleException("STALE_ADMIN_DECISION");
                var prompt = session.prompts().pending().stream()
                        .filter(value -> value.promptId().equals(input.promptId()))
                        .findFirst()
                        .orElse(null);
                // A prompt no longer pending is described with missing false, so apply returns
                // already_answered instead of throwing.
                if (prompt == null) yield new Descriptor(reference, null, false, "");
                // TRIGGER_NOW prompts stay answerable for a dead owner; any other route needs the
                // owner alive.
                if (!prompt.player().equals(owner.id()) || prompt.ownerRoleGeneration()
                        != input.acquiredRoleGeneration()
                        || prompt.route() != PromptRoute.TRIGGER_NOW && !owner.alive())
                    throw new GameRuleException("STALE_ADMIN_DECISION");
                session.findAbility(owner, prompt.abilityInstance());
                yield new Descriptor(reference, prompt.targetSpec(), !session.prompts().hasAnswer(prompt.promptId()),
                        session.findAbility(owner, prompt.abilityInstance()).definition().id());
            }
            case AdminDecisionRef.Deferred input -> {
                // Looked up in obligations, where the choice may be in a state other than OPEN;
                // then missing is false and apply reports already_answered.
                var choice = session.choices().obligations().stream()
                        .filter(value -> value.id().equals(input.choiceId()))
                        .findFirst()
                        .orElseThrow(() -> new GameRuleException("STALE_ADMIN_DECISION"));
                if (!choice.owner().equals(owner.id())
                        || choice.input().ownerRoleGeneration() != input.acquiredRoleGeneration())
                    throw new GameRuleException("STALE_ADMIN_DECISION");
                boolean missing = choice.state() == DeferredChoiceService.State.OPEN;
                if (missing && choice.rolePolicy() == DeferredChoiceService.RolePolicy.REQUIRE_ORIGINAL_ROLE
                        && owner.roleGeneration() != input.acquiredRoleGeneration())
                    throw new GameRuleException("STALE_ADMIN_DECISION");
                // An open choice cannot be answered once the choice boundary has closed.
                if (missing && session.choices().boundaryClosed())
                    throw new GameRuleException("NIGHT_CHOICES_LOCKED");
                yield new Descriptor(reference, choice.input().targetSpec(), missing,
                        choice.capability().definition().id());
            }
        };
    }

    /**
     * parser is called only after validation passes and must not return null.
     */
    public AdminResult choose(AdminActor actor, UUID owner, UUID token, Supplier<AbilityTarget> parser) {
        return apply(actor, owner, token, parser, false, false);
    }

    /**
     * Recovery passes no target; for collective night decisions plain recovery is rejected as not
     * configured, unlike emergencySkip.
     */
    public AdminResult recover(AdminActor actor, UUID owner, UUID token) {
        return apply(actor, owner, token, null, true, false);
    }

    public AdminResult emergencySkip(AdminActor actor, UUID owner, UUID token) {
        return apply(actor, owner, token, null, true, true);
    }

    /**
     * Validation and the resolution checks run before the parser is called and before anything is
     * mutated, so a rejected call changes nothing.
     */
    private AdminResult apply(AdminActor actor, UUID owner, UUID token, Supplier<AbilityTarget> parser,
                              boolean recover, boolean emergency) {
        Objects.requireNonNull(actor);
        Descriptor descriptor = describe(owner, token);
        if (!descriptor.missing()) return AdminResult.unchanged("already_answered");
        // A failed resolution blocks every kind; an unsettled resolution blocks only night
        // decisions.
        if (session.resolution().status() == ResolutionStatus.FAILED)
            return AdminResult.rejected(AdminResult.Code.FAILED, "resolution_failed");
        if (descriptor.reference() instanceof AdminDecisionRef.Night
                && !session.resolution().stable())
            return AdminResult.rejected(AdminResult.Code.LOCKED, "resolution_unsettled");

        AbilityTarget target = recover ? null : Objects.requireNonNull(parser.get());
        // One-element arrays let the lambda below write back; the not_applied default is returned
        // if the body does not assign.
        AdminResult[] result = new AdminResult[]{AdminResult.unchanged("not_applied")};
        boolean[] started = new boolean[]{false};
        // Passed to every subsystem call; once it has run, a thrown exception also fails the
        // resolution in the catch below, while an earlier exception is only rethrown.
        Runnable beforeCommit = () -> started[0] = true;
        session.views().mutate(() -> {
            try {
                result[0] = switch (descriptor.reference()) {
                    // Night ABILITY: recover passes the night with emergency forwarded, otherwise
                    // selects the target. COLLECTIVE: choose selects, emergencySkip forces a skip,
                    // plain recover is rejected.
                    case AdminDecisionRef.Night input -> input.kind() == AdminDecisionRef.NightKind.ABILITY
                            ? recover ? session.actions().passNightIfMissing(owner, input.instanceId(),
                            emergency, beforeCommit)
                            : session.actions().selectNightIfMissing(owner, input.instanceId(),
                            target, beforeCommit)
                            : !recover ? session.collectiveNightActions()
                            .selectIfMissing(owner, input.instanceId(), target, beforeCommit)
                            : emergency ? session.collectiveNightActions()
                            .forceSkipIfMissing(owner, input.instanceId(), beforeCommit)
                            : AdminResult.rejected(AdminResult.Code.UNAVAILABLE,
                            "recovery_not_configured");
                    case AdminDecisionRef.Prompt input -> recover ? session.prompts()
                            .recoverIfMissing(owner, input.promptId(), beforeCommit)
                            : session.prompts().answerIfMissing(owner, input.promptId(),
                            target, beforeCommit);
                    case AdminDecisionRef.Deferred input -> recover ? session.choices()
                            .recoverIfMissing(owner, input.choiceId(), beforeCommit)
                            : session.choices().confirmIfMissing(owner, input.choiceId(),
                            target, beforeCommit);
                };
                // Unchanged or rejected results stop here, with no provenance, audit or publish.
                if (!result[0].changed()) return;
                // Night answers are built locally, while prompt and deferred answers are read back
                // from their subsystem so provenance reflects what was stored.
                PromptAnswer answer = switch (descriptor.reference()) {
                    case AdminDecisionRef.Night ignored -> recover ? new PromptAnswer.Skipped()
                            : new PromptAnswer.Target(target);
                    case AdminDecisionRef.Prompt input -> session.prompts()
                            .answerForAdministration(input.promptId()).orElseThrow();
                    case AdminDecisionRef.Deferred input -> session.choices().obligations().stream()
                            .filter(value -> value.id().equals(input.choiceId())).findFirst().orElseThrow()
                            .answer();
                };
                // Only a Target answer supplies a target and only Skipped counts as passed; any
                // other answer kind is recorded as SELECTED with a null target.
                session.adminDecisionProvenance().accepted(actor, descriptor.reference(),
                        answer instanceof PromptAnswer.Target selected ? selected.value() : null,
                        answer instanceof PromptAnswer.Skipped);
                session.audit("admin_decision", actor + ":" + owner + ":" + token + ":" + result[0].detail());
                // Prompts settle accepted answers and deferred choices pump resolution; night
                // decisions do neither here.
                if (descriptor.reference() instanceof AdminDecisionRef.Prompt)
                    session.prompts().settleAcceptedAnswers();
                else if (descriptor.reference() instanceof AdminDecisionRef.Deferred)
                    session.resolution().pump();
                // If resolution failed while settling, the result still reports changed but with
                // code FAILED.
                if (session.resolution().status() == ResolutionStatus.FAILED)
                    result[0] = new AdminResult(AdminResult.Code.FAILED, true,
                            "decision_accepted_resolution_failed");
                // Night decisions republish only the owner's view; prompt and deferred decisions
                // republish all views.
                if (descriptor.reference() instanceof AdminDecisionRef.Night)
                    session.views().publish(owner);
                else session.views().publishAll();
            } catch (RuntimeException failure) {
                // A failure after beforeCommit ran is handed to the resolution before being
                // rethrown.
                if (started[0])
                    session.resolution().failAdministrativeMutation(failure);
                throw failure;
            }
        });
        return result[0];
    }
}
