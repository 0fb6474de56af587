/*
 * Reads the General's day deadline for a roster from the role rule config and rejects setups where
 * a General may appear with a deadline of zero or less.
 */
package net.dornerex.veiled.game.core;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.game.role.RosterConfiguration;

/** Validates and reads General-owned public configuration. */
public final class GeneralRules {
    private GeneralRules() {
    }

    public static int deadline(GameConfig config, RosterConfiguration roster) {
        // Wraps the configured raw values in a RoleRuleConfig and lets the setting resolve them
        // against this roster.
        return CoreRoleRuleSettings.GENERAL_DAY_NUMBER
                .resolve(new net.dornerex.veiled.config.role.RoleRuleConfig(config.roleRules().values()), roster);
    }

    public static void validate(GameConfig config, RosterConfiguration roster) {
        // Only rosters that can contain the General are checked; others accept any value.
        if (roster.possibleRoleIds().contains("general") && deadline(config, roster) <= 0) {
            throw new IllegalArgumentException("General requires a positive public deadline");
        }
    }
}
