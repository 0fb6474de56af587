/*
 * Declares three match win blockers, all evaluated under ALWAYS_EVALUATE. Each of the first two is
 * a lambda that returns a list holding one blocker when its condition holds, or an empty list. The
 * first two run before role suppressions and the twin veto runs after them. Each blocker names the
 * win rule ids it holds back.
 */
package net.dornerex.veiled.game.content.core.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.content.core.roles.policies.TwinRules;
import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.mechanics.win.rules.MatchWinBlockerRule;
import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;
import net.dornerex.veiled.game.mechanics.win.rules.WinRuleContext;

/** Core match win blocker declarations. */
public final class CoreWinBlockers {
    private CoreWinBlockers() {}
    public static List<MatchWinBlockerRule> declarations() {
        return List.of(new MatchWinBlockerRule("vendetta_pending",
                MatchWinBlockerRule.Stage.BEFORE_ROLE_SUPPRESSIONS,
                MatchWinBlockerRule.IgnorePolicy.ALWAYS_EVALUATE,
                session -> {
            ArrayList<WinBlocker> active = new ArrayList<>();
            // While any retaliation is still pending, holds back the standard good no-Instigator
            // win and the standard bad final-three win.
            if (session.selectedRoles().hasPendingRetaliation()) active.add(new WinBlocker(
                    "vendetta_pending", null, null, null, Set.of(
                            "standard_good_no_instigator", "standard_bad_final_three"),
                    false, null));
            return active;
        }), new MatchWinBlockerRule("trap_maker_precedes_hunter",
                MatchWinBlockerRule.Stage.BEFORE_ROLE_SUPPRESSIONS,
                MatchWinBlockerRule.IgnorePolicy.ALWAYS_EVALUATE,
                session -> {
            ArrayList<WinBlocker> active = new ArrayList<>();
            // Blocks hunter_trophies when any player's functional role has a trap_maker_attacked
            // rule that applies and whose predicate matches. The rule applies if it is
            // dud-unaffected or the player lacks DUD_ABILITIES.
            if (session.players().stream().anyMatch(player ->
                    player.role().functionalDefinition().winRules().stream().anyMatch(rule ->
                    rule.id().equals("trap_maker_attacked")
                    && (rule.dudPolicy() == RoleEffectDudPolicy.UNAFFECTED
                            || !session.statuses().hasFlag(
                                    player, StatusFlag.DUD_ABILITIES))
                    && rule.predicate().matches(new WinRuleContext(session,
                            player, player.role().functionalDefinition())))))
                active.add(new WinBlocker("trap_maker_precedes_hunter",
                        null, null, null, Set.of("hunter_trophies"), false, null));
            return active;
        }), new MatchWinBlockerRule("twin_veto",
                MatchWinBlockerRule.Stage.AFTER_ROLE_SUPPRESSIONS,
                MatchWinBlockerRule.IgnorePolicy.ALWAYS_EVALUATE,
                TwinRules::blockers));
    }
}
