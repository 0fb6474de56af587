/*
 * Persists the mod's JSON configuration in a "veiled" folder under the loader's config directory,
 * using one pretty-printing Gson. Navigation settings are read directly or seeded with defaults on
 * first use. The waiting config is parsed to a JSON tree first, so older key names and the legacy
 * gameConfig layout can be rewritten before Gson binds it. Parsed, migrated and saved waiting
 * configs go through ConfigValidator, and I/O or parse failures surface as IllegalStateException
 * with the original cause attached.
 */
package net.dornerex.veiled.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.navigation.NavigationSettings;

public final class ConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once at class initialisation, so the loader must be running before this class is
     * first used.
     */
    private static final Path DIRECTORY = FabricLoader.getInstance().getConfigDir().resolve("veiled");
    private static final Path WAITING = DIRECTORY.resolve("waiting.json");

    private ConfigStore() {
    }

    public static NavigationSettings loadNavigationSettings() {
        Path path = DIRECTORY.resolve("navigation.json");
        try {
            Files.createDirectories(DIRECTORY);
            if (Files.exists(path)) {
                // Gson yields null for an empty file; requireNonNull turns that into an exception
                // that the catch below wraps like any other parse failure.
                return Objects.requireNonNull(GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), NavigationSettings.class));
            }
            var defaults = NavigationSettings.defaults();
            // Writing the defaults on first use leaves a file in place to edit; later loads read
            // it instead.
            Files.writeString(path, GSON.toJson(defaults), StandardCharsets.UTF_8);
            return defaults;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Unable to load navigation settings", exception);
        }
    }

    public static boolean waitingConfigExists() {
        return Files.isRegularFile(WAITING);
    }

    public static WaitingConfig loadWaitingConfig() {
        try {
            Files.createDirectories(DIRECTORY);
            if (!Files.exists(WAITING)) {
                // A missing file yields empty defaults without writing anything; the file appears
                // on the first saveWaitingConfig.
                return createDefaults();
            }
            // A top level that is not a JSON object makes getAsJsonObject throw, which is wrapped
            // below.
            var json = JsonParser.parseString(Files.readString(WAITING, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("gameOverrides") && json.get("gameOverrides").isJsonObject()) {
                var overrides = json.getAsJsonObject("gameOverrides");
                // The old key is copied only when the new one is absent, then removed either way,
                // so {"nightResolutionPromptTicks":40} becomes {"triggeredPromptTimeoutTicks":40},
                // while a file holding both keeps its new value.
                if (!overrides.has("triggeredPromptTimeoutTicks") && overrides.has("nightResolutionPromptTicks")) {
                    overrides.add("triggeredPromptTimeoutTicks", overrides.get("nightResolutionPromptTicks"));
                }
                overrides.remove("nightResolutionPromptTicks");
                overrides.remove("positionGraceTicks");
            }
            if (json.has("roster") && json.get("roster").isJsonObject()) {
                var roster = json.getAsJsonObject("roster");
                // A roster lacking automaticallyAdapt gets true only if it names a non-null
                // sourcePresetId, otherwise false.
                if (!roster.has("automaticallyAdapt"))
                    roster.addProperty("automaticallyAdapt", roster.has("sourcePresetId") && !roster.get("sourcePresetId").isJsonNull());
            }
            // A gameConfig without gameOverrides is converted once: every value becomes an
            // explicit override, mapId is kept if present, the roster starts empty, and the result
            // is saved so the next load takes the normal path below.
            if (json.has("gameConfig") && !json.has("gameOverrides")) {
                var old = migrateLegacyGameConfig(json.getAsJsonObject("gameConfig"));
                var migrated = new WaitingConfig(json.has("mapId") ? json.get("mapId").getAsString() : null, WaitingRosterConfig.empty(), GameConfigOverrides.all(old));
                ConfigValidator.validate(migrated);
                saveWaitingConfig(migrated);
                return migrated;
            }
            var config = GSON.fromJson(json, WaitingConfig.class);
            ConfigValidator.validate(config);
            return config;
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Unable to load Veiled configuration", exception);
        }
    }

    private static GameConfig migrateLegacyGameConfig(JsonObject json) {
        // A legacy object carrying voterTurnStepTicks is bound as GameConfig after each listed key
        // it lacks is filled from the standard config's JSON form.
        if (json.has("voterTurnStepTicks")) {
            var standard = GSON.toJsonTree(GameConfigs.standard()).getAsJsonObject();
            for (var key : List.of("maxNominationsByPlayer", "maxNominationsOfPlayer", "maxEarlyEndCallsByPlayer", "earlyEndVoteTicks", "defenderVoiceGain", "nominationReturnToSeatsTicks", "hitmanShowProgress", "provocateurCopiesNightInformation", "votingPopupTicks"))
                if (!json.has(key))
                    json.add(key, standard.get(key));
            return GSON.fromJson(json, GameConfig.class);
        }
        var old = GSON.fromJson(json, LegacyGameConfig.class);
        // Other legacy objects are bound as LegacyGameConfig and copied onto a builder seeded with
        // the standard config, so fields the old record lacks keep their standard values.
        var b = GameConfigBuilder.from(GameConfigs.standard());
        b.morningTicks = old.morningTicks();
        b.freeDayTicks = old.freeDayTicks();
        b.meetingPositioningTicks = old.meetingPositioningTicks();
        b.meetingTicks = old.meetingTicks();
        b.postNominationMinimumTicks = old.postNominationMinimumTicks();
        b.voterTurnMinTicks = old.voterTurnMinTicks();
        b.voterTurnMaxTicks = old.voterTurnMaxTicks();
        // The old record has no step field, so it is fixed at 5 ticks; its positionGraceTicks is
        // not read and the correction grace is set to 0.
        b.voterTurnStepTicks = 5L;
        b.returnHomeTicks = old.returnHomeTicks();
        b.nightMinimumTicks = old.nightMinimumTicks();
        b.positionCorrectionGraceTicks = 0L;
        b.configuredExecutionSlots = old.configuredExecutionSlots();
        b.deadYesVoteLimit = old.deadYesVoteLimit();
        b.gameEndTicks = old.gameEndTicks();
        b.nominationDelayTicks = old.nominationDelayTicks();
        b.executionPositioningTicks = old.executionPositioningTicks();
        b.executionIntervalTicks = old.executionIntervalTicks();
        b.triggeredPromptTimeoutTicks = old.nightResolutionPromptTicks();
        b.eventSplashTicks = old.eventSplashTicks();
        // build() runs GameConfigValidator, so legacy values it rejects make the whole load fail.
        return b.build();
    }

    public static void saveWaitingConfig(WaitingConfig config) {
        // Validation happens before any disk access, so a rejected config leaves the existing file
        // untouched.
        ConfigValidator.validate(config);
        try {
            Files.createDirectories(DIRECTORY);
            // Writing a sibling temp file and moving it over the target keeps a failed write from
            // truncating waiting.json; the move is atomic where the file system supports it and a
            // plain replacing move otherwise.
            Path temporary = WAITING.resolveSibling("waiting.json.tmp");
            Files.writeString(temporary, GSON.toJson(config), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, WAITING, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, WAITING, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to save Veiled configuration", exception);
        }
    }

    private static WaitingConfig createDefaults() {
        return new WaitingConfig(null, WaitingRosterConfig.empty(), GameConfigOverrides.none());
    }

    /**
     * Field layout of the older gameConfig object, bound by migrateLegacyGameConfig when
     * voterTurnStepTicks is absent.
     */
    private record LegacyGameConfig(long morningTicks,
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
                                    long eventSplashTicks) {
    }
}
