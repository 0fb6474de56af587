/*
 * A match preset choice that pairs a roster preset with a map. It also holds whether the preset
 * applies now, an error key, and the setting changes it would make.
 */
package net.dornerex.veiled.network.view.setup.settings;

import java.util.List;

public record MatchPresetOptionView(
        String id,
        String rosterPresetId,
        String mapId,
        boolean supportsCurrentPlayerCount,
        boolean applicable,
        String errorKey,
        List<MatchPresetSettingDifferenceView> changes
) {
    public MatchPresetOptionView {
        changes = List.copyOf(changes);
    }

    /**
     * Short form: applicable copies supportsCurrentPlayerCount, the error key is empty and no
     * changes are listed. For example, (id, roster, map, false) gives applicable=false.
     */
    public MatchPresetOptionView(
            String id,
            String rosterPresetId,
            String mapId,
            boolean supportsCurrentPlayerCount) {
        this(
                id,
                rosterPresetId,
                mapId,
                supportsCurrentPlayerCount,
                supportsCurrentPlayerCount,
                "",
                List.of()
        );
    }
}
