/*
 * Converts an older timing JSON layout into a current GameConfig. The JSON is bound to a private
 * Timing record, a builder is seeded from the standard config, and each old value is copied onto
 * the builder. Settings the old layout never had therefore keep their standard values.
 */
package net.dornerex.veiled.config.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigBuilder;
import net.dornerex.veiled.config.model.GameConfigs;

public final class LegacyGameConfigMigration {
    private LegacyGameConfigMigration() {
    }

    /**
     * Mirrors the old field names for Gson binding. A field missing from the JSON gets Java's
     * default, so it migrates as 0 rather than as the standard value.
     */
    private record Timing(
            long morningTicks,

            long freeDayTicks,

            long meetingPositioningTicks,

            long meetingTicks,

            long postNominationMinimumTicks,

            long voterTurnMinTicks,

            long voterTurnMaxTicks,

            long returnHomeTicks,

            long nightMinimumTicks,

            long positionGraceTicks,

            int configuredExecutionSlots,

            int deadYesVoteLimit,

            long gameEndTicks,

            long nominationDelayTicks,

            long executionPositioningTicks,

            long executionIntervalTicks,

            long nightResolutionPromptTicks,

            long eventSplashTicks
    ) {
    }

    /**
     * The result comes from the builder's build, so any checks that build applies also cover the
     * migrated values.
     */
    public static GameConfig fromTiming(
            Gson gson,
            JsonElement json
    ) {
        Timing old =
                gson.fromJson(
                        json,
                        Timing.class
                );

        // Seeding from the standard config keeps fields absent from the old layout at standard
        // values, such as seat-return and voting-popup timings and the nomination limits.
        GameConfigBuilder b =
                GameConfigBuilder.from(
                        GameConfigs.standard()
                );

        b.morningTicks =
                old.morningTicks();

        b.freeDayTicks =
                old.freeDayTicks();

        b.meetingPositioningTicks =
                old.meetingPositioningTicks();

        b.meetingTicks =
                old.meetingTicks();

        b.postNominationMinimumTicks =
                old.postNominationMinimumTicks();

        b.voterTurnMinTicks =
                old.voterTurnMinTicks();

        b.voterTurnMaxTicks =
                old.voterTurnMaxTicks();

        // The old layout has no step field, so a fixed 5 ticks is used.
        b.voterTurnStepTicks = 5L;

        b.returnHomeTicks =
                old.returnHomeTicks();

        b.nightMinimumTicks =
                old.nightMinimumTicks();

        b.positionCorrectionGraceTicks = 0L;

        b.configuredExecutionSlots =
                old.configuredExecutionSlots();

        b.deadYesVoteLimit =
                old.deadYesVoteLimit();

        b.gameEndTicks =
                old.gameEndTicks();

        b.nominationDelayTicks =
                old.nominationDelayTicks();

        b.executionPositioningTicks =
                old.executionPositioningTicks();

        b.executionIntervalTicks =
                old.executionIntervalTicks();

        // The old night-resolution prompt time becomes the triggered prompt timeout. This is the
        // only value moved into a differently named field.
        b.triggeredPromptTimeoutTicks =
                old.nightResolutionPromptTicks();

        b.eventSplashTicks =
                old.eventSplashTicks();

        return b.build();
    }
}
