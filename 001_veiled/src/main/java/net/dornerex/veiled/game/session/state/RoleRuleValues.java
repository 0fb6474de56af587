/*
 * Immutable map of resolved role-rule values keyed by setting id; get casts to the setting's type
 * and returns null when absent.
 */
package net.dornerex.veiled.game.session.state;

import java.util.Map;

import net.dornerex.veiled.config.role.RoleRuleSetting;

public record RoleRuleValues(Map<String, Object> values) {
    public RoleRuleValues {
        values = Map.copyOf(values);
    }

    public <T> T get(RoleRuleSetting<T> setting) {
        return setting.valueType().cast(values.get(setting.id()));
    }
}
