/*
 * A revisioned snapshot of roster setup: the chosen preset, the player count, the preset options,
 * the archetype counts, the per-role entries and the issues found, all held as unmodifiable lists.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

public record RosterSetupView(long revision, String sourcePresetId, int playerCount,
                              List<RosterPresetOptionView> presets, List<RoleSetupArchetypeView> archetypes,
                              List<RoleSetupEntryView> roles, List<RoleSetupIssueView> issues) {
    public RosterSetupView { presets = List.copyOf(presets); archetypes = List.copyOf(archetypes);
        roles = List.copyOf(roles); issues = List.copyOf(issues); }
    /**
     * WARNING issues do not block, and an empty issue list is valid.
     */
    public boolean valid() { return issues.stream().noneMatch(issue -> issue.severity() == RoleSetupIssueSeverity.ERROR); }
}
