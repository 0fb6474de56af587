/*
 * Describes one editable setting the same way whether it is a global key or a role rule: its
 * identity, type and section, how to read its value, how to parse and format text, and how to
 * produce edited copies.
 */
package net.dornerex.veiled.config;

import java.util.List;
import java.util.Optional;

public interface GameSettingDefinition {
    String id();
    GameSettingType type();
    default List<String> allowedValues() {
        return List.of();
    }
    GameSettingSection section();
    Optional<String> ownerRoleId();
    Object configuredValue(GameConfig config);
    Object overrideValue(GameConfigOverrides overrides);
    Object parse(String raw);
    String inputValue(Object value);
    String format(Object value);
    default boolean isAutomaticValue(Object value) {
        return false;
    }
    GameConfig set(GameConfig config, String raw);
    GameConfigOverrides setOverride(GameConfigOverrides overrides, String raw);
    GameConfigOverrides clearOverride(GameConfigOverrides overrides);
}
