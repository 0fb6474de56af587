/*
 * Checks whether the configured core role rules are feasible for a given roster and player count.
 * For each rule setting, it reads the configured value through GameSettingCatalog and casts it to
 * the setting's value type. It resolves that value against the roster and validates it in a
 * context built from the roster and player count. Issues from all settings are gathered into one
 * unmodifiable list.
 */
package net.dornerex.veiled.config;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleSetting;
import net.dornerex.veiled.config.role.RoleRuleValidationContext;
import net.dornerex.veiled.game.role.RosterConfiguration;

public final class MatchGameConfigValidator {
	private MatchGameConfigValidator() {}

	public static List<ConfigValidationIssue> issues(
			GameConfig config,
			RosterConfiguration roster,
			int playerCount
	) {
		List<ConfigValidationIssue> issues = new ArrayList<>();
		var context = new RoleRuleValidationContext(roster, playerCount);
		for (RoleRuleSetting<?> setting : CoreRoleRuleSettings.all()) {
			issues.addAll(feasibilityIssues(setting, config, roster, context));
		}
		return List.copyOf(issues);
	}

	private static <T> List<ConfigValidationIssue> feasibilityIssues(
			RoleRuleSetting<T> setting,
			GameConfig config,
			RosterConfiguration roster,
			RoleRuleValidationContext context
	) {
		T configured = setting.valueType().cast(
				GameSettingCatalog.require(setting.id()).configuredValue(config)
		);
		// If the configured value already fails its own validation, feasibility checking is
		// skipped and no issues are returned for this setting.
		if (!setting.validateConfigured(configured).isEmpty()) {
			return List.of();
		}

		return setting.validateResolved(setting.resolveConfigured(configured, roster), context);
	}
}
