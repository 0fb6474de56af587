/*
 * Holds a mutable copy of sparse game config overrides so single settings can be changed before
 * they are frozen into a GameConfigOverrides. from copies every field of an existing overrides
 * object, or of none() when given null. Callers then assign fields or role rules, and build passes
 * the current values into a new GameConfigOverrides. Every field uses a boxed type so that null
 * means the setting is not overridden and GameConfigResolver falls back to the default.
 */
package net.dornerex.veiled.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dornerex.veiled.config.role.RoleRuleOverrides;

public final class GameConfigOverridesBuilder {
    public Long morningTicks;
    public Long freeDayTicks;
    public Long meetingPositioningTicks;
    public Long meetingTicks;
    public Long postNominationMinimumTicks;
    public Long nominationReturnToSeatsTicks;
    public Long voterTurnMinTicks;
    public Long voterTurnMaxTicks;
    public Long voterTurnStepTicks;
    public Long returnHomeTicks;
    public Long nightMinimumTicks;
    public Long positionCorrectionGraceTicks;
    public Integer configuredExecutionSlots;
    public Integer deadYesVoteLimit;
    public Long gameEndTicks;
    public Long nominationDelayTicks;
    public Long executionPositioningTicks;
    public Long executionIntervalTicks;
    public Long triggeredPromptTimeoutTicks;
    public Long eventSplashTicks;
    public Long votingPopupTicks;
    public Integer maxNominationsByPlayer;
    public Integer maxNominationsOfPlayer;
    public Integer maxEarlyEndCallsByPlayer;
    public Long earlyEndVoteTicks;
    public Double defenderVoiceGain;
    public LocatorBarMode locatorBarMode;
    /**
     * Role rule overrides keyed by rule id and stored as text. The LinkedHashMap keeps the order
     * in which ids were first added, and the final map is filled in place rather than replaced.
     */
    public final Map<String, String> roleRules = new LinkedHashMap<>();

    /**
     * Passing null removes the override for that id, so a later resolve falls back to the default.
     * Any other value is stored through toString, so setRoleRule("x", 3) stores "3".
     */
    public void setRoleRule(String id, Object value) {
        if (value == null) roleRules.remove(id);
        else roleRules.put(id, value.toString());
    }

    public static GameConfigOverridesBuilder from(GameConfigOverrides source) {
        // A null source is treated as having no overrides.
        if (source == null) source = GameConfigOverrides.none();
        var builder = new GameConfigOverridesBuilder();
        builder.morningTicks = source.morningTicks();
        builder.freeDayTicks = source.freeDayTicks();
        builder.meetingPositioningTicks = source.meetingPositioningTicks();
        builder.meetingTicks = source.meetingTicks();
        builder.postNominationMinimumTicks = source.postNominationMinimumTicks();
        builder.nominationReturnToSeatsTicks = source.nominationReturnToSeatsTicks();
        builder.voterTurnMinTicks = source.voterTurnMinTicks();
        builder.voterTurnMaxTicks = source.voterTurnMaxTicks();
        builder.voterTurnStepTicks = source.voterTurnStepTicks();
        builder.returnHomeTicks = source.returnHomeTicks();
        builder.nightMinimumTicks = source.nightMinimumTicks();
        builder.positionCorrectionGraceTicks = source.positionCorrectionGraceTicks();
        builder.configuredExecutionSlots = source.configuredExecutionSlots();
        builder.deadYesVoteLimit = source.deadYesVoteLimit();
        builder.gameEndTicks = source.gameEndTicks();
        builder.nominationDelayTicks = source.nominationDelayTicks();
        builder.executionPositioningTicks = source.executionPositioningTicks();
        builder.executionIntervalTicks = source.executionIntervalTicks();
        builder.triggeredPromptTimeoutTicks = source.triggeredPromptTimeoutTicks();
        builder.eventSplashTicks = source.eventSplashTicks();
        builder.votingPopupTicks = source.votingPopupTicks();
        builder.maxNominationsByPlayer = source.maxNominationsByPlayer();
        builder.maxNominationsOfPlayer = source.maxNominationsOfPlayer();
        builder.maxEarlyEndCallsByPlayer = source.maxEarlyEndCallsByPlayer();
        builder.earlyEndVoteTicks = source.earlyEndVoteTicks();
        builder.defenderVoiceGain = source.defenderVoiceGain();
        builder.locatorBarMode = source.locatorBarMode();
        // Copies the entries into this builder's own map, so later setRoleRule calls change only
        // that map and not the source's.
        builder.roleRules.putAll(source.roleRules().values());
        return builder;
    }

    /**
     * Fields are read at call time, so calling build again after further changes gives a new
     * object that reflects them. The argument order must match the GameConfigOverrides
     * constructor: many adjacent parameters share a type, so a swap would still compile.
     */
    public GameConfigOverrides build() {
        return new GameConfigOverrides(morningTicks, freeDayTicks, meetingPositioningTicks, meetingTicks,
                postNominationMinimumTicks, nominationReturnToSeatsTicks, voterTurnMinTicks, voterTurnMaxTicks,
                voterTurnStepTicks, returnHomeTicks, nightMinimumTicks, positionCorrectionGraceTicks,
                configuredExecutionSlots, deadYesVoteLimit, gameEndTicks, nominationDelayTicks,
                executionPositioningTicks, executionIntervalTicks, triggeredPromptTimeoutTicks, eventSplashTicks,
                votingPopupTicks, maxNominationsByPlayer, maxNominationsOfPlayer, maxEarlyEndCallsByPlayer,
                earlyEndVoteTicks, defenderVoiceGain, locatorBarMode, new RoleRuleOverrides(roleRules));
    }
}
