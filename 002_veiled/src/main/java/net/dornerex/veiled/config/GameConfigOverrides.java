/*
 * Overlay counterpart of GameConfig: the same components in boxed form, so any of them can be
 * null, plus role rules held as RoleRuleOverrides. none yields an overlay with nothing assigned,
 * while all turns a complete config into an overlay that sets every value, as ConfigStore does
 * when converting the legacy gameConfig layout.
 */
package net.dornerex.veiled.config;

import net.dornerex.veiled.config.role.RoleRuleOverrides;

public record GameConfigOverrides(Long morningTicks,
                                  Long freeDayTicks,
                                  Long meetingPositioningTicks,
                                  Long meetingTicks,
                                  Long postNominationMinimumTicks,
                                  Long nominationReturnToSeatsTicks,
                                  Long voterTurnMinTicks,
                                  Long voterTurnMaxTicks,
                                  Long voterTurnStepTicks,
                                  Long returnHomeTicks,
                                  Long nightMinimumTicks,
                                  Long positionCorrectionGraceTicks,
                                  Integer configuredExecutionSlots,
                                  Integer deadYesVoteLimit,
                                  Long gameEndTicks,
                                  Long nominationDelayTicks,
                                  Long executionPositioningTicks,
                                  Long executionIntervalTicks,
                                  Long triggeredPromptTimeoutTicks,
                                  Long eventSplashTicks,
                                  Long votingPopupTicks,
                                  Integer maxNominationsByPlayer,
                                  Integer maxNominationsOfPlayer,
                                  Integer maxEarlyEndCallsByPlayer,
                                  Long earlyEndVoteTicks,
                                  Double defenderVoiceGain,
                                  LocatorBarMode locatorBarMode,
                                  RoleRuleOverrides roleRules) {
    public GameConfigOverrides {
        // Null roleRules becomes an empty RoleRuleOverrides, so this component is never null.
        if (roleRules == null) roleRules = RoleRuleOverrides.empty();
    }

    public static GameConfigOverrides none() {
        // Builds from a fresh GameConfigOverridesBuilder with no field assigned.
        return new GameConfigOverridesBuilder().build();
    }

    public static GameConfigOverrides all(GameConfig config) {
        // Copies the 27 non-role components one by one; a new GameConfig component needs a line
        // here, or the copy leaves it unset.
        var builder = new GameConfigOverridesBuilder();
        // Values come from primitive record components, so none of these assignments can be null.
        builder.morningTicks = config.morningTicks();
        builder.freeDayTicks = config.freeDayTicks();
        builder.meetingPositioningTicks = config.meetingPositioningTicks();
        builder.meetingTicks = config.meetingTicks();
        builder.postNominationMinimumTicks = config.postNominationMinimumTicks();
        builder.nominationReturnToSeatsTicks = config.nominationReturnToSeatsTicks();
        builder.voterTurnMinTicks = config.voterTurnMinTicks();
        builder.voterTurnMaxTicks = config.voterTurnMaxTicks();
        builder.voterTurnStepTicks = config.voterTurnStepTicks();
        builder.returnHomeTicks = config.returnHomeTicks();
        builder.nightMinimumTicks = config.nightMinimumTicks();
        builder.positionCorrectionGraceTicks = config.positionCorrectionGraceTicks();
        builder.configuredExecutionSlots = config.configuredExecutionSlots();
        builder.deadYesVoteLimit = config.deadYesVoteLimit();
        builder.gameEndTicks = config.gameEndTicks();
        builder.nominationDelayTicks = config.nominationDelayTicks();
        builder.executionPositioningTicks = config.executionPositioningTicks();
        builder.executionIntervalTicks = config.executionIntervalTicks();
        builder.triggeredPromptTimeoutTicks = config.triggeredPromptTimeoutTicks();
        builder.eventSplashTicks = config.eventSplashTicks();
        builder.votingPopupTicks = config.votingPopupTicks();
        builder.maxNominationsByPlayer = config.maxNominationsByPlayer();
        builder.maxNominationsOfPlayer = config.maxNominationsOfPlayer();
        builder.maxEarlyEndCallsByPlayer = config.maxEarlyEndCallsByPlayer();
        builder.earlyEndVoteTicks = config.earlyEndVoteTicks();
        builder.defenderVoiceGain = config.defenderVoiceGain();
        builder.locatorBarMode = config.locatorBarMode();
        // Role rules are copied through the catalog, not from config.roleRules() directly: each
        // setting in the ROLE section is recorded under its id with the value the config reports
        // for it, so a rule with no ROLE catalog entry is not carried over.
        for (var key : GameSettingCatalog.all()) {
            if (key.section() == GameSettingSection.ROLE) builder.setRoleRule(key.id(), key.configuredValue(config));
        }
        // ConfigStore wraps this result, together with the kept mapId and an empty roster, into
        // the migrated WaitingConfig.
        return builder.build();
    }
}
