/*
 * Ready-made timeout policies that answer a prompt with a skip or a random valid player, or return
 * empty to keep waiting. Only the ones built through disconnectedSafe report guaranteed
 * disconnected recovery and list the target kinds they handle, which PromptService demands of
 * REQUIRED abilities. Random picks use the session's random source over the seat-ordered list of
 * valid players.
 */
package net.dornerex.veiled.game.prompt;

import net.dornerex.veiled.game.ability.AbilityTargetValidator;

public final class PromptTimeoutPolicies {
    private PromptTimeoutPolicies() {
    }

    /**
     * Never answers, so the prompt stays open until its owner acts or the batch is aborted.
     */
    public static final PromptTimeoutPolicy WAIT = context -> java.util.Optional.empty();

    /**
     * Accepts every target input kind and always skips.
     */
    public static final PromptTimeoutPolicy SKIP = disconnectedSafe(
        java.util.EnumSet.allOf(net.dornerex.veiled.game.ability.TargetInputKind.class),
        context -> java.util.Optional.of(new PromptAnswer.Skipped())
    );

    /**
     * Handles only PLAYER targets: picks a random valid player, or skips when none is valid.
     */
    public static final PromptTimeoutPolicy RANDOM_VALID_PLAYER_OR_SKIP = disconnectedSafe(
        java.util.Set.of(net.dornerex.veiled.game.ability.TargetInputKind.PLAYER),
        context -> {
            var candidates = validPlayerCandidates(context);
            if (candidates.isEmpty()) {
                return java.util.Optional.of(new PromptAnswer.Skipped());
            }
            return java.util.Optional.of(new PromptAnswer.Target(context.session().random().choose(candidates)));
        }
    );

    /**
     * Not built through disconnectedSafe, so it can't back a REQUIRED ability. With no valid
     * player it waits and is retried on later ticks.
     */
    public static final PromptTimeoutPolicy RANDOM_VALID_PLAYER_OR_WAIT = context -> {
        var candidates = validPlayerCandidates(context);
        if (candidates.isEmpty()) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(new PromptAnswer.Target(context.session().random().choose(candidates)));
    };

    /**
     * Never picks a target. It closes the prompt with a skip once no player is valid, and
     * otherwise waits.
     */
    public static final PromptTimeoutPolicy WAIT_FOR_VALID_PLAYER_OR_SKIP_IF_NONE = context -> {
        if (validPlayerCandidates(context).isEmpty()) {
            return java.util.Optional.of(new PromptAnswer.Skipped());
        }
        return java.util.Optional.empty();
    };

    /// Skips when no valid player exists; otherwise connected actors keep waiting unless the recovery is
    /// administrative, and everyone else receives a validated random player target.
    public static final PromptTimeoutPolicy WAIT_CONNECTED_RANDOM_DISCONNECTED_OR_SKIP_IF_NONE = disconnectedSafe(
        java.util.Set.of(net.dornerex.veiled.game.ability.TargetInputKind.PLAYER),
        context -> {
            var candidates = validPlayerCandidates(context);
            if (candidates.isEmpty()) {
                return java.util.Optional.of(new PromptAnswer.Skipped());
            }
            if (context.actor().connected() && !context.administrativeRecovery()) {
                return java.util.Optional.empty();
            }
            return java.util.Optional.of(new PromptAnswer.Target(context.session().random().choose(candidates)));
        }
    );

    /**
     * Wraps a resolver so the policy reports guaranteed disconnected recovery and accepts only the
     * given kinds, while resolving is passed through unchanged.
     */
    private static PromptTimeoutPolicy disconnectedSafe(
        java.util.Set<net.dornerex.veiled.game.ability.TargetInputKind> supportedKinds,
        java.util.function.Function<PromptTimeoutContext, java.util.Optional<PromptAnswer>> resolver
    ) {
        return new PromptTimeoutPolicy() {
            @Override
            public java.util.Optional<PromptAnswer> resolve(PromptTimeoutContext context) {
                return resolver.apply(context);
            }

            @Override
            public boolean guaranteesDisconnectedRecovery() {
                return true;
            }

            @Override
            public boolean supportsDisconnectedRecovery(net.dornerex.veiled.game.ability.TargetInputKind kind) {
                return supportedKinds.contains(kind);
            }
        };
    }

    /**
     * Builds a player target for each seated player in seat order and keeps those the validator
     * accepts for this prompt's spec. For example, five seats with two valid players give a
     * two-element list.
     */
    private static java.util.List<net.dornerex.veiled.game.ability.AbilityTarget.PlayerTarget> validPlayerCandidates(PromptTimeoutContext context) {
        return context.session().playersBySeat().stream()
            .map(player -> new net.dornerex.veiled.game.ability.AbilityTarget.PlayerTarget(player.id()))
            .filter(target -> AbilityTargetValidator.valid(context.session(), context.actor(), context.ability(), context.prompt().targetSpec(), target))
            .toList();
    }
}
