/*
 * Visibility level a role rule setting carries; each core setting uses PUBLIC_ROSTER_RULE.
 */
package net.dornerex.veiled.config.role;

public enum RoleRuleDisclosure {
    NONE,
    PUBLIC_ROSTER_RULE
}
