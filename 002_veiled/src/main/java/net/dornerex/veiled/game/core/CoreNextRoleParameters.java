/*
 * Stateless calculations shared by the next-role rules and setup. They pick the roster roles a
 * Hitman contract may target, decide whether the current round is a Plaguebearer infection night,
 * find the first night a newly transformed role can act, and count the living players who carry an
 * owner's DEVOURED status.
 */
package net.dornerex.veiled.game.core;

import java.util.List;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleRoster;

public final class CoreNextRoleParameters {
    private CoreNextRoleParameters() {
    }

    /**
     * distinct() collapses a role that appears more than once in the roster, so the caller's
     * length check counts each eligible role only once.
     */
    public static List<RoleDefinition> hitmanEligibleRoles(RoleRoster roster) {
        return roster.selectedRoles().stream()
                .filter(role -> role.archetype() == RoleArchetype.VILLAGER || role.archetype() == RoleArchetype.BURDENER)
                .distinct()
                .toList();
    }

    public static boolean infectionNight(AbilityAvailabilityContext context) {
        // A missing start round reads as 0, which matches the value the initial Plaguebearer setup
        // writes.
        int start = context.actor().role().memory().getOrDefault(CoreMemoryKeys.PLAGUE_START_ROUND, 0);
        int offset = context.session().round() - start;
        // Rounds before the start round never count as infection nights.
        if (offset < 0) {
            return false;
        }
        int interval = context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL);
        // Example: start 2 and interval 3 give true on rounds 2, 5 and 8; an interval of 0 makes
        // only the start round itself an infection night.
        return interval == 0 ? offset == 0 : offset % interval == 0;
    }

    public static int firstAvailableNightRound(GameSession session) {
        // During NIGHT_RESOLUTION the current night is already being resolved, so the first usable
        // night is the next round.
        return session.phase() == MatchPhase.NIGHT_RESOLUTION ? session.round() + 1 : session.round();
    }

    /**
     * Counts only living players whose DEVOURED status was applied by this owner's id, so players
     * devoured by another owner are not included.
     */
    public static long livingDevouredBy(GameSession session, GamePlayer owner) {
        return session.players().stream()
                .filter(GamePlayer::alive)
                .filter(player -> session.statuses().find(player, CoreStatuses.DEVOURED, owner.id()).isPresent())
                .count();
    }
}
