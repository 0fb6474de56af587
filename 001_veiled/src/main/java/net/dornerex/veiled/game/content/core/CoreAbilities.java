/*
 * Wires the core abilities into their registries by calling a fixed sequence of static registrars,
 * at most once per loaded class. The information, action and event groups run first, then the
 * registrars for single roles, and the supplemental role abilities and role capabilities run last.
 * Some roles are registered by more than one registrar, such as the fearmonger through both status
 * selection and execution-death code. A change to one role's behaviour may therefore touch several
 * of the classes called here.
 */
package net.dornerex.veiled.game.content.core;

import net.dornerex.veiled.game.content.core.abilities.action.ConditionalAttackAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.ExorcistAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.HarbingerAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.HostageAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.InstigatorAttackAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.MeetingControlAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.NightDeferralAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.PotentialManAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.ProtectionAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.RegistrationIdentityAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.RevivalAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.RoleControlAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.SourceLifeAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.StatusSelectionAbilities;
import net.dornerex.veiled.game.content.core.abilities.action.TribunalAttackAbilities;
import net.dornerex.veiled.game.content.core.abilities.event.DeathChoiceAbilities;
import net.dornerex.veiled.game.content.core.abilities.event.ExecutionDeathAbilities;
import net.dornerex.veiled.game.content.core.abilities.event.HostessProtection;
import net.dornerex.veiled.game.content.core.abilities.event.MastermindEvents;
import net.dornerex.veiled.game.content.core.abilities.event.NominationExecutionAbilities;
import net.dornerex.veiled.game.content.core.abilities.event.RegistrationIdentityEvents;
import net.dornerex.veiled.game.content.core.abilities.event.RoleLifecycleEvents;
import net.dornerex.veiled.game.content.core.abilities.event.TwinAndIdentityAbilities;
import net.dornerex.veiled.game.content.core.abilities.information.HistoryInvestigationAbilities;
import net.dornerex.veiled.game.content.core.abilities.information.HostageIdentityInformation;
import net.dornerex.veiled.game.content.core.abilities.information.LookoutInformation;
import net.dornerex.veiled.game.content.core.abilities.information.NightRoleInformation;
import net.dornerex.veiled.game.content.core.abilities.information.ProvocateurInformation;
import net.dornerex.veiled.game.content.core.abilities.information.RoleHistoryInformation;
import net.dornerex.veiled.game.content.core.abilities.information.SeatingDeathInformation;
import net.dornerex.veiled.game.content.core.abilities.information.SnitchInformation;
import net.dornerex.veiled.game.content.core.abilities.information.StartingRoleInformation;

/**
 * Static-only holder; the private constructor blocks instances, and all state is the one guard
 * flag.
 */
public final class CoreAbilities {
    /**
     * Once set, the flag stays true for the life of the loaded class, so every later caller in the
     * same class loader skips registration.
     */
    private static boolean initialized;
    private CoreAbilities(){}
    /**
     * Callers may invoke this any number of times; only the first call reaches the registrars, and
     * each later call returns at once.
     */
    public static void initialize() {
        if(initialized) return;
        // The flag is set before any registrar runs, so if one of them throws, later calls still
        // return early and the registrars after the failing one are never reached.
        initialized=true;
        // The group registrars for start information, nightly information, nightly events, day
        // actions, night actions and event abilities run in this order before any single-role
        // registrar.
        CoreInformationAbilities.startInformation();
        CoreInformationAbilities.nightlyInformation();
        CoreActionAbilities.nightlyEvents();
        CoreActionAbilities.dayActions();
        CoreActionAbilities.nightActions();
        CoreEventAbilities.eventAbilities();
        // From here each call is named for one role or a small group, and the calls reach the
        // registries in the order listed.
        StartingRoleInformation.registerSteward();
        StartingRoleInformation.registerKnight();
        StartingRoleInformation.registerNoble();
        StartingRoleInformation.registerShugenja();
        NightRoleInformation.registerSeamstress();
        NightRoleInformation.registerChambermaid();
        NightRoleInformation.registerNightwatchman();
        SnitchInformation.registerSnitch();
        ExorcistAbilities.registerExorcist();
        RevivalAbilities.registerProfessor();
        DeathChoiceAbilities.registerFarmer();
        DeathChoiceAbilities.registerKlutz();
        MastermindEvents.register();
        InstigatorAttackAbilities.registerFangGu();
        HostessProtection.register();
        ProtectionAbilities.registerTaster();
        ProtectionAbilities.registerInnkeeper();
        ExecutionDeathAbilities.registerMourner();
        ExecutionDeathAbilities.registerBeloved();
        ProtectionAbilities.registerBodyguard();
        ProtectionAbilities.registerPardoner();
        // The fearmonger is registered twice, here for its status selection and on the next line
        // for its execution and death handling.
        StatusSelectionAbilities.registerFearmonger();
        ExecutionDeathAbilities.registerFearmonger();
        ExecutionDeathAbilities.registerGoblin();
        StatusSelectionAbilities.registerAdder();
        LookoutInformation.registerLookout();
        InstigatorAttackAbilities.registerHitman();
        InstigatorAttackAbilities.registerHunter();
        SourceLifeAbilities.registerDevourer();
        InstigatorAttackAbilities.registerScythe();
        SourceLifeAbilities.registerPlaguebearer();
        // These registrars share names with the accomplice roles defined in
        // AccompliceRoleDefinitions, whose definitions list the ability ids those roles use.
        NominationExecutionAbilities.registerHeretic();
        ProvocateurInformation.registerProvocateur();
        SourceLifeAbilities.registerTurncoat();
        NominationExecutionAbilities.registerProsecutor();
        // Hitman progress is registered here, apart from the hitman attack registered earlier
        // through InstigatorAttackAbilities.
        NominationExecutionAbilities.registerHitmanProgress();
        SourceLifeAbilities.registerPlagueSpread();
        NominationExecutionAbilities.registerMartyr();
        NominationExecutionAbilities.registerDemagogue();
        SeatingDeathInformation.register();
        ConditionalAttackAbilities.registerReaper();
        RegistrationIdentityAbilities.registerForger();
        RegistrationIdentityAbilities.registerMimicAttack();
        RegistrationIdentityEvents.registerMimicDisguise();
        NightDeferralAbilities.registerIceWitch();
        // The hostage gets an information registrar and then an action registrar, in that order.
        HostageIdentityInformation.registerHostage();
        HostageAbilities.registerHostage();
        HarbingerAbilities.registerMark();
        HarbingerAbilities.registerAttack();
        // PotentialManAbilities is entered through its own initialize method rather than a
        // register method, so its registrations are grouped inside that class.
        PotentialManAbilities.initialize();
        TwinAndIdentityAbilities.registerTwinPair();
        TwinAndIdentityAbilities.registerTwinExecution();
        TwinAndIdentityAbilities.registerGoonSlot();
        MeetingControlAbilities.registerCensor();
        MeetingControlAbilities.registerBallotThief();
        HistoryInvestigationAbilities.registerAuditor();
        HistoryInvestigationAbilities.registerApothecary();
        HistoryInvestigationAbilities.registerInfiltrator();
        ConditionalAttackAbilities.registerHeadsman();
        RoleHistoryInformation.register();
        TribunalAttackAbilities.register();
        RoleControlAbilities.register();
        RoleLifecycleEvents.register();
        // Supplemental role abilities and then role capabilities run last, after every core
        // registrar above has finished.
        CoreSupplementalRoles.abilities();
        CoreRoleCapabilities.initialize();
    }
}
