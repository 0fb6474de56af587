/*
 * Lists a lobby's setting entries and config issues for one map under a revision number.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

/** UI-facing view of the lobby's effective match settings. */
public record GameSettingsView(
        long revision,
        String mapId,
        List<GameSettingEntryView> settings,
        List<GameConfigIssueView> issues) {

    public GameSettingsView {
        settings = List.copyOf(settings);
        issues = List.copyOf(issues);
    }

    public boolean valid() {
        // Settings count as valid only when no issue of any kind is present.
        return issues.isEmpty();
    }
}
