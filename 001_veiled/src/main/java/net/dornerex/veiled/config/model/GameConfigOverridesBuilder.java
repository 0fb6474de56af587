/*
 * Holds nullable, publicly writable override values that mirror GameConfigOverrides setting by
 * setting. from loads an existing overrides value into a new builder. Callers then assign fields
 * directly or change role rules through setRoleRule, and build packs the current state into a new
 * GameConfigOverrides. Because the fields are boxed, any of them can be null, and build passes
 * that null through unchanged. Role rules live in the builder's own map and are wrapped in a
 * RoleRuleOverrides on each build.
 */
package net.dornerex.veiled.config.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dornerex.veiled.config.role.RoleRuleOverrides;
import net.dornerex.veiled.game.items.economy.EconomyConfig;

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
    public EconomyConfig economy;
    public MatchEndTimingOverrides matchEnd;
    public MatchEndAudioOverrides matchEndAudio;
    /**
     * LinkedHashMap keeps the rules in insertion order; the reference is final, so callers edit
     * its entries rather than replace the map.
     */
    public final Map<String, String> roleRules = new LinkedHashMap<>();

    /**
     * A null raw removes the rule; anything else is stored as its String.valueOf text, so Integer
     * 3 becomes "3" and true becomes "true". Putting an id that is already present replaces its
     * value but keeps its original place in the order.
     */
    public void setRoleRule(final String id, final Object raw) {
        if (raw == null) {
            this.roleRules.remove(id);
        } else {
            this.roleRules.put(id, String.valueOf(raw));
        }
    }

    /**
     * Starts with every field null and an empty role rule map; use from to start from an existing
     * overrides value instead.
     */
    public GameConfigOverridesBuilder() {}

    public static GameConfigOverridesBuilder from(final GameConfigOverrides base) {
        // A null base is read as GameConfigOverrides.none(), so from(null) and from(none()) start
        // from the same values.
        final GameConfigOverrides overrides = base != null ? base : GameConfigOverrides.none();
        final GameConfigOverridesBuilder builder = new GameConfigOverridesBuilder();
        builder.morningTicks = overrides.morningTicks();
        builder.freeDayTicks = overrides.freeDayTicks();
        builder.meetingPositioningTicks = overrides.meetingPositioningTicks();
        builder.meetingTicks = overrides.meetingTicks();
        builder.postNominationMinimumTicks = overrides.postNominationMinimumTicks();
        builder.nominationReturnToSeatsTicks = overrides.nominationReturnToSeatsTicks();
        builder.voterTurnMinTicks = overrides.voterTurnMinTicks();
        builder.voterTurnMaxTicks = overrides.voterTurnMaxTicks();
        builder.voterTurnStepTicks = overrides.voterTurnStepTicks();
        builder.returnHomeTicks = overrides.returnHomeTicks();
        builder.nightMinimumTicks = overrides.nightMinimumTicks();
        builder.positionCorrectionGraceTicks = overrides.positionCorrectionGraceTicks();
        builder.configuredExecutionSlots = overrides.configuredExecutionSlots();
        builder.deadYesVoteLimit = overrides.deadYesVoteLimit();
        builder.gameEndTicks = overrides.gameEndTicks();
        builder.nominationDelayTicks = overrides.nominationDelayTicks();
        builder.executionPositioningTicks = overrides.executionPositioningTicks();
        builder.executionIntervalTicks = overrides.executionIntervalTicks();
        builder.triggeredPromptTimeoutTicks = overrides.triggeredPromptTimeoutTicks();
        builder.eventSplashTicks = overrides.eventSplashTicks();
        builder.votingPopupTicks = overrides.votingPopupTicks();
        builder.maxNominationsByPlayer = overrides.maxNominationsByPlayer();
        builder.maxNominationsOfPlayer = overrides.maxNominationsOfPlayer();
        builder.maxEarlyEndCallsByPlayer = overrides.maxEarlyEndCallsByPlayer();
        builder.earlyEndVoteTicks = overrides.earlyEndVoteTicks();
        builder.defenderVoiceGain = overrides.defenderVoiceGain();
        builder.locatorBarMode = overrides.locatorBarMode();
        builder.economy = overrides.economy();
        builder.matchEnd = overrides.matchEnd();
        builder.matchEndAudio = overrides.matchEndAudio();
        // Entries are copied into this builder's own map, so later setRoleRule calls change the
        // builder and not the map held by base.
        builder.roleRules.putAll(overrides.roleRules().values());
        return builder;
    }

    public GameConfigOverrides build() {
        // Arguments are positional and many share the type Long, so a swapped pair still compiles.
        // roleRules goes after locatorBarMode and before economy, unlike the field order above.
        // Each call wraps the current map in a new RoleRuleOverrides.
        return new GameConfigOverrides(
                this.morningTicks,
                this.freeDayTicks,
                this.meetingPositioningTicks,
                this.meetingTicks,
                this.postNominationMinimumTicks,
                this.nominationReturnToSeatsTicks,
                this.voterTurnMinTicks,
                this.voterTurnMaxTicks,
                this.voterTurnStepTicks,
                this.returnHomeTicks,
                this.nightMinimumTicks,
                this.positionCorrectionGraceTicks,
                this.configuredExecutionSlots,
                this.deadYesVoteLimit,
                this.gameEndTicks,
                this.nominationDelayTicks,
                this.executionPositioningTicks,
                this.executionIntervalTicks,
                this.triggeredPromptTimeoutTicks,
                this.eventSplashTicks,
                this.votingPopupTicks,
                this.maxNominationsByPlayer,
                this.maxNominationsOfPlayer,
                this.maxEarlyEndCallsByPlayer,
                this.earlyEndVoteTicks,
                this.defenderVoiceGain,
                this.locatorBarMode,
                new RoleRuleOverrides(this.roleRules),
                this.economy,
                this.matchEnd,
                this.matchEndAudio);
    }
}
