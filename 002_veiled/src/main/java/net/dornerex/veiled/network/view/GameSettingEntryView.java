package net.dornerex.veiled.network.view;

/** Public view of one match setting with its default, override and effective value. */
public record GameSettingEntryView(
        String id,
        String mapDefault,
        String overrideValue,
        String effectiveValue,
        String type,
        String inputValue,
        String mapDefaultInputValue) {

    /**
     * Only null means no override. An empty string still counts as overridden.
     */
    public boolean overridden() {
        return overrideValue != null;
    }
}
