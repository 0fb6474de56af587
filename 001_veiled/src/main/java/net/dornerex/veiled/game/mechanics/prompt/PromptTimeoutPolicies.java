/*
 * Supplies the timeout policies PromptService consults when a prompt times out or is recovered.
 * Policies built through disconnectedSafe report a recovery guarantee and list the target input
 * kinds they handle, which openBatch requires for prompts whose choice is required; the plain
 * lambdas keep the interface defaults and report neither. Player-picking policies draw at random
 * from validPlayerCandidates.
 */
package net.dornerex.veiled.game.mechanics.prompt;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;

/**
 * Reusable timeout recovery policies for prompts.
 */
public final class PromptTimeoutPolicies {
    private PromptTimeoutPolicies() {}

    /**
     * Never answers, so the prompt waits for the player; it cannot back a required choice because
     * it reports no recovery guarantee.
     */
    public static final PromptTimeoutPolicy WAIT = context -> Optional.empty();

    /**
     * Accepts every target input kind, so routed prompts, which PromptService always gives this
     * policy, pass openBatch's recovery check.
     */
    public static final PromptTimeoutPolicy SKIP = disconnectedSafe(
            EnumSet.allOf(TargetInputKind.class),
            context -> Optional.of(new PromptAnswer.Skipped()));

    /**
     * Supports only PLAYER input, so a required prompt whose target spec has another kind is
     * refused by openBatch.
     */
    public static final PromptTimeoutPolicy RANDOM_VALID_PLAYER_OR_SKIP = disconnectedSafe(
            Set.of(TargetInputKind.PLAYER), context -> {
                List<AbilityTarget.PlayerTarget> candidates = validPlayerCandidates(context);
                if (candidates.isEmpty()) return Optional.of(new PromptAnswer.Skipped());
                return Optional.of(new PromptAnswer.Target(context.session().random().choose(candidates)));
            });

    /**
     * Returns empty when no player is valid, leaving the prompt waiting.
     */
    public static final PromptTimeoutPolicy RANDOM_VALID_PLAYER_OR_WAIT = context -> {
        List<AbilityTarget.PlayerTarget> candidates = validPlayerCandidates(context);
        if (candidates.isEmpty()) return Optional.empty();
        return Optional.of(new PromptAnswer.Target(context.session().random().choose(candidates)));
    };

    /**
     * Skips only when no player target is valid; otherwise it keeps waiting for the player's own
     * choice.
     */
    public static final PromptTimeoutPolicy WAIT_FOR_VALID_PLAYER_OR_SKIP_IF_NONE = context -> {
        if (validPlayerCandidates(context).isEmpty()) return Optional.of(new PromptAnswer.Skipped());
        return Optional.empty();
    };

    /**
     * Skips when no player target is valid; otherwise waits for a connected actor unless the
     * recovery is administrative, and picks a random valid player target.
     */
    public static final PromptTimeoutPolicy WAIT_CONNECTED_RANDOM_DISCONNECTED_OR_SKIP_IF_NONE =
            disconnectedSafe(Set.of(TargetInputKind.PLAYER), context -> {
                List<AbilityTarget.PlayerTarget> candidates = validPlayerCandidates(context);
                if (candidates.isEmpty()) return Optional.of(new PromptAnswer.Skipped());
                if (context.actor().connected() && !context.administrativeRecovery())
                    return Optional.empty();
                return Optional.of(new PromptAnswer.Target(context.session().random().choose(candidates)));
            });

    /**
     * Wraps a resolver so the policy reports a recovery guarantee and supports exactly the given
     * kinds.
     */
    private static PromptTimeoutPolicy disconnectedSafe(
            Set<TargetInputKind> supportedKinds,
            Function<PromptTimeoutContext, Optional<PromptAnswer>> resolver
    ) {
        return new PromptTimeoutPolicy() {
            @Override public Optional<PromptAnswer> resolve(PromptTimeoutContext context) {
                return resolver.apply(context);
            }
            @Override public boolean guaranteesDisconnectedRecovery() { return true; }
            @Override public boolean supportsDisconnectedRecovery(TargetInputKind kind) {
                return supportedKinds.contains(kind);
            }
        };
    }

    /**
     * Maps seated players in seat order to player targets and keeps those the ability's validator
     * accepts against the prompt's target spec.
     */
    private static List<AbilityTarget.PlayerTarget> validPlayerCandidates(PromptTimeoutContext context) {
        return context.session().playersBySeat().stream()
                .map(player -> new AbilityTarget.PlayerTarget(player.id()))
                .filter(target -> AbilityTargetValidator.valid(
                        context.session(),
                        context.actor(),
                        context.ability(),
                        context.prompt().targetSpec(),
                        target))
                .toList();
    }
}
