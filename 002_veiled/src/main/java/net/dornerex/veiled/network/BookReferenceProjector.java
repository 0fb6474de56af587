/*
 * Builds the public reference-book snapshot from a roster configuration and the content catalog,
 * timed under the ROSTER_VIEW_PROJECT stage. Each shorter overload supplies defaults (no
 * setup-guaranteed roles, no public rules, a new analysis service) and forwards until it reaches
 * the full overload. Guaranteed roles merge the analysis result with the setup-guaranteed ids, and
 * every list in the view is sorted, so the same inputs always give the same order.
 */
package net.dornerex.veiled.network;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterAnalysisService;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterCounts;
import net.dornerex.veiled.game.role.RosterPlanner;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.PublicRoleRuleView;
import net.dornerex.veiled.network.view.RosterConfigurationView;

public final class BookReferenceProjector {
    private BookReferenceProjector() {}

    public static BookReferenceView project(
            long revision,
            ContentCatalog content,
            RosterConfiguration configuration) {
        return project(revision, content, configuration, List.of());
    }

    public static BookReferenceView project(
            long revision,
            ContentCatalog content,
            RosterConfiguration configuration,
            Collection<String> setupGuaranteedRoleIds) {
        return project(revision, content, configuration, setupGuaranteedRoleIds, List.of());
    }

    public static BookReferenceView project(
            long revision,
            ContentCatalog content,
            RosterConfiguration configuration,
            Collection<String> setupGuaranteedRoleIds,
            Collection<PublicRoleRuleView> publicRoleRules) {
        // This overload builds a new planner and analysis service on every call; callers can pass
        // an existing service through the full overload instead.
        return project(revision, content, configuration, setupGuaranteedRoleIds, publicRoleRules,
                new RosterAnalysisService(new RosterPlanner(content)));
    }

    public static BookReferenceView project(
            long revision,
            ContentCatalog content,
            RosterConfiguration configuration,
            Collection<String> setupGuaranteedRoleIds,
            Collection<PublicRoleRuleView> publicRoleRules,
            RosterAnalysisService analysis) {
        // Try-with-resources closes the timer even when validation below throws.
        try (var ignored = PerformanceTimer.start(PerformanceStage.ROSTER_VIEW_PROJECT)) {
            RosterCounts counts = configuration.publicCounts();
            // The TreeSet removes duplicates and keeps ids sorted, so an id that is both analysed
            // and setup-guaranteed appears once.
            TreeSet<String> guaranteed = new TreeSet<>(
                    analysis.analyze(configuration, counts.total()).guaranteedRoles());
            for (String id : setupGuaranteedRoleIds) {
                // A single setup-guaranteed id outside the possible roles makes the whole
                // projection fail.
                if (!configuration.possibleRoleIds().contains(id)) {
                    throw new IllegalArgumentException("Setup-guaranteed role is not possible: " + id);
                }
                content.role(id);
                guaranteed.add(id);
            }
            return new BookReferenceView(revision,
                    new RosterConfigurationView(
                            counts.villagers(), counts.burdeners(), counts.accomplices(),
                            counts.instigators()),
                    configuration.possibleRoleIds().stream().sorted().toList(),
                    List.copyOf(guaranteed),
                    publicRoleRules.stream().sorted(Comparator.comparing(PublicRoleRuleView::ownerRoleId)
                            .thenComparing(PublicRoleRuleView::ruleId)).toList(),
                    content.allRoles().stream()
                            .sorted(Comparator.comparing(RoleDefinition::archetype)
                                    .thenComparing(RoleDefinition::id))
                            .map(RoleViewProjector::project)
                            .toList());
        }
    }
}
