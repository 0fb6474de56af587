/*
 * Built-in win rules: the good-side check for no living instigator, in both a role form and a
 * session-wide form that share one id; the instigator's final-three claim; and the saint-execution
 * override for BAD.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import java.util.List;

import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.mechanics.win.model.WinRecipient;

public final class StandardWinRules {
    public static final String GOOD_NO_INSTIGATOR_ID = "standard_good_no_instigator";
    public static final String BAD_FINAL_THREE_ID = "standard_bad_final_three";
    /**
     * Awards the owner's effective team when no living player's actual role definition has the
     * INSTIGATOR archetype.
     */
    public static final RoleWinRule GOOD_NO_INSTIGATOR = new RoleWinRule(
            GOOD_NO_INSTIGATOR_ID,
            "win.veiled.good.no_instigator",
            WinPriority.STANDARD,
            WinRecipient.OWNER_TEAM,
            context -> !context.hasLivingArchetype(RoleArchetype.INSTIGATOR)
    );
    /**
     * Runs the same test as GOOD_NO_INSTIGATOR but always awards GOOD. Because the two share an
     * id, one suppression entry blocks both claims.
     */
    public static final GlobalWinRule GOOD_NO_INSTIGATOR_GLOBAL = new GlobalWinRule(
            GOOD_NO_INSTIGATOR_ID,
            "win.veiled.good.no_instigator",
            WinPriority.STANDARD,
            Team.GOOD,
            session -> session.players().stream()
                    .noneMatch(player -> player.alive()
                            && player.role().definition().archetype() == RoleArchetype.INSTIGATOR)
    );
    /**
     * Needs a living owner whose context role is an instigator and at most 3 living players: with
     * 4 alive it fails, with 3 it holds. The alive check matters because dead players' rules are
     * still evaluated.
     */
    public static final RoleWinRule BAD_FINAL_THREE = new RoleWinRule(
            BAD_FINAL_THREE_ID,
            "win.veiled.bad.final_three",
            WinPriority.STANDARD,
            WinRecipient.OWNER_TEAM,
            context -> context.owner().alive()
                    && context.role().archetype() == RoleArchetype.INSTIGATOR
                    && context.livingPlayers() <= 3
    );
    /**
     * Priority 200 outranks the 100 of STANDARD claims, so a qualified saint hands BAD the win
     * over a concurrent good claim. The memory flag defaults to false, and DUD_ABILITIES does not
     * silence this rule.
     */
    public static final RoleWinRule SAINT_EXECUTED = new RoleWinRule(
            "saint_executed",
            "win.veiled.saint.executed",
            WinPriority.ROLE_OVERRIDE,
            WinRecipient.BAD,
            context -> context.owner().role()
                    .memory()
                    .getOrDefault(CoreMemoryKeys.SAINT_EXECUTION_QUALIFIED, false),
            RoleEffectDudPolicy.UNAFFECTED
    );

    private StandardWinRules() {
    }

    /**
     * Only these rules are checked without an owner; role rules come from each role definition's
     * own list.
     */
    public static List<GlobalWinRule> globalRules() {
        return List.of(GOOD_NO_INSTIGATOR_GLOBAL);
    }
}
