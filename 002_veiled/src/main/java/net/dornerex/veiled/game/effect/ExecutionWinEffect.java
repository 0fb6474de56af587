/*
 * A team win that holds once the given player dies by execution, optionally for one nomination
 * only. It lapses after a round, or if the owner dies after the stored tick, which is null when no
 * such tick applies.
 */
package net.dornerex.veiled.game.effect;

import java.util.UUID;

public record ExecutionWinEffect(
        CommittedEffectSource source,
        UUID executionTarget,
        Long nominationId,
        int expiresAfterRound,
        net.dornerex.veiled.game.role.Team winningTeam,
        net.dornerex.veiled.game.win.WinPriority priority,
        String ruleId,
        String descriptionTranslationKey,
        Long ownerDeathExpiryAfterTick
) {
    /**
     * Builds an effect without owner-death expiry; the primitive nomination id is boxed, so this
     * form never gives a null nomination.
     */
    public ExecutionWinEffect(CommittedEffectSource source, UUID executionTarget, long nominationId, int expiresAfterRound,
                              net.dornerex.veiled.game.role.Team winningTeam, net.dornerex.veiled.game.win.WinPriority priority,
                              String ruleId, String descriptionTranslationKey) {
        this(source, executionTarget, nominationId, expiresAfterRound, winningTeam, priority, ruleId,
                descriptionTranslationKey, null);
    }
}
