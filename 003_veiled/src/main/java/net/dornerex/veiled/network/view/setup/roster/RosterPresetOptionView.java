/*
 * A roster preset choice with a flag for the current player count and an unmodifiable copy of the
 * player counts it supports.
 */
package net.dornerex.veiled.network.view.setup.roster;

import java.util.List;

public record RosterPresetOptionView(
        String id,
        boolean supportsCurrentPlayerCount,
        List<Integer> supportedPlayerCounts
) {
    public RosterPresetOptionView {
        supportedPlayerCounts = List.copyOf(supportedPlayerCounts);
    }
}
