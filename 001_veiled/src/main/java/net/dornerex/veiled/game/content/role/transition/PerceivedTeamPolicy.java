package net.dornerex.veiled.game.content.role.transition;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.participant.player.GamePlayer;

/**
 * Decides whether a player is perceived as a revealed accomplice: an Accomplice or Goon whose effective team is Bad.
 */
public final class PerceivedTeamPolicy {
    private PerceivedTeamPolicy() {}

    /**
     * A player without a role is never a revealed accomplice. Goon membership counts by role id,
     * whatever the archetype.
     */
    public static boolean isRevealedAccomplice(GamePlayer player) {
        return player.role() != null && player.effectiveTeam() == Team.BAD
                && (player.role().definition().archetype() == RoleArchetype.ACCOMPLICE
                || RoleFamilies.GOON.contains(player.role().definition().id()));
    }
}
