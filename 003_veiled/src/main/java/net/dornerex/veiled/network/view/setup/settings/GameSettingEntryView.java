/*
 * One setting's map default, override, effective value, type and input strings.
 */
package net.dornerex.veiled.network.view.setup.settings;

public record GameSettingEntryView(
        String id,
        String mapDefault,
        String overrideValue,
        String effectiveValue,
        String type,
        String inputValue,
        String mapDefaultInputValue
) {

    /**
     * Only a null override counts as not overridden.
     */
    public boolean overridden() {
        return overrideValue != null;
    }
}
