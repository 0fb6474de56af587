/*
 * Registers roles whose behaviour hangs on identity, pairing or roster setup rather than plain
 * ability use. Plain cases go through SimpleRoleDefinition. The rest use
 * RoleDefinitions.unmodified with a chained with-method, or the full RoleDefinition constructor
 * when they need modifier bindings, roster modifiers or setup hooks. The twins are coupled only by
 * id strings: the good twin's setup constraint matches a role with id evil_twin, and both list the
 * twin_pair ability.
 */
package net.dornerex.veiled.game.content.core.roles.definition;

import java.util.List;

import net.dornerex.veiled.game.content.core.roles.policies.CorePotentialManRules;
import net.dornerex.veiled.game.content.core.roles.setup.MummerRoleSetup;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleDefinitions;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.RoleTextKeys;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraints;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationModifier;

public final class IdentityRoleDefinitions {
    private IdentityRoleDefinitions() {
    }

    /**
     * hostage_identity is also one of the start-effect ability ids in CoreAcquisitionPolicies.
     */
    public static void registerHostage() {
        SimpleRoleDefinition.register("hostage", Team.GOOD, RoleArchetype.BURDENER, "hostage_identity");
    }

    /**
     * The nomination modifier is a lambda that ignores its context and always returns 1. The cast
     * gives the lambda its functional type as NominationModifier, and the binding is built through
     * aliveOnly.
     */
    public static void registerOvereager() {
        RoleRegistry.register(RoleDefinitions.unmodified(
                "overeager",
                RoleTextKeys.veiled("overeager", "role.veiled.overeager.timing"),
                Team.GOOD,
                RoleArchetype.BURDENER,
                List.of(),
                RoleScores.UNSCORED).withNominationModifiers(List.of(RoleModifierBinding.aliveOnly(
                "overeager_nomination", (NominationModifier) context -> 1))));
    }

    /**
     * With no ability ids the varargs array is empty, so the goon registers with an empty ability
     * list; goon_burdener below does the same.
     */
    public static void registerGoon() {
        SimpleRoleDefinition.register("goon", Team.NEUTRAL, RoleArchetype.NEUTRAL);
    }

    public static void registerGoonBurdener() {
        SimpleRoleDefinition.register("goon_burdener", Team.NEUTRAL, RoleArchetype.NEUTRAL);
    }

    /**
     * The setup constraint carries the text a paired Evil Twin and a predicate matching role id
     * evil_twin exactly, so renaming that id breaks the pairing. twin_pair is shared with the evil
     * twin's ability list.
     */
    public static void registerGoodTwin() {
        RoleRegistry.register(RoleDefinitions.unmodified(
                "good_twin",
                RoleTextKeys.veiled("good_twin", "role.veiled.good_twin.timing"),
                Team.GOOD,
                RoleArchetype.VILLAGER,
                List.of("twin_pair", "good_twin_execution"),
                RoleScores.UNSCORED).withSetupConstraints(RoleSetupConstraints.otherRole(
                "a paired Evil Twin", role -> role.id().equals("evil_twin"))));
    }

    public static void registerEvilTwin() {
        SimpleRoleDefinition.register(
                "evil_twin", Team.BAD, RoleArchetype.ACCOMPLICE, "twin_pair");
    }

    public static void registerPotentialManAccomplice() {
        SimpleRoleDefinition.register(
                "potential_man_accomplice", Team.BAD, RoleArchetype.ACCOMPLICE, "potential_man_attempt");
    }

    /**
     * Unlike the accomplice and villager variants, this burdener registers with no abilities.
     */
    public static void registerPotentialManBurdener() {
        SimpleRoleDefinition.register("potential_man_burdener", Team.GOOD, RoleArchetype.BURDENER);
    }

    /**
     * Uses the constructor to put the potential_redirect binding in the eighth argument, the slot
     * the fool's save uses. The timing key is the shared each_night key rather than a per-role
     * key.
     */
    public static void registerPotentialManVillager() {
        RoleRegistry.register(new RoleDefinition(
                "potential_man_villager",
                RoleTextKeys.veiled("potential_man_villager", "timing.veiled.each_night"),
                Team.GOOD,
                RoleArchetype.VILLAGER,
                List.of("potential_man_info"),
                RosterModifiers.NONE,
                List.of(),
                List.of(RoleModifierBinding.aliveOnly("potential_redirect", CorePotentialManRules.redirect())),
                List.of(), List.of(),
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                List.of(),
                List.of()));
    }

    /**
     * The mummer has no abilities and uses the always timing key. It takes
     * RosterModifiers.EXTRA_VILLAGER and the setup hooks from MummerRoleSetup.mummer(), then is
     * constrained to be an apparent villager. CoreAcquisitionPolicies gives it its own MUMMER
     * identity.
     */
    public static void registerMummer() {
        RoleRegistry.register(new RoleDefinition(
                "mummer",
                RoleTextKeys.veiled("mummer", "timing.veiled.always"),
                Team.GOOD,
                RoleArchetype.BURDENER,
                List.of(),
                RosterModifiers.EXTRA_VILLAGER,
                List.of(), List.of(), List.of(), List.of(),
                RoleScores.UNSCORED,
                MummerRoleSetup.mummer(),
                List.of(),
                List.of()).withSetupConstraints(RoleSetupConstraints.apparentVillager()));
    }
}
