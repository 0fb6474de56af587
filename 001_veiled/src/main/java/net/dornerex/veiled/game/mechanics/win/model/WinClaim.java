/*
 * A claim to victory: the winning team, its priority and the rule it came from. Role-derived
 * claims also name the player and role that raised them.
 */
package net.dornerex.veiled.game.mechanics.win.model;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;

public record WinClaim(
        Team winningTeam,
        WinPriority priority,
        String ruleId,
        String descriptionTranslationKey,
        UUID owner,
        String ownerRoleId,
        HistoricalIdentity ownerIdentity
) implements HistoryFact {
    /**
     * Builds a claim with no historical identity. The owner and role id may also be null, as they
     * are for session-wide rule claims.
     */
    public WinClaim(
            Team winningTeam,
            WinPriority priority,
            String ruleId,
            String descriptionTranslationKey,
            UUID owner,
            String ownerRoleId
    ) {
        this(winningTeam, priority, ruleId, descriptionTranslationKey, owner, ownerRoleId, null);
    }
}
