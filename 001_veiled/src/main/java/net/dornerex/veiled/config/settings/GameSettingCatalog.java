/*
 * Builds one fixed list of every editable game setting, plus a lookup by id, so global keys and
 * role rules can be handled through the same GameSettingDefinition interface. Global settings are
 * the GameSettingKey constants flagged as global, each wrapped in the private Definition record.
 * Role rules come from CoreRoleRuleSettings, wrapped in RoleRuleSettingDefinition. Both tables are
 * filled during class initialization, and require is the checked way to look a setting up.
 */
package net.dornerex.veiled.config.settings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigEditor;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.GameConfigOverridesEditor;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.validation.ConfigValidationException;
import net.dornerex.veiled.config.validation.ConfigValidationIssue;

public final class GameSettingCatalog {

    /**
     * Global keys come first, in enum declaration order, then role rules in the order
     * CoreRoleRuleSettings.all returns them. The cast fixes the concatenated element type as
     * GameSettingDefinition, and toList makes the result unmodifiable.
     */
    private static final List<GameSettingDefinition> ALL =
        Stream.concat(
            Arrays.stream(GameSettingKey.values())
                .filter(GameSettingKey::globalSetting)
                .map(GameSettingCatalog.Definition::new),
            CoreRoleRuleSettings.all()
                .stream()
                .map(RoleRuleSettingDefinition::new)
        )
            .map(GameSettingDefinition.class::cast)
            .toList();

    /**
     * Ids must be unique across global keys and role rules. toUnmodifiableMap throws on a
     * duplicate key, and here that would fail class initialization, so every later use of the
     * catalog would fail too.
     */
    private static final Map<String, GameSettingDefinition> BY_ID =
        ALL.stream()
            .collect(Collectors.toUnmodifiableMap(
                GameSettingDefinition::id,
                Function.identity()
            ));

    private GameSettingCatalog() {
    }

    public static List<GameSettingDefinition> all() {
        return ALL;
    }

    /**
     * An unknown id fails with a ConfigValidationException coded unknown_setting, not a null
     * return. The requested id is both the issue's setting id and its single argument.
     */
    public static GameSettingDefinition require(String id) {
        var definition = BY_ID.get(id);

        if (definition == null) {
            throw new ConfigValidationException(List.of(
                new ConfigValidationIssue(
                    "unknown_setting",
                    id,
                    id
                )
            ));
        }

        return definition;
    }

    /**
     * Adapter for global keys. Reads, parsing and formatting are delegated to the key, writes go
     * through GameConfigEditor and GameConfigOverridesEditor, and isAutomaticValue keeps the
     * interface default of false.
     */
    private record Definition(
        GameSettingKey key
    ) implements GameSettingDefinition {

        @Override
        public String id() {
            return key.id();
        }

        @Override
        public GameSettingType type() {
            // Maps the key's own type constant onto GameSettingType by name. Every type used by
            // global keys therefore needs a same-named GameSettingType constant, or valueOf throws
            // IllegalArgumentException.
            return GameSettingType.valueOf(key.type().name());
        }

        @Override
        public List<String> allowedValues() {
            return key.allowedValues();
        }

        @Override
        public GameSettingSection section() {
            return key.section();
        }

        @Override
        public Optional<String> ownerRoleId() {
            return key.ownerRoleId();
        }

        @Override
        public Object configuredValue(
            GameConfig config
        ) {
            return key.value(config);
        }

        @Override
        public Object overrideValue(
            GameConfigOverrides overrides
        ) {
            return key.overrideValue(overrides);
        }

        @Override
        public Object parse(String raw) {
            return key.parse(raw);
        }

        @Override
        public String inputValue(Object value) {
            return key.inputValue(value);
        }

        @Override
        public String format(Object value) {
            return key.format(value);
        }

        @Override
        public GameConfig set(
            GameConfig config,
            String raw
        ) {
            return GameConfigEditor.set(
                config,
                key,
                raw
            );
        }

        @Override
        public GameConfigOverrides setOverride(
            GameConfigOverrides overrides,
            String raw
        ) {
            return GameConfigOverridesEditor.set(
                overrides,
                key,
                raw
            );
        }

        @Override
        public GameConfigOverrides clearOverride(
            GameConfigOverrides overrides
        ) {
            return GameConfigOverridesEditor.clear(
                overrides,
                key
            );
        }
    }
}
