/*
 * Gives a mutable, field-by-field way to assemble a GameConfig. A caller starts empty or copies an
 * existing config with from, assigns the public fields or role rules, then calls build. build
 * regroups the fields into PhaseTiming and VotingPolicy, constructs the record and runs
 * GameConfigValidator on it before returning. Nothing is checked on assignment, so invalid values
 * surface only at build.
 */
package net.dornerex.veiled.config.model;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.game.items.economy.EconomyConfig;

public final class GameConfigBuilder {
    /**
     * The numeric fields start at Java's zero defaults. A builder not filled from a config
     * therefore builds zero tick lengths and limits unless each one is assigned.
     */
    public long morningTicks, freeDayTicks, meetingPositioningTicks, meetingTicks,
            postNominationMinimumTicks, nominationReturnToSeatsTicks, voterTurnMinTicks,
            voterTurnMaxTicks, voterTurnStepTicks, returnHomeTicks, nightMinimumTicks,
            positionCorrectionGraceTicks;
    public int configuredExecutionSlots, deadYesVoteLimit;
    public long gameEndTicks, nominationDelayTicks, executionPositioningTicks,
            executionIntervalTicks, triggeredPromptTimeoutTicks, eventSplashTicks,
            votingPopupTicks;
    public int maxNominationsByPlayer, maxNominationsOfPlayer, maxEarlyEndCallsByPlayer;
    public long earlyEndVoteTicks;
    public double defenderVoiceGain;
    /**
     * The reference fields start at the same defaults the GameConfig compact constructor would use
     * for null, so a fresh builder passes these values instead of nulls.
     */
    public LocatorBarMode locatorBarMode = LocatorBarMode.DOTS;
    public RoleRuleConfig roleRules = CoreRoleRuleSettings.defaults();
    public EconomyConfig economy = EconomyConfig.defaults();
    public MatchEndTiming matchEnd = MatchEndTiming.defaults();
    public MatchEndAudioSettings matchEndAudio = MatchEndAudioSettings.defaults();

    /**
     * The field takes whatever with returns for the id and raw text, so repeated calls build on
     * the latest rule set.
     */
    public void setRoleRule(String id, String raw) {
        roleRules = roleRules.with(id, raw);
    }

    /**
     * Copies every component of source, so from(config).build() yields an equal record once
     * validation passes. A component added to GameConfig needs a line here and in build, or the
     * round trip drops it.
     */
    public static GameConfigBuilder from(GameConfig source) {
        GameConfigBuilder b = new GameConfigBuilder();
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
        b.economy = source.economy();
        b.matchEnd = source.matchEnd();
        b.matchEndAudio = source.matchEndAudio();
        return b;
    }

    /** Assemble the config, then validate it with GameConfigValidator. */
    public GameConfig build() {
        // The argument order follows each group's record components, which differ from this
        // class's field order; here returnHomeTicks comes right after
        // nominationReturnToSeatsTicks.
        GameConfig.PhaseTiming timing = new GameConfig.PhaseTiming(morningTicks,
                freeDayTicks, meetingPositioningTicks, meetingTicks,
                postNominationMinimumTicks, nominationReturnToSeatsTicks, returnHomeTicks,
                nightMinimumTicks, positionCorrectionGraceTicks, gameEndTicks,
                nominationDelayTicks, executionPositioningTicks, executionIntervalTicks,
                triggeredPromptTimeoutTicks, eventSplashTicks, votingPopupTicks);
        GameConfig.VotingPolicy voting = new GameConfig.VotingPolicy(voterTurnMinTicks,
                voterTurnMaxTicks, voterTurnStepTicks, configuredExecutionSlots,
                deadYesVoteLimit, maxNominationsByPlayer, maxNominationsOfPlayer,
                maxEarlyEndCallsByPlayer, earlyEndVoteTicks);
        GameConfig result = new GameConfig(timing, voting,
                defenderVoiceGain, locatorBarMode, roleRules, economy, matchEnd, matchEndAudio);
        // If validate throws, no config is returned and the builder's fields stay as they were, so
        // a caller can correct them and call build again.
        GameConfigValidator.validate(result);
        return result;
    }
}
