/*
 * Checks a resolved rule value against roster and player count; an empty list means feasible.
 */
package net.dornerex.veiled.config.role;

import java.util.List;

import net.dornerex.veiled.config.ConfigValidationIssue;

@FunctionalInterface
public interface RoleRuleFeasibility<T> {
    List<ConfigValidationIssue> validate(T resolvedValue, RoleRuleValidationContext context);
}
