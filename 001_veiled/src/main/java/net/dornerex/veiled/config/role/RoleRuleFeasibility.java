/*
 * Checks a resolved setting value against the roster and the player count, and returns any issues.
 */
package net.dornerex.veiled.config.role;

import java.util.List;

import net.dornerex.veiled.config.validation.ConfigValidationIssue;

@FunctionalInterface
public interface RoleRuleFeasibility<T> {
    List<ConfigValidationIssue> validate(T value, RoleRuleValidationContext context);
}
