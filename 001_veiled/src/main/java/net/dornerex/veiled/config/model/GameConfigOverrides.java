/*
 * Describes a partial set of match settings, where each setting is a nullable boxed value or
 * object, and creates instances through GameConfigOverridesBuilder. none builds from an untouched
 * builder. all copies every value of a full GameConfig into a builder, converting the match-end
 * parts and role rules into their override forms. Only roleRules gets a default in the compact
 * constructor, so every other component stays null when absent.
 */
package net.dornerex.veiled.config.model;

import net.dornerex.veiled.config.role.RoleRuleOverrides;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.settings.GameSettingSection;
import net.dornerex.veiled.game.items.economy.EconomyConfig;

/**
 * Boxed types allow null for each setting, unlike the primitive components of GameConfig.
 */
public record GameConfigOverrides(Long morningTicks, Long freeDayTicks,
                                 Long meetingPositioningTicks, Long meetingTicks,
                                  Long postNominationMinimumTicks,
                                  Long nominationReturnToSeatsTicks, Long voterTurnMinTicks,
                                  Long voterTurnMaxTicks, Long voterTurnStepTicks,
                                  Long returnHomeTicks, Long nightMinimumTicks,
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
                                 RoleRuleOverrides roleRules,
                                 EconomyConfig economy,
                                 MatchEndTimingOverrides matchEnd,
                                 MatchEndAudioOverrides matchEndAudio
) {
    // A null roleRules becomes RoleRuleOverrides.empty(), so readers of roleRules need no null
    // check; no other component is defaulted.
    public GameConfigOverrides {
        if (roleRules == null) {
            roleRules = RoleRuleOverrides.empty();
        }
    }

    // Returns whatever a GameConfigOverridesBuilder with no assignments builds.
    public static GameConfigOverrides none() {
        return new GameConfigOverridesBuilder().build();
    }

    // Turns a complete config into overrides that carry every value. Scalars and economy are
    // copied directly, and matchEnd and matchEndAudio are converted through the all methods of
    // their override types.
    public static GameConfigOverrides all(GameConfig config) {
        GameConfigOverridesBuilder builder = new GameConfigOverridesBuilder();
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
        // economy is stored as the whole EconomyConfig, not a partial form.
        builder.economy = config.economy();
        builder.matchEnd = MatchEndTimingOverrides.all(config.matchEnd());
        builder.matchEndAudio = MatchEndAudioOverrides.all(config.matchEndAudio());
        // Role rules are not copied from config.roleRules(). Instead, each catalog definition in
        // the ROLE section writes its configured value for this config under its id, so only rules
        // the catalog lists carry over.
        for (GameSettingDefinition key : GameSettingCatalog.all()) {
            if (key.section() == GameSettingSection.ROLE) {
                builder.setRoleRule(key.id(), key.configuredValue(config));
            }
        }
        // build runs only after the loop, so the result includes every role rule set through
        // setRoleRule above.
        return builder.build();
    }
}
