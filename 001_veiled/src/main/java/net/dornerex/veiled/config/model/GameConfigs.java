/*
 * Builds the standard game configuration by filling a GameConfigBuilder with fixed durations,
 * counts and modes, then calling build once. Durations are in ticks at 20 per second, converted
 * through VeiledTicks.
 */
package net.dornerex.veiled.config.model;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;

public final class GameConfigs {

    public static GameConfig standard() {
        final GameConfigBuilder builder = new GameConfigBuilder();
        builder.morningTicks = VeiledTicks.seconds(2);
        // 6 minutes 30 seconds is (360 + 30) * 20 = 7800 ticks.
        builder.freeDayTicks = VeiledTicks.minutesAndSeconds(6, 30);
        builder.meetingPositioningTicks = VeiledTicks.seconds(30);
        // 3 minutes 30 seconds is 210 * 20 = 4200 ticks.
        builder.meetingTicks = VeiledTicks.minutesAndSeconds(3, 30);
        builder.postNominationMinimumTicks = VeiledTicks.seconds(10);
        builder.nominationReturnToSeatsTicks = VeiledTicks.seconds(20);
        // The turn bounds come to 40 and 80 ticks.
        builder.voterTurnMinTicks = VeiledTicks.seconds(2);
        builder.voterTurnMaxTicks = VeiledTicks.seconds(4);
        // This value is given in raw ticks, not seconds: 5 ticks is a quarter second.
        builder.voterTurnStepTicks = 5L;
        builder.returnHomeTicks = VeiledTicks.seconds(30);
        builder.nightMinimumTicks = VeiledTicks.seconds(10);
        builder.positionCorrectionGraceTicks = VeiledTicks.seconds(5);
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
        builder.defenderVoiceGain = 1.0;
        builder.locatorBarMode = LocatorBarMode.DOTS;
        // Role rules come from CoreRoleRuleSettings.defaults() rather than from a value written
        // here.
        builder.roleRules = CoreRoleRuleSettings.defaults();
        return builder.build();
    }

    private GameConfigs() {}
}
