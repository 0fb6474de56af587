/*
 * Summarises match setup for the lobby: roster summary, selected map, override counts by category,
 * participants, map candidates, issues and the locator bar mode with its default. Lists are copied
 * unmodifiable at construction, and withRevision makes an otherwise identical copy under a new
 * revision.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

import net.dornerex.veiled.config.LocatorBarMode;
import net.dornerex.veiled.map.validation.IssueSeverity;

/** Complete public setup state: identifiers, override counts, participants, maps and issues. */
public record MatchSetupView(
        long revision,
        MatchSetupRosterView roster,
        String selectedMapId,
        int overrideCount,
        int timingOverrideCount,
        int ruleOverrideCount,
        int advancedOverrideCount,
        int roleOverrideCount,
        List<LobbyParticipantView> participants,
        List<MatchSetupMapView> maps,
        List<MatchSetupIssueView> issues,
        LocatorBarMode locatorBarMode,
        LocatorBarMode defaultLocatorBarMode,
        boolean locatorBarOverridden) {
    public MatchSetupView {
        participants = List.copyOf(participants);
        maps = List.copyOf(maps);
        issues = List.copyOf(issues);
    }

    public MatchSetupView withRevision(long value) {
        return new MatchSetupView(value, roster, selectedMapId, overrideCount, timingOverrideCount,
                ruleOverrideCount, advancedOverrideCount, roleOverrideCount,
                participants, maps, issues, locatorBarMode, defaultLocatorBarMode, locatorBarOverridden);
    }

    public boolean ready() {
        // Setup is ready when no issue has ERROR severity; other severities don't block it, and an
        // empty list counts as ready.
        return issues.stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR);
    }

    public MatchSetupMapView selectedMap() {
        // Returns the first map whose id equals selectedMapId, or null when none matches or
        // selectedMapId is null.
        return maps.stream().filter(map -> map.id().equals(selectedMapId)).findFirst().orElse(null);
    }
}
