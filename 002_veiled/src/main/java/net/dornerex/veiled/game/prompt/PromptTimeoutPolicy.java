package net.dornerex.veiled.game.prompt;

import java.util.Optional;

import net.dornerex.veiled.game.ability.TargetInputKind;

/// Decides how a pending prompt is answered once it reaches its timeout tick.
@FunctionalInterface
public interface PromptTimeoutPolicy {

    Optional<PromptAnswer> resolve(PromptTimeoutContext context);

    default boolean guaranteesDisconnectedRecovery() {
        return false;
    }

    default boolean supportsDisconnectedRecovery(TargetInputKind kind) {
        return false;
    }
}
