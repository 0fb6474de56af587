/*
 * Mutable staging for GameConfig: fields are assigned directly, from copies an existing config,
 * and build turns them into a validated record. Edits and legacy migrations produce new configs
 * this way without touching the immutable original. Role rules change one id at a time through
 * setRoleRule.
 */
package net.dornerex.veiled.config;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;

public final class GameConfigBuilder {
    /**
     * A builder made with new starts every numeric field at zero; unless it is seeded through
     * from, each needed field must be set before build.
     */
    public long morningTicks;
    public long freeDayTicks;
    public long meetingPositioningTicks;
    public long meetingTicks;
    public long postNominationMinimumTicks;
    public long nominationReturnToSeatsTicks;
    public long voterTurnMinTicks;
    public long voterTurnMaxTicks;
    public long voterTurnStepTicks;
    public long returnHomeTicks;
    public long nightMinimumTicks;
    public long positionCorrectionGraceTicks;
    public int configuredExecutionSlots;
    public int deadYesVoteLimit;
    public long gameEndTicks;
    public long nominationDelayTicks;
    public long executionPositioningTicks;
    public long executionIntervalTicks;
    public long triggeredPromptTimeoutTicks;
    public long eventSplashTicks;
    public long votingPopupTicks;
    public int maxNominationsByPlayer;
    public int maxNominationsOfPlayer;
    public int maxEarlyEndCallsByPlayer;
    public long earlyEndVoteTicks;
    public double defenderVoiceGain;
    /**
     * These two start at the same fallbacks GameConfig applies for null.
     */
    public LocatorBarMode locatorBarMode =
        LocatorBarMode.DOTS;
    public RoleRuleConfig roleRules =
        CoreRoleRuleSettings.defaults();

    public void setRoleRule(String id, String raw) {
        // The builder keeps whatever with returns, so the assignment is what makes the change
        // stick.
        roleRules = roleRules.with(id, raw);
    }

    public static GameConfigBuilder from(GameConfig source) {
        // Copies all 28 components, sharing the same roleRules reference; a new GameConfig
        // component has to be added here and in GameConfigOverrides.all, or copies lose it.
        var b = new GameConfigBuilder();
        b.morningTicks = source.morningTicks();
        b.freeDayTicks = source.freeDayTicks();
        b.meetingPositioningTicks = source.meetingPositioningTicks();
        b.meetingTicks = source.meetingTicks();
        b.postNominationMinimumTicks = source.postNominationMinimumTicks();
        b.nominationReturnToSeatsTicks = source.nominationReturnToSeatsTicks();
        b.voterTurnMinTicks = source.voterTurnMinTicks();
        b.voterTurnMaxTicks = source.voterTurnMaxTicks();
        b.voterTurnStepTicks = source.voterTurnStepTicks();
        b.returnHomeTicks = source.returnHomeTicks();
        b.nightMinimumTicks = source.nightMinimumTicks();
        b.positionCorrectionGraceTicks = source.positionCorrectionGraceTicks();
        b.configuredExecutionSlots = source.configuredExecutionSlots();
        b.deadYesVoteLimit = source.deadYesVoteLimit();
        b.gameEndTicks = source.gameEndTicks();
        b.nominationDelayTicks = source.nominationDelayTicks();
        b.executionPositioningTicks = source.executionPositioningTicks();
        b.executionIntervalTicks = source.executionIntervalTicks();
        b.triggeredPromptTimeoutTicks = source.triggeredPromptTimeoutTicks();
        b.eventSplashTicks = source.eventSplashTicks();
        b.votingPopupTicks = source.votingPopupTicks();
        b.maxNominationsByPlayer = source.maxNominationsByPlayer();
        b.maxNominationsOfPlayer = source.maxNominationsOfPlayer();
        b.maxEarlyEndCallsByPlayer = source.maxEarlyEndCallsByPlayer();
        b.earlyEndVoteTicks = source.earlyEndVoteTicks();
        b.defenderVoiceGain = source.defenderVoiceGain();
        b.locatorBarMode = source.locatorBarMode();
        b.roleRules = source.roleRules();
        return b;
    }

    public GameConfig build() {
        // Arguments are positional and must follow the record's component order; swapping two long
        // values still compiles but mislabels them.
        var result = new GameConfig(
            morningTicks,
            freeDayTicks,
            meetingPositioningTicks,
            meetingTicks,
            postNominationMinimumTicks,
            nominationReturnToSeatsTicks,
            voterTurnMinTicks,
            voterTurnMaxTicks,
            voterTurnStepTicks,
            returnHomeTicks,
            nightMinimumTicks,
            positionCorrectionGraceTicks,
            configuredExecutionSlots,
            deadYesVoteLimit,
            gameEndTicks,
            nominationDelayTicks,
            executionPositioningTicks,
            executionIntervalTicks,
            triggeredPromptTimeoutTicks,
            eventSplashTicks,
            votingPopupTicks,
            maxNominationsByPlayer,
            maxNominationsOfPlayer,
            maxEarlyEndCallsByPlayer,
            earlyEndVoteTicks,
            defenderVoiceGain,
            locatorBarMode,
            roleRules);
        // Validating on every build means edits and migrations that yield a rejected config fail
        // here rather than producing an instance.
        GameConfigValidator.validate(result);
        return result;
    }
}
