/*
 * A candidate map with its slot and execution position counts, a compatibility flag and its own
 * copied, unmodifiable issue list.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

/** Public map candidate shown during setup. */
public record MatchSetupMapView(
        String id,
        String displayName,
        int playerSlots,
        int executionPositions,
        boolean compatible,
        List<MatchSetupIssueView> issues) {
    public MatchSetupMapView {
        issues = List.copyOf(issues);
    }
}
