/*
 * Holds a win committed to the execution of one target. It carries an optional nomination id, the
 * round after which it expires, the winning team, priority, rule id, description key, and an
 * optional tick tied to the owner's death after which it expires.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.win.WinPriority;

public record ExecutionWinCommitment(UUID executionTarget,
                                     Long nominationId,
                                     int expiresAfterRound,
                                     Team winningTeam,
                                     WinPriority priority,
                                     String ruleId,
                                     String descriptionTranslationKey,
                                     Long ownerDeathExpiryAfterTick) {
    /**
     * Convenience form that sets ownerDeathExpiryAfterTick to null; nominationId may also be null,
     * since it is a boxed Long.
     */
    public ExecutionWinCommitment(UUID executionTarget,
                                  Long nominationId,
                                  int expiresAfterRound,
                                  Team winningTeam,
                                  WinPriority priority,
                                  String ruleId,
                                  String descriptionTranslationKey) {
        this(executionTarget, nominationId, expiresAfterRound, winningTeam, priority, ruleId,
                descriptionTranslationKey, null);
    }
}
