/*
 * Builds, once at class initialization, the fixed list of editable settings and an index over it
 * by id. Global GameSettingKey constants, in declaration order, are wrapped as Definition and are
 * followed by the core role rule settings wrapped as RoleRuleSettingDefinition. require looks up a
 * definition from a setting id given as text.
 */
package net.dornerex.veiled.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;

/** Registry of all global gameplay settings and core role-owned rule settings. */
public final class GameSettingCatalog {
    /**
     * The cast gives both streams' elements the type GameSettingDefinition, so the list has that
     * element type.
     */
    private static final List<GameSettingDefinition> ALL = Stream.concat(
            Arrays.stream(GameSettingKey.values())
                    .filter(GameSettingKey::globalSetting)
                    .map(Definition::new),
            CoreRoleRuleSettings.all().stream()
                    .map(RoleRuleSettingDefinition::new)).map(GameSettingDefinition.class::cast).toList();
    /**
     * toUnmodifiableMap throws IllegalStateException on a repeated key, so ids must be unique
     * across global keys and role settings or class initialization fails.
     */
    private static final Map<String, GameSettingDefinition> BY_ID =
            ALL.stream().collect(Collectors.toUnmodifiableMap(
                    GameSettingDefinition::id, Function.identity()));

    private GameSettingCatalog() {}

    public static List<GameSettingDefinition> all() {
        return ALL;
    }

    /**
     * An unknown id throws a validation failure instead of returning null.
     */
    public static GameSettingDefinition require(String id) {
        var definition = BY_ID.get(id);
        if (definition == null)
            throw new ConfigValidationException(List.of(
                    new ConfigValidationIssue("unknown_setting", id, id)));
        return definition;
    }

    /**
     * Presents a GameSettingKey through the definition interface by delegating each call to the
     * key or to the editors for that key.
     */
    private record Definition(GameSettingKey key) implements GameSettingDefinition {
        @Override public String id() { return key.id(); }
        @Override public GameSettingType type() {
            // Converts by constant name, so the key's type enum and GameSettingType must share
            // names, or valueOf throws IllegalArgumentException.
            return GameSettingType.valueOf(key.type().name());
        }
        @Override public List<String> allowedValues() { return key.allowedValues(); }
        @Override public GameSettingSection section() { return key.section(); }
        @Override public Optional<String> ownerRoleId() { return key.ownerRoleId(); }
        @Override public Object configuredValue(GameConfig config) { return key.value(config); }
        @Override public Object overrideValue(GameConfigOverrides overrides) { return key.overrideValue(overrides); }
        @Override public Object parse(String raw) { return key.parse(raw); }
        @Override public String inputValue(Object value) { return key.inputValue(value); }
        @Override public String format(Object value) { return key.format(value); }
        @Override public GameConfig set(GameConfig config, String raw) {
            return GameConfigEditor.set(config, key, raw);
        }
        @Override public GameConfigOverrides setOverride(GameConfigOverrides overrides, String raw) {
            return GameConfigOverridesEditor.set(overrides, key, raw);
        }
        @Override public GameConfigOverrides clearOverride(GameConfigOverrides overrides) {
            return GameConfigOverridesEditor.clear(overrides, key);
        }
    }
}
