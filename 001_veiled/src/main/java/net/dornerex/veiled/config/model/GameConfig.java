/*
 * Holds one immutable set of match settings as a record and fills in defaults for its
 * reference-typed parts. Two explicit constructors feed the canonical one: a grouping form that
 * unpacks PhaseTiming and VotingPolicy, and a flat form that omits the economy and match-end
 * parts. Every path ends in the compact constructor, which swaps nulls for defaults. The role-rule
 * accessors read typed values out of roleRules through CoreRoleRuleSettings constants. No range
 * checks happen here; GameConfigBuilder.build runs GameConfigValidator after construction.
 */
package net.dornerex.veiled.config.model;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;
import net.dornerex.veiled.game.items.economy.EconomyConfig;

/**
 * Match configuration: phase lengths in ticks, voting pacing and limits, role rules, economy
 * and match-end settings. Missing optional parts fall back to their defaults.
 */
public record GameConfig(
        long morningTicks,
        long freeDayTicks,
        long meetingPositioningTicks,
        long meetingTicks,
        long postNominationMinimumTicks,
        long nominationReturnToSeatsTicks,
        long voterTurnMinTicks,
        long voterTurnMaxTicks,
        long voterTurnStepTicks,
        long returnHomeTicks,
        long nightMinimumTicks,
        long positionCorrectionGraceTicks,
        int configuredExecutionSlots,
        int deadYesVoteLimit,
        long gameEndTicks,
        long nominationDelayTicks,
        long executionPositioningTicks,
        long executionIntervalTicks,
        long triggeredPromptTimeoutTicks,
        long eventSplashTicks,
        long votingPopupTicks,
        int maxNominationsByPlayer,
        int maxNominationsOfPlayer,
        int maxEarlyEndCallsByPlayer,
        long earlyEndVoteTicks,
        double defenderVoiceGain,
        LocatorBarMode locatorBarMode,
        RoleRuleConfig roleRules,
        EconomyConfig economy,
        MatchEndTiming matchEnd,
        MatchEndAudioSettings matchEndAudio
) {
    /**
     * Groups the sixteen tick lengths for phases and transitions so they travel as one value; it
     * has no checks or defaults of its own.
     */
    public record PhaseTiming(long morningTicks, long freeDayTicks, long meetingPositioningTicks,
                              long meetingTicks, long postNominationMinimumTicks,
                              long nominationReturnToSeatsTicks, long returnHomeTicks,
                              long nightMinimumTicks, long positionCorrectionGraceTicks,
                              long gameEndTicks, long nominationDelayTicks,
                              long executionPositioningTicks, long executionIntervalTicks,
                              long triggeredPromptTimeoutTicks, long eventSplashTicks,
                              long votingPopupTicks) {
    }

    /**
     * Groups the voter-turn pacing, execution slots, dead-vote limit, per-player nomination and
     * early-end limits, and the early-end vote length.
     */
    public record VotingPolicy(long voterTurnMinTicks, long voterTurnMaxTicks,
                               long voterTurnStepTicks,
                               int configuredExecutionSlots, int deadYesVoteLimit,
                               int maxNominationsByPlayer, int maxNominationsOfPlayer,
                               int maxEarlyEndCallsByPlayer, long earlyEndVoteTicks) {
    }

    /**
     * Unpacks the two groups into the flat canonical order; GameConfigBuilder.build constructs
     * configs through this form.
     */
    public GameConfig(PhaseTiming timing, VotingPolicy voting, double defenderVoiceGain,
                      LocatorBarMode locatorBarMode, RoleRuleConfig roleRules,
                      EconomyConfig economy, MatchEndTiming matchEnd,
                      MatchEndAudioSettings matchEndAudio) {
        // The canonical order interleaves the groups. The three voter-turn values sit between
        // nominationReturnToSeatsTicks and returnHomeTicks, and the execution-slot and dead-vote
        // values sit between positionCorrectionGraceTicks and gameEndTicks. Many neighbours share
        // the type long, so a swapped pair still compiles and silently changes the config.
        this(timing.morningTicks(), timing.freeDayTicks(), timing.meetingPositioningTicks(),
                timing.meetingTicks(), timing.postNominationMinimumTicks(),
                timing.nominationReturnToSeatsTicks(), voting.voterTurnMinTicks(),
                voting.voterTurnMaxTicks(), voting.voterTurnStepTicks(), timing.returnHomeTicks(),
                timing.nightMinimumTicks(), timing.positionCorrectionGraceTicks(),
                voting.configuredExecutionSlots(), voting.deadYesVoteLimit(), timing.gameEndTicks(),
                timing.nominationDelayTicks(), timing.executionPositioningTicks(),
                timing.executionIntervalTicks(), timing.triggeredPromptTimeoutTicks(),
                timing.eventSplashTicks(), timing.votingPopupTicks(),
                voting.maxNominationsByPlayer(), voting.maxNominationsOfPlayer(),
                voting.maxEarlyEndCallsByPlayer(), voting.earlyEndVoteTicks(), defenderVoiceGain,
                locatorBarMode, roleRules, economy, matchEnd, matchEndAudio);
    }

    /** Without economy and match-end settings; those take their defaults. */
    public GameConfig(long morningTicks, long freeDayTicks, long meetingPositioningTicks,
                      long meetingTicks, long postNominationMinimumTicks,
                      long nominationReturnToSeatsTicks, long voterTurnMinTicks,
                      long voterTurnMaxTicks, long voterTurnStepTicks, long returnHomeTicks,
                      long nightMinimumTicks, long positionCorrectionGraceTicks,
                      int configuredExecutionSlots, int deadYesVoteLimit, long gameEndTicks,
                      long nominationDelayTicks, long executionPositioningTicks,
                      long executionIntervalTicks, long triggeredPromptTimeoutTicks,
                      long eventSplashTicks, long votingPopupTicks,
                      int maxNominationsByPlayer, int maxNominationsOfPlayer,
                      int maxEarlyEndCallsByPlayer, long earlyEndVoteTicks, double defenderVoiceGain,
                      LocatorBarMode locatorBarMode, RoleRuleConfig roleRules) {
        // Passes null for economy, matchEnd and matchEndAudio, so the compact constructor supplies
        // the EconomyConfig, MatchEndTiming and MatchEndAudioSettings defaults.
        this(morningTicks, freeDayTicks, meetingPositioningTicks,
                meetingTicks, postNominationMinimumTicks,
                nominationReturnToSeatsTicks, voterTurnMinTicks,
                voterTurnMaxTicks, voterTurnStepTicks, returnHomeTicks,
                nightMinimumTicks, positionCorrectionGraceTicks,
                configuredExecutionSlots, deadYesVoteLimit, gameEndTicks,
                nominationDelayTicks, executionPositioningTicks,
                executionIntervalTicks, triggeredPromptTimeoutTicks,
                eventSplashTicks, votingPopupTicks,
                maxNominationsByPlayer, maxNominationsOfPlayer,
                maxEarlyEndCallsByPlayer, earlyEndVoteTicks, defenderVoiceGain,
                locatorBarMode, roleRules, null, null, null);
    }

    /**
     * Runs for every construction path and only patches null reference components. Primitive
     * values such as zero tick lengths pass through unchanged. The record stores the reassigned
     * parameters, so a caller that passes null reads back the default.
     */
    public GameConfig {
        if (locatorBarMode == null) {
            // DOTS is also the value a fresh GameConfigBuilder starts with.
            locatorBarMode = LocatorBarMode.DOTS;
        }
        if (roleRules == null) {
            roleRules = defaultRoleRules();
        }
        if (economy == null) {
            economy = EconomyConfig.defaults();
        }
        if (matchEnd == null) {
            matchEnd = MatchEndTiming.defaults();
        }
        if (matchEndAudio == null) {
            matchEndAudio = MatchEndAudioSettings.defaults();
        }
    }

    /**
     * The compact constructor is the only caller, and it uses this for a null roleRules.
     */
    private static RoleRuleConfig defaultRoleRules() {
        return CoreRoleRuleSettings.defaults();
    }

    /**
     * Each role-rule accessor from here down passes this config's roleRules to one
     * CoreRoleRuleSettings constant and returns what that constant yields. Nothing is cached, so
     * every call reads roleRules again.
     */
    public int generalDayNumber() {
        return CoreRoleRuleSettings.GENERAL_DAY_NUMBER.configuredValue(roleRules);
    }

    public int hitmanTargetListLength() {
        return CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH.configuredValue(roleRules);
    }

    /**
     * The boolean rules go through the same lookup. Only the constant differs, which decides
     * whether an int or a boolean comes back.
     */
    public boolean hitmanPublicTargetList() {
        return CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST.configuredValue(roleRules);
    }

    public boolean hitmanShowProgress() {
        return CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS.configuredValue(roleRules);
    }

    public int hunterTrophyThreshold() {
        return CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD.configuredValue(roleRules);
    }

    public int devourerWinThreshold() {
        return CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD.configuredValue(roleRules);
    }

    public int plagueInfectionInterval() {
        return CoreRoleRuleSettings.PLAGUE_INFECTION_INTERVAL.configuredValue(roleRules);
    }

    public boolean plagueSpreadBothDirections() {
        return CoreRoleRuleSettings.PLAGUE_SPREAD_BOTH_DIRECTIONS.configuredValue(roleRules);
    }

    public int martyrStartDay() {
        return CoreRoleRuleSettings.MARTYR_START_DAY.configuredValue(roleRules);
    }

    public int demagogueExecutionThreshold() {
        return CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD.configuredValue(roleRules);
    }

    /**
     * Like the others, this reads the current roleRules. A config rebuilt with a different rule
     * set answers differently, even for the same constant.
     */
    public boolean provocateurCopiesNightInformation() {
        return CoreRoleRuleSettings.PROVOCATEUR_COPIES_NIGHT_INFORMATION.configuredValue(roleRules);
    }
}
