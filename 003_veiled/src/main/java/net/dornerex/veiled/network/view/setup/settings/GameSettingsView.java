/*
 * Settings for one map at a revision, with their issues, each stored as an unmodifiable copy.
 */
package net.dornerex.veiled.network.view.setup.settings;

import java.util.List;

public record GameSettingsView(
        long revision,
        String mapId,
        List<GameSettingEntryView> settings,
        List<GameConfigIssueView> issues
) {
    public GameSettingsView {
        settings = List.copyOf(settings);
        issues = List.copyOf(issues);
    }

    /**
     * Any issue makes the settings invalid; unlike roster issues, these have no severity to filter
     * on.
     */
    public boolean valid() {
        return issues.isEmpty();
    }
}
