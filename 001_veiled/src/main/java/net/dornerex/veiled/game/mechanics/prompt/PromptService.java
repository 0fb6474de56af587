/*
 * Holds the open batch of ability prompts and their answers, and hands the batch to the session's
 * resolution once every prompt in it has an answer. Answers come from players (answer, skip), from
 * timeout recovery in tick, and from administrative or forced recovery. Player calls and the
 * single-prompt administrative calls check that the caller owns the prompt, that it is unanswered
 * and still current, and that resolution has not failed. Prompts and answers share the promptId
 * key, and completeIfReady compares the two key sets to decide when resolveCurrentBatch runs; that
 * method empties both maps, so the next batch starts from nothing. After discardForGameEnd,
 * openBatch does nothing for the rest of this service's life.
 */
package net.dornerex.veiled.game.mechanics.prompt;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecValidator;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;

public final class PromptService {
    private final GameSession session;
    private final AbilityExecutor executor;
    /**
     * Insertion-ordered, so a batch resolves in the order its prompts were opened.
     */
    private final Map<UUID, PendingAbilityPrompt> prompts = new LinkedHashMap<>();
    /**
     * Holds answers only for prompts of the open batch; it is cleared together with prompts
     * whenever the batch resolves.
     */
    private final Map<UUID, PromptAnswer> answers = new HashMap<>();
    /**
     * Set by discardForGameEnd and never cleared here, so every later openBatch call is ignored.
     */
    private boolean discarded;

    public PromptService(GameSession session, AbilityExecutor executor) {
        this.session = session;
        this.executor = executor;
    }

    public boolean hasPending() {
        return !prompts.isEmpty();
    }

    /**
     * Drops all prompts and answers at game end; later batches are ignored.
     */
    public void discardForGameEnd() {
        discarded = true;
        prompts.clear();
        answers.clear();
    }

    public Collection<PendingAbilityPrompt> pending() {
        // Returns an unmodifiable snapshot, so callers cannot change the open batch through it and
        // it does not follow later changes.
        return List.copyOf(prompts.values());
    }

    public boolean hasAnswer(UUID promptId) {
        return answers.containsKey(promptId);
    }

    /**
     * Lets administration inspect one prompt answer.
     */
    public Optional<PromptAnswer> answerForAdministration(UUID id) {
        return Optional.ofNullable(answers.get(id));
    }

    /**
     * Validates and records one administrative answer unless the prompt is already answered or gone.
     */
    public AdminResult answerIfMissing(UUID owner, UUID id, AbilityTarget target, Runnable beforeCommit) {
        AdministrativePrompt pending = administrativePrompt(owner, id);
        // A gone or already answered prompt is reported unchanged: already_answered while it is
        // still in the open batch, prompt_completed once it has left it.
        if (pending == null) return completedAdministrativePrompt(id);
        // HYDRA_HOLDER_HANDOFF prompts are checked against the target spec alone; other routes
        // also validate against the ability instance.
        boolean valid = pending.prompt().route() == PromptRoute.HYDRA_HOLDER_HANDOFF
                ? TargetSpecValidator.valid(session, pending.actor(), pending.prompt().targetSpec(), target)
                : AbilityTargetValidator.valid(session, pending.actor(), pending.ability(), pending.prompt().targetSpec(), target);
        if (!valid) throw new GameRuleException("INVALID_TARGET");
        // Runs after validation and before the answer is stored, so if it throws nothing is
        // recorded.
        beforeCommit.run();
        // Only records the answer; the batch completes later, when settleAcceptedAnswers or
        // another answering path finds every prompt answered.
        answers.put(id, new PromptAnswer.Target(target));
        return AdminResult.applied("prompt_answered");
    }

    /**
     * Runs one prompt's timeout recovery policy as an administrative recovery, so the actor's
     * connection state does not hold it back.
     */
    public AdminResult recoverIfMissing(UUID owner, UUID id, Runnable beforeCommit) {
        AdministrativePrompt pending = administrativePrompt(owner, id);
        if (pending == null) return completedAdministrativePrompt(id);
        // Runs before the policy is consulted, so it also runs when the result turns out to be
        // recovery_not_configured.
        beforeCommit.run();
        // Passes administrativeRecovery as true, so a policy that would wait for a connected actor
        // picks a target anyway.
        Optional<PromptAnswer> answer = timeoutPolicy(pending.prompt(), pending.ability()).resolve(new PromptTimeoutContext(
                session,
                pending.prompt(),
                pending.actor(),
                pending.ability(),
                true
        ));
        // A policy that returns empty, such as WAIT, leaves the prompt unanswered and the call
        // rejected.
        if (answer.isEmpty()) return AdminResult.rejected(AdminResult.Code.UNAVAILABLE, "recovery_not_configured");
        // As in answerIfMissing, the batch is not completed here.
        answers.put(id, answer.get());
        return AdminResult.applied("prompt_recovered");
    }

    /**
     * Bundles the prompt with its owner and ability instance, looked up once for the
     * administrative calls.
     */
    private record AdministrativePrompt(PendingAbilityPrompt prompt, GamePlayer actor, AbilityInstance ability) {}

    /**
     * Returns an unanswered owned prompt that is still current, or null when the prompt is gone or
     * already answered, so administrative mutations never answer it again.
     */
    private AdministrativePrompt administrativePrompt(UUID owner, UUID id) {
        PendingAbilityPrompt prompt = prompts.get(id);
        if (prompt == null) return null;
        // Ownership is checked before the answered test, so a non-owner is refused even for an
        // answered prompt.
        if (!prompt.player().equals(owner)) throw new GameRuleException("PROMPT_NOT_OWNED");
        if (answers.containsKey(id)) return null;
        // Failed resolution and staleness are checked only for unanswered prompts, and both throw
        // rather than return null.
        requireHealthyResolution();
        if (!current(prompt)) throw new GameRuleException("STALE_ADMIN_DECISION");
        GamePlayer actor = session.player(owner);
        return new AdministrativePrompt(prompt, actor, session.findAbility(actor, prompt.abilityInstance()));
    }

    private AdminResult completedAdministrativePrompt(UUID id) {
        return AdminResult.unchanged(prompts.containsKey(id) ? "already_answered" : "prompt_completed");
    }

    /**
     * Completes the current batch if every pending prompt already has an answer.
     */
    public void settleAcceptedAnswers() {
        requireHealthyResolution();
        // The empty check matters because containsAll on an empty key set is true; without it an
        // empty batch would be resolved.
        if (!prompts.isEmpty()) completeIfReady();
    }

    public void openBatch(Collection<PendingAbilityPrompt> batch) {
        if (discarded) return;
        // Every prompt is validated before any is stored, so one failing prompt leaves the whole
        // batch unopened.
        for (PendingAbilityPrompt prompt : batch) validatePromptRecovery(prompt);
        // New prompts join any already open, and a repeated promptId replaces the earlier prompt.
        for (PendingAbilityPrompt prompt : batch) prompts.put(prompt.promptId(), prompt);
    }

    private void validatePromptRecovery(PendingAbilityPrompt prompt) {
        GamePlayer actor = session.player(prompt.player());
        AbilityInstance ability = session.findAbility(actor, prompt.abilityInstance());
        // Only required choices need guaranteed recovery; optional prompts may use any policy,
        // including WAIT.
        if (choiceRequirement(prompt, ability) != ChoiceRequirement.REQUIRED) return;
        // Example: a HYDRA_HOLDER_HANDOFF prompt is always REQUIRED but gets SKIP, which passes
        // both checks; a required TRIGGER_NOW ability with WAIT fails the first check.
        PromptTimeoutPolicy policy = timeoutPolicy(prompt, ability);
        if (!policy.guaranteesDisconnectedRecovery()) {
            throw new IllegalStateException("Required prompt " + ability.definition().id()
                    + " has no disconnect recovery");
        }
        // For instance, RANDOM_VALID_PLAYER_OR_SKIP supports only PLAYER, so a required prompt
        // with another target kind is refused.
        if (!policy.supportsDisconnectedRecovery(prompt.targetSpec().kind())) {
            throw new IllegalStateException("Prompt recovery for " + ability.definition().id()
                    + " does not support " + prompt.targetSpec().kind());
        }
    }

    public void answer(UUID player, UUID promptId, AbilityTarget target) {
        PendingAbilityPrompt prompt = requireOpenPrompt(player, promptId);
        GamePlayer actor = session.player(player);
        // A stale prompt is reported to the player as unknown, not as stale.
        if (!current(prompt)) throw new GameRuleException("UNKNOWN_PROMPT");
        AbilityInstance ability = session.findAbility(actor, prompt.abilityInstance());
        boolean valid = prompt.route() == PromptRoute.HYDRA_HOLDER_HANDOFF
                ? TargetSpecValidator.valid(session, actor, prompt.targetSpec(), target)
                : AbilityTargetValidator.valid(session, actor, ability, prompt.targetSpec(), target);
        if (!valid) throw new GameRuleException("INVALID_TARGET");
        // Records the player as editor of this decision before the answer is stored.
        session.adminDecisionProvenance().playerEdited(player, promptId);
        answers.put(promptId, new PromptAnswer.Target(target));
        // Resolves the batch at once if this was its last unanswered prompt.
        completeIfReady();
    }

    public void skip(UUID player, UUID promptId) {
        PendingAbilityPrompt prompt = requireOpenPrompt(player, promptId);
        if (!current(prompt)) throw new GameRuleException("UNKNOWN_PROMPT");
        GamePlayer actor = session.player(player);
        AbilityInstance ability = session.findAbility(actor, prompt.abilityInstance());
        // Required choices, including every HYDRA_HOLDER_HANDOFF prompt, cannot be skipped by the
        // player; only recovery, staleness or abortPendingResolution can skip them.
        if (choiceRequirement(prompt, ability) == ChoiceRequirement.REQUIRED)
            throw new GameRuleException("PROMPT_REQUIRES_CHOICE");
        session.adminDecisionProvenance().playerEdited(player, promptId);
        answers.put(prompt.promptId(), new PromptAnswer.Skipped());
        completeIfReady();
    }

    private PendingAbilityPrompt requireOpenPrompt(UUID player, UUID promptId) {
        requireHealthyResolution();
        PendingAbilityPrompt prompt = requireOwnedPrompt(player, promptId);
        // Checks run in order: failed resolution, unknown prompt, wrong owner, then already
        // answered.
        if (answers.containsKey(promptId)) throw new GameRuleException("PROMPT_ALREADY_ANSWERED");
        return prompt;
    }

    public boolean tick(long tick) {
        // Returns false without changes when resolution has failed or no batch is open.
        if (session.resolution().status() == ResolutionStatus.FAILED) return false;
        if (prompts.isEmpty()) return false;
        boolean changed = false;
        for (PendingAbilityPrompt prompt : prompts.values()) {
            // Staleness is tested before the answered test, so an answered prompt that has gone
            // stale is overwritten with Skipped.
            if (!current(prompt)) {
                // A stale prompt is skipped regardless of its choice requirement.
                answers.put(prompt.promptId(), new PromptAnswer.Skipped());
                changed = true;
                continue;
            }
            // An unanswered prompt waits until its timeout tick unless the choice boundary has
            // closed, which recovers all at once; e.g. timeoutTick 100 waits at tick 99 and is
            // recovered at tick 100.
            if (answers.containsKey(prompt.promptId())
                    || (prompt.timeoutTick() > tick && !session.choices().boundaryClosed())) continue;
            GamePlayer actor = session.player(prompt.player());
            AbilityInstance ability = session.findAbility(actor, prompt.abilityInstance());
            // A closed boundary is passed as administrativeRecovery, so a connected actor no
            // longer holds recovery back.
            Optional<PromptAnswer> timeoutAnswer = timeoutPolicy(prompt, ability).resolve(new PromptTimeoutContext(
                    session,
                    prompt,
                    actor,
                    ability,
                    session.choices().boundaryClosed()
            ));
            // An empty result keeps the prompt waiting for a later tick.
            if (timeoutAnswer.isEmpty()) continue;
            answers.put(prompt.promptId(), timeoutAnswer.get());
            session.audit("prompt_timeout",
                    prompt.player() + ":" + ability.definition().id() + ":" + prompt.promptId());
            changed = true;
        }
        // Runs only after the loop, since completeIfReady clears the maps the loop reads.
        if (changed) completeIfReady();
        return changed;
    }

    private record AnsweredPrompt(PendingAbilityPrompt prompt, PromptAnswer answer) {}

    /**
     * Resolves a fully answered batch in order: stale prompts are dropped, routed prompts go to the
     * night continuations, and targeted immediate prompts are executed.
     */
    private ExactWork<List<AbilityResolution>> resolveCurrentBatch() {
        if (!answers.keySet().containsAll(prompts.keySet()))
            throw new IllegalStateException("Cannot resolve incomplete prompt batch");
        // The batch is copied in opening order before both maps are cleared, so the state is
        // already empty before any step of the sequence runs.
        List<AnsweredPrompt> batch = prompts.values().stream()
                .map(prompt -> new AnsweredPrompt(prompt, answers.get(prompt.promptId()))).toList();
        prompts.clear();
        answers.clear();
        return ExactWork.sequence(batch, accepted -> {
            PendingAbilityPrompt prompt = accepted.prompt();
            PromptAnswer answer = accepted.answer();
            // Currentness is tested inside each step, so a prompt whose owner changed role
            // generation or lost the ability instance since answering is dropped.
            if (!current(prompt)) return ExactWork.completed(null);
            // Routed prompts hand both targeted and skipped answers to the night continuations
            // instead of executing.
            if (prompt.route() != PromptRoute.TRIGGER_NOW) {
                session.nightContinuations().accept(prompt, answer);
                return ExactWork.completed(null);
            }
            if (answer instanceof PromptAnswer.Target target) {
                AbilityInstance ability = session.findAbility(session.player(prompt.player()),
                        prompt.abilityInstance());
                // Only publicly visible abilities write a public action record, and it is written
                // before execution begins.
                if (ability.definition().actionVisibility() == ActionVisibility.PUBLIC) {
                    session.ledger().publicAction(session.factContext(), new PublicActionRecord(
                            session.round(), session.currentTick(), prompt.player(),
                            ability.definition().id(), target.value()));
                }
                // A fresh execution id links this prompt's decision provenance to the execution it
                // starts.
                ActionExecutionId execution = ActionExecutionId.create();
                session.adminDecisionProvenance().execution(prompt.player(), prompt.promptId(), execution);
                return executor.begin(
                        new AbilityIntent(prompt.player(), prompt.abilityInstance(), target.value()),
                        prompt.trigger(), execution);
            }
            // A skipped TRIGGER_NOW prompt contributes no work.
            return ExactWork.completed(null);
        });
    }

    /**
     * Completes every current prompt through the same recovery policy as a timeout.
     */
    public int forceResolveAccordingToPolicy() {
        requireHealthyResolution();
        int resolved = 0;
        for (PendingAbilityPrompt prompt : prompts.values()) {
            // Already answered prompts keep their answer and are not counted.
            if (answers.containsKey(prompt.promptId())) continue;
            // Unlike tick, staleness is tested after the answered test here, so an answered stale
            // prompt keeps its answer.
            if (!current(prompt)) {
                answers.put(prompt.promptId(), new PromptAnswer.Skipped());
                ++resolved;
                continue;
            }
            GamePlayer actor = session.player(prompt.player());
            AbilityInstance ability = session.findAbility(actor, prompt.abilityInstance());
            Optional<PromptAnswer> answer = timeoutPolicy(prompt, ability).resolve(
                    new PromptTimeoutContext(session, prompt, actor, ability, true));
            if (answer.isEmpty()) continue;
            answers.put(prompt.promptId(), answer.get());
            session.audit("prompt_force_recovery",
                    prompt.player() + ":" + ability.definition().id() + ":" + prompt.promptId());
            ++resolved;
        }
        // Nothing is resolved when no answer was added.
        if (resolved > 0) completeIfReady();
        return resolved;
    }

    /**
     * Skips every unanswered prompt and hands the resulting batch to resolution.
     */
    public int abortPendingResolution() {
        // Returns 0 without resolving when no batch is open; this method does not call
        // requireHealthyResolution.
        if (prompts.isEmpty()) return 0;
        int forced = 0;
        for (PendingAbilityPrompt prompt : prompts.values()) {
            if (answers.containsKey(prompt.promptId())) continue;
            // Every unanswered prompt is skipped, required or not.
            answers.put(prompt.promptId(), new PromptAnswer.Skipped());
            // The audit names the ability instance id, since no ability lookup is done here.
            session.audit("prompt_admin_abort",
                    prompt.player() + ":" + prompt.abilityInstance() + ":" + prompt.promptId());
            ++forced;
        }
        // Resolves directly rather than through completeIfReady, so a batch that was already fully
        // answered is resolved too while 0 is returned.
        session.resolution().completePromptEvaluation(resolveCurrentBatch());
        return forced;
    }

    private PendingAbilityPrompt requireOwnedPrompt(UUID player, UUID promptId) {
        PendingAbilityPrompt prompt = prompts.get(promptId);
        if (prompt == null) throw new GameRuleException("UNKNOWN_PROMPT");
        if (!prompt.player().equals(player)) throw new GameRuleException("PROMPT_NOT_OWNED");
        return prompt;
    }

    private void completeIfReady() {
        // Ready only when every open prompt id also has an answer.
        if (answers.keySet().containsAll(prompts.keySet()))
            session.resolution().completePromptEvaluation(resolveCurrentBatch());
    }

    private void requireHealthyResolution() {
        if (session.resolution().status() == ResolutionStatus.FAILED)
            throw new GameRuleException("RESOLUTION_FAILED");
    }

    private boolean current(PendingAbilityPrompt prompt) {
        GamePlayer player = session.player(prompt.player());
        // A prompt is current while its owner keeps the role generation it was opened with and
        // still holds the ability instance; routed prompts also need the owner alive, while
        // TRIGGER_NOW prompts survive the owner's death.
        return player.roleGeneration() == prompt.ownerRoleGeneration()
                && (prompt.route() == PromptRoute.TRIGGER_NOW || player.alive())
                && player.abilities().stream().anyMatch(value -> value.instanceId().equals(prompt.abilityInstance()));
    }

    private PromptTimeoutPolicy timeoutPolicy(PendingAbilityPrompt prompt, AbilityInstance ability) {
        // Only TRIGGER_NOW prompts use the ability's own policy; every routed prompt falls back to
        // SKIP.
        return prompt.route() == PromptRoute.TRIGGER_NOW
                ? ability.definition().promptTimeoutPolicy()
                : PromptTimeoutPolicies.SKIP;
    }

    private ChoiceRequirement choiceRequirement(PendingAbilityPrompt prompt, AbilityInstance ability) {
        // HYDRA_HOLDER_HANDOFF prompts are required whatever the ability definition says.
        return prompt.route() == PromptRoute.HYDRA_HOLDER_HANDOFF
                ? ChoiceRequirement.REQUIRED
                : ability.definition().choiceRequirement();
    }
}
