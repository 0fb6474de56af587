/*
 * Win condition met once executionTarget dies by execution, optionally tied to one nomination and
 * lapsing if its owner dies after a given tick.
 */
package net.dornerex.veiled.game.mechanics.effect;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;

public record ExecutionWinEffect(CommittedEffectSource source, UUID executionTarget, Long nominationId, int expiresAfterRound, Team winningTeam, WinPriority priority, String ruleId, String descriptionTranslationKey, Long ownerDeathExpiryAfterTick) {
    /**
     * This form boxes the primitive nomination id, so it is never null here, and leaves the
     * owner-death cutoff null, so only the round cutoff applies.
     */
    public ExecutionWinEffect(CommittedEffectSource source, UUID executionTarget, long nominationId,
            int expiresAfterRound, Team winningTeam, WinPriority priority, String ruleId,
            String descriptionTranslationKey) {
        this(source, executionTarget, Long.valueOf(nominationId), expiresAfterRound, winningTeam, priority,
            ruleId, descriptionTranslationKey, null);
    }
}
