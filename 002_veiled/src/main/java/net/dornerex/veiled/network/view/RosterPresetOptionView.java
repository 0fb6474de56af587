/*
 * A roster preset, whether it fits the current player count, and the player counts it supports.
 */
package net.dornerex.veiled.network.view;

import java.util.List;

public record RosterPresetOptionView(String id, boolean supportsCurrentPlayerCount, List<Integer> supportedPlayerCounts) {
    public RosterPresetOptionView { supportedPlayerCounts = List.copyOf(supportedPlayerCounts); }
}
