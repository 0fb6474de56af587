/*
 * Describes one editable setting uniformly: its id, type, section and owning role, how to read its
 * value from a config or overrides, how to parse and render text, and how to write it back through
 * returned copies.
 */
package net.dornerex.veiled.config.settings;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigOverrides;

public interface GameSettingDefinition {

    String id();

    GameSettingType type();

    default List<String> allowedValues() {
        return List.of();
    }

    GameSettingSection section();

    Optional<String> ownerRoleId();

    Object configuredValue(GameConfig config);

    Object overrideValue(
        GameConfigOverrides overrides
    );

    Object parse(String raw);

    String inputValue(Object value);

    String format(Object value);

    /**
     * Defaults to false, which the catalog's global key adapter keeps.
     */
    default boolean isAutomaticValue(
        Object value
    ) {
        return false;
    }

    GameConfig set(
        GameConfig config,
        String raw
    );

    GameConfigOverrides setOverride(
        GameConfigOverrides overrides,
        String raw
    );

    GameConfigOverrides clearOverride(
        GameConfigOverrides overrides
    );
}
