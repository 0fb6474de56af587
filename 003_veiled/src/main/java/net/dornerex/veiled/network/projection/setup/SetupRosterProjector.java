/*
 * Builds the waiting-room setup view from the roster configuration, its validation result and
 * synergy warnings for a given player count. Validation issues become errors and synergy issues
 * become warnings in one sorted list. Per-archetype summaries pair public counts with distinct
 * selected candidates. Each catalog role gets selected, impossible and guaranteed flags, and each
 * preset reports whether it supports the player count.
 */
package net.dornerex.veiled.network.projection.setup;

import net.dornerex.veiled.config.model.WaitingRosterConfig;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyIssue;
import net.dornerex.veiled.network.projection.gameplay.RoleViewProjector;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;

/** Combines waiting-room roster state with validation and synergy results into a setup view. */
public final class SetupRosterProjector {
    private SetupRosterProjector() {
    }

    public static RosterSetupView project(final long revision, final ContentCatalog content, final WaitingRosterConfig roster, final int playerCount, final RosterConfigurationValidator.Result validation, final java.util.List<RoleSynergyIssue> synergy) {
        final RosterConfiguration configuration = roster.configuration();
        final java.util.Set<String> selectedRoles = configuration.possibleRoleIds();
        // The issues are collected into a mutable ArrayList because warnings are appended and the
        // list is sorted in place below.
        final java.util.List<RoleSetupIssueView> issues = validation.issues().stream().map(RosterIssueProjector::project).collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
        synergy.forEach(warning -> issues.add(new RoleSetupIssueView(RoleSetupIssueSeverity.WARNING, warning.code(), warning.arguments())));
        // False sorts before true, so errors come first and warnings after them; within each
        // severity, issues are ordered by code.
        issues.sort(java.util.Comparator.comparing((RoleSetupIssueView issue) -> issue.severity() != RoleSetupIssueSeverity.ERROR)
            .thenComparing(RoleSetupIssueView::code));

        final java.util.List<RoleSetupArchetypeView> summaries = new java.util.ArrayList<>();
        for (final RoleArchetype archetype : RoleArchetype.values()) {
            // Counts selected roles of this archetype by public role id, so several variants of
            // one family count once. Ids that content.roles() does not map are dropped by the null
            // check.
            final int candidates = (int) selectedRoles.stream()
                .map(content.roles()::get)
                .filter(role -> role != null && role.archetype() == archetype)
                .map(role -> RoleFamilies.publicRoleId(role.id()))
                .distinct()
                .count();
            // Summaries follow the declaration order of RoleArchetype and include archetypes with
            // zero candidates.
            summaries.add(new RoleSetupArchetypeView(archetype.name(), configuration.publicCounts().get(archetype), candidates));
        }
        final java.util.List<RoleSetupEntryView> roles = content.allRoles().stream()
            .filter(role -> !role.id().equals("goon_burdener"))
            .sorted(java.util.Comparator.comparing(RoleDefinition::archetype).thenComparing(RoleDefinition::id))
            .map(role -> {
                // The goon row stands for the whole GOON family; goon_burdener is filtered out
                // above, so it gets no row of its own.
                final java.util.Set<String> variants = role.id().equals("goon")
                    ? net.dornerex.veiled.game.content.role.definition.RoleFamilies.GOON
                    : java.util.Set.of(role.id());
                // A family row is selected if any variant is selected, impossible only when every
                // variant is impossible, and guaranteed if any variant is guaranteed.
                return new RoleSetupEntryView(
                    RoleViewProjector.project(role),
                    variants.stream().anyMatch(selectedRoles::contains),
                    variants.stream().allMatch(validation.impossibleRoles()::contains),
                    variants.stream().anyMatch(validation.guaranteedRoles()::contains));
            })
            .toList();
        // Presets are sorted by id, and each one lists the player counts it defines in ascending
        // order.
        final java.util.List<net.dornerex.veiled.network.view.setup.roster.RosterPresetOptionView> presets = content.presets().values().stream()
            .sorted(java.util.Comparator.comparing(net.dornerex.veiled.config.presets.RosterPreset::id))
            .map(preset -> new net.dornerex.veiled.network.view.setup.roster.RosterPresetOptionView(
                preset.id(), preset.supports(playerCount), preset.countsByPlayerCount().keySet().stream().sorted().toList()))
            .toList();
        return new RosterSetupView(revision, roster.sourcePresetId(), playerCount, presets, summaries, roles, issues);
    }
}
