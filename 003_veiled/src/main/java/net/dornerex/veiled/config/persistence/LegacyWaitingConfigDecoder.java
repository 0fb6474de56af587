/*
 * Reads a waiting configuration stored in an older, unversioned JSON layout and turns it into a
 * validated WaitingConfig. If AtomicDocumentStore returns no bytes, it falls back to an all-null
 * config. read caps the input at MAX_BYTES, parses it with StrictJson and passes the object to
 * decode. decode rejects unknown top-level keys, rewrites retired override and roster fields on a
 * deep copy, then binds the result with the codec's shared Gson. A separate legacy gameConfig
 * object becomes full overrides only when there is no gameOverrides key, and binding or validation
 * failures surface as IOException.
 */
package net.dornerex.veiled.config.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.validation.ConfigValidator;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;

public final class LegacyWaitingConfigDecoder {
    private LegacyWaitingConfigDecoder() {}

    public static WaitingConfig read(Path path) throws IOException {
        Optional<byte[]> bytes = AtomicDocumentStore.readBytes(path, WaitingConfigCodec.MAX_BYTES);
        return bytes.isPresent() ? decode(StrictJson.parse(bytes.orElseThrow())) : defaults();
    }

    static WaitingConfig decode(JsonObject source) throws IOException {
        // The set is a whitelist of allowed keys, not a list of required ones, so an object with
        // only some of them, or none, passes this check.
        if (!Set.of("mapId", "roster", "gameOverrides", "gameConfig").containsAll(source.keySet())) {
            throw new IOException("Unknown legacy waiting configuration fields");
        }
        // The edits below change this copy, so the JsonObject the caller passed in stays
        // unchanged.
        JsonObject json = source.deepCopy();
        if (json.has("mapId"))
            WaitingConfigCodec.nullableString(json, "mapId");
        if (json.has("gameOverrides") && !json.get("gameOverrides").isJsonNull()) {
            JsonObject overrides = WaitingConfigCodec.object(json, "gameOverrides");
            // Carry the old prompt timeout over to its current field name before dropping retired fields
            if (!overrides.has("triggeredPromptTimeoutTicks") && overrides.has("nightResolutionPromptTicks"))
                overrides.add("triggeredPromptTimeoutTicks", overrides.get("nightResolutionPromptTicks"));
            // Both retired keys are removed even when the current field already had its own value,
            // so Gson binding never sees them.
            overrides.remove("nightResolutionPromptTicks");
            overrides.remove("positionGraceTicks");
            WaitingConfigCodec.validateLocatorBarMode(overrides);
        }
        if (json.has("roster") && !json.get("roster").isJsonNull()) {
            JsonObject roster = WaitingConfigCodec.object(json, "roster");
            // An old roster without the flag gets true only when sourcePresetId is present and not
            // null. For example, {"sourcePresetId": null} becomes automaticallyAdapt false.
            if (!roster.has("automaticallyAdapt"))
                roster.addProperty("automaticallyAdapt", roster.has("sourcePresetId") && !roster.get("sourcePresetId").isJsonNull());
        }
        try {
            WaitingConfig config = WaitingConfigCodec.GSON.fromJson(json, WaitingConfig.class);
            // The condition tests for the key, not its value. A file with "gameOverrides": null
            // next to a gameConfig therefore ignores the gameConfig.
            if (json.has("gameConfig") && !json.has("gameOverrides")) {
                GameConfig game = migrateGameConfig(WaitingConfigCodec.object(json, "gameConfig"));
                config = config.withGameOverrides(GameConfigOverrides.all(game));
            }
            ConfigValidator.validate(config);
            return config;
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid legacy waiting configuration", invalid);
        }
    }

    private static GameConfig migrateGameConfig(JsonObject json) throws IOException {
        WaitingConfigCodec.validateLocatorBarMode(json);
        Gson gson = WaitingConfigCodec.GSON;
        // A file without voterTurnStepTicks is treated as the older timing layout and handed
        // entirely to LegacyGameConfigMigration.
        if (!json.has("voterTurnStepTicks")) return LegacyGameConfigMigration.fromTiming(gson, json);
        // The defaults come from serialising GameConfigs.standard() with the same Gson, so their
        // key names match the ones GameConfig is bound from.
        JsonObject standard = gson.toJsonTree(GameConfigs.standard()).getAsJsonObject();
        // Fill fields missing from older files with the standard values
        for (String key : List.of("maxNominationsByPlayer", "maxNominationsOfPlayer", "maxEarlyEndCallsByPlayer", "earlyEndVoteTicks", "defenderVoiceGain", "nominationReturnToSeatsTicks", "hitmanShowProgress", "provocateurCopiesNightInformation", "votingPopupTicks"))
            if (!json.has(key)) json.add(key, standard.get(key));
        return gson.fromJson(json, GameConfig.class);
    }

    /**
     * All three components are null. read returns this when there is no stored file content.
     */
    static WaitingConfig defaults() {
        return new WaitingConfig(null, null, null);
    }
}
