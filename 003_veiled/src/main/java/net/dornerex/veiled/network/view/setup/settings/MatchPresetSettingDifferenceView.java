/*
 * One setting's current value next to the value a preset would set.
 */
package net.dornerex.veiled.network.view.setup.settings;

public record MatchPresetSettingDifferenceView(
        String settingId,
        String currentValue,
        String proposedValue
) {
}
