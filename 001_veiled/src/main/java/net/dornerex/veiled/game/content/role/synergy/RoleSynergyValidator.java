/*
 * Turns the synergy rules into issues in two modes: analyze checks a roster configuration at a
 * player count by asking the planner and the synergy queries which rosters can exist, while
 * analyzeSelected checks one chosen roster directly against its selected roles. Both modes run the
 * producer rules, the player-count thresholds and the evil-information checks, then sort issues by
 * role id and code. For producer rules and hunter interactions in analyze, an issue is POSSIBLE
 * when some roster avoids the problem and GUARANTEED otherwise. analyzeSelected reports only
 * GUARANTEED issues because its roster is fixed.
 */
package net.dornerex.veiled.game.content.role.synergy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.knowledge.information.registration.PublicRegistrations;
import net.dornerex.veiled.game.session.state.RoleRuleValues;

/** Finds role synergy issues for roster configurations and for selected rosters. */
public final class RoleSynergyValidator {
    /**
     * Answers roster-existence questions; most checks in analyze are phrased as whether the
     * planner can find a matching roster.
     */
    private final RosterPlanner planner;
    /**
     * Supplies the content and the producer-compatibility and distinct-subject searches.
     */
    private final RoleSynergyQueries queries;

    public RoleSynergyValidator(RosterPlanner planner, RoleSynergyQueries queries) {
        this.planner = planner;
        this.queries = queries;
    }

    /**
     * Passes null rule values, which leaves out the exorcist rule.
     */
    public List<RoleSynergyIssue> analyze(RosterConfiguration configuration, int playerCount) {
        return analyze(configuration, playerCount, null);
    }

    public List<RoleSynergyIssue> analyze(RosterConfiguration configuration, int playerCount,
            RoleRuleValues rules) {
        // try-with-resources closes the timer scope, so the stage is measured even on the early
        // return below.
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.ROSTER_SYNERGY)) {
            // A configuration with no valid roster yields no issues at all instead of warnings for
            // every role.
            if (planner.findAny(configuration, playerCount).isEmpty()) return List.of();
            RoleSynergyContext context = new RoleSynergyContext(queries.content(), configuration, rules);
            List<RoleSynergyIssue> issues = new ArrayList<>();
            for (RoleSynergyRule rule : RoleSynergyRules.forContext(context)) {
                String affected = rule.affectedRoleId();
                // A rule is skipped when the affected role cannot be placed at all, or when
                // canAppearWithoutAll reports false for its producers.
                if (planner.findIncluding(configuration, playerCount, affected).isEmpty()) continue;
                if (!queries.canAppearWithoutAll(configuration, playerCount, affected,
                        rule.producerRoleIds())) continue;
                // compatible records whether the affected role can share a roster with at least
                // one producer; that makes the issue POSSIBLE, otherwise GUARANTEED.
                boolean compatible = queries.canAppearWithAny(configuration, playerCount,
                        affected, rule.producerRoleIds());
                // Predictable-information rules are reported only in the guaranteed case.
                if (rule.kind() == RoleSynergyKind.PREDICTABLE_INFORMATION && compatible) continue;
                issues.add(new RoleSynergyIssue(affected, rule.mechanicId(), rule.kind(),
                        compatible ? SynergyCertainty.POSSIBLE : SynergyCertainty.GUARANTEED));
            }
            // Thresholds apply only to roles the planner can actually include at this player
            // count.
            addThresholds(issues, playerCount, role -> planner.findIncluding(
                    configuration, playerCount, role).isPresent());
            // Each hunter interaction is filed under the hunter's id, with both role ids as
            // details.
            addRoleInteraction(issues, configuration, playerCount, "hunter", "spy", "hunter_spy");
            addRoleInteraction(issues, configuration, playerCount, "hunter", "snitch", "hunter_snitch");
            addRoleInteraction(issues, configuration, playerCount, "hunter", "hostage", "hunter_hostage");
            addEvilInformationWarnings(issues, context, role -> planner.findIncluding(
                    configuration, playerCount, role).isPresent(), (role, subjects) -> {
                // Role plus subjects must fit in the seats. Otherwise the role takes one slot,
                // each subject predicate its own slot, and always-true slots pad up to
                // playerCount; chef with two evil subjects at 5 players gives [is chef, evil,
                // evil, any, any].
                if (subjects.size() + 1 > playerCount) return false;
                ArrayList<Predicate<RoleDefinition>> constraints = new ArrayList<>();
                constraints.add(candidate -> candidate.id().equals(role)); constraints.addAll(subjects);
                while (constraints.size() < playerCount) constraints.add(candidate -> true);
                return planner.findMatching(configuration, constraints).isPresent();
            });
            // The hostess, seamstress and fortune teller pair checks run only in this mode,
            // through the queries' distinct-subject search.
            addMultiSubjectWarnings(issues, context, configuration, playerCount);
            return sorted(issues);
        }
    }

    /**
     * A rule fires when its affected role is selected and no other selected role is in its
     * producer set.
     */
    public List<RoleSynergyIssue> analyzeSelected(RoleRoster roster, RosterConfiguration configuration,
            RoleRuleValues rules) {
        RoleSynergyContext context = new RoleSynergyContext(queries.content(), configuration, rules);
        List<RoleSynergyIssue> issues = new ArrayList<>();
        for (RoleSynergyRule rule : RoleSynergyRules.forContext(context)) {
            if (!roster.containsRole(rule.affectedRoleId())) continue;
            // The affected role is excluded so it cannot satisfy its own rule even when it is in
            // its producer set.
            boolean supported = roster.selectedRoles().stream().anyMatch(role ->
                    !role.id().equals(rule.affectedRoleId()) && rule.producerRoleIds().contains(role.id()));
            if (!supported) issues.add(new RoleSynergyIssue(rule.affectedRoleId(), rule.mechanicId(),
                    rule.kind(), SynergyCertainty.GUARANTEED));
        }
        // The number of selected roles serves as the player count for thresholds.
        addThresholds(issues, roster.selectedRoles().size(), roster::containsRole);
        addEvilInformationWarnings(issues, context, roster::containsRole, (role, subjects) -> {
            // Subjects must be other selected roles; with two predicates, the second subject must
            // have a different id from the first, so one role cannot fill both slots.
            List<RoleDefinition> candidates = roster.selectedRoles().stream()
                    .filter(candidate -> !candidate.id().equals(role)).toList();
            if (subjects.size() == 1) return candidates.stream().anyMatch(subjects.getFirst());
            return candidates.stream().anyMatch(first -> subjects.getFirst().test(first)
                    && candidates.stream().anyMatch(other -> !other.id().equals(first.id())
                    && subjects.getLast().test(other)));
        });
        // Any selected hunter pair is GUARANTEED, with no roster search needed.
        for (String second : List.of("snitch", "hostage", "spy")) {
            if (roster.containsRole("hunter") && roster.containsRole(second)) issues.add(
                    new RoleSynergyIssue("hunter", "hunter_" + second,
                            RoleSynergyKind.INTERACTION_RISK, SynergyCertainty.GUARANTEED,
                            List.of("hunter", second)));
        }
        return sorted(issues);
    }

    /**
     * Reports an interaction only if both ids are possible in the configuration, both are defined
     * in the content, and some roster forces both in; it is POSSIBLE when a roster holds the first
     * role without the second.
     */
    private void addRoleInteraction(List<RoleSynergyIssue> issues, RosterConfiguration configuration,
            int playerCount, String firstId, String secondId, String mechanicId) {
        if (!configuration.possibleRoleIds().contains(firstId)
                || !configuration.possibleRoleIds().contains(secondId)) return;
        RoleDefinition first = queries.content().roles().get(firstId), second = queries.content().roles().get(secondId);
        if (first == null || second == null) return;
        if (planner.findWithForcedRoles(configuration, playerCount, List.of(first, second)).isEmpty()) return;
        boolean optional = planner.findIncludingExcluding(configuration, playerCount, firstId, secondId).isPresent();
        issues.add(new RoleSynergyIssue(firstId, mechanicId, RoleSynergyKind.INTERACTION_RISK,
                optional ? SynergyCertainty.POSSIBLE : SynergyCertainty.GUARANTEED,
                List.of(firstId, secondId)));
    }

    /**
     * At 4 players, a possible zealot (minimum 5) gives an UNUSABLE issue with details [zealot,
     * 5]; witch's minimum of 4 is met, so it gives none.
     */
    private static void addThresholds(List<RoleSynergyIssue> issues, int playerCount, Predicate<String> canAppear) {
        for (PlayerCountSynergyRule rule : RoleSynergyRules.playerCountRules()) {
            if (playerCount < rule.minimumPlayers() && canAppear.test(rule.roleId())) issues.add(new RoleSynergyIssue(
                    rule.roleId(), rule.mechanicId(), RoleSynergyKind.UNUSABLE, SynergyCertainty.GUARANTEED,
                    List.of(rule.roleId(), Integer.toString(rule.minimumPlayers()))));
        }
    }

    /**
     * Evil means any role that may register on the BAD team. Chef warns when it cannot have two
     * evil subjects; oracle warns only when it can have neither a single evil non-instigator
     * subject nor a pair of instigators.
     */
    private static void addEvilInformationWarnings(List<RoleSynergyIssue> issues, RoleSynergyContext context,
            Predicate<String> canAppear, BiPredicate<String, List<Predicate<RoleDefinition>>> canHaveSubjects) {
        List<RoleDefinition> pool = context.publicRolePool();
        Predicate<RoleDefinition> evil = role -> PublicRegistrations.possibleRegistrations(role, pool)
                .stream().anyMatch(identity -> identity.team() == Team.BAD);
        Predicate<RoleDefinition> instigator = role -> role.archetype() == RoleArchetype.INSTIGATOR;
        if (canAppear.test("chef") && !canHaveSubjects.test("chef", List.of(evil, evil))) issues.add(
                new RoleSynergyIssue("chef", "no_evil_pair", RoleSynergyKind.PREDICTABLE_INFORMATION,
                        SynergyCertainty.GUARANTEED));
        if (canAppear.test("oracle") && !canHaveSubjects.test("oracle", List.of(
                role -> !instigator.test(role) && evil.test(role)))
                && !canHaveSubjects.test("oracle", List.of(instigator, instigator))) issues.add(
                new RoleSynergyIssue("oracle", "no_dead_evil_subject", RoleSynergyKind.PREDICTABLE_INFORMATION,
                        SynergyCertainty.GUARANTEED));
    }

    /**
     * Hostess needs two roles whose actual team is GOOD; seamstress needs one that may register as
     * good and one that may register as bad; fortune teller needs a good-registering subject plus
     * any other. Each check first requires that the role can be included.
     */
    private void addMultiSubjectWarnings(List<RoleSynergyIssue> issues, RoleSynergyContext context,
            RosterConfiguration configuration, int playerCount) {
        List<RoleDefinition> pool = context.publicRolePool();
        Predicate<RoleDefinition> good = role -> role.team() == Team.GOOD;
        Predicate<RoleDefinition> goodRegistration = role -> PublicRegistrations.possibleRegistrations(
                role, pool).stream().anyMatch(identity -> identity.team() == Team.GOOD);
        if (planner.findIncluding(configuration, playerCount, "hostess").isPresent()
                && !queries.canHaveDistinctSubjects(configuration, playerCount, "hostess", List.of(good, good)))
            issues.add(new RoleSynergyIssue("hostess", "no_good_neighbour_pair",
                    RoleSynergyKind.UNUSABLE, SynergyCertainty.GUARANTEED));
        if (planner.findIncluding(configuration, playerCount, "seamstress").isPresent()
                && !queries.canHaveDistinctSubjects(configuration, playerCount, "seamstress", List.of(
                        role -> PublicRegistrations.possibleRegistrations(role, pool).stream()
                                .anyMatch(identity -> identity.team() == Team.GOOD),
                        role -> PublicRegistrations.possibleRegistrations(role, pool).stream()
                                .anyMatch(identity -> identity.team() == Team.BAD))))
            issues.add(new RoleSynergyIssue("seamstress", "no_different_team_pair",
                    RoleSynergyKind.PREDICTABLE_INFORMATION, SynergyCertainty.GUARANTEED));
        if (planner.findIncluding(configuration, playerCount, "fortune_teller").isPresent()
                && !queries.canHaveDistinctSubjects(configuration, playerCount, "fortune_teller",
                        List.of(goodRegistration, ignored -> true)))
            issues.add(new RoleSynergyIssue("fortune_teller", "no_red_herring",
                    RoleSynergyKind.UNUSABLE, SynergyCertainty.GUARANTEED));
    }

    /**
     * Sorts the working list in place by role id, then code, and returns an unmodifiable copy,
     * giving a stable output order.
     */
    private static List<RoleSynergyIssue> sorted(List<RoleSynergyIssue> issues) {
        issues.sort(Comparator.comparing(RoleSynergyIssue::roleId)
                .thenComparing(RoleSynergyIssue::code));
        return List.copyOf(issues);
    }
}
