/*
 * Registers nineteen roles into RoleRegistry and exposes their ids in ROLE_IDS. Most roles go
 * through simple (any number of abilities, no hook, no constraint) or register (exactly one
 * ability plus a hook and a setup constraint). Both end in definition, which fixes text keys,
 * scores and an empty roster setup. The three Instigators use CoreRoles.instigator with their own
 * scores, and lunatic is built by hand because it needs a custom hook, a constraint and no
 * abilities.
 */
package net.dornerex.veiled.game.content.core;

import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.content.core.roles.policies.BorrowableAbilities;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleProfiles;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleIdentitySpec;
import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.RoleSetupSpec;
import net.dornerex.veiled.game.content.role.definition.RoleTextKeys;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraint;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraints;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHook;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class CoreSelectedRoles {
    /**
     * This holds exactly the nineteen ids that initialize registers, so adding a role means
     * changing both places. Set.of throws at class initialization if an id is listed twice.
     */
    public static final Set<String> ROLE_IDS = Set.of("snake_charmer", "lunatic", "groundskeeper",
            "apprentice", "heir", "tribunal", "marionettist", "tyrant", "vendetta", "grave_robber",
            "misdirector", "collector", "pariah", "grudge", "scapegoat", "councillor", "vigilant",
            "registrar", "tracker");

    private CoreSelectedRoles() {
    }

    public static void initialize() {
        // The setup constraint requires another role whose archetype is INSTIGATOR; the string
        // describes what is required.
        register("snake_charmer", Team.GOOD, RoleArchetype.VILLAGER, "snake_charmer_choose", RoleSetupHooks.NONE,
                RoleSetupConstraints.otherRole("an Instigator",
                        role -> role.archetype() == RoleArchetype.INSTIGATOR));
        RoleRegistry.register(definition("lunatic", Team.GOOD, RoleArchetype.BURDENER, List.of(), new RoleSetupHook() {
            @Override
            public void initialSetup(GameSession session, GamePlayer player, RoleInstance role) {
                // Both the first setup and a later transformation into lunatic pick a fresh
                // apparent Instigator, so a player who becomes lunatic mid-game is also given one.
                present(session, player);
            }

            @Override
            public void onTransformInto(GameSession session, GamePlayer player, RoleInstance role) {
                present(session, player);
            }

            private void present(GameSession session, GamePlayer player) {
                // Sorting the ids first gives the random choice a fixed order, so the same random
                // state picks the same role. Only Instigators that ApparentRoleProfiles supports
                // are eligible.
                List<RoleDefinition> pool = session.possibleRoleIds().stream().sorted()
                        .map(session.content()::role)
                        .filter(candidate -> candidate.archetype() == RoleArchetype.INSTIGATOR)
                        .filter(candidate -> ApparentRoleProfiles.supports(candidate.id())).toList();
                // With no eligible Instigator among the possible roles, setup fails rather than
                // presenting nothing.
                if (pool.isEmpty()) {
                    throw new IllegalArgumentException("Lunatic requires a supported apparent Instigator");
                }
                session.selectedRoles().presentLunatic(player,
                        session.random().choose(pool).id());
            }
        }).withSetupConstraints(
                RoleSetupConstraints.otherRole("an Instigator identity",
                        role -> role.archetype() == RoleArchetype.INSTIGATOR)));
        simple("groundskeeper", Team.GOOD, RoleArchetype.VILLAGER, "groundskeeper_info");
        simple("apprentice", Team.NEUTRAL, RoleArchetype.NEUTRAL, "apprentice_choose");
        simple("heir", Team.NEUTRAL, RoleArchetype.NEUTRAL, "heir_patron", "heir_inherit");
        // Instigators bypass definition, so they do not get its default scores. Marionettist's
        // first score is 3, where the other two have 2.
        CoreRoles.instigator("tribunal", new RoleScores(2, 3, -1), "tribunal_kill");
        CoreRoles.instigator("marionettist", new RoleScores(3, 3, -1), "marionettist_kill");
        CoreRoles.instigator("tyrant", new RoleScores(2, 3, -1), "tyrant_kill");
        simple("vendetta", Team.BAD, RoleArchetype.ACCOMPLICE, "vendetta_retaliation");
        // The constraint requires another Villager with at least one ability in
        // BorrowableAbilities.IDS. A Villager whose abilities all fall outside that set does not
        // satisfy it.
        register("grave_robber", Team.BAD, RoleArchetype.ACCOMPLICE, "grave_robber_choose", RoleSetupHooks.NONE,
                RoleSetupConstraints.otherRole(
                        "a Villager with a supported night ability",
                        role -> role.archetype() == RoleArchetype.VILLAGER
                                && role.abilityIds().stream().anyMatch(BorrowableAbilities.IDS::contains)));
        simple("misdirector", Team.BAD, RoleArchetype.ACCOMPLICE, "misdirector_redirect");
        simple("collector", Team.BAD, RoleArchetype.ACCOMPLICE, "collector_copy");
        simple("pariah", Team.GOOD, RoleArchetype.BURDENER, "pariah_nomination");
        simple("grudge", Team.GOOD, RoleArchetype.BURDENER, "grudge_nomination");
        // With no varargs, the role gets an empty ability list.
        simple("scapegoat", Team.GOOD, RoleArchetype.BURDENER);
        simple("councillor", Team.GOOD, RoleArchetype.VILLAGER, "councillor_veto");
        simple("vigilant", Team.GOOD, RoleArchetype.VILLAGER, "vigilant_guard");
        simple("registrar", Team.GOOD, RoleArchetype.VILLAGER, "registrar_info");
        simple("tracker", Team.GOOD, RoleArchetype.VILLAGER, "tracker_info");
    }

    /**
     * Varargs let a role have zero, one or two abilities, as scapegoat, groundskeeper and heir
     * show. No setup constraint is attached.
     */
    private static void simple(String id, Team team, RoleArchetype archetype, String... abilities) {
        RoleRegistry.register(definition(id, team, archetype, List.of(abilities), RoleSetupHooks.NONE));
    }

    /**
     * This takes exactly one ability. Roles that need a hook with several abilities or none call
     * definition directly, as lunatic does.
     */
    private static void register(String id, Team team, RoleArchetype archetype, String ability,
                                 RoleSetupHook setup, RoleSetupConstraint constraint) {
        RoleRegistry.register(definition(id, team, archetype, List.of(ability), setup)
                .withSetupConstraints(constraint));
    }

    /**
     * Scores are (2, 3, 2) for good and bad roles and (2, 2, 2) for neutral ones, so apprentice
     * and heir get 2 in the middle slot. The timing text key follows role.veiled.<id>.timing, for
     * example role.veiled.tracker.timing, and the setup carries no roster modifiers.
     */
    private static RoleDefinition definition(String id, Team team, RoleArchetype archetype,
                                             List<String> abilities, RoleSetupHook setup) {
        return RoleDefinition.builder(id)
                .identity(new RoleIdentitySpec(RoleTextKeys.veiled(id, "role.veiled." + id + ".timing"), team, archetype,
                        new RoleScores(2, team == Team.NEUTRAL ? 2 : 3, 2)))
                .abilities(abilities)
                .setup(new RoleSetupSpec(RosterModifiers.NONE, setup, List.of()))
                .build();
    }
}
