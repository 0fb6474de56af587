/*
 * Immutable match settings: phase durations in ticks, vote and nomination limits, voice gain,
 * locator mode and a RoleRuleConfig of raw role-rule strings. The constructor only fills null
 * defaults; validation runs in GameConfigBuilder.build, not here. Role accessors look their rule
 * up by id and parse the raw string on every call, so a bad value only shows when it is read.
 */
package net.dornerex.veiled.config;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.role.RoleRuleConfig;

public record GameConfig(long morningTicks,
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
                         RoleRuleConfig roleRules) {
    public GameConfig {
        // Null locatorBarMode or roleRules are replaced with DOTS and the core role defaults, so
        // readers never see null in these two components.
        if (locatorBarMode == null) locatorBarMode = LocatorBarMode.DOTS;
        if (roleRules == null) roleRules = defaultRoleRules();
    }

    private static RoleRuleConfig defaultRoleRules() {
        return CoreRoleRuleSettings.defaults();
    }

    private int integerRule(String id) {
        var value = roleRules.raw(id);
        // An absent rule reads as 0; text that is not an integer throws NumberFormatException at
        // read time, not at construction.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private boolean booleanRule(String id) {
        var value = roleRules.raw(id);
        // An absent rule defaults to true only for hitmanShowProgress and
        // provocateurCopiesNightInformation and to false for all others; present text is true only
        // if it equals "true" ignoring case, so "yes" reads as false.
        return value == null ? id.equals("hitmanShowProgress") || id.equals("provocateurCopiesNightInformation") : Boolean.parseBoolean(value);
    }

    /**
     * Each accessor's id string must match the key stored in roleRules; a mismatch is read as
     * absent and yields the default.
     */
    public int generalDayNumber() {
        return integerRule("generalDayNumber");
    }

    public int hitmanTargetListLength() {
        return integerRule("hitmanTargetListLength");
    }

    public boolean hitmanPublicTargetList() {
        return booleanRule("hitmanPublicTargetList");
    }

    public boolean hitmanShowProgress() {
        return booleanRule("hitmanShowProgress");
    }

    public int hunterTrophyThreshold() {
        return integerRule("hunterTrophyThreshold");
    }

    public int devourerWinThreshold() {
        return integerRule("devourerWinThreshold");
    }

    public int plagueInfectionInterval() {
        return integerRule("plagueInfectionInterval");
    }

    public boolean plagueSpreadBothDirections() {
        return booleanRule("plagueSpreadBothDirections");
    }

    public int martyrStartDay() {
        return integerRule("martyrStartDay");
    }

    public int demagogueExecutionThreshold() {
        return integerRule("demagogueExecutionThreshold");
    }

    public boolean provocateurCopiesNightInformation() {
        return booleanRule("provocateurCopiesNightInformation");
    }
}
