/*
 * Assembles a reference snapshot for clients: the public role counts of a roster configuration,
 * the possible and guaranteed role ids, public role rules and the projected role catalog. The
 * shorter overloads supply empty setup-guaranteed ids, empty rules and a fresh analysis service
 * built on a planner over the same catalog, and all of them funnel into the six-argument overload.
 * That overload runs inside a performance timer scope and merges analyzed guaranteed roles with
 * setup-guaranteed ones. It sorts every list, so equal inputs always yield the same ordering.
 */
package net.dornerex.veiled.network.projection.reference;

import java.util.Comparator;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.network.projection.gameplay.RoleViewProjector;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;

/** Builds a reference snapshot of the roster configuration, public role rules and role catalog. */
public final class BookReferenceProjector {
    private BookReferenceProjector() {
    }

    public static BookReferenceView project(final long revision, final ContentCatalog content, final RosterConfiguration configuration) {
        return project(revision, content, configuration, java.util.List.of());
    }

    public static BookReferenceView project(final long revision, final ContentCatalog content, final RosterConfiguration configuration, final java.util.Collection<String> setupGuaranteedRoleIds) {
        return project(revision, content, configuration, setupGuaranteedRoleIds, java.util.List.of());
    }

    public static BookReferenceView project(final long revision, final ContentCatalog content, final RosterConfiguration configuration, final java.util.Collection<String> setupGuaranteedRoleIds, final java.util.Collection<net.dornerex.veiled.network.view.reference.PublicRoleRuleView> publicRoleRules) {
        // A new RosterAnalysisService is built on each call; callers that project repeatedly can
        // pass their own service to the six-argument overload instead.
        return project(revision, content, configuration, setupGuaranteedRoleIds, publicRoleRules, new RosterAnalysisService(new net.dornerex.veiled.game.content.role.roster.search.RosterPlanner(content)));
    }

    public static BookReferenceView project(final long revision, final ContentCatalog content, final RosterConfiguration configuration, final java.util.Collection<String> setupGuaranteedRoleIds, final java.util.Collection<net.dornerex.veiled.network.view.reference.PublicRoleRuleView> publicRoleRules, final RosterAnalysisService analysis) {
        // The try-with-resources closes the timer scope even when the setup-guaranteed check below
        // throws.
        try (final PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.ROSTER_VIEW_PROJECT)) {
            final RosterCounts counts = configuration.publicCounts();
            // Analysis runs at the configuration's total public count. The TreeSet keeps ids
            // sorted and unique, so a setup-guaranteed id that analysis already found appears
            // once.
            final java.util.TreeSet<String> guaranteed = new java.util.TreeSet<>(analysis.analyze(configuration, counts.total()).guaranteedRoles());
            for (final String id : setupGuaranteedRoleIds) {
                // Every setup-guaranteed id must be a possible role of the configuration;
                // otherwise the whole projection fails with IllegalArgumentException before any
                // view is built.
                if (!configuration.possibleRoleIds().contains(id)) {
                    throw new IllegalArgumentException("Setup-guaranteed role is not possible: " + id);
                }
                // The returned definition is not used here; only the catalog lookup on the id is
                // performed.
                content.role(id);
                guaranteed.add(id);
            }
            // Rules are ordered by owner role id, then rule id. The catalog is ordered by
            // archetype, then id, with goon_burdener left out.
            return new BookReferenceView(revision,
                new RosterConfigurationView(counts.villagers(), counts.burdeners(), counts.accomplices(), counts.instigators(), counts.neutrals()),
                configuration.possibleRoleIds().stream().sorted().toList(), java.util.List.copyOf(guaranteed),
                publicRoleRules.stream().sorted(Comparator.comparing(net.dornerex.veiled.network.view.reference.PublicRoleRuleView::ownerRoleId).thenComparing(net.dornerex.veiled.network.view.reference.PublicRoleRuleView::ruleId)).toList(),
                content.allRoles().stream()
                    .filter(role -> !role.id().equals("goon_burdener"))
                    .sorted(Comparator.comparing(RoleDefinition::archetype).thenComparing(RoleDefinition::id))
                    .map(RoleViewProjector::project)
                    .toList());
        }
    }
}
