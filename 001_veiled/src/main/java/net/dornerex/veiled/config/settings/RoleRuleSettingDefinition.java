/*
 * Adapts one RoleRuleSetting to the GameSettingDefinition interface so role rules sit in the
 * catalog beside global keys. Configured values come from setting.configuredValue over the
 * config's role rules. Overrides are raw strings keyed by the setting id and are parsed on each
 * read. Writes first parse the text to reject bad input, then store the original string through a
 * builder copy. The private generic helpers capture the wildcard type so values can be cast before
 * the typed calls.
 */
package net.dornerex.veiled.config.settings;

import java.util.Optional;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigBuilder;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.GameConfigOverridesBuilder;
import net.dornerex.veiled.config.role.RoleRuleSetting;

final class RoleRuleSettingDefinition implements GameSettingDefinition {

    private final RoleRuleSetting<?> setting;

    RoleRuleSettingDefinition(RoleRuleSetting<?> setting) {
        this.setting = setting;
    }

    @Override
    public String id() {
        return setting.id();
    }

    @Override
    public GameSettingType type() {
        return setting.type();
    }

    @Override
    public GameSettingSection section() {
        return GameSettingSection.ROLE;
    }

    @Override
    public Optional<String> ownerRoleId() {
        return Optional.of(
            setting.ownerRoleId()
        );
    }

    @Override
    public Object configuredValue(
        GameConfig config
    ) {
        return configured(
            setting,
            config
        );
    }

    /**
     * Capturing the wildcard as T lets the typed configuredValue be called on the config's role
     * rules.
     */
    private static <T> T configured(
        RoleRuleSetting<T> setting,
        GameConfig config
    ) {
        return setting.configuredValue(
            config.roleRules()
        );
    }

    @Override
    public Object overrideValue(
        GameConfigOverrides overrides
    ) {
        // A null overrides object and a missing raw entry both yield null, meaning no override.
        // Otherwise the stored text is parsed again on every call, so a parse failure surfaces
        // here.
        var raw = overrides == null
            ? null
            : overrides.roleRules().raw(
                id()
            );

        return raw == null
            ? null
            : setting.parse(raw);
    }

    @Override
    public Object parse(String raw) {
        return setting.parse(raw);
    }

    @Override
    public String inputValue(Object value) {
        // Input text and display text are identical for role rules.
        return formatValue(
            setting,
            value
        );
    }

    @Override
    public String format(Object value) {
        return formatValue(
            setting,
            value
        );
    }

    @Override
    public boolean isAutomaticValue(
        Object value
    ) {
        return automatic(
            setting,
            value
        );
    }

    private static <T> boolean automatic(
        RoleRuleSetting<T> setting,
        Object value
    ) {
        // Class.cast throws ClassCastException when the value is not of the setting's value type,
        // so callers must pass values obtained from this same setting.
        return setting.isAutomaticValue(
            setting.valueType().cast(value)
        );
    }

    private static <T> String formatValue(
        RoleRuleSetting<T> setting,
        Object value
    ) {
        return setting.format(
            setting.valueType().cast(value)
        );
    }

    @Override
    public GameConfig set(
        GameConfig config,
        String raw
    ) {
        // Parsing here only rejects invalid text before any builder is created. The parsed result
        // is discarded, and the raw string, not a normalized form, is what gets stored.
        setting.parse(raw);

        var builder =
            GameConfigBuilder.from(
                config
            );

        builder.setRoleRule(
            id(),
            raw
        );

        return builder.build();
    }

    @Override
    public GameConfigOverrides setOverride(
        GameConfigOverrides overrides,
        String raw
    ) {
        setting.parse(raw);

        var builder =
            GameConfigOverridesBuilder.from(
                overrides
            );

        builder.setRoleRule(
            id(),
            raw
        );

        return builder.build();
    }

    @Override
    public GameConfigOverrides clearOverride(
        GameConfigOverrides overrides
    ) {
        var builder =
            GameConfigOverridesBuilder.from(
                overrides
            );

        // Clearing stores null as the raw text for this id in a copy of the overrides.
        builder.setRoleRule(id(), null);

        return builder.build();
    }
}
