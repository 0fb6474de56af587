/*
 * Roster editor state at a revision: presets, archetype counts, per-role entries and issues, each
 * copied into an unmodifiable list.
 */
package net.dornerex.veiled.network.view.setup.roster;

import java.util.List;

public record RosterSetupView(
        long revision,
        String sourcePresetId,
        int playerCount,
        List<RosterPresetOptionView> presets,
        List<RoleSetupArchetypeView> archetypes,
        List<RoleSetupEntryView> roles,
        List<RoleSetupIssueView> issues
) {
    public RosterSetupView {
        presets = List.copyOf(presets);
        archetypes = List.copyOf(archetypes);
        roles = List.copyOf(roles);
        issues = List.copyOf(issues);
    }

    /**
     * Valid while no issue has ERROR severity, so a list of only warnings, or an empty list, still
     * counts as valid.
     */
    public boolean valid() {
        return issues.stream()
                .noneMatch(issue -> issue.severity() == RoleSetupIssueSeverity.ERROR);
    }
}
