/*
 * Checks a whole GameConfig and collects every problem as a ConfigValidationIssue instead of
 * stopping at the first. issues runs the checks in a fixed order: non-negative tick settings from
 * the catalog, whether the match-end schedule can be built, voter turn bounds, count limits,
 * defender voice gain, and finally each core role rule's own checks. validate wraps a non-empty
 * result in a ConfigValidationException.
 */
package net.dornerex.veiled.config.validation;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleSetting;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingType;
import net.dornerex.veiled.game.session.ending.MatchEndSchedule;

public final class GameConfigValidator {

    private GameConfigValidator() {
    }

    public static void validate(
        GameConfig config
    ) {
        var issues = issues(config);

        if (!issues.isEmpty()) {
            throw new ConfigValidationException(
                issues
            );
        }
    }

    public static List<ConfigValidationIssue> issues(
        GameConfig config
    ) {
        // A null config yields just the missing issue, since none of the later checks could read
        // it.
        if (config == null) {
            return List.of(
                new ConfigValidationIssue(
                    "missing"
                )
            );
        }

        var issues =
            new ArrayList<ConfigValidationIssue>();

        // This loop covers global and role rule settings alike. Each TICKS setting's configured
        // value must be a Number, and a negative one is reported under that setting's id.
        for (var setting : GameSettingCatalog.all()) {
            if (
                setting.type() != GameSettingType.TICKS
            ) {
                continue;
            }

            long value =
                ((Number) setting.configuredValue(
                    config
                )).longValue();

            if (value < 0L) {
                issues.add(
                    new ConfigValidationIssue(
                        "negative_duration",
                        setting.id()
                    )
                );
            }
        }

        var timing = config.matchEnd();

        // The schedule is built only for a non-negative game end. Any ArithmeticException from
        // building it is reported as one match_end_schedule_overflow issue under matchEnd.
        if (config.gameEndTicks() >= 0L) {
            try {
                var schedule =
                    MatchEndSchedule.create(
                        config.gameEndTicks(),
                        timing.resultHoldTicks(),
                        timing.titleLeadTicks(),
                        timing.entryGapTicks(),
                        timing.finalHoldTicks(),
                        32
                    );

                // A duration of Long.MAX_VALUE is treated like overflow, so an open-ended schedule
                // is rejected as well.
                if (
                    schedule.durationTicks()
                        == Long.MAX_VALUE
                ) {
                    throw new ArithmeticException(
                        "Open-ended deadline"
                    );
                }
            } catch (ArithmeticException invalid) {
                issues.add(
                    new ConfigValidationIssue(
                        "match_end_schedule_overflow",
                        "matchEnd"
                    )
                );
            }
        }

        // The voter checks are independent and can report together. For example, step 20, min 10
        // and max 50 give both voter_min_below_step and voter_bounds_not_multiples.
        if (
            config.voterTurnMinTicks()
                > config.voterTurnMaxTicks()
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "voter_min_above_max",
                    "voterTurnMinTicks"
                )
            );
        }

        if (config.voterTurnStepTicks() <= 0L) {
            issues.add(
                new ConfigValidationIssue(
                    "voter_step_not_positive",
                    "voterTurnStepTicks"
                )
            );
        }

        if (
            config.voterTurnMinTicks()
                < config.voterTurnStepTicks()
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "voter_min_below_step",
                    "voterTurnMinTicks"
                )
            );
        }

        // The step must be positive before taking remainders, because a remainder by zero would
        // throw ArithmeticException. With step 20, bounds 40 and 100 pass, while a max of 110
        // leaves 10 and fails.
        if (
            config.voterTurnStepTicks() > 0L
                && (
                config.voterTurnMinTicks()
                    % config.voterTurnStepTicks()
                    != 0L
                    || config.voterTurnMaxTicks()
                    % config.voterTurnStepTicks()
                    != 0L
            )
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "voter_bounds_not_multiples",
                    "voterTurnStepTicks"
                )
            );
        }

        // Count limits must be at least one, whereas the dead yes vote limit may be zero.
        if (
            config.configuredExecutionSlots() < 1
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "execution_slots_not_positive",
                    "configuredExecutionSlots"
                )
            );
        }

        if (config.deadYesVoteLimit() < 0) {
            issues.add(
                new ConfigValidationIssue(
                    "dead_yes_votes_negative",
                    "deadYesVoteLimit"
                )
            );
        }

        if (
            config.maxNominationsByPlayer() < 1
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "nominator_limit_not_positive",
                    "maxNominationsByPlayer"
                )
            );
        }

        if (
            config.maxNominationsOfPlayer() < 1
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "nominee_limit_not_positive",
                    "maxNominationsOfPlayer"
                )
            );
        }

        if (
            config.maxEarlyEndCallsByPlayer() < 1
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "early_end_limit_not_positive",
                    "maxEarlyEndCallsByPlayer"
                )
            );
        }

        // Zero is rejected here as well as negatives.
        if (config.earlyEndVoteTicks() <= 0L) {
            issues.add(
                new ConfigValidationIssue(
                    "early_end_duration_not_positive",
                    "earlyEndVoteTicks"
                )
            );
        }

        // The isFinite test is needed because NaN compares false with 1.0 and would otherwise
        // pass. Infinities are rejected too, and any finite gain below 1.0 fails.
        if (
            !Double.isFinite(
                config.defenderVoiceGain()
            ) || config.defenderVoiceGain() < 1.0
        ) {
            issues.add(
                new ConfigValidationIssue(
                    "defender_voice_gain_below_unity",
                    "defenderVoiceGain"
                )
            );
        }

        // Each core role rule validates its own configured value and adds its issues in the order
        // returned.
        for (var setting : CoreRoleRuleSettings.all()) {
            addConfiguredRoleIssues(
                issues,
                config,
                setting
            );
        }

        // Returns an unmodifiable copy; an empty list means the config passed every check.
        return List.copyOf(issues);
    }

    /**
     * The generic method captures the setting's value type, so the configured value can be handed
     * back to validateConfigured without a cast.
     */
    private static <T> void addConfiguredRoleIssues(
        List<ConfigValidationIssue> issues,
        GameConfig config,
        RoleRuleSetting<T> setting
    ) {
        var configured =
            setting.configuredValue(
                config.roleRules()
            );

        issues.addAll(
            setting.validateConfigured(configured)
        );
    }
}
