/*
 * Merges sparse overrides onto a complete default GameConfig, giving a config in which every
 * setting has a value. Each override field is used when non-null and the matching default
 * otherwise. Numbers go through the value overloads, and the locator bar mode, which has no
 * overload, is checked inline. Role rules are merged as maps, so overrides replace or add entries.
 */
package net.dornerex.veiled.config;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.config.role.RoleRuleOverrides;

/** Resolves sparse global overrides over defaults. */
public final class GameConfigResolver {
    private GameConfigResolver() {}

    public static GameConfig resolve(
            GameConfig defaults,
            GameConfigOverrides overrides
    ) {
        Objects.requireNonNull(defaults, "defaults");
        // Null overrides are treated as none(), so callers may pass a missing overrides object.
        if (overrides == null) overrides = GameConfigOverrides.none();
        // Arguments are positional and must follow the GameConfig constructor order. For example,
        // an overrides morningTicks of null with a default of 40 gives 40, while an override of
        // 100 gives 100.
        return new GameConfig(
                value(overrides.morningTicks(), defaults.morningTicks()),
                value(overrides.freeDayTicks(), defaults.freeDayTicks()),
                value(overrides.meetingPositioningTicks(), defaults.meetingPositioningTicks()),
                value(overrides.meetingTicks(), defaults.meetingTicks()),
                value(overrides.postNominationMinimumTicks(), defaults.postNominationMinimumTicks()),
                value(overrides.nominationReturnToSeatsTicks(), defaults.nominationReturnToSeatsTicks()),
                value(overrides.voterTurnMinTicks(), defaults.voterTurnMinTicks()),
                value(overrides.voterTurnMaxTicks(), defaults.voterTurnMaxTicks()),
                value(overrides.voterTurnStepTicks(), defaults.voterTurnStepTicks()),
                value(overrides.returnHomeTicks(), defaults.returnHomeTicks()),
                value(overrides.nightMinimumTicks(), defaults.nightMinimumTicks()),
                value(overrides.positionCorrectionGraceTicks(), defaults.positionCorrectionGraceTicks()),
                value(overrides.configuredExecutionSlots(), defaults.configuredExecutionSlots()),
                value(overrides.deadYesVoteLimit(), defaults.deadYesVoteLimit()),
                value(overrides.gameEndTicks(), defaults.gameEndTicks()),
                value(overrides.nominationDelayTicks(), defaults.nominationDelayTicks()),
                value(overrides.executionPositioningTicks(), defaults.executionPositioningTicks()),
                value(overrides.executionIntervalTicks(), defaults.executionIntervalTicks()),
                value(overrides.triggeredPromptTimeoutTicks(), defaults.triggeredPromptTimeoutTicks()),
                value(overrides.eventSplashTicks(), defaults.eventSplashTicks()),
                value(overrides.votingPopupTicks(), defaults.votingPopupTicks()),
                value(overrides.maxNominationsByPlayer(), defaults.maxNominationsByPlayer()),
                value(overrides.maxNominationsOfPlayer(), defaults.maxNominationsOfPlayer()),
                value(overrides.maxEarlyEndCallsByPlayer(), defaults.maxEarlyEndCallsByPlayer()),
                value(overrides.earlyEndVoteTicks(), defaults.earlyEndVoteTicks()),
                value(overrides.defenderVoiceGain(), defaults.defenderVoiceGain()),
                overrides.locatorBarMode() == null
                        ? defaults.locatorBarMode()
                        : overrides.locatorBarMode(),
                resolveRoleRules(defaults.roleRules(), overrides.roleRules())
        );
    }

    /**
     * Starts from a copy of the defaults map and lays the overrides over it, so override ids
     * replace defaults and new ids are added. Defaults {a=1, b=2} with overrides {b=5, c=3} give
     * {a=1, b=5, c=3}, with default ids keeping their order first. Null overrides leave the copy
     * of the defaults as it is.
     */
    private static RoleRuleConfig resolveRoleRules(
            RoleRuleConfig defaults,
            RoleRuleOverrides overrides
    ) {
        var resolved = new LinkedHashMap<>(defaults.values());
        if (overrides != null) resolved.putAll(overrides.values());
        return new RoleRuleConfig(resolved);
    }

    /**
     * Java picks the overload from the override's boxed type. Unboxing happens only when the
     * override is non-null, so a null never throws here.
     */
    private static long value(Long override, long fallback) {
        return override == null ? fallback : override;
    }

    private static int value(Integer override, int fallback) {
        return override == null ? fallback : override;
    }

    private static double value(Double override, double fallback) {
        return override == null ? fallback : override;
    }

    @SuppressWarnings("unused")
    private static boolean value(Boolean override, boolean fallback) {
        return override == null ? fallback : override;
    }
}
