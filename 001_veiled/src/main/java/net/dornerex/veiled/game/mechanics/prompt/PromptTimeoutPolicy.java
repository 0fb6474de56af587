package net.dornerex.veiled.game.mechanics.prompt;

import java.util.Optional;

import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;

/**
 * Resolves an unanswered prompt. Returning empty leaves the prompt waiting; returning a skipped or
 * targeted answer completes it.
 */
@FunctionalInterface
public interface PromptTimeoutPolicy {
    /**
     * Called again on every tick past the timeout and on forced or administrative recovery, so an
     * empty result may be retried.
     */
    Optional<PromptAnswer> resolve(PromptTimeoutContext context);

    /** Only policies with disconnect-safe recovery may protect abilities requiring a choice. */
    default boolean guaranteesDisconnectedRecovery() { return false; }

    /** Declares the target input kinds this policy recovers without input from the actor. */
    default boolean supportsDisconnectedRecovery(TargetInputKind kind) { return false; }
}
