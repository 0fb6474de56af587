/*
 * Builds the built-in role catalogue and registers each role once in RoleRegistry as a
 * RoleDefinition. Each definition carries an id, text keys, team, archetype, ability ids, a roster
 * modifier, modifier bindings, scores, a setup hook, and win and suppression rules. The villager,
 * burdener, accomplice and instigator shorthands fill in empty defaults and pass everything to
 * register or registerInstigator, which both call text(id). The private factory methods build the
 * lambdas used by bindings and setup hooks. text throws for any id without a timing case, so each
 * id registered here needs a matching case there.
 */
package net.dornerex.veiled.game.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.ability.AbilityExecutionMode;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.death.DeathInterception;
import net.dornerex.veiled.game.death.DeathInterceptor;
import net.dornerex.veiled.game.death.DeathRequest;
import net.dornerex.veiled.game.death.LethalImmunityRule;
import net.dornerex.veiled.game.death.LethalReplacementRule;
import net.dornerex.veiled.game.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.meeting.BoardQualificationBlock;
import net.dornerex.veiled.game.meeting.BoardQualificationRule;
import net.dornerex.veiled.game.meeting.EffectiveVoteState;
import net.dornerex.veiled.game.meeting.VoteModifier;
import net.dornerex.veiled.game.meeting.VoteModifierSnapshot;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleModifierBinding;
import net.dornerex.veiled.game.role.RoleRegistry;
import net.dornerex.veiled.game.role.RoleScores;
import net.dornerex.veiled.game.role.RoleSetupConstraint;
import net.dornerex.veiled.game.role.RoleSetupConstraints;
import net.dornerex.veiled.game.role.RoleSetupHook;
import net.dornerex.veiled.game.role.RoleSetupHooks;
import net.dornerex.veiled.game.role.RoleTextKeys;
import net.dornerex.veiled.game.role.RosterModifier;
import net.dornerex.veiled.game.role.RosterModifiers;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.win.StandardWinRules;

/**
 * Static-only holder. The private constructor blocks instances, and all state lives in the single
 * static guard flag.
 */
public final class CoreRoles {
    /**
     * Guard for initialize. It is set before any registration happens, so a second call, or a
     * nested call made while registering, returns at once without registering anything twice.
     */
    private static boolean initialized;

    private CoreRoles() {
    }

    /**
     * Registers every core role in source order. It then hands off to
     * CoreNextRoleRules.initialize, which runs only after all roles above are in the registry.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;

        // scores takes complexity, stability and mimicry in that order. Washerwoman is therefore
        // 1, 4, 4, and the trailing strings become its ability ids in the order given.
        villager("washerwoman", scores(1, 4, 4), "washerwoman_info");
        villager("librarian", scores(1, 4, 4), "librarian_info");
        villager("investigator", scores(1, 4, 3), "investigator_info");
        villager("chef", scores(1, 4, 4), "chef_info");
        villager("empath", scores(1, 4, 3), "empath_info");
        // Two ability ids are given, so the fortune_teller definition lists "fortune_teller_setup"
        // before "fortune_teller_info".
        villager("fortune_teller", scores(2, 4, 3), "fortune_teller_setup", "fortune_teller_info");
        villager("undertaker", scores(1, 4, 3), "undertaker_info");
        villager("monk", scores(2, 4, 4), "monk_protect");
        villager("ravenkeeper", scores(1, 4, 3), "ravenkeeper_info");
        villager("virgin", scores(1, 4, 1), "virgin_trigger");
        villager("slayer", scores(1, 4, 3), "slayer_shot");
        // Uses the full villager overload. The four lists after the roster modifier are votes,
        // deaths, registrations and immunities, and only the immunity slot is filled here, with a
        // binding that applies while the holder is alive.
        villager("soldier", scores(0, 4, 4), List.of(), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(RoleModifierBinding.aliveOnly("soldier_immunity", soldierImmunity())), RoleSetupHooks.NONE);
        // Calls register directly because the shorthands pass empty win lists. MAYOR_NO_EXECUTION
        // goes in as an extra win rule and MAYOR_FINAL_THREE_HOLD as a win suppression, while the
        // interceptor fills the deaths slot.
        register("mayor", RoleArchetype.VILLAGER, Team.GOOD,
                scores(1, 4, 4), List.of(), RosterModifiers.NONE,
                List.of(), List.of(RoleModifierBinding.aliveOnly("mayor_interceptor", mayorInterceptor())),
                List.of(), List.of(), RoleSetupHooks.NONE,
                List.of(CoreAdditionalRoleRules.MAYOR_NO_EXECUTION), List.of(CoreAdditionalRoleRules.MAYOR_FINAL_THREE_HOLD));
        // Uses the list overload with no bindings, only to pass two ability ids.
        villager("grandmother", scores(1, 4, 3), List.of("grandmother_setup", "grandmother_death"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE);
        villager("gambler", scores(2, 4, 3), "gambler_guess");
        villager("oracle", scores(1, 4, 3), "oracle_info");
        villager("clockmaker", scores(1, 3, 3), "clockmaker_info");
        villager("juggler", scores(2, 3, 3), "juggler_guesses", "juggler_result");
        // The single constraint passes a count of 2 and a predicate that accepts every role.
        constrainedVillager("sage", scores(1, 4, 3), "sage_info",
                RoleSetupConstraints.otherRegistrations(2, identity -> true));
        villager("town_crier", scores(1, 2, 3), "town_crier_info");
        villager("flowergirl", scores(1, 2, 3), "flowergirl_info");
        villager("dreamer", scores(2, 2, 2), "dreamer_info");
        villager("coroner", scores(1, 4, 3), "coroner_info");
        // The predicate admits only GOOD-team roles, with a count of 1.
        constrainedVillager("steward", scores(1, 4, 4), "steward_info",
                RoleSetupConstraints.otherRegistrations(1, role -> role.team() == Team.GOOD));
        // The predicate admits any role whose archetype is not INSTIGATOR, with a count of 2.
        constrainedVillager("knight", scores(1, 4, 4), "knight_info",
                RoleSetupConstraints.otherRegistrations(2, role -> role.archetype() != RoleArchetype.INSTIGATOR));
        // Both constraints go through the varargs parameter: two GOOD-team registrations and one
        // BAD-team registration.
        constrainedVillager("noble", scores(1, 4, 4), "noble_info",
                RoleSetupConstraints.otherRegistrations(2, role -> role.team() == Team.GOOD),
                RoleSetupConstraints.otherRegistrations(1, role -> role.team() == Team.BAD));
        constrainedVillager("shugenja", scores(1, 4, 4), "shugenja_info",
                RoleSetupConstraints.otherRegistrations(1, role -> role.team() == Team.BAD));
        villager("seamstress", scores(2, 3, 4), "seamstress_info");
        villager("chambermaid", scores(2, 2, 3), "chambermaid_info");
        villager("nightwatchman", scores(1, 3, 1), "nightwatchman_info");
        villager("exorcist", scores(2, 3, 3), "exorcist_choose");
        villager("professor", scores(2, 2, 1), "professor_revive");
        // Built directly with a RoleDefinition constructor that takes five lists between the
        // roster modifier and the scores, one more than register passes. That extra list carries
        // the board-qualification binding, which persists after the holder dies.
        RoleRegistry.register(new RoleDefinition("advocate", text("advocate"), Team.GOOD, RoleArchetype.VILLAGER,
                List.of("advocate_choose"), RosterModifiers.NONE, List.of(),
                List.of(RoleModifierBinding.persistsAfterDeath("advocate_protection", advocateProtection())),
                List.of(), List.of(), List.of(), scores(2, 2, 2), RoleSetupHooks.NONE, List.of(), List.of()));

        burdener("farmer", scores(1, 2, 3), "farmer_succession");
        // The vote modifier is bound alive-only, so it sits in the votes slot of the burdener
        // overload.
        burdener("butler", scores(1, 4, 4), List.of("butler_pick_master", "butler_clear_master"), RosterModifiers.NONE,
                List.of(RoleModifierBinding.aliveOnly("butler_vote", butlerVote())), List.of(), List.of(), List.of(), RoleSetupHooks.NONE);
        // Built directly so that withSetupConstraints can be chained after construction. The setup
        // hook from drunkSetup replaces the player's abilities at setup time.
        RoleRegistry.register(new RoleDefinition("drunk", text("drunk"), Team.GOOD, RoleArchetype.BURDENER,
                List.of(), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), scores(2, 4, 2),
                drunkSetup(), List.of(), List.of())
                .withSetupConstraints(RoleSetupConstraints.apparentVillager()));
        // The registration modifier persists after death and fills the third list after the roster
        // modifier, which is the registrations slot.
        register("recluse", RoleArchetype.BURDENER, Team.GOOD, scores(2, 4, 4), List.of(), RosterModifiers.NONE, List.of(), List.of(),
                List.of(RoleModifierBinding.persistsAfterDeath("recluse_registration", recluseRegistration())), List.of(), RoleSetupHooks.NONE,
                List.of(), List.of());
        // SAINT_EXECUTED is passed as an extra win rule, and no suppressions are given.
        register("saint", RoleArchetype.BURDENER, Team.GOOD, scores(1, 4, 4), List.of("saint_execution_qualify"),
                RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(StandardWinRules.SAINT_EXECUTED), List.of());
        burdener("moonchild", scores(2, 3, 2), "moonchild_choice", "moonchild_resolve");
        // Marked RoleScores.UNSCORED instead of explicit scores. Its ten check abilities are
        // registered in the order listed.
        burdener("tinkerer", RoleScores.UNSCORED,
                "tinkerer_morning_check", "tinkerer_meeting_check", "tinkerer_evening_check",
                "tinkerer_nominate_check", "tinkerer_nominated_check", "tinkerer_yes_vote_check",
                "tinkerer_board_check", "tinkerer_early_end_check", "tinkerer_targeted_check",
                "tinkerer_death_check");
        // Chains setup constraints from CoreAdditionalRoleRules, which the varargs shorthands
        // cannot pass.
        RoleRegistry.register(new RoleDefinition("snitch", text("snitch"), Team.GOOD, RoleArchetype.BURDENER,
                List.of("snitch_safe_claims"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), scores(0, 4, 4),
                RoleSetupHooks.NONE, List.of(), List.of())
                .withSetupConstraints(CoreAdditionalRoleRules.snitchClaims()));
        // The vote binding comes from CoreExpandedRoleRules instead of a local factory, and is
        // bound alive-only.
        burdener("zealot", scores(1, 4, 4), List.of(), RosterModifiers.NONE,
                List.of(RoleModifierBinding.aliveOnly("zealot_vote", CoreExpandedRoleRules.zealotVote())),
                List.of(), List.of(), List.of(), RoleSetupHooks.NONE);
        // Uses register directly only to attach KLUTZ_WIN as an extra win rule.
        register("klutz", RoleArchetype.BURDENER, Team.GOOD, scores(1, 4, 2), List.of("klutz_choice"),
                RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE,
                List.of(CoreExpandedRoleRules.KLUTZ_WIN), List.of());

        accomplice("poisoner", scores(2, 4, -1), "poisoner_poison");
        // Spy is the only accomplice with a registration binding. It is alive-only, unlike the
        // recluse binding, which persists after death.
        register("spy", RoleArchetype.ACCOMPLICE, Team.BAD, scores(3, 4, -1), List.of("spy_grimoire"),
                RosterModifiers.NONE, List.of(), List.of(), List.of(RoleModifierBinding.aliveOnly("spy_registration", spyRegistration())),
                List.of(), RoleSetupHooks.NONE, List.of(), List.of());
        accomplice("scarlet_woman", scores(1, 4, -1), "scarlet_woman_change");
        // Uses the accomplice overload that takes a roster modifier and no ability ids, so the
        // role has only the BARON modifier.
        accomplice("baron", scores(0, 4, -1), RosterModifiers.BARON);
        // Needs the full overload to combine two ability ids with the GODFATHER roster modifier.
        accomplice("godfather", scores(2, 4, -1), List.of("godfather_info", "godfather_kill"),
                RosterModifiers.GODFATHER, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE);
        accomplice("assassin", scores(1, 4, -1), "assassin_kill");
        accomplice("witch", scores(2, 4, -1), "witch_curse", "witch_trigger");
        accomplice("harridan", scores(2, 4, -1), "vote_curse", "vote_curse_trigger");
        accomplice("agitator", scores(3, 2, -1), "agitator_choose", "agitator_nomination_trigger", "agitator_vote_trigger");
        // Carries MASTERMIND_WIN as an extra win rule and MASTERMIND_HOLD as a suppression,
        // alongside three abilities.
        register("mastermind", RoleArchetype.ACCOMPLICE, Team.BAD, scores(3, 3, -1),
                List.of("mastermind_activate", "mastermind_followup_execution", "mastermind_clear"),
                RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE,
                List.of(CoreExpandedRoleRules.MASTERMIND_WIN), List.of(CoreExpandedRoleRules.MASTERMIND_HOLD));

        // Goes through the instigator path. The final ability list is "instigator_safe_claims",
        // "imp_kill", "imp_succession", and the win rules are BAD_FINAL_THREE only.
        instigator("imp", scores(2, 4, -1), "imp_kill", "imp_succession");
        // Uses the overload with a setup hook. hydraSetup records the holder in session memory at
        // setup and on transform.
        instigator("hydra", RoleScores.UNSCORED, hydraSetup(), "hydra_resolve", "hydra_execution_succession");
        instigator("shabaloth", scores(2, 1, -1), "shabaloth_kill", "shabaloth_revival");
        instigator("po", scores(3, 1, -1), "po_kill", "po_charge_expiry");
        instigator("greater_imp", scores(2, 2, -1), "greater_imp_kill", "greater_imp_succession");
        // The lethal-replacement binding persists after death and is attached through
        // withLethalReplacements, together with the EXTRA_BURDENER roster modifier.
        instigator("fang_gu", scores(3, 2, -1), RosterModifiers.EXTRA_BURDENER,
                List.of(RoleModifierBinding.persistsAfterDeath("fang_gu_jump", CoreExpandedRoleRules.fangGuJump())),
                "fang_gu_kill");

        villager("hostess", scores(1, 3, 4), "hostess_protection");
        burdener("taster", scores(2, 3, 3), "taster_choose");
        villager("innkeeper", scores(2, 3, 4), "innkeeper_choose");
        burdener("mourner", scores(1, 3, 4), "mourner_poison");
        burdener("beloved", scores(1, 3, 4), "beloved_poison");
        villager("bodyguard", scores(2, 3, 4), "bodyguard_guard");

        // Built directly with an empty constraint set. It is a GOOD-team villager whose third
        // score is -1.
        RoleRegistry.register(new RoleDefinition("pardoner", text("pardoner"), Team.GOOD, RoleArchetype.VILLAGER,
                List.of("pardoner_choose"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(),
                scores(2, 3, -1), RoleSetupHooks.NONE, List.of(), List.of()));
        // Uses register only to pass two ability ids with the ACCOMPLICE archetype and BAD team.
        register("fearmonger", RoleArchetype.ACCOMPLICE, Team.BAD, scores(3, 3, -1),
                List.of("fearmonger_choose", "fearmonger_bind_nomination"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(),
                RoleSetupHooks.NONE, List.of(), List.of());
        register("goblin", RoleArchetype.ACCOMPLICE, Team.BAD, scores(2, 3, -1), List.of("goblin_activate"),
                RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
        instigator("adder", scores(3, 3, -1), "adder_poison");
        // Skips BAD_FINAL_THREE, so GENERAL_WIN is its only win rule. With no ability ids given,
        // its abilities are just "instigator_safe_claims".
        instigatorWithoutStandardFinalThree("general", scores(4, 1, -1), List.of(CoreAdditionalRoleRules.GENERAL_WIN));

        // Built directly to chain the role-pool setup constraint from CoreAdditionalRoleRules.
        RoleRegistry.register(new RoleDefinition("lookout", text("lookout"), Team.GOOD, RoleArchetype.VILLAGER,
                List.of("lookout_info"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(),
                scores(2, 3, 3), RoleSetupHooks.NONE, List.of(), List.of())
                .withSetupConstraints(CoreAdditionalRoleRules.lookoutRolePool()));
        // Runs last. text and the package-private instigator overloads are visible to other
        // classes in this package, and text already has cases for ids not registered in this file,
        // such as hitman and scythe.
        CoreNextRoleRules.initialize();
    }

    /**
     * Positional wrapper so that each registration reads as three numbers: complexity, stability,
     * mimicry.
     */
    private static RoleScores scores(int complexity, int stability, int mimicry) {
        return new RoleScores(complexity, stability, mimicry);
    }

    /**
     * Builds a board-qualification rule for nominations. It blocks only when the nominee carries
     * an advocate-protection status applied by this owner and the owner's base vote is not yes.
     */
    private static BoardQualificationRule advocateProtection() {
        return context -> {
            GamePlayer nominee = context.session().player(context.nomination().nominee());
            // The status lookup is keyed by nominee, status definition and owner id. Protection
            // applied by a different advocate does not count for this owner.
            var protection = context.session().statuses().find(nominee, CoreStatuses.ADVOCATE_PROTECTION, context.owner().id());
            // An empty Optional means no block. Either the nominee has no protection from this
            // owner, or the owner voted yes at base, which satisfies the requirement.
            if (protection.isEmpty() || context.baseYes(context.owner().id())) return Optional.empty();
            var status = protection.get();
            var source = status.source();
            // The block records the status's acting source and the owner's role id under reason
            // "advocate_requires_base_yes". It also keeps the ability instance, ability id, status
            // id and applied round from the status.
            return Optional.of(new BoardQualificationBlock(source.actor(), context.owner().role().definition().id(),
                    "advocate_requires_base_yes", source.abilityInstanceId(), source.abilityId(),
                    status.definition().id(), status.appliedRound()));
        };
    }

    /**
     * Grants immunity, by returning true, only when the attempt's attack kind is DEMON_NIGHT_KILL.
     * Every other attack kind returns false.
     */
    private static LethalImmunityRule soldierImmunity() {
        return (context, attempt) -> attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL;
    }

    /**
     * Death interceptor that may move a night kill from the owner to another living player. Every
     * case it does not handle returns the request unchanged.
     */
    private static DeathInterceptor mayorInterceptor() {
        return (context, request) -> {
            // Three conditions all have to hold: the request is replaceable, the owner is the
            // victim, and at least one source is a DEMON_NIGHT_KILL.
            if (!request.replaceable() || !request.victim().equals(context.owner().id())
                    || request.sources().stream().noneMatch(source -> source.attackKind() == AttackKind.DEMON_NIGHT_KILL)) {
                return new DeathInterception.Unchanged(request);
            }
            // Candidates are living players other than the owner. Since the owner is the victim,
            // the redirect can never pick the victim again.
            var replacement = context.session().players().stream()
                    .filter(player -> player.alive() && !player.id().equals(context.owner().id())).toList();
            // The empty check runs first, so no random draw is used when there are no candidates.
            // As an example, a MAYOR_REDIRECT value of 0.25 would redirect about one such kill in
            // four.
            if (replacement.isEmpty() || !context.session().random().chance(CoreRoleParameters.MAYOR_REDIRECT.asDouble())) {
                return new DeathInterception.Unchanged(request);
            }
            // Only the victim changes. Cause, sources, the replaceable flag and the attempts are
            // copied from the original request.
            return new DeathInterception.Redirected(new DeathRequest(context.session().random().choose(replacement).id(),
                    request.cause(), request.sources(), request.replaceable(), request.attempts()));
        };
    }

    /**
     * Vote modifier that ties the holder's vote to a chosen master. With no master stored it
     * returns the identity snapshot.
     */
    private static VoteModifier butlerVote() {
        return lock -> {
            // The master is read once, when the lock is built, and captured by the returned
            // function. Later memory changes do not affect that snapshot.
            UUID master = lock.voter().role().memory().get(CoreMemoryKeys.BUTLER_MASTER).orElse(null);
            if (master == null) return VoteModifierSnapshot.identity();
            // A NO input always stays NO. Otherwise the effective vote follows the master's base
            // vote. For example, if the holder votes yes and the master is UNLOCKED, the result is
            // PENDING, and it becomes NO if the master's base vote becomes NO.
            return (input, context) -> input == EffectiveVoteState.NO ? input
                    : switch (context.baseVote(master)) {
                        case YES -> EffectiveVoteState.YES;
                        case NO -> EffectiveVoteState.NO;
                        case UNLOCKED -> EffectiveVoteState.PENDING;
                    };
        };
    }

    /**
     * Setup hook that gives the player an apparent villager role. The player's abilities are
     * swapped for that role's abilities, all set to DUD execution.
     */
    private static RoleSetupHook drunkSetup() {
        return (session, player, role) -> {
            // Builds a constraint context from this role's real definition and the current roster.
            // canAppearAs uses it to check each candidate.
            var context = new net.dornerex.veiled.game.role.RoleSetupConstraintContext(role.definition(),
                    session.rosterConfiguration(), session.roster(), session.content());
            // A candidate must be a possible role id, have the VILLAGER archetype, be absent from
            // the roster, and pass canAppearAs.
            var possible = session.possibleRoleIds().stream().map(session.content()::role)
                    .filter(candidate -> candidate.archetype() == RoleArchetype.VILLAGER)
                    .filter(candidate -> !session.roster().containsRole(candidate.id()))
                    .filter(candidate -> RoleSetupConstraints.canAppearAs(context, candidate)).toList();
            // With no candidate, the hook returns before touching anything. The player keeps the
            // real definition and its existing abilities.
            if (possible.isEmpty()) return;
            // Draws from the SETUP_INFORMATION random domain, not the session's default random.
            var apparent = session.random(RandomDomain.SETUP_INFORMATION).choose(possible);
            role.setApparentDefinition(apparent);
            // The order matters here. The generation is bumped first, then each old instance id is
            // invalidated in the action system while the list still holds it. Only after that is
            // the list cleared and refilled.
            player.nextRoleGeneration();
            for (AbilityInstance ability : player.abilities()) session.actions().invalidateAbility(ability.instanceId());
            player.abilities().clear();
            for (String abilityId : apparent.abilityIds()) {
                // A fresh instance is created for each ability id of the apparent role, in that
                // role's order.
                AbilityInstance ability = session.newAbilityInstance(player, session.content().ability(abilityId));
                ability.setExecutionMode(AbilityExecutionMode.DUD);
                player.abilities().add(ability);
            }
        };
    }

    /**
     * Registration alternatives limited to BAD-team roles whose archetype is ACCOMPLICE or
     * INSTIGATOR.
     */
    private static RegistrationModifier recluseRegistration() {
        return RegistrationModifier.alternatives(role -> role.team() == Team.BAD
                && (role.archetype() == RoleArchetype.ACCOMPLICE || role.archetype() == RoleArchetype.INSTIGATOR));
    }

    /**
     * Registration alternatives limited to GOOD-team roles with the VILLAGER archetype.
     */
    private static RegistrationModifier spyRegistration() {
        return RegistrationModifier.alternatives(role -> role.team() == Team.GOOD
                && role.archetype() == RoleArchetype.VILLAGER);
    }

    /**
     * Derives the text keys for a role from its id. For example, text("imp") gives timing
     * "timing.veiled.start_each_night_except_first" and after-death key
     * "role.veiled.imp.after_death".
     */
    static RoleTextKeys text(String id) {
        // Ids are matched exactly. An unlisted id reaches the default branch and throws
        // IllegalArgumentException, which stops the registration that called text.
        String timing = switch (id) {
            case "washerwoman", "librarian", "investigator", "chef", "clockmaker", "steward", "knight", "noble", "shugenja" -> "timing.veiled.start";
            case "snitch" -> "timing.veiled.game_start";
            case "seamstress", "nightwatchman" -> "timing.veiled.once_per_game_night";
            case "professor" -> "timing.veiled.once_per_game_night_except_first";
            case "chambermaid" -> "timing.veiled.each_night";
            case "exorcist" -> "timing.veiled.each_night_except_first";
            case "farmer" -> "timing.veiled.when_die_at_night";
            case "zealot" -> "timing.veiled.passive";
            case "mastermind" -> "timing.veiled.instigator_executed";
            case "klutz" -> "timing.veiled.when_die";
            case "fang_gu" -> "timing.veiled.start_each_night_except_first";
            case "empath", "fortune_teller", "dreamer", "poisoner" -> "timing.veiled.each_night";
            case "undertaker", "monk", "gambler", "oracle", "town_crier", "flowergirl", "coroner" -> "timing.veiled.each_night_except_first";
            case "ravenkeeper" -> "timing.veiled.when_die_at_night";
            case "virgin" -> "timing.veiled.first_nomination";
            case "slayer" -> "timing.veiled.once_per_game_open_day";
            case "soldier", "recluse", "saint" -> "timing.veiled.passive";
            case "mayor" -> "timing.veiled.passive_final_three";
            case "grandmother" -> "timing.veiled.start_passive";
            case "juggler" -> "timing.veiled.first_day_following_night";
            case "sage" -> "timing.veiled.when_instigator_kills_you";
            case "advocate", "butler", "witch", "harridan", "agitator" -> "timing.veiled.each_night_following_day";
            case "drunk" -> "timing.veiled.always";
            case "moonchild" -> "timing.veiled.when_die";
            case "tinkerer" -> "timing.veiled.triggered_death_checks";
            case "spy" -> "timing.veiled.each_night_passive";
            case "scarlet_woman" -> "timing.veiled.when_instigator_dies";
            case "baron" -> "timing.veiled.roster_setup";
            case "godfather" -> "timing.veiled.start_conditional_night";
            case "assassin" -> "timing.veiled.once_per_game_night";
            case "imp", "shabaloth", "po", "greater_imp", "hydra" -> "timing.veiled.start_each_night_except_first";
            case "hostess" -> "timing.veiled.passive";
            case "taster", "innkeeper", "bodyguard" -> "timing.veiled.each_night";
            case "mourner" -> "timing.veiled.when_accomplice_executed";
            case "beloved" -> "timing.veiled.when_die";
            case "pardoner", "fearmonger" -> "timing.veiled.each_night_following_day";
            case "goblin" -> "timing.veiled.once_when_nominated";
            case "adder" -> "timing.veiled.each_night_following_night";
            case "general" -> "timing.veiled.deadline";
            case "lookout" -> "timing.veiled.once_per_game_night";
            case "hitman", "hunter", "devourer" -> "timing.veiled.each_night_except_first";
            case "scythe" -> "timing.veiled.first_available_night_then_automatic";
            case "plaguebearer" -> "timing.veiled.configured_nights_from_holder_start";
            case "martyr", "demagogue" -> "timing.veiled.passive";
            case "provocateur" -> "timing.veiled.after_surviving_nomination";
            case "prosecutor" -> "timing.veiled.start_passive";
            case "turncoat" -> "timing.veiled.after_other_evil_execution";
            case "heretic" -> "timing.veiled.once_per_game_free_day";
            default -> throw new IllegalArgumentException("Missing timing text for core role " + id);
        };
        // Washerwoman, librarian, investigator and chef share one common after-death key. Every
        // other id gets its own key, built as "role.veiled." + id + ".after_death".
        String afterDeath = switch (id) {
            case "washerwoman", "librarian", "investigator", "chef" -> "role.veiled.common.after_death.starting_information_only";
            default -> "role.veiled." + id + ".after_death";
        };
        return RoleTextKeys.veiled(id, timing, afterDeath);
    }

    /**
     * Shorthand for a villager that has only ability ids. Every binding list is empty, with no
     * roster modifier and no setup hook.
     */
    private static void villager(String id, RoleScores scores, String... abilities) {
        villager(id, scores, List.of(abilities), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE);
    }

    /**
     * Takes exactly one ability id. The varargs constraints are passed straight to
     * withSetupConstraints on the new definition.
     */
    private static void constrainedVillager(String id, RoleScores scores, String ability,
                                            RoleSetupConstraint... constraints) {
        RoleRegistry.register(new RoleDefinition(id, text(id), Team.GOOD, RoleArchetype.VILLAGER,
                List.of(ability), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), scores,
                RoleSetupHooks.NONE, List.of(), List.of()).withSetupConstraints(constraints));
    }

    /**
     * Fixes the VILLAGER archetype and GOOD team and passes no win rules or suppressions.
     * Everything else goes to register unchanged.
     */
    private static void villager(String id, RoleScores scores, List<String> abilities, RosterModifier modifier,
                                 List<RoleModifierBinding<VoteModifier>> votes, List<RoleModifierBinding<DeathInterceptor>> deaths,
                                 List<RoleModifierBinding<RegistrationModifier>> registrations,
                                 List<RoleModifierBinding<LethalImmunityRule>> immunities, RoleSetupHook setup) {
        register(id, RoleArchetype.VILLAGER, Team.GOOD, scores, abilities, modifier, votes, deaths, registrations, immunities,
                setup, List.of(), List.of());
    }

    /**
     * Same shape as the villager shorthand, but with the BURDENER archetype.
     */
    private static void burdener(String id, RoleScores scores, String... abilities) {
        burdener(id, scores, List.of(abilities), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE);
    }

    /**
     * Fixes the BURDENER archetype and GOOD team and passes empty win and suppression lists.
     */
    private static void burdener(String id, RoleScores scores, List<String> abilities, RosterModifier modifier,
                                 List<RoleModifierBinding<VoteModifier>> votes, List<RoleModifierBinding<DeathInterceptor>> deaths,
                                 List<RoleModifierBinding<RegistrationModifier>> registrations,
                                 List<RoleModifierBinding<LethalImmunityRule>> immunities, RoleSetupHook setup) {
        register(id, RoleArchetype.BURDENER, Team.GOOD, scores, abilities, modifier, votes, deaths, registrations, immunities,
                setup, List.of(), List.of());
    }

    /**
     * Ability-only accomplice: BAD team, no bindings, no roster modifier.
     */
    private static void accomplice(String id, RoleScores scores, String... abilities) {
        register(id, RoleArchetype.ACCOMPLICE, Team.BAD, scores, List.of(abilities), RosterModifiers.NONE, List.of(), List.of(),
                List.of(), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
    }

    /**
     * Accomplice defined only by a roster modifier. Its ability list is empty.
     */
    private static void accomplice(String id, RoleScores scores, RosterModifier modifier) {
        register(id, RoleArchetype.ACCOMPLICE, Team.BAD, scores, List.of(), modifier, List.of(), List.of(),
                List.of(), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
    }

    /**
     * Full accomplice form with empty win and suppression lists. Godfather uses it to pair
     * abilities with a roster modifier.
     */
    private static void accomplice(String id, RoleScores scores, List<String> abilities, RosterModifier modifier,
                                   List<RoleModifierBinding<VoteModifier>> votes, List<RoleModifierBinding<DeathInterceptor>> deaths,
                                   List<RoleModifierBinding<RegistrationModifier>> registrations,
                                   List<RoleModifierBinding<LethalImmunityRule>> immunities, RoleSetupHook setup) {
        register(id, RoleArchetype.ACCOMPLICE, Team.BAD, scores, abilities, modifier, votes, deaths, registrations, immunities,
                setup, List.of(), List.of());
    }

    /**
     * Shortest instigator form. It adds no roster modifier, no lethal replacements and no extra
     * rules, and still ends up with BAD_FINAL_THREE.
     */
    static void instigator(String id, RoleScores scores, String... abilities) {
        instigator(id, scores, RosterModifiers.NONE, List.of(), abilities);
    }

    /**
     * Goes straight to registerInstigator with the caller's win rules. This path is the only one
     * that leaves out BAD_FINAL_THREE.
     */
    private static void instigatorWithoutStandardFinalThree(String id, RoleScores scores, List<net.dornerex.veiled.game.win.RoleWinRule> winRules,
                                                            String... abilities) {
        registerInstigator(id, scores, RosterModifiers.NONE, List.of(), winRules, List.of(), RoleSetupHooks.NONE, abilities);
    }

    /**
     * Instigator with a custom setup hook and nothing else extra.
     */
    static void instigator(String id, RoleScores scores, RoleSetupHook setup, String... abilities) {
        instigator(id, scores, RosterModifiers.NONE, List.of(), List.of(), List.of(), setup, abilities);
    }

    /**
     * Instigator with a roster modifier and lethal replacements. Extra win rules and suppressions
     * are empty.
     */
    private static void instigator(String id, RoleScores scores, net.dornerex.veiled.game.role.RosterModifier modifier,
                                   List<RoleModifierBinding<LethalReplacementRule>> replacements, String... abilities) {
        instigator(id, scores, modifier, replacements, List.of(), List.of(), RoleSetupHooks.NONE, abilities);
    }

    /**
     * Common instigator path. BAD_FINAL_THREE is always first, followed by any extras. For
     * example, fang_gu ends up with win rules of BAD_FINAL_THREE alone and no suppressions.
     */
    static void instigator(String id, RoleScores scores, net.dornerex.veiled.game.role.RosterModifier modifier,
                                   List<RoleModifierBinding<LethalReplacementRule>> replacements,
                                   List<net.dornerex.veiled.game.win.RoleWinRule> extraWinRules,
                                   List<net.dornerex.veiled.game.win.WinSuppressionRule> suppressions,
                                   RoleSetupHook setup, String... abilities) {
        // A mutable list is used because the standard rule and the caller's extras are combined
        // here.
        List<net.dornerex.veiled.game.win.RoleWinRule> winRules = new ArrayList<>();
        winRules.add(StandardWinRules.BAD_FINAL_THREE);
        winRules.addAll(extraWinRules);
        registerInstigator(id, scores, modifier, replacements, winRules, suppressions, setup, abilities);
    }

    /**
     * Final step for every instigator. It fixes the BAD team and INSTIGATOR archetype and leaves
     * the vote, death, registration and immunity lists empty.
     */
    private static void registerInstigator(String id, RoleScores scores, net.dornerex.veiled.game.role.RosterModifier modifier,
                                           List<RoleModifierBinding<LethalReplacementRule>> replacements,
                                           List<net.dornerex.veiled.game.win.RoleWinRule> winRules,
                                           List<net.dornerex.veiled.game.win.WinSuppressionRule> suppressions,
                                           RoleSetupHook setup, String... abilities) {
        var all = new ArrayList<String>();
        // "instigator_safe_claims" always comes first in the ability list, ahead of the caller's
        // ids. An instigator given no ids, such as general, has only this one.
        all.add("instigator_safe_claims");
        all.addAll(List.of(abilities));
        // Lethal replacements are not a constructor argument here. They are attached afterwards
        // with withLethalReplacements.
        RoleRegistry.register(new RoleDefinition(id, text(id), Team.BAD, RoleArchetype.INSTIGATOR,
                all, modifier, List.of(), List.of(), List.of(), List.of(), scores, setup, winRules, suppressions)
                .withLethalReplacements(replacements));
    }

    /**
     * Shared registration for every non-instigator shorthand. It passes its arguments to the
     * RoleDefinition constructor in the same positional order.
     */
    private static void register(String id, RoleArchetype archetype, Team team, RoleScores scores,
                                 List<String> abilities, RosterModifier modifier,
                                 List<RoleModifierBinding<VoteModifier>> votes,
                                 List<RoleModifierBinding<DeathInterceptor>> deaths,
                                 List<RoleModifierBinding<RegistrationModifier>> registrations,
                                 List<RoleModifierBinding<LethalImmunityRule>> immunities, RoleSetupHook setup,
                                 List<net.dornerex.veiled.game.win.RoleWinRule> extraWinRules,
                                 List<net.dornerex.veiled.game.win.WinSuppressionRule> winSuppressions) {
        // Only the extra win rules go through List.copyOf, which produces an unmodifiable list and
        // rejects null elements. The other lists are passed as received.
        var winRules = List.copyOf(extraWinRules);
        RoleRegistry.register(new RoleDefinition(id, text(id), team, archetype, abilities, modifier, votes, deaths, registrations,
                immunities, scores, setup, winRules, winSuppressions));
    }

    /**
     * Both overridden callbacks store the current player's id under HYDRA_ACTIVE_HOLDER in session
     * memory. The key therefore holds whoever became the hydra most recently, whether through
     * initial setup or a transform.
     */
    private static RoleSetupHook hydraSetup() {
        return new RoleSetupHook() {
            @Override public void initialSetup(net.dornerex.veiled.game.GameSession session, GamePlayer player, net.dornerex.veiled.game.role.RoleInstance role) {
                session.memory().set(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER, player.id());
            }
            @Override public void onTransformInto(net.dornerex.veiled.game.GameSession session, GamePlayer player,
                                                  net.dornerex.veiled.game.role.RoleInstance previous) {
                session.memory().set(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER, player.id());
            }
        };
    }
}
