/*
 * Builds the standard GameConfig by filling a GameConfigBuilder with fixed values, giving a
 * complete config of the kind GameConfigResolver takes as defaults. Durations use VeiledTicks
 * helpers, and counts and the step are raw numbers.
 */
package net.dornerex.veiled.config;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;

public final class GameConfigs {
    private GameConfigs() {}

    public static GameConfig standard() {
        var builder = new GameConfigBuilder();
        builder.morningTicks = VeiledTicks.seconds(2);
        builder.freeDayTicks = VeiledTicks.minutesAndSeconds(6, 30);
        builder.meetingPositioningTicks = VeiledTicks.seconds(30);
        builder.meetingTicks = VeiledTicks.minutesAndSeconds(3, 30);
        builder.postNominationMinimumTicks = VeiledTicks.seconds(10);
        builder.nominationReturnToSeatsTicks = VeiledTicks.seconds(20);
        // The voter turn values must keep min no greater than max, min at least the step, and both
        // bounds multiples of the step, or GameConfigValidator rejects the config.
        builder.voterTurnMinTicks = VeiledTicks.seconds(2);
        builder.voterTurnMaxTicks = VeiledTicks.seconds(4);
        // A raw tick count rather than a VeiledTicks conversion.
        builder.voterTurnStepTicks = 5L;
        builder.returnHomeTicks = VeiledTicks.seconds(30);
        builder.nightMinimumTicks = VeiledTicks.seconds(10);
        builder.positionCorrectionGraceTicks = 0L;
        builder.configuredExecutionSlots = 1;
        builder.deadYesVoteLimit = 2;
        builder.gameEndTicks = VeiledTicks.seconds(2);
        builder.nominationDelayTicks = VeiledTicks.seconds(20);
        builder.executionPositioningTicks = VeiledTicks.seconds(5);
        builder.executionIntervalTicks = VeiledTicks.seconds(5);
        builder.triggeredPromptTimeoutTicks = VeiledTicks.seconds(5);
        builder.eventSplashTicks = VeiledTicks.seconds(3);
        builder.votingPopupTicks = VeiledTicks.seconds(1);
        builder.maxNominationsByPlayer = 3;
        builder.maxNominationsOfPlayer = 3;
        builder.maxEarlyEndCallsByPlayer = 1;
        builder.earlyEndVoteTicks = VeiledTicks.seconds(5);
        // 1.0 is the lowest gain the validator accepts.
        builder.defenderVoiceGain = 1.0;
        builder.locatorBarMode = LocatorBarMode.DOTS;
        builder.roleRules = CoreRoleRuleSettings.defaults();
        return builder.build();
    }
}
