/*
 * Holds pending ability prompts as one batch, collects each owner's target or skip, and resolves
 * the batch once every prompt has an answer. openBatch checks recovery rules and adds prompts.
 * answer, skip, tick and forceResolveAccordingToPolicy record answers and then call
 * completeIfReady, which hands the results of resolveCurrentBatch to the session's resolution
 * layer. Both maps are keyed by prompt id, and an answer stays stored until the whole batch
 * clears. abortPendingResolution fills every gap with a skip and resolves at once.
 */
package net.dornerex.veiled.game.prompt;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTargetValidator;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.resolution.ResolutionStatus;
import net.dornerex.veiled.server.GameRuleException;

public final class PromptService {
    private final GameSession session;
    /**
     * Insertion order sets the order in which timeouts are scanned and answered prompts execute.
     */
    private final Map<UUID, PendingAbilityPrompt> prompts = new LinkedHashMap<>();
    /**
     * Answers wait here until every pending prompt has one, and both maps are cleared together
     * when the batch resolves.
     */
    private final Map<UUID, PromptAnswer> answers = new HashMap<>();

    public PromptService(GameSession session) {
        this.session = session;
    }

    public boolean hasPending() {
        return !this.prompts.isEmpty();
    }

    public Collection<PendingAbilityPrompt> pending() {
        // Returns a copy, so callers don't see prompts added or cleared later.
        return List.copyOf(this.prompts.values());
    }

    public boolean hasAnswer(final UUID promptId) {
        return this.answers.containsKey(promptId);
    }

    /**
     * All prompts are checked before any is stored, so one failing prompt throws and leaves the
     * pending set unchanged. New prompts join any already pending, and a reused id replaces the
     * earlier prompt.
     */
    public void openBatch(Collection<PendingAbilityPrompt> batch) {
        for (PendingAbilityPrompt prompt : batch) {
            this.validatePromptRecovery(prompt);
        }
        for (PendingAbilityPrompt prompt : batch) {
            this.prompts.put(prompt.promptId(), prompt);
        }
    }

    /**
     * Only REQUIRED abilities are checked, since their owner can't skip them. Their policy must
     * promise disconnected recovery and also support the prompt's target kind. Policies not built
     * through disconnectedSafe, such as WAIT, fail the first check because the interface defaults
     * return false.
     */
    private void validatePromptRecovery(final PendingAbilityPrompt prompt) {
        final GamePlayer actor = this.session.player(prompt.player());
        final AbilityInstance ability = this.session.findAbility(actor, prompt.abilityInstance());
        if (ability.definition().choiceRequirement() != ChoiceRequirement.REQUIRED) {
            return;
        }
        final PromptTimeoutPolicy policy = ability.definition().promptTimeoutPolicy();
        if (!policy.guaranteesDisconnectedRecovery()) {
            throw new IllegalStateException("Required prompt " + ability.definition().id()
                + " has no disconnect recovery");
        }
        if (!policy.supportsDisconnectedRecovery(prompt.targetSpec().kind())) {
            throw new IllegalStateException("Prompt recovery for " + ability.definition().id()
                + " does not support " + prompt.targetSpec().kind());
        }
    }

    /**
     * Checks run in order: failed resolution, unknown prompt, wrong owner, repeat answer, then
     * target validity against the prompt's spec. Any failure throws before the answer is stored,
     * and the last answer of a batch resolves it within this call.
     */
    public void answer(UUID player, UUID promptId, AbilityTarget target) {
        this.requireHealthyResolution();
        PendingAbilityPrompt prompt = this.prompts.get(promptId);
        if (prompt == null) {
            throw new GameRuleException("UNKNOWN_PROMPT");
        }
        if (!prompt.player().equals(player)) {
            throw new GameRuleException("PROMPT_NOT_OWNED");
        }
        if (this.answers.containsKey(promptId)) {
            throw new GameRuleException("PROMPT_ALREADY_ANSWERED");
        }
        GamePlayer actor = this.session.player(player);
        var ability = this.session.findAbility(actor, prompt.abilityInstance());
        if (!AbilityTargetValidator.valid(this.session, actor, ability, prompt.targetSpec(), target)) {
            throw new GameRuleException("INVALID_TARGET");
        }
        this.answers.put(promptId, new PromptAnswer.Target(target));
        this.completeIfReady();
    }

    /**
     * Applies the same ownership and repeat checks as answer. The REQUIRED check exists only here,
     * because tick and the recovery methods store answers directly.
     */
    public void skip(UUID player, UUID promptId) {
        this.requireHealthyResolution();
        PendingAbilityPrompt prompt = this.requireOwnedPrompt(player, promptId);
        if (this.answers.containsKey(promptId)) {
            throw new GameRuleException("PROMPT_ALREADY_ANSWERED");
        }
        GamePlayer actor = this.session.player(player);
        var ability = this.session.findAbility(actor, prompt.abilityInstance());
        if (ability.definition().choiceRequirement() == net.dornerex.veiled.game.ability.ChoiceRequirement.REQUIRED) {
            throw new GameRuleException("PROMPT_REQUIRES_CHOICE");
        }
        this.answers.put(prompt.promptId(), new PromptAnswer.Skipped());
        this.completeIfReady();
    }

    /**
     * Returns true if at least one due prompt got an answer. A prompt is due once tick reaches its
     * timeoutTick: with timeoutTick 100, tick 99 passes it over and tick 100 asks its policy. An
     * empty Optional leaves the prompt open, so the policy is asked again on each later tick.
     */
    public boolean tick(long tick) {
        if (this.session.resolution().status() == ResolutionStatus.FAILED) {
            return false;
        }
        if (this.prompts.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (PendingAbilityPrompt prompt : this.prompts.values()) {
            if (prompt.timeoutTick() > tick) {
                continue;
            }
            if (this.answers.containsKey(prompt.promptId())) {
                continue;
            }
            var actor = this.session.player(prompt.player());
            var ability = this.session.findAbility(actor, prompt.abilityInstance());
            PromptTimeoutPolicy policy = ability.definition().promptTimeoutPolicy();
            Optional<PromptAnswer> timeoutAnswer = policy.resolve(new PromptTimeoutContext(
                this.session,
                prompt,
                actor,
                ability
            ));
            if (timeoutAnswer.isEmpty()) {
                continue;
            }
            this.answers.put(prompt.promptId(), timeoutAnswer.get());
            this.session.audit("prompt_timeout", prompt.player() + ":" + ability.definition().id() + ":"
                + prompt.promptId());
            changed = true;
        }

        // Completion runs after the loop because resolving clears the prompts map, which would
        // break the iteration over its values.
        if (changed) {
            this.completeIfReady();
        }
        return changed;
    }

    /**
     * Turns a fully answered batch into results in prompt order. A Target answer runs the
     * triggered ability with the prompt's trigger, first writing a public action record when the
     * ability's visibility is PUBLIC. Skipped answers add nothing. An empty batch gives an empty
     * list, and an incomplete batch throws.
     */
    private java.util.List<net.dornerex.veiled.game.action.AbilityResolution> resolveCurrentBatch() {
        if (this.prompts.isEmpty()) {
            return java.util.List.of();
        }
        if (!this.answers.keySet().containsAll(this.prompts.keySet())) {
            throw new IllegalStateException("Cannot resolve incomplete prompt batch");
        }

        java.util.List<net.dornerex.veiled.game.action.AbilityResolution> results = new java.util.ArrayList<>();
        for (PendingAbilityPrompt prompt : this.prompts.values()) {
            PromptAnswer answer = this.answers.get(prompt.promptId());
            if (answer instanceof PromptAnswer.Target target) {
                var instance = this.session.findAbility(this.session.player(prompt.player()), prompt.abilityInstance());
                if (instance.definition().actionVisibility() == net.dornerex.veiled.game.ability.ActionVisibility.PUBLIC) {
                    this.session.ledger().publicAction(
                            this.session.factContext(),
                            new net.dornerex.veiled.game.history.PublicActionRecord(
                                    this.session.round(),
                                    this.session.currentTick(),
                                    prompt.player(),
                                    instance.definition().id(),
                                    target.value()
                            )
                    );
                }
                results.add(this.session.executeTriggered(
                    new net.dornerex.veiled.game.ability.AbilityIntent(
                        prompt.player(),
                        prompt.abilityInstance(),
                        target.value()
                    ),
                    prompt.trigger()
                ));
            }
        }

        // Clearing comes only after every result is built, so an exception above leaves prompts
        // and answers in place.
        this.prompts.clear();
        this.answers.clear();
        return java.util.List.copyOf(results);
    }

    /**
     * Works like tick but ignores timeoutTick and passes administrativeRecovery true, so policies
     * may answer even for connected actors. Returns the number of newly answered prompts. For
     * example, with three open prompts where one policy returns empty, it returns 2 and the batch
     * stays pending.
     */
    public int forceResolveAccordingToPolicy() {
        requireHealthyResolution();
        var resolved = 0;
        for (PendingAbilityPrompt prompt : this.prompts.values()) {
            if (this.answers.containsKey(prompt.promptId())) {
                continue;
            }
            var actor = this.session.player(prompt.player());
            var ability = this.session.findAbility(actor, prompt.abilityInstance());
            var timeoutPolicy = ability.definition().promptTimeoutPolicy();
            var answer = timeoutPolicy.resolve(new PromptTimeoutContext(this.session, prompt, actor, ability, true));
            if (answer.isEmpty()) {
                continue;
            }
            this.answers.put(prompt.promptId(), answer.get());
            this.session.audit("prompt_force_recovery", prompt.player() + ":" + ability.definition().id() + ":"
                + prompt.promptId());
            resolved++;
        }
        if (resolved > 0) {
            completeIfReady();
        }
        return resolved;
    }

    /**
     * Skips every unanswered prompt without asking any policy and without the REQUIRED rule or the
     * failed-status check. Answers already given still execute, since the now-complete batch is
     * resolved. Returns the number of forced skips; an empty batch returns 0 and resolves nothing.
     */
    public int abortPendingResolution() {
        if (this.prompts.isEmpty()) {
            return 0;
        }
        var forced = 0;
        for (var prompt : this.prompts.values()) {
            if (this.answers.containsKey(prompt.promptId())) {
                continue;
            }
            this.answers.put(prompt.promptId(), new PromptAnswer.Skipped());
            // The audit names the ability instance id, because this path does no ability lookup.
            this.session.audit("prompt_admin_abort", prompt.player() + ":" + prompt.abilityInstance() + ":" + prompt.promptId());
            forced++;
        }
        this.session.resolution().completePromptLayer(resolveCurrentBatch());
        return forced;
    }

    private PendingAbilityPrompt requireOwnedPrompt(UUID player, UUID promptId) {
        PendingAbilityPrompt prompt = this.prompts.get(promptId);
        if (prompt == null) {
            throw new GameRuleException("UNKNOWN_PROMPT");
        }
        if (!prompt.player().equals(player)) {
            throw new GameRuleException("PROMPT_NOT_OWNED");
        }
        return prompt;
    }

    /**
     * Does nothing while any prompt lacks an answer.
     */
    private void completeIfReady() {
        if (this.answers.keySet().containsAll(this.prompts.keySet())) {
            this.session.resolution().completePromptLayer(this.resolveCurrentBatch());
        }
    }

    /**
     * Guards player and forced actions. In the same state tick returns false instead of throwing.
     */
    private void requireHealthyResolution() {
        if (this.session.resolution().status() == ResolutionStatus.FAILED) {
            throw new GameRuleException("RESOLUTION_FAILED");
        }
    }
}
