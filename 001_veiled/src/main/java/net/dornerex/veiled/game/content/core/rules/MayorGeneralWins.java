/*
 * Declares the General deadline win, plus a Mayor suppression and a Mayor win that hinge on three
 * living players and no successful execution in the current round. The two Mayor conditions differ
 * only in that the win also needs a meeting this round.
 */
package net.dornerex.veiled.game.content.core.rules;

import java.util.Set;

import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.mechanics.win.model.WinRecipient;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.mechanics.win.rules.WinSuppressionRule;

/** Mayor and General win declarations. */
public final class MayorGeneralWins {
    public static final String GENERAL_WIN_ID = "general_deadline";
    public static final String MAYOR_NO_EXECUTION_ID = "mayor_no_execution";
    private MayorGeneralWins() {}

    /**
     * The bad team wins at highest precedence if the owner is alive, the round equals the
     * configured deadline day, and the ledger has a meeting record for that day.
     */
    public static final RoleWinRule GENERAL_WIN = new RoleWinRule(GENERAL_WIN_ID,
            "win.veiled.general.deadline", WinPriority.HIGHEST_PRECEDENCE,
            WinRecipient.BAD, context -> { int deadline = context.session().matchParameters()
                    .generalDeadlineDay();
                return context.owner().alive() && context.session().round() == deadline
                        && context.session().ledger().hasMeetingRecord(deadline); });

    /**
     * While the owner lives with exactly three players alive and no successful execution this
     * round, suppresses both the standard bad final-three win and the General deadline win.
     */
    public static final WinSuppressionRule MAYOR_FINAL_THREE_HOLD = new WinSuppressionRule(
            "mayor_final_three_hold",
            Set.of("standard_bad_final_three", "general_deadline"),
            context -> context.owner().alive() && context.livingPlayers() == 3
                    && !context.session().ledger().hadSuccessfulExecution(
                            context.session().round()));

    /**
     * The owner's team wins at role-override priority under the same three-living, no-execution
     * condition. Unlike the suppression above, this also needs a meeting in the current round.
     */
    public static final RoleWinRule MAYOR_NO_EXECUTION = new RoleWinRule(MAYOR_NO_EXECUTION_ID,
            "win.veiled.mayor.no_execution", WinPriority.ROLE_OVERRIDE,
            WinRecipient.OWNER_TEAM, context -> context.owner().alive()
                    && context.livingPlayers() == 3
                    && context.session().ledger().meetingInRound(
                            context.session().round()).isPresent()
                    && !context.session().ledger().hadSuccessfulExecution(
                            context.session().round()));
}
