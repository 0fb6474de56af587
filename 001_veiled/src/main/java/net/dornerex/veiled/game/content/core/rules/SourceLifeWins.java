/*
 * Builds three role win rules through SpecialRoleWinDefinition.win, each a predicate over the
 * owner and session. Devourer and Plaguebearer check whether the owner is alive and count or test
 * other living players, and duds affect them. Turncoat reads only the owner's role memory and is
 * unaffected by duds.
 */
package net.dornerex.veiled.game.content.core.rules;

import java.util.List;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.DevourerTargets;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;

/** Devourer, Plaguebearer, and Turncoat declarations. */
public final class SourceLifeWins {
    private SourceLifeWins() {}

    /**
     * The owner must be alive with at least the configured threshold of living players devoured by
     * it; with a threshold of 3 and 3 devoured, the rule matches.
     */
    public static RoleWinRule devourerWin() {
        return SpecialRoleWinDefinition.win("devourer_threshold", "devourer",
                context -> context.owner().alive() && DevourerTargets.livingDevouredBy(
                        context.session(), context.owner()) >= context.session()
                        .matchParameters().roleRules().get(CoreRoleRuleSettings
                                .DEVOURER_WIN_THRESHOLD),
                RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }

    public static RoleWinRule plagueWin() {
        return SpecialRoleWinDefinition.win("plaguebearer_infection", "plaguebearer",
                context -> {
                    if (!context.owner().alive()) return false;
                    // Every living player not on the BAD team must carry PLAGUE_INFECTED from this
                    // owner. If no such player is alive, the empty check returns false, so there
                    // is no win. With two such players and only one infected, the result is false.
                    List<GamePlayer> livingNonEvil = context.session().players().stream()
                            .filter(GamePlayer::alive)
                            .filter(player -> player.effectiveTeam() != Team.BAD).toList();
                    return !livingNonEvil.isEmpty() && livingNonEvil.stream().allMatch(player ->
                            context.session().statuses().find(player, CoreStatuses
                                    .PLAGUE_INFECTED, context.owner().id()).isPresent());
                },
                RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }

    public static RoleWinRule turncoatWin() {
        return SpecialRoleWinDefinition.win("turncoat_execution", "turncoat",
                context -> context.owner().role().memory().get(CoreMemoryKeys
                        .TURNCOAT_OWNER_LIFE).filter(life -> life.sameLivingLife(context.owner()))
                        .isPresent() && context.owner().role().memory().getOrDefault(
                                CoreMemoryKeys.TURNCOAT_EXECUTION_QUALIFIED, false),
                RoleEffectDudPolicy.UNAFFECTED);
    }
}
