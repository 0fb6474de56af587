/*
 * Holds setup constraints and win rules for additional roles. The setup constraints return an
 * empty Optional when a role pool is acceptable and an error message otherwise. The win rules test
 * the owner's life, the living count, the round and the session ledger. The Mayor hold suppresses
 * two other win rules by id, one of them the General deadline rule defined here.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleSetupConstraint;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.win.RoleWinRule;
import net.dornerex.veiled.game.win.WinPriority;
import net.dornerex.veiled.game.win.WinRecipient;
import net.dornerex.veiled.game.win.WinSuppressionRule;

final class CoreAdditionalRoleRules {
    static final String GENERAL_WIN_ID = "general_deadline";
    static final String MAYOR_NO_EXECUTION_ID = "mayor_no_execution";

    private CoreAdditionalRoleRules() {
    }

    /**
     * Counts GOOD roles that could appear but are not in the roster; three are needed, or four
     * when a Drunk is in the roster. For example, five such roles with a Drunk present gives 5 >=
     * 4 and passes, while three with a Drunk fails.
     */
    static RoleSetupConstraint snitchClaims() {
        return context -> {
            long absentGood = context.configuration().possibleRoleIds().stream()
                    .map(context.content()::role)
                    .filter(role -> role.team() == Team.GOOD)
                    .filter(role -> !context.roster().containsRole(role.id()))
                    .count();
            long required = 3 + (context.roster().containsRole("drunk") ? 1 : 0);
            return absentGood >= required ? Optional.empty()
                    : Optional.of("Not enough absent Good roles for Snitch claims after reserving the Drunk's apparent identity.");
        };
    }

    static final RoleWinRule GENERAL_WIN = new RoleWinRule(
            GENERAL_WIN_ID,
            "win.veiled.general.deadline",
            WinPriority.HIGHEST_PRECEDENCE,
            WinRecipient.BAD,
            context -> {
                // The General's BAD win fires only on the configured deadline round, only while
                // the owner lives, and only if the ledger has a meeting record for that round.
                int deadline = context.session().matchParameters().generalDeadlineDay();
                return context.owner().alive()
                        && context.session().round() == deadline
                        && context.session().ledger().hasMeetingRecord(deadline);
            }
    );

    /**
     * While the owner lives, three players remain and no execution has succeeded this round, this
     * blocks both the standard BAD final-three win and the General deadline win.
     */
    static final WinSuppressionRule MAYOR_FINAL_THREE_HOLD =
            new WinSuppressionRule(
                    "mayor_final_three_hold",
                    Set.of("standard_bad_final_three", GENERAL_WIN_ID),
                    context -> context.owner().alive()
                            && context.livingPlayers() == 3
                            && !context.session().ledger().hadSuccessfulExecution(context.session().round())
            );

    /**
     * Unlike the hold above, this also needs a meeting in the current round; when all conditions
     * hold it gives the owner's team the win.
     */
    static final RoleWinRule MAYOR_NO_EXECUTION = new RoleWinRule(
            MAYOR_NO_EXECUTION_ID,
            "win.veiled.mayor.no_execution",
            WinPriority.ROLE_OVERRIDE,
            WinRecipient.OWNER_TEAM,
            context -> context.owner().alive()
                    && context.livingPlayers() == 3
                    && context.session().ledger().meetingInRound(context.session().round()).isPresent()
                    && !context.session().ledger().hadSuccessfulExecution(context.session().round())
    );

    /**
     * Rejects pools with fewer than three possible roles, or without both a GOOD and a BAD role,
     * which lookout_info needs to form a mixed triple.
     */
    static RoleSetupConstraint lookoutRolePool() {
        return context -> {
            List<RoleDefinition> roles = context.configuration().possibleRoleIds().stream()
                    .map(context.content()::role)
                    .toList();
            boolean good = roles.stream().anyMatch(role -> role.team() == Team.GOOD);
            boolean bad = roles.stream().anyMatch(role -> role.team() == Team.BAD);
            return roles.size() >= 3 && good && bad ? Optional.empty()
                    : Optional.of("Lookout requires at least three possible roles including Good and Bad.");
        };
    }
}
