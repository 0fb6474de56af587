/*
 * Adapts a typed role-rule setting to the untyped game-setting interface, always placing it in the
 * ROLE section under the setting's owner role. Reads, parsing and formatting forward to the
 * setting. set and setOverride first validate the raw text with parse, then store that same raw
 * text through a builder copy of the config or overrides.
 */
package net.dornerex.veiled.config;

import java.util.Optional;

import net.dornerex.veiled.config.role.RoleRuleSetting;

/** Game setting definition backed by a role-rule setting. */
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
        return Optional.of(setting.ownerRoleId());
    }

    @Override
    public Object configuredValue(GameConfig config) {
        return configured(setting, config);
    }

    /**
     * The generic helper captures the wildcard type so setting.configuredValue can be called with
     * a typed result; automatic and formatValue use the same pattern.
     */
    private static <T> T configured(RoleRuleSetting<T> setting, GameConfig config) {
        return setting.configuredValue(config.roleRules());
    }

    @Override
    public Object overrideValue(GameConfigOverrides overrides) {
        // A null overrides object and a missing raw entry for this id both yield null, meaning no
        // override; only a present string is parsed.
        String raw = overrides == null ? null : overrides.roleRules().raw(id());
        return raw == null ? null : setting.parse(raw);
    }

    @Override
    public Object parse(String raw) {
        return setting.parse(raw);
    }

    @Override
    public String inputValue(Object value) {
        return formatValue(setting, value);
    }

    @Override
    public String format(Object value) {
        return formatValue(setting, value);
    }

    @Override
    public boolean isAutomaticValue(Object value) {
        return automatic(setting, value);
    }

    private static <T> boolean automatic(RoleRuleSetting<T> setting, Object value) {
        // Class.cast throws ClassCastException when value is not of the setting's value type; null
        // passes through unchanged.
        return setting.isAutomaticValue(setting.valueType().cast(value));
    }

    private static <T> String formatValue(RoleRuleSetting<T> setting, Object value) {
        return setting.format(setting.valueType().cast(value));
    }

    @Override
    public GameConfig set(GameConfig config, String raw) {
        // Called only to fail early on bad input; the parsed value is discarded and the raw string
        // is what gets stored.
        setting.parse(raw);
        GameConfigBuilder builder = GameConfigBuilder.from(config);
        builder.setRoleRule(id(), raw);
        return builder.build();
    }

    @Override
    public GameConfigOverrides setOverride(GameConfigOverrides overrides, String raw) {
        setting.parse(raw);
        GameConfigOverridesBuilder builder = GameConfigOverridesBuilder.from(overrides);
        builder.setRoleRule(id(), raw);
        return builder.build();
    }

    @Override
    public GameConfigOverrides clearOverride(GameConfigOverrides overrides) {
        GameConfigOverridesBuilder builder = GameConfigOverridesBuilder.from(overrides);
        builder.setRoleRule(id(), null);
        return builder.build();
    }
}
