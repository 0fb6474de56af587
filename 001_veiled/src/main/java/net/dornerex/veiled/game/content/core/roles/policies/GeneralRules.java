/*
 * Reads the general's public deadline day from configured role rules, and at setup rejects a
 * roster that could include the general while that deadline is not positive.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;

public final class GeneralRules {
    private GeneralRules() {
    }

    public static int deadline(GameConfig config, RosterConfiguration roster) {
        return CoreRoleRuleSettings.GENERAL_DAY_NUMBER
                .resolve(new RoleRuleConfig(config.roleRules().values()), roster);
    }

    public static void validate(GameConfig config, RosterConfiguration roster) {
        // A deadline of 0 or below, for example 0, throws; rosters without the general skip the
        // check.
        if (roster.possibleRoleIds().contains("general") && deadline(config, roster) <= 0)
            throw new IllegalArgumentException("General requires a positive public deadline");
    }
}
