/*
 * Registers the core role definitions with RoleRegistry, driven entirely by initialize, which runs
 * at most once per class load. Small helpers fix the team and archetype for each role family and
 * all funnel into RoleRegistry.register, each resolving its text keys through text(id), which
 * throws for any id without a timing entry. Private factories build the behaviour objects that a
 * few roles attach: a board-qualification block, a lethal immunity, a death redirection, a vote
 * modifier, setup hooks and registration alternatives. The only shared state is the initialized
 * flag, and roles are registered in the exact order of the calls in initialize, ending with
 * registrations delegated to other classes in the same package.
 */
package net.dornerex.veiled.game.content.core;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.game.content.core.roles.definition.ControlRoleDefinitions;
import net.dornerex.veiled.game.content.core.roles.definition.DefenseRoleDefinitions;
import net.dornerex.veiled.game.content.core.roles.definition.IdentityRoleDefinitions;
import net.dornerex.veiled.game.content.core.roles.definition.InformationRoleDefinitions;
import net.dornerex.veiled.game.content.core.roles.policies.CoreRoleParameters;
import net.dornerex.veiled.game.content.core.roles.policies.FangGuSuccession;
import net.dornerex.veiled.game.content.core.roles.policies.MastermindWinRules;
import net.dornerex.veiled.game.content.core.roles.policies.ZealotVote;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.rules.MayorGeneralWins;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleDefinitions;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.RoleTextKeys;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifier;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraint;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraints;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHook;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.policy.AbilityExecutionMode;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterception;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptor;
import net.dornerex.veiled.game.mechanics.death.rules.LethalImmunityRule;
import net.dornerex.veiled.game.mechanics.death.rules.LethalReplacementRule;
import net.dornerex.veiled.game.mechanics.meeting.VoteModifier;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardQualificationBlock;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardQualificationRule;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.ButlerVoteSnapshot;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.mechanics.win.rules.StandardWinRules;
import net.dornerex.veiled.game.mechanics.win.rules.WinSuppressionRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;

/**
 * Defines the core Standard role definitions.
 */
public final class CoreRoles {
  /**
   * Set on the first call to initialize and never cleared, so any later call returns at once
   * without touching RoleRegistry.
   */
  private static boolean initialized;

  private CoreRoles() {
  }

  /**
   * Registers Standard role definitions.
   */
  public static void initialize() {
    if (initialized) {
      return;
    }
    // The flag is raised before any registration runs, so if a registration throws partway (for
    // example text rejecting an id), later calls still return early and do not retry the remaining
    // roles.
    initialized = true;
    // villager registers an unmodified GOOD VILLAGER whose varargs become its ability list; the
    // three numbers are complexity, stability and mimicry in that order.
    villager("washerwoman", scores(1, 4, 4), "washerwoman_info");
    villager("librarian", scores(1, 4, 4), "librarian_info");
    villager("investigator", scores(1, 4, 3), "investigator_info");
    villager("chef", scores(1, 4, 4), "chef_info");
    villager("empath", scores(1, 4, 3), "empath_info");
    villager("bellkeeper", RoleScores.UNSCORED, "bellkeeper_info");
    // The constraint comes from RoleSetupConstraints.otherRegistrations with a count of 1 and a
    // predicate that accepts only GOOD-team identities; the list overload is used because this
    // role carries two abilities.
    constrainedVillager("fortune_teller", scores(2, 4, 3), List.of("fortune_teller_setup", "fortune_teller_info"), RoleSetupConstraints.otherRegistrations(1, identity -> identity.team() == Team.GOOD));
    villager("undertaker", scores(1, 4, 3), "undertaker_info");
    villager("monk", scores(2, 4, 4), "monk_protect");
    villager("ravenkeeper", scores(1, 4, 3), "ravenkeeper_info");
    villager("virgin", scores(1, 4, 1), "virgin_trigger");
    villager("slayer", scores(1, 4, 3), "slayer_shot");
    // Built directly rather than through villager because it needs withLethalImmunities; the
    // aliveOnly binding attaches soldierImmunity.
    RoleRegistry.register(RoleDefinitions.unmodified("soldier", text("soldier"), Team.GOOD, RoleArchetype.VILLAGER, List.of(), scores(0, 4, 4)).withLethalImmunities(List.of(RoleModifierBinding.aliveOnly("soldier_immunity", soldierImmunity()))));
    // The death interceptor goes in the deaths slot of register; MAYOR_NO_EXECUTION is passed as
    // an extra win rule and MAYOR_FINAL_THREE_HOLD as a win suppression.
    register("mayor", RoleArchetype.VILLAGER, Team.GOOD, scores(1, 4, 4), List.of(), RosterModifiers.NONE, List.of(), List.of(RoleModifierBinding.aliveOnly("mayor_interceptor", mayorInterceptor())), List.of(), List.of(), RoleSetupHooks.NONE, List.of(MayorGeneralWins.MAYOR_NO_EXECUTION), List.of(MayorGeneralWins.MAYOR_FINAL_THREE_HOLD));
    constrainedVillager("grandmother", scores(1, 4, 3), List.of("grandmother_setup", "grandmother_death"), RoleSetupConstraints.otherRegistrations(1, identity -> identity.team() == Team.GOOD));
    villager("gambler", scores(2, 4, 3), "gambler_guess");
    villager("oracle", scores(1, 4, 3), "oracle_info");
    villager("clockmaker", scores(1, 3, 3), "clockmaker_info");
    villager("juggler", scores(2, 3, 3), "juggler_guesses", "juggler_result");
    // The predicate here accepts every identity, so only the count of 2 restricts it, unlike the
    // team-filtered constraints of the neighbouring roles.
    constrainedVillager("sage", scores(1, 4, 3), "sage_info", RoleSetupConstraints.otherRegistrations(2, identity -> true));
    villager("town_crier", scores(1, 2, 3), "town_crier_info");
    villager("flowergirl", scores(1, 2, 3), "flowergirl_info");
    villager("dreamer", scores(2, 2, 2), "dreamer_info");
    villager("coroner", scores(1, 4, 3), "coroner_info");
    constrainedVillager("steward", scores(1, 4, 4), "steward_info", RoleSetupConstraints.otherRegistrations(1, role -> role.team() == Team.GOOD));
    // Counts other registrations whose archetype is anything except INSTIGATOR.
    constrainedVillager("knight", scores(1, 4, 4), "knight_info", RoleSetupConstraints.otherRegistrations(2, role -> role.archetype() != RoleArchetype.INSTIGATOR));
    // Two constraints are passed, and both go into the same withSetupConstraints call: one counts
    // two GOOD registrations, the other one BAD registration.
    constrainedVillager("noble", scores(1, 4, 4), "noble_info", RoleSetupConstraints.otherRegistrations(2, role -> role.team() == Team.GOOD), RoleSetupConstraints.otherRegistrations(1, role -> role.team() == Team.BAD));
    constrainedVillager("shugenja", scores(1, 4, 4), "shugenja_info", RoleSetupConstraints.otherRegistrations(1, role -> role.team() == Team.BAD));
    villager("seamstress", scores(2, 3, 4), "seamstress_info");
    villager("chambermaid", scores(2, 2, 3), "chambermaid_info");
    villager("nightwatchman", scores(1, 3, 1), "nightwatchman_info");
    villager("exorcist", scores(2, 3, 3), "exorcist_choose");
    villager("professor", scores(2, 2, 1), "professor_revive");
    // Uses the longer fifteen-argument RoleDefinition constructor so that the board-qualification
    // binding has a slot; it is bound with persistsAfterDeath, whereas most bindings in this file
    // use aliveOnly.
    RoleRegistry.register(new RoleDefinition("advocate", text("advocate"), Team.GOOD, RoleArchetype.VILLAGER, List.of("advocate_choose"), RosterModifiers.NONE, List.of(), List.of(RoleModifierBinding.persistsAfterDeath("advocate_protection", advocateProtection())), List.of(), List.of(), List.of(), scores(2, 2, 2), RoleSetupHooks.NONE, List.of(), List.of()));
    burdener("farmer", scores(1, 2, 3), "farmer_succession");
    // The vote modifier is attached with withVoteModifiers and the role is tagged with the
    // VOTE_COUNT_MODIFIER concept; zealot below is built the same way.
    RoleRegistry.register(RoleDefinitions.unmodified("butler", text("butler"), Team.GOOD, RoleArchetype.BURDENER, List.of("butler_pick_master", "butler_clear_master"), scores(1, 4, 4)).withVoteModifiers(List.of(RoleModifierBinding.aliveOnly("butler_vote", butlerVote()))).withConcepts(RuleConcept.VOTE_COUNT_MODIFIER));
    // Has no abilities of its own: drunkSetup fills them in at setup, and the apparentVillager
    // constraint is added after construction.
    RoleRegistry.register(new RoleDefinition("drunk", text("drunk"), Team.GOOD, RoleArchetype.BURDENER, List.of(), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), scores(2, 4, 2), drunkSetup(), List.of(), List.of()).withSetupConstraints(RoleSetupConstraints.apparentVillager()));
    // The registration modifier is bound persistsAfterDeath in the registrations slot of register;
    // recluseRegistration gives the alternatives it can register as.
    register("recluse", RoleArchetype.BURDENER, Team.GOOD, scores(2, 4, 4), List.of(), RosterModifiers.NONE, List.of(), List.of(), List.of(RoleModifierBinding.persistsAfterDeath("recluse_registration", recluseRegistration())), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
    // SAINT_EXECUTED is added as an extra win rule; nothing is suppressed.
    register("saint", RoleArchetype.BURDENER, Team.GOOD, scores(1, 4, 4), List.of("saint_execution_qualify"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(StandardWinRules.SAINT_EXECUTED), List.of());
    burdener("moonchild", scores(2, 3, 2), "moonchild_choice");
    // Unscored, and it takes its ten check abilities in the order listed.
    burdener("tinkerer", RoleScores.UNSCORED,
        "tinkerer_morning_check", "tinkerer_meeting_check", "tinkerer_evening_check",
        "tinkerer_nominate_check", "tinkerer_nominated_check", "tinkerer_yes_vote_check",
        "tinkerer_board_check", "tinkerer_early_end_check", "tinkerer_targeted_check",
        "tinkerer_death_check");
    // This constraint factory is the fully qualified core.roles.setup.RoleSetupConstraints, a
    // different class from the imported role.setup.RoleSetupConstraints used elsewhere in this
    // method.
    RoleRegistry.register(RoleDefinitions.unmodified("snitch", text("snitch"), Team.GOOD, RoleArchetype.BURDENER, List.of("snitch_safe_claims"), scores(0, 4, 4)).withSetupConstraints(net.dornerex.veiled.game.content.core.roles.setup.RoleSetupConstraints.snitchClaims()));
    RoleRegistry.register(RoleDefinitions.unmodified("zealot", text("zealot"), Team.GOOD, RoleArchetype.BURDENER, List.of(), scores(1, 4, 4)).withVoteModifiers(List.of(RoleModifierBinding.aliveOnly("zealot_vote", ZealotVote.zealotVote()))).withConcepts(RuleConcept.VOTE_COUNT_MODIFIER));
    register("klutz", RoleArchetype.BURDENER, Team.GOOD, scores(1, 4, 2), List.of("klutz_choice"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(), List.of());

    // Every BAD role registered in this method uses a mimicry score of -1, and so does the GOOD
    // pardoner.
    accomplice("poisoner", scores(2, 4, -1), "poisoner_poison");
    // The spy's registration modifier is bound aliveOnly, unlike the recluse's persistsAfterDeath
    // binding.
    register("spy", RoleArchetype.ACCOMPLICE, Team.BAD, scores(3, 4, -1), List.of("spy_grimoire"), RosterModifiers.NONE, List.of(), List.of(), List.of(RoleModifierBinding.aliveOnly("spy_registration", spyRegistration())), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
    accomplice("scarlet_woman", scores(1, 4, -1), "scarlet_woman_change");
    // This accomplice overload takes a roster modifier and no abilities.
    accomplice("baron", scores(0, 4, -1), RosterModifiers.BARON);
    // The nine-argument accomplice overload lets a roster modifier and a list of abilities be set
    // together.
    accomplice("godfather", scores(2, 4, -1), List.of("godfather_info", "godfather_kill"), RosterModifiers.GODFATHER, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE);

    accomplice("assassin", scores(1, 4, -1), "assassin_kill");
    accomplice("witch", scores(2, 4, -1), "witch_curse", "witch_trigger");
    accomplice("harridan", scores(2, 4, -1), "vote_curse", "vote_curse_trigger");
    accomplice("agitator", scores(3, 2, -1), "agitator_choose", "agitator_nomination_trigger", "agitator_vote_trigger");
    // MASTERMIND_WIN is registered as an extra win rule and MASTERMIND_HOLD as a suppression.
    register("mastermind", RoleArchetype.ACCOMPLICE, Team.BAD, scores(3, 3, -1), List.of("mastermind_activate", "mastermind_followup_execution", "mastermind_clear"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(MastermindWinRules.MASTERMIND_WIN), List.of(MastermindWinRules.MASTERMIND_HOLD));

    // Through the instigator helpers the stored abilities become instigator_safe_claims, imp_kill,
    // imp_succession, and the win rules become BAD_FINAL_THREE alone.
    instigator("imp", scores(2, 4, -1), "imp_kill", "imp_succession");
    // The setup-hook overload of instigator attaches hydraSetup, which records the holder in
    // session memory.
    instigator("hydra", RoleScores.UNSCORED, hydraSetup(), "hydra_resolve", "hydra_execution_succession");
    instigator("shabaloth", scores(2, 1, -1), "shabaloth_kill", "shabaloth_revival");
    instigator("po", scores(3, 1, -1), "po_kill", "po_charge_expiry");
    instigator("greater_imp", scores(2, 2, -1), "greater_imp_kill", "greater_imp_succession");
    // Uses the private instigator overload that takes a roster modifier (EXTRA_BURDENER) and
    // lethal replacements; the replacement binding is persistsAfterDeath.
    instigator("fang_gu", scores(3, 2, -1), RosterModifiers.EXTRA_BURDENER, List.of(RoleModifierBinding.persistsAfterDeath("fang_gu_jump", FangGuSuccession.fangGuJump())), "fang_gu_kill");
    villager("hostess", scores(1, 3, 4), "hostess_protection");

    burdener("taster", scores(2, 3, 3), "taster_choose");
    villager("innkeeper", scores(2, 3, 4), "innkeeper_choose");
    burdener("mourner", scores(1, 3, 4), "mourner_poison");
    burdener("beloved", scores(1, 3, 4), "beloved_poison");
    villager("bodyguard", scores(2, 3, 4), "bodyguard_guard");
    RoleRegistry.register(RoleDefinitions.unmodified("pardoner", text("pardoner"), Team.GOOD, RoleArchetype.VILLAGER, List.of("pardoner_choose"), scores(2, 3, -1)));
    register("fearmonger", RoleArchetype.ACCOMPLICE, Team.BAD, scores(3, 3, -1), List.of("fearmonger_choose", "fearmonger_bind_nomination"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
    register("goblin", RoleArchetype.ACCOMPLICE, Team.BAD, scores(2, 3, -1), List.of("goblin_activate"), RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
    instigator("adder", scores(3, 3, -1), "adder_poison");
    // Skips BAD_FINAL_THREE, so its only win rule is GENERAL_WIN, and with no varargs its ability
    // list is instigator_safe_claims alone.
    instigatorWithoutStandardFinalThree("general", scores(4, 1, -1), List.of(MayorGeneralWins.GENERAL_WIN));
    // Like snitch, it takes its constraint from the core.roles.setup constraint factory.
    RoleRegistry.register(RoleDefinitions.unmodified("lookout", text("lookout"), Team.GOOD, RoleArchetype.VILLAGER, List.of("lookout_info"), scores(2, 3, 3)).withSetupConstraints(net.dornerex.veiled.game.content.core.roles.setup.RoleSetupConstraints.lookoutRolePool()));
    // These classes share this package, so they can use the package-private text and instigator
    // helpers; their registrations follow those above in order.
    InstigatorRoleDefinitions.register();
    AccompliceRoleDefinitions.register();
    InformationRoleDefinitions.registerAuditor();
    InformationRoleDefinitions.registerApothecary();
    InformationRoleDefinitions.registerInfiltrator();
    InformationRoleDefinitions.registerSentinel();
    InformationRoleDefinitions.registerCartographer();
    ControlRoleDefinitions.registerBallotThief();
    ControlRoleDefinitions.registerForger();
    ControlRoleDefinitions.registerCensor();
    ControlRoleDefinitions.registerIceWitch();
    IdentityRoleDefinitions.registerHostage();
    IdentityRoleDefinitions.registerOvereager();
    IdentityRoleDefinitions.registerGoon();
    IdentityRoleDefinitions.registerGoonBurdener();
    IdentityRoleDefinitions.registerGoodTwin();
    IdentityRoleDefinitions.registerEvilTwin();
    IdentityRoleDefinitions.registerPotentialManAccomplice();
    IdentityRoleDefinitions.registerPotentialManBurdener();
    IdentityRoleDefinitions.registerPotentialManVillager();
    IdentityRoleDefinitions.registerMummer();
    DefenseRoleDefinitions.registerDoubter();
    DefenseRoleDefinitions.registerFool();
    DefenseRoleDefinitions.registerForgetful();
    // These four instigators are unscored but still receive the shared safe-claims ability and
    // BAD_FINAL_THREE through instigator.
    instigator("headsman", RoleScores.UNSCORED, "headsman_kill");
    instigator("reaper", RoleScores.UNSCORED, "reaper_kill", "reaper_execution_attack");
    instigator("mimic", RoleScores.UNSCORED, "mimic_kill", "mimic_disguise");
    instigator("harbinger", RoleScores.UNSCORED, "harbinger_mark", "harbinger_kill");
    CoreSelectedRoles.initialize();
    CoreSupplementalRoles.roles();
  }

  /**
   * Only wraps the three values in RoleScores, keeping the argument order complexity, stability,
   * mimicry.
   */
  private static RoleScores scores(int complexity, int stability, int mimicry) {
    return new RoleScores(complexity, stability, mimicry);
  }

  /**
   * Blocks a nomination from qualifying when the nominee carries an ADVOCATE_PROTECTION status
   * applied by this advocate and the advocate's base vote was not yes. A missing status or a base
   * yes gives an empty result, meaning no block. The block records the status source's actor,
   * ability instance and ability id, together with the advocate's role id, the reason key, the
   * status definition id and the round it was applied.
   */
  private static BoardQualificationRule advocateProtection() {
    return context -> {
      GamePlayer nominee = context.session().player(context.nomination().nominee());
      var protection = context.session().statuses().find(nominee, CoreStatuses.ADVOCATE_PROTECTION, context.owner().id());
      if (protection.isEmpty() || context.baseYes(context.owner().id())) {
        return Optional.empty();
      }
      var status = protection.get();
      var source = status.source();
      return Optional.of(new BoardQualificationBlock(
          source.actor(),
          context.owner().role().definition().id(),
          "advocate_requires_base_yes",
          source.abilityInstanceId(),
          source.abilityId(),
          status.definition().id(),
          status.appliedRound()));
    };
  }

  /**
   * Grants immunity only to attacks of kind DEMON_NIGHT_KILL; every other attack kind returns
   * false and proceeds.
   */
  private static LethalImmunityRule soldierImmunity() {
    return (context, attempt) -> attempt.attackKind() == AttackKind.DEMON_NIGHT_KILL;
  }

  /**
   * Leaves the death request unchanged unless it is replaceable, targets this mayor, and at least
   * one of its sources is a DEMON_NIGHT_KILL. Otherwise it collects every living player except the
   * mayor and, if that set is non-empty and a random roll at the MAYOR_REDIRECT probability
   * succeeds, retargets the request at a randomly chosen survivor. With four living players the
   * survivor set has three; nothing filters out the attacker.
   */
  private static DeathInterceptor mayorInterceptor() {
    return (context, request) -> {
      if (!request.replaceable() || !request.victim().equals(context.owner().id()) || request.sources().stream().noneMatch(source -> source.attackKind() == AttackKind.DEMON_NIGHT_KILL)) {
        return new DeathInterception.Unchanged(request);
      }
      java.util.List<GamePlayer> survivors = context.session().players().stream()
          .filter(player -> player.alive() && !player.id().equals(context.owner().id()))
          .toList();
      // A failed roll and an empty survivor set both fall back to the unchanged request, so the
      // mayor can still die.
      if (survivors.isEmpty() || !context.session().random().chance(CoreRoleParameters.MAYOR_REDIRECT.asDouble())) {
        return new DeathInterception.Unchanged(request);
      }
      return new DeathInterception.Redirected(request.retarget(context.session().random().choose(survivors).id(), null));
    };
  }

  /**
   * Applies the master restriction only in the round the master was chosen. A missing
   * BUTLER_MASTER_DAY reads as -1, so with no choice recorded, or a master picked in round 3 and a
   * vote in round 4, the identity snapshot is returned. A matching day with no stored master also
   * yields identity.
   */
  private static VoteModifier butlerVote() {
    return lock -> {
      if (lock.voter().role().memory().get(CoreMemoryKeys.BUTLER_MASTER_DAY).orElse(-1) != lock.session().round()) {
        return net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteModifierSnapshot.identity();
      }
      java.util.UUID master = lock.voter().role().memory().get(CoreMemoryKeys.BUTLER_MASTER).orElse(null);
      if (master == null) {
        return net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteModifierSnapshot.identity();
      }
      return new ButlerVoteSnapshot(master);
    };
  }

  /**
   * Gives the drunk an apparent GOOD role reserved from the absent-good pool under the key
   * drunk:<player id>, then swaps its abilities for DUD copies of that role's abilities.
   */
  private static RoleSetupHook drunkSetup() {
    return (session, player, role) -> {
      RoleDefinition apparent = session.absentGoodRoles()
          .reserve("drunk:" + player.id(), role.definition());
      role.setApparentDefinition(apparent);
      // The old ability instances' pending actions are invalidated before the list is cleared,
      // since their instance ids are unreachable once removed.
      player.nextRoleGeneration();
      for (AbilityInstance ability : player.abilities()) {
        session.actions().invalidateAbility(ability.instanceId());
      }
      player.abilities().clear();
      // Each new instance is built from the apparent role's ability ids and set to DUD execution
      // mode before it is added.
      for (String abilityId : apparent.abilityIds()) {
        AbilityInstance ability = session.newAbilityInstance(player, session.content().ability(abilityId));
        ability.setExecutionMode(AbilityExecutionMode.DUD);
        player.abilities().add(ability);
      }
    };
  }

  /**
   * The recluse may register as any BAD role whose archetype is ACCOMPLICE or INSTIGATOR; BURDENER
   * and VILLAGER archetypes are excluded even on the BAD team.
   */
  private static RegistrationModifier recluseRegistration() {
    return RegistrationModifier.alternatives(role -> role.team() == Team.BAD
        && (role.archetype() == RoleArchetype.ACCOMPLICE || role.archetype() == RoleArchetype.INSTIGATOR));
  }

  /**
   * The spy may register only as a GOOD VILLAGER, not as a GOOD BURDENER.
   */
  private static RegistrationModifier spyRegistration() {
    return RegistrationModifier.alternatives(role -> role.team() == Team.GOOD
        && role.archetype() == RoleArchetype.VILLAGER);
  }

  /**
   * Package-private so that helpers in this package can build text keys for their roles. The
   * timing key comes from the switch below and the after-death key from the second switch; for
   * example text("monk") yields each_night_except_first timing and role.veiled.monk.after_death.
   */
  static RoleTextKeys text(String id) {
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
      case "empath", "bellkeeper", "fortune_teller", "dreamer", "poisoner" -> "timing.veiled.each_night";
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
      // These labels also cover ids not registered directly in initialize, such as hitman and
      // scythe.
      case "hitman", "hunter", "devourer",
           "headsman", "reaper", "mimic", "tribunal", "marionettist", "tyrant" ->
          "timing.veiled.each_night_except_first";
      case "scythe" -> "timing.veiled.first_available_night_then_automatic";
      case "plaguebearer" -> "timing.veiled.configured_nights_from_holder_start";
      case "martyr", "demagogue" -> "timing.veiled.passive";
      case "provocateur" -> "timing.veiled.after_surviving_nomination";
      case "prosecutor" -> "timing.veiled.start_passive";
      case "turncoat" -> "timing.veiled.after_other_evil_execution";
      case "heretic" -> "timing.veiled.once_per_game_free_day";
      case "harbinger" -> "timing.veiled.each_night";
      // Any id without a case fails here, so a role added through these helpers needs a timing
      // entry first or registration throws.
      default -> throw new IllegalArgumentException("Missing timing text for core role " + id);
    };
    // Only the four starting-information roles share the common after-death key; every other id
    // gets a key built from its own id.
    String afterDeath = switch (id) {
      case "washerwoman", "librarian", "investigator", "chef" ->
          "role.veiled.common.after_death.starting_information_only";
      default -> "role.veiled." + id + ".after_death";
    };
    return RoleTextKeys.veiled(id, timing, afterDeath);
  }

  /**
   * List.of turns the varargs into an unmodifiable list, so passing no abilities yields an empty
   * list.
   */
  private static void villager(String id, RoleScores scores, String... abilities) {
    RoleRegistry.register(RoleDefinitions.unmodified(id, text(id), Team.GOOD, RoleArchetype.VILLAGER, List.of(abilities), scores));
  }

  /**
   * Single-ability overload; the list overload below is for roles with several abilities, and both
   * apply every constraint passed.
   */
  private static void constrainedVillager(String id, RoleScores scores, String ability, RoleSetupConstraint... constraints) {
    RoleRegistry.register(RoleDefinitions.unmodified(id, text(id), Team.GOOD, RoleArchetype.VILLAGER, List.of(ability), scores).withSetupConstraints(constraints));
  }

  private static void constrainedVillager(String id, RoleScores scores, List<String> abilities, RoleSetupConstraint... constraints) {
    RoleRegistry.register(RoleDefinitions.unmodified(id, text(id), Team.GOOD, RoleArchetype.VILLAGER, abilities, scores).withSetupConstraints(constraints));
  }

  /**
   * Same as villager but with the BURDENER archetype; the team is still GOOD.
   */
  private static void burdener(String id, RoleScores scores, String... abilities) {
    RoleRegistry.register(RoleDefinitions.unmodified(id, text(id), Team.GOOD, RoleArchetype.BURDENER, List.of(abilities), scores));
  }

  /**
   * Registers an unmodified BAD ACCOMPLICE with the given abilities and no modifiers or special
   * win rules.
   */
  private static void accomplice(String id, RoleScores scores, String... abilities) {
    RoleRegistry.register(RoleDefinitions.unmodified(id, text(id), Team.BAD, RoleArchetype.ACCOMPLICE, List.of(abilities), scores));
  }

  /**
   * Routes through register with empty binding lists and no setup hook, so only the roster
   * modifier distinguishes the role.
   */
  private static void accomplice(String id, RoleScores scores, RosterModifier modifier) {
    register(id, RoleArchetype.ACCOMPLICE, Team.BAD, scores, List.of(), modifier, List.of(), List.of(), List.of(), List.of(), RoleSetupHooks.NONE, List.of(), List.of());
  }

  /**
   * Passes every binding list through unchanged, with empty extra win rules and suppressions.
   */
  private static void accomplice(String id, RoleScores scores, List<String> abilities, RosterModifier rosterModifier, List<RoleModifierBinding<VoteModifier>> votes, List<RoleModifierBinding<DeathInterceptor>> deaths, List<RoleModifierBinding<RegistrationModifier>> registrations, List<RoleModifierBinding<LethalImmunityRule>> immunities, RoleSetupHook setup) {
    register(id, RoleArchetype.ACCOMPLICE, Team.BAD, scores, abilities, rosterModifier, votes, deaths, registrations, immunities, setup, List.of(), List.of());
  }

  /**
   * The simplest instigator form: no roster modifier and no lethal replacements, though it still
   * gains BAD_FINAL_THREE and instigator_safe_claims further down.
   */
  static void instigator(String id, RoleScores scores, String... abilities) {
    instigator(id, scores, RosterModifiers.NONE, List.of(), abilities);
  }

  /**
   * Hands winRules to registerInstigator directly, so BAD_FINAL_THREE is not added.
   */
  static void instigatorWithoutStandardFinalThree(String id, RoleScores scores, List<RoleWinRule> winRules, String... abilities) {
    registerInstigator(id, scores, RosterModifiers.NONE, List.of(), winRules, List.of(), RoleSetupHooks.NONE, abilities);
  }

  /**
   * Lets an instigator carry a setup hook while keeping the default roster modifier and empty
   * replacement, win and suppression lists.
   */
  static void instigator(String id, RoleScores scores, RoleSetupHook setup, String... abilities) {
    instigator(id, scores, RosterModifiers.NONE, List.of(), List.of(), List.of(), setup, abilities);
  }

  private static void instigator(String id, RoleScores scores, RosterModifier rosterModifier, List<RoleModifierBinding<LethalReplacementRule>> replacements, String... abilities) {
    instigator(id, scores, rosterModifier, replacements, List.of(), List.of(), RoleSetupHooks.NONE, abilities);
  }

  static void instigator(String id, RoleScores scores, RosterModifier rosterModifier, List<RoleModifierBinding<LethalReplacementRule>> replacements, List<RoleWinRule> extraWinRules, List<WinSuppressionRule> suppressions, RoleSetupHook setup, String... abilities) {
    // Every instigator keeps the shared final-three win; the role's own win
    // rules are added after it.
    java.util.ArrayList<RoleWinRule> winRules = new java.util.ArrayList<>();
    winRules.add(StandardWinRules.BAD_FINAL_THREE);
    winRules.addAll(extraWinRules);
    registerInstigator(id, scores, rosterModifier, replacements, winRules, suppressions, setup, abilities);
  }

  private static void registerInstigator(String id, RoleScores scores, RosterModifier rosterModifier, List<RoleModifierBinding<LethalReplacementRule>> replacements, List<RoleWinRule> winRules, List<WinSuppressionRule> suppressions, RoleSetupHook setup, String... abilities) {
    // Every instigator gets the shared safe-claims ability ahead of its own.
    List<String> all = new java.util.ArrayList<>();
    all.add("instigator_safe_claims");
    all.addAll(List.of(abilities));
    // Instigators get empty vote, death, registration and immunity slots; lethal replacements are
    // attached afterwards through withLethalReplacements.
    RoleRegistry.register(new RoleDefinition(id, text(id), Team.BAD, RoleArchetype.INSTIGATOR, all, rosterModifier, List.of(), List.of(), List.of(), List.of(), scores, setup, winRules, suppressions).withLethalReplacements(replacements));
  }

  /**
   * Adds nothing to the lists it receives: no final-three rule and no safe-claims ability.
   * List.copyOf takes an unmodifiable copy of the extra win rules.
   */
  private static void register(String id, RoleArchetype archetype, Team team, RoleScores scores, List<String> abilities, RosterModifier rosterModifier, List<RoleModifierBinding<VoteModifier>> votes, List<RoleModifierBinding<DeathInterceptor>> deaths, List<RoleModifierBinding<RegistrationModifier>> registrations, List<RoleModifierBinding<LethalImmunityRule>> immunities, RoleSetupHook setup, List<RoleWinRule> extraWinRules, List<WinSuppressionRule> winSuppressions) {
    List<RoleWinRule> winRules = List.copyOf(extraWinRules);
    RoleRegistry.register(new RoleDefinition(id, text(id), team, archetype, abilities, rosterModifier, votes, deaths, registrations, immunities, scores, setup, winRules, winSuppressions));
  }

  /**
   * Both the initial setup and a later transformation into the role write the player's id to
   * HYDRA_ACTIVE_HOLDER, so the most recent holder overwrites any earlier value.
   */
  private static net.dornerex.veiled.game.content.role.setup.RoleSetupHook hydraSetup() {
    return new net.dornerex.veiled.game.content.role.setup.RoleSetupHook() {
      @Override
      public void initialSetup(net.dornerex.veiled.game.session.state.GameSession session, net.dornerex.veiled.game.participant.player.GamePlayer player, net.dornerex.veiled.game.content.role.definition.RoleInstance role) {
        session.memory().set(net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys.HYDRA_ACTIVE_HOLDER, player.id());
      }

      @Override
      public void onTransformInto(net.dornerex.veiled.game.session.state.GameSession session, net.dornerex.veiled.game.participant.player.GamePlayer player, net.dornerex.veiled.game.content.role.definition.RoleInstance role) {
        session.memory().set(net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys.HYDRA_ACTIVE_HOLDER, player.id());
      }
    };
  }
}
