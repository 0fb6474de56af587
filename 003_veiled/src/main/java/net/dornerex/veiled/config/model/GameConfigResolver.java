/*
 * Builds a complete GameConfig by layering optional overrides over a full set of defaults. resolve
 * fills every GameConfig component in constructor order. For scalar timings and limits, the typed
 * value helpers take a boxed override when it is non-null and the default otherwise, so null means
 * "not set". Locator mode and economy are replaced whole when an override exists. Match-end and
 * match-end audio overrides are merged through their own resolve methods against the defaults.
 * Role rules are merged key by key. The class holds no state and cannot be instantiated.
 */
package net.dornerex.veiled.config.model;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.config.role.RoleRuleOverrides;

public final class GameConfigResolver {
    private GameConfigResolver() {
    }

    public static GameConfig resolve(GameConfig defaults,
                                     GameConfigOverrides overrides) {
        // Defaults must be complete because every component falls back to them. Only overrides may
        // be absent.
        Objects.requireNonNull(defaults, "defaults");

        // A null overrides object is treated like one with nothing set, so callers may pass null.
        if (overrides == null) {
            overrides = GameConfigOverrides.none();
        }

        // Arguments must follow the GameConfig record's component order. Many neighbours share a
        // type, mostly long, so two swapped lines would still compile but would silently exchange
        // settings.
        return new GameConfig(
                value(overrides.morningTicks(), defaults.morningTicks()),
                value(overrides.freeDayTicks(), defaults.freeDayTicks()),

                value(
                        overrides.meetingPositioningTicks(),
                        defaults.meetingPositioningTicks()),

                value(overrides.meetingTicks(), defaults.meetingTicks()),

                value(
                        overrides.postNominationMinimumTicks(),
                        defaults.postNominationMinimumTicks()),

                value(
                        overrides.nominationReturnToSeatsTicks(),
                        defaults.nominationReturnToSeatsTicks()),

                value(
                        overrides.voterTurnMinTicks(),
                        defaults.voterTurnMinTicks()),

                value(
                        overrides.voterTurnMaxTicks(),
                        defaults.voterTurnMaxTicks()),

                value(
                        overrides.voterTurnStepTicks(),
                        defaults.voterTurnStepTicks()),

                value(overrides.returnHomeTicks(), defaults.returnHomeTicks()),

                value(
                        overrides.nightMinimumTicks(),
                        defaults.nightMinimumTicks()),

                value(
                        overrides.positionCorrectionGraceTicks(),
                        defaults.positionCorrectionGraceTicks()),

                value(
                        overrides.configuredExecutionSlots(),
                        defaults.configuredExecutionSlots()),

                value(
                        overrides.deadYesVoteLimit(),
                        defaults.deadYesVoteLimit()),

                value(overrides.gameEndTicks(), defaults.gameEndTicks()),

                value(
                        overrides.nominationDelayTicks(),
                        defaults.nominationDelayTicks()),

                value(
                        overrides.executionPositioningTicks(),
                        defaults.executionPositioningTicks()),

                value(
                        overrides.executionIntervalTicks(),
                        defaults.executionIntervalTicks()),

                value(
                        overrides.triggeredPromptTimeoutTicks(),
                        defaults.triggeredPromptTimeoutTicks()),

                value(
                        overrides.eventSplashTicks(),
                        defaults.eventSplashTicks()),

                value(
                        overrides.votingPopupTicks(),
                        defaults.votingPopupTicks()),

                value(
                        overrides.maxNominationsByPlayer(),
                        defaults.maxNominationsByPlayer()),

                value(
                        overrides.maxNominationsOfPlayer(),
                        defaults.maxNominationsOfPlayer()),

                value(
                        overrides.maxEarlyEndCallsByPlayer(),
                        defaults.maxEarlyEndCallsByPlayer()),

                value(
                        overrides.earlyEndVoteTicks(),
                        defaults.earlyEndVoteTicks()),

                value(
                        overrides.defenderVoiceGain(),
                        defaults.defenderVoiceGain()),

                overrides.locatorBarMode() == null
                        ? defaults.locatorBarMode()
                        : overrides.locatorBarMode(),

                resolveRoleRules(
                        defaults.roleRules(),
                        overrides.roleRules()),

                overrides.economy() == null
                        ? defaults.economy()
                        : overrides.economy(),

                overrides.matchEnd() == null
                        ? defaults.matchEnd()
                        : overrides.matchEnd()
                        .resolve(defaults.matchEnd()),

                overrides.matchEndAudio() == null
                        ? defaults.matchEndAudio()
                        : overrides.matchEndAudio()
                        .resolve(defaults.matchEndAudio()));
    }

    /**
     * Merges role rules as string maps. The defaults are copied first, then each override key
     * replaces or adds its entry. The LinkedHashMap keeps the defaults' iteration order and
     * appends new override keys after them. For example, defaults {a=1, b=2} with overrides {b=3,
     * c=4} give {a=1, b=3, c=4}.
     */
    private static RoleRuleConfig resolveRoleRules(
            RoleRuleConfig defaults,
            RoleRuleOverrides overrides) {
        LinkedHashMap<String, String> resolved =
                new LinkedHashMap<>(defaults.values());

        // Null overrides leave the defaults as they are. An override can replace or add a rule,
        // but it can never remove a default key.
        if (overrides != null) {
            resolved.putAll(overrides.values());
        }

        return new RoleRuleConfig(resolved);
    }

    /**
     * All four overloads follow one rule: a null override yields the fallback, and anything else
     * is unboxed and used. So an override of zero or false still replaces the default.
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

    private static boolean value(Boolean override, boolean fallback) {
        return override == null ? fallback : override;
    }
}
