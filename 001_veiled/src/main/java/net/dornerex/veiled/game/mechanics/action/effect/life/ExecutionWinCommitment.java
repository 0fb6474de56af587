package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;

/**
 * Delayed win rule created when an owner precommits to a future execution target.
 *
 * @param executionTarget           precommitted execution victim
 * @param nominationId              exact nomination required, or {@code null}
 * @param expiresAfterRound         Execute cycle during which the pending effect may match
 * @param winningTeam               team that wins when the precommitted execution happens
 * @param priority                  Win priority layer
 * @param ruleId                    rule identifier
 * @param descriptionTranslationKey localized-statement translation key
 * @param ownerDeathExpiryAfterTick tick after which the registration expires if its owner dies,
 *                                  or null
 */
public record ExecutionWinCommitment(UUID executionTarget,
                                     Long nominationId,
                                     int expiresAfterRound,
                                     Team winningTeam,
                                     WinPriority priority,
                                     String ruleId,
                                     String descriptionTranslationKey,
                                     Long ownerDeathExpiryAfterTick) {
    /**
     * This form sets ownerDeathExpiryAfterTick to null, so no owner-death expiry tick is recorded.
     * The nominationId stays boxed so that null can mean no exact nomination is required. The
     * expiresAfterRound value is the Execute cycle in which the commitment may still match.
     */
    public ExecutionWinCommitment(UUID executionTarget, Long nominationId, int expiresAfterRound,
                                  Team winningTeam, WinPriority priority, String ruleId,
                                  String descriptionTranslationKey) {
        this(executionTarget, nominationId, expiresAfterRound, winningTeam, priority, ruleId,
                descriptionTranslationKey, null);
    }
}
