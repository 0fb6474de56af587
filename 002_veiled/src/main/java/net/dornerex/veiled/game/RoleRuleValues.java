/*
 * Immutable map of resolved rule values by setting id; Map.copyOf rejects nulls, and get returns
 * null for absent ids.
 */
package net.dornerex.veiled.game;

import java.util.Map;

import net.dornerex.veiled.config.role.RoleRuleSetting;

public record RoleRuleValues(Map<String, Object> values) {
    public RoleRuleValues { values = Map.copyOf(values); }

    public <T> T get(RoleRuleSetting<T> setting) {
        return setting.valueType().cast(values.get(setting.id()));
    }
}
