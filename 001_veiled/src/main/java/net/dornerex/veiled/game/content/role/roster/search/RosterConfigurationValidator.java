/*
 * Checks a configuration against a player count in two stages. First come cheap structural checks:
 * the public total, at least one instigator, and every pooled role known to the catalog. Only if
 * those pass does it ask the analysis service whether any roster exists and which roles can never
 * appear. Problems come back as Issues with a message code, arguments and subject, not as
 * exceptions.
 */
package net.dornerex.veiled.game.content.role.roster.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterIssueSubject;

/** Validates a roster configuration against a player count. */
public final class RosterConfigurationValidator {
    public record Issue(String code, List<String> arguments, RosterIssueSubject subject) {
        public Issue(String code, String... arguments) {
            // The varargs form always names the configuration as the subject.
            this(code, List.of(arguments), RosterIssueSubject.configuration());
        }
        public Issue {
            arguments = List.copyOf(arguments);
            Objects.requireNonNull(subject);
        }
        public static Issue role(String code, String roleId) {
            // Role issues carry the role id both as their single argument and as their subject.
            return new Issue(code, List.of(roleId), RosterIssueSubject.role(roleId));
        }
    }
    public record Result(
            List<Issue> issues,
            Set<String> impossibleRoles,
            Set<String> guaranteedRoles) {
        public Result {
            issues = List.copyOf(issues);
            impossibleRoles = Set.copyOf(impossibleRoles);
            guaranteedRoles = Set.copyOf(guaranteedRoles);
        }
        /**
         * Impossible roles are added as issues, so any configuration with one is reported invalid
         * even though a roster exists.
         */
        public boolean valid() { return issues.isEmpty(); }
    }

    private final ContentCatalog content;
    private final RosterAnalysisService analysis;

    public RosterConfigurationValidator(ContentCatalog content, RosterPlanner planner) {
        // Each validator built this way owns a separate analysis cache.
        this(content, new RosterAnalysisService(planner));
    }

    public RosterConfigurationValidator(ContentCatalog content, RosterAnalysisService analysis) {
        this.content = content;
        this.analysis = analysis;
    }

    public Result validate(
            RosterConfiguration configuration,
            int playerCount
    ) {
        final var issues = new ArrayList<Issue>();
        final var possibleRoles = configuration.possibleRoleIds();
        final var counts = configuration.publicCounts();
        if (counts.total() != playerCount) {
            // E.g. public counts totalling 8 against 7 players gives arguments ["8", "7"].
            issues.add(new Issue(
                    "roster.player_count",
                    Integer.toString(counts.total()),
                    Integer.toString(playerCount)));
        }
        if (counts.instigators() == 0) issues.add(new Issue("roster.instigator_required"));
        for (final var roleId : possibleRoles.stream().sorted().toList()) {
            if (!content.roles().containsKey(roleId)) issues.add(Issue.role("roster.unknown_role", roleId));
        }
        // Structural problems skip the costly analysis and return empty impossible and guaranteed
        // sets.
        if (!issues.isEmpty()) return new Result(issues, Set.of(), Set.of());

        final var analysis = this.analysis.analyze(configuration, playerCount);
        if (!analysis.feasible()) {
            issues.add(new Issue("roster.no_valid_roster"));
            return new Result(issues, Set.of(), Set.of());
        }
        analysis.impossibleRoles().stream()
                .sorted()
                .forEach(roleId -> issues.add(Issue.role("roster.impossible", roleId)));
        // Guaranteed roles are returned alongside any impossible-role issues.
        return new Result(issues, analysis.impossibleRoles(), analysis.guaranteedRoles());
    }

    /** Smallest number of Villager plus Burdener slots over the public scenarios, or 0 if there are none. */
    public int minimumVillagerBurdenerSlots(RosterConfiguration configuration, int playerCount) {
        // Scenarios come from the analysis service's cache, so repeated calls do not ask the
        // planner again; e.g. scenarios with 3+1 and 2+1 slots give 3.
        return analysis.publicScenarios(configuration, playerCount).stream()
                .mapToInt(scenario -> scenario.actualCounts().villagers()
                        + scenario.actualCounts().burdeners())
                .min()
                .orElse(0);
    }
}
