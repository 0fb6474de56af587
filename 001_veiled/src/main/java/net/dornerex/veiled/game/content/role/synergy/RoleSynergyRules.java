/*
 * Builds the catalogue of role-synergy rules, each naming an affected role, a mechanic code, a
 * severity kind and the set of role ids in the context's public role pool that supply what the
 * affected role relies on. forContext tests one predicate per rule against that pool through
 * matching, so an empty producer set means nothing in the pool can feed the mechanic.
 * playerCountRules separately lists fixed minimum player counts. The validator reads both lists
 * and uses roster searches to decide whether a missing producer or a low player count becomes an
 * issue.
 */
package net.dornerex.veiled.game.content.role.synergy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.core.InstigatorSuccessionRules;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.registration.PublicRegistrations;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;

/**
 * Source mechanics that can meaningfully overlap, derived from role capabilities and public registrations.
 */
public final class RoleSynergyRules {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private RoleSynergyRules() {
    }

    /**
     * Rules whose affected roles all depend on one producer set: the pool's roles with the
     * instigator night kill capability. The first six treat a missing kill as making the role
     * UNUSABLE, while grandmother and mayor are only PARTIALLY_IMPAIRED.
     */
    private static List<RoleSynergyRule> basic(Set<String> kills) { return List.of(
            new RoleSynergyRule("vigilant", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, kills),
            new RoleSynergyRule("sage", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, kills),
            new RoleSynergyRule("trap_maker", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, kills),
            new RoleSynergyRule("monk", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, kills),
            new RoleSynergyRule("soldier", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, kills),
            new RoleSynergyRule("bodyguard", "no_instigator_night_kill", RoleSynergyKind.UNUSABLE, kills),
            new RoleSynergyRule("grandmother", "no_instigator_night_kill",
                    RoleSynergyKind.PARTIALLY_IMPAIRED, kills),
            new RoleSynergyRule("mayor", "no_instigator_night_kill",
                    RoleSynergyKind.PARTIALLY_IMPAIRED, kills)
    ); }

    /** Minimum player counts below which a role's mechanic cannot work. */
    public static List<PlayerCountSynergyRule> playerCountRules() { return List.of(
            new PlayerCountSynergyRule("suicide_bomber", "minimum_players", 6),
            new PlayerCountSynergyRule("scarlet_woman", "minimum_players", InstigatorSuccessionRules.scarletMinimumStartingPlayers()),
            new PlayerCountSynergyRule("zealot", "minimum_players", 5),
            new PlayerCountSynergyRule("witch", "minimum_players", 4),
            new PlayerCountSynergyRule("innkeeper", "minimum_players", 3),
            new PlayerCountSynergyRule("taster", "minimum_players", 2),
            new PlayerCountSynergyRule("bodyguard", "minimum_players", 2),
            new PlayerCountSynergyRule("fortune_teller", "minimum_players", 3),
            new PlayerCountSynergyRule("seamstress", "minimum_players", 3),
            new PlayerCountSynergyRule("chambermaid", "minimum_players", 3),
            new PlayerCountSynergyRule("cartographer", "minimum_players", 3)
    ); }

    /** Builds the synergy rules for the context's public role pool. */
    public static List<RoleSynergyRule> forContext(RoleSynergyContext context) {
        // Computed once up front because every rule from basic shares this set instead of
        // re-filtering the pool.
        Set<String> kills = matching(context, candidate -> RoleCapabilities.has(
                candidate, context.content(), RoleCapability.INSTIGATOR_NIGHT_KILL));
        // Copied into a mutable list because the List.of result from basic cannot be appended to.
        ArrayList<RoleSynergyRule> rules = new ArrayList<>(basic(kills));
        rules.add(new RoleSynergyRule("sentinel", "no_ability_attack", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.CAUSES_ABILITY_ATTACK_DEATH))));
        rules.add(new RoleSynergyRule("auditor", "no_counted_vote_modifier", RoleSynergyKind.PARTIALLY_IMPAIRED,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.CAN_DIFFER_SHOWN_COUNTED_VOTE))));
        rules.add(new RoleSynergyRule("apothecary", "no_poison_or_devour", RoleSynergyKind.PARTIALLY_IMPAIRED,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.APPLIES_POISONED) || RoleCapabilities.has(candidate,
                        context.content(), RoleCapability.APPLIES_DEVOURED))));
        // Deciding which night actions are suppressible needs the rule values, so with null rule
        // values no exorcist rule is produced at all, rather than one with an empty producer set.
        if (context.roleRules() != null) rules.add(new RoleSynergyRule("exorcist", "no_suppressible_instigator_action", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.hasSuppressibleNightAction(
                        candidate, context.content(), context.roleRules()))));
        // Producers here are chosen by the candidate's actual archetype, not by what it may
        // register as; the snitch rule below uses the same test and mechanic code.
        rules.add(new RoleSynergyRule("mourner", "no_accomplice_execution",
                RoleSynergyKind.UNUSABLE, matching(context, candidate -> candidate.archetype()
                        == RoleArchetype.ACCOMPLICE)));

        // From here rules go through add, which appends exactly as rules.add(new
        // RoleSynergyRule(...)) does.
        add(rules, "misdirector", "no_redirectable_night_intent", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.HAS_REDIRECTABLE_NIGHT_INTENT)));
        add(rules, "collector", "no_copyable_night_observation", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.PRODUCES_COPYABLE_NIGHT_OBSERVATION)));
        add(rules, "registrar", "no_actual_role_change", RoleSynergyKind.PREDICTABLE_INFORMATION,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.CHANGES_ACTUAL_ROLE)));
        add(rules, "healer", "no_preventable_night_poison", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.APPLIES_PREVENTABLE_NIGHT_POISON)));
        // Registration-based predicates pass this whole pool to possibleRegistrations alongside
        // each candidate.
        List<RoleDefinition> pool = context.publicRolePool();
        // A candidate counts as a producer when any identity it may register as is an accomplice,
        // so a role that is not actually an accomplice can still satisfy the town crier.
        add(rules, "town_crier", "no_accomplice_nominator", RoleSynergyKind.PREDICTABLE_INFORMATION,
                matching(context, candidate -> PublicRegistrations.possibleRegistrations(candidate, pool).stream()
                        .anyMatch(reg -> reg.archetype() == RoleArchetype.ACCOMPLICE)));
        add(rules, "coroner", "no_good_night_death_source", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.CAUSES_GOOD_NIGHT_DEATH)));
        add(rules, "chambermaid", "no_active_night_selection", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.HAS_ACTIVE_NIGHT_SELECTION)));
        add(rules, "infiltrator", "no_night_target_selection", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.SELECTS_OTHER_PLAYER_AT_NIGHT)));
        // Fortune teller and reaper count producers by actual team, whereas grandmother and
        // pardoner below accept any role that may register as good.
        add(rules, "fortune_teller", "no_red_herring", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> candidate.team() == Team.GOOD));
        add(rules, "grandmother", "no_grandmother_link", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> PublicRegistrations.possibleRegistrations(candidate, pool).stream()
                        .anyMatch(reg -> reg.team() == Team.GOOD)));
        // A goon producer is any role with at least one active-night ability whose target spec
        // allows one or more players; abilities are looked up by id in the content, so an ability
        // with maximumPlayers 0 does not count.
        add(rules, "goon", "no_recruitment_source", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> candidate.abilityIds().stream().map(context.content()::ability)
                        .anyMatch(ability -> ability.trigger() == AbilityTrigger.ACTIVE_NIGHT
                                && ability.targetSpec().maximumPlayers() > 0)));
        add(rules, "ravenkeeper", "no_night_death_source", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.CAUSES_ATTRIBUTABLE_NIGHT_DEATH)));
        add(rules, "censor", "no_morning_information", RoleSynergyKind.PARTIALLY_IMPAIRED,
                matching(context, candidate -> RoleCapabilities.has(candidate, context.content(),
                        RoleCapability.PRODUCES_MORNING_INFORMATION)));
        add(rules, "snitch", "no_accomplice_execution", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> candidate.archetype() == RoleArchetype.ACCOMPLICE));
        add(rules, "pardoner", "no_good_execution_target", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> PublicRegistrations.possibleRegistrations(candidate, pool).stream()
                        .anyMatch(reg -> reg.team() == Team.GOOD)));
        add(rules, "reaper", "no_good_execution_target", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> candidate.team() == Team.GOOD));

        // Farmer and moonchild share this one set of actual good-team roles; an affected role on
        // the good team lands in its own producer set, and analyzeSelected ignores the affected
        // role when looking for support.
        Set<String> good = matching(context, candidate -> candidate.team() == Team.GOOD);
        for (String role : List.of("farmer", "moonchild")) rules.add(new RoleSynergyRule(
                role, "no_other_good", RoleSynergyKind.UNUSABLE, good));
        // Turncoat needs a role whose actual team is BAD.
        rules.add(new RoleSynergyRule("turncoat", "no_other_evil", RoleSynergyKind.UNUSABLE,
                matching(context, candidate -> candidate.team() == Team.BAD)));
        // Professor and virgin share producers that may register as a villager, judged by
        // registrations rather than the actual archetype.
        Set<String> villagers = matching(context, candidate -> PublicRegistrations.possibleRegistrations(
                candidate, pool).stream().anyMatch(identity -> identity.archetype() == RoleArchetype.VILLAGER));
        for (String role : List.of("professor", "virgin")) rules.add(new RoleSynergyRule(
                role, "no_villager_registration", RoleSynergyKind.UNUSABLE, villagers));
        // Each information role gets a subject archetype: librarian looks for burdeners,
        // washerwoman for villagers, and the default branch gives clockmaker and investigator
        // accomplices.
        for (String role : List.of("clockmaker", "investigator", "librarian", "washerwoman")) {
            RoleArchetype targetArchetype = switch (role) {
                case "librarian" -> RoleArchetype.BURDENER;
                case "washerwoman" -> RoleArchetype.VILLAGER;
                default -> RoleArchetype.ACCOMPLICE;
            };
            // The mechanic code comes from the archetype's enum name, lower-cased with Locale.ROOT
            // so the result does not depend on the default locale; for librarian, BURDENER yields
            // no_burdener_information_subject. Producers are subjects that may register as that
            // archetype.
            rules.add(new RoleSynergyRule(role, "no_" + targetArchetype.name().toLowerCase(
                    Locale.ROOT) + "_information_subject",
                    RoleSynergyKind.PREDICTABLE_INFORMATION, matching(context, subject ->
                    PublicRegistrations.possibleRegistrations(subject, pool).stream()
                            .anyMatch(identity -> identity.archetype() == targetArchetype))));
        }
        // Returned as an unmodifiable copy, so callers cannot alter the built list.
        return List.copyOf(rules);
    }

    /**
     * Shorthand that builds a rule and appends it, with no filtering or de-duplication.
     */
    private static void add(List<RoleSynergyRule> rules, String affected, String mechanic,
            RoleSynergyKind kind, Set<String> producers) { rules.add(new RoleSynergyRule(affected, mechanic, kind, producers)); }

    /**
     * Filters the public role pool with the predicate and collects matching ids into an
     * unmodifiable set, so duplicate ids collapse and an empty result means no pool role
     * qualifies.
     */
    private static Set<String> matching(RoleSynergyContext context,
            Predicate<RoleDefinition> predicate) { return context.publicRolePool().stream().filter(predicate)
            .map(RoleDefinition::id).collect(Collectors.toUnmodifiableSet()); }
}
