/*
 * Checks a resolved GameConfig against value rules and collects every failure as a
 * ConfigValidationIssue instead of stopping at the first. issues returns the full list, and
 * validate wraps any non-empty list in a ConfigValidationException. The checks cover non-negative
 * values for every catalog setting of type TICKS, consistent voter turn timing, positive limits,
 * the defender voice gain and each core role rule's own validation.
 */
package net.dornerex.veiled.config;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleSetting;

public final class GameConfigValidator {
    private GameConfigValidator() {}

    public static void validate(GameConfig config) {
        var issues = issues(config);
        if (!issues.isEmpty()) throw new ConfigValidationException(issues);
    }

    /**
     * A null config yields a single "missing" issue and skips all other checks.
     */
    public static List<ConfigValidationIssue> issues(GameConfig config) {
        if (config == null)
            return List.of(new ConfigValidationIssue("missing"));
        var issues = new ArrayList<ConfigValidationIssue>();
        for (GameSettingDefinition setting : GameSettingCatalog.all()) {
            // configuredValue returns Object, so the value is read through Number to compare it
            // whatever its boxed type.
            if (setting.type() == GameSettingType.TICKS
                    && ((Number) setting.configuredValue(config)).longValue() < 0)
                issues.add(new ConfigValidationIssue("negative_duration", setting.id()));
        }

        if (config.voterTurnMinTicks() > config.voterTurnMaxTicks())
            issues.add(new ConfigValidationIssue("voter_min_above_max", "voterTurnMinTicks"));
        if (config.voterTurnStepTicks() <= 0)
            issues.add(new ConfigValidationIssue("voter_step_not_positive", "voterTurnStepTicks"));
        if (config.voterTurnMinTicks() < config.voterTurnStepTicks())
            issues.add(new ConfigValidationIssue("voter_min_below_step", "voterTurnMinTicks"));
        // The step > 0 guard keeps the modulo from dividing by zero, which throws
        // ArithmeticException for longs; a zero step is already reported above. Min 40, max 80 and
        // step 5 pass, but step 3 fails because 40 % 3 is 1.
        if (config.voterTurnStepTicks() > 0
                && (config.voterTurnMinTicks() % config.voterTurnStepTicks() != 0
                || config.voterTurnMaxTicks() % config.voterTurnStepTicks() != 0))
            issues.add(new ConfigValidationIssue("voter_bounds_not_multiples", "voterTurnStepTicks"));

        if (config.configuredExecutionSlots() < 1)
            issues.add(new ConfigValidationIssue("execution_slots_not_positive", "configuredExecutionSlots"));
        if (config.deadYesVoteLimit() < 0)
            issues.add(new ConfigValidationIssue("dead_yes_votes_negative", "deadYesVoteLimit"));
        if (config.maxNominationsByPlayer() < 1)
            issues.add(new ConfigValidationIssue("nominator_limit_not_positive", "maxNominationsByPlayer"));
        if (config.maxNominationsOfPlayer() < 1)
            issues.add(new ConfigValidationIssue("nominee_limit_not_positive", "maxNominationsOfPlayer"));
        if (config.maxEarlyEndCallsByPlayer() < 1)
            issues.add(new ConfigValidationIssue("early_end_limit_not_positive", "maxEarlyEndCallsByPlayer"));
        if (config.earlyEndVoteTicks() <= 0)
            issues.add(new ConfigValidationIssue("early_end_duration_not_positive", "earlyEndVoteTicks"));
        // NaN compares false against 1.0, so the isFinite test is what rejects NaN as well as the
        // infinities.
        if (!Double.isFinite(config.defenderVoiceGain()) || config.defenderVoiceGain() < 1.0)
            issues.add(new ConfigValidationIssue("defender_voice_gain_below_unity", "defenderVoiceGain"));

        for (RoleRuleSetting<?> setting : CoreRoleRuleSettings.all())
            addConfiguredRoleIssues(issues, config, setting);
        return List.copyOf(issues);
    }

    /**
     * Binding T lets the value read by configuredValue go to validateConfigured with a matching
     * type.
     */
    private static <T> void addConfiguredRoleIssues(
            List<ConfigValidationIssue> issues,
            GameConfig config,
            RoleRuleSetting<T> setting
    ) {
        var configured = setting.configuredValue(config.roleRules());
        issues.addAll(setting.validateConfigured(configured));
    }
}
