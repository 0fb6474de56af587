/*
 * Collects feasibility issues for every core role rule against a match's config, roster and player
 * count. For each rule, the configured value is read through the setting catalog. Only if that
 * value passes the rule's own configured-value check is it resolved against the roster and
 * validated in the shared context.
 */
package net.dornerex.veiled.config.validation;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleSetting;
import net.dornerex.veiled.config.role.RoleRuleValidationContext;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;

public final class MatchGameConfigValidator {
    private MatchGameConfigValidator() {}

    public static List<ConfigValidationIssue> issues(GameConfig config, RosterConfiguration roster, int playerCount) {
        List<ConfigValidationIssue> issues = new ArrayList<>();
        RoleRuleValidationContext context = new RoleRuleValidationContext(roster, playerCount);
        for (RoleRuleSetting<?> setting : CoreRoleRuleSettings.all()) issues.addAll(feasibilityIssues(setting, config, roster, context));
        return List.copyOf(issues);
    }

    private static <T> List<ConfigValidationIssue> feasibilityIssues(RoleRuleSetting<T> setting, GameConfig config, RosterConfiguration roster, RoleRuleValidationContext context) {
        // The type parameter ties the cast, the checks and the resolution to one value type;
        // Class.cast throws ClassCastException if the catalog value is not of the rule's declared
        // type.
        T configured = setting.valueType().cast(GameSettingCatalog.require(setting.id()).configuredValue(config));
        // A rule whose configured value already fails its own check contributes no issues here,
        // and its value is never resolved.
        if (!setting.validateConfigured(configured).isEmpty()) return List.of();
        return setting.validateResolved(setting.resolveConfigured(configured, roster), context);
    }
}
