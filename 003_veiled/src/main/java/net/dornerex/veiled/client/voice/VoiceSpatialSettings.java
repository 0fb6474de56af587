/*
 * Defines the tunable spatial voice settings as a validated record and loads them from a JSON file
 * under the Fabric config directory. load() writes the defaults when the file is missing and adds
 * closedPortalGain and lowPassAlpha when the file lacks them. It returns defaults() on any read or
 * parse failure. Instances built through the constructors pass the range checks in the compact
 * constructor.
 */
package net.dornerex.veiled.client.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

public record VoiceSpatialSettings(
        boolean enabled,
        VoiceDirectionSettings direction,
        int capturePadding,
        int maximumSpan,
        int captureCellsPerTick,
        int maximumExpandedNodes,
        double movementThreshold,
        double channelIdleSeconds,
        double smoothingSeconds,
        double routeSwitchSeconds,
        double routeHysteresis,
        double obstructedGain,
        double attenuationFloor,
        double maximumGain,
        double closedPortalGain,
        double lowPassAlpha,
        boolean debug
) {
    /**
     * Chains to the canonical constructor with 0.30 for both closedPortalGain and lowPassAlpha,
     * the same values defaults() uses.
     */
    public VoiceSpatialSettings(boolean enabled, VoiceDirectionSettings direction, int capturePadding,
                                int maximumSpan, int captureCellsPerTick, int maximumExpandedNodes,
                                double movementThreshold, double channelIdleSeconds, double smoothingSeconds,
                                double routeSwitchSeconds, double routeHysteresis, double obstructedGain,
                                double attenuationFloor, double maximumGain, boolean debug) {
        this(enabled, direction, capturePadding, maximumSpan, captureCellsPerTick, maximumExpandedNodes,
                movementThreshold, channelIdleSeconds, smoothingSeconds, routeSwitchSeconds, routeHysteresis,
                obstructedGain, attenuationFloor, maximumGain, 0.30D, 0.30D, debug);
    }

    /**
     * Ranges are: padding 1 to 16, span 8 to 80, cells per tick 256 to 32768, and expanded nodes
     * 100 to 100000. obstructedGain and attenuationFloor must lie in [0,1], and closedPortalGain
     * and lowPassAlpha in (0,1]. maximumGain must be positive and at most Float.MAX_VALUE. The
     * product of the two front gains must stay finite, so 1e200 times 1e200 overflows to infinity
     * and is rejected.
     */
    public VoiceSpatialSettings {
        if (direction == null || capturePadding < 1 || capturePadding > 16 || maximumSpan < 8 || maximumSpan > 80
                || captureCellsPerTick < 256 || captureCellsPerTick > 32768 || maximumExpandedNodes < 100
                || maximumExpandedNodes > 100_000 || !positive(movementThreshold) || !positive(channelIdleSeconds)
                || !positive(smoothingSeconds) || !positive(routeSwitchSeconds) || !Double.isFinite(routeHysteresis)
                || routeHysteresis < 0.0D || !unit(obstructedGain) || !unit(attenuationFloor)
                || !positive(maximumGain) || !positive(closedPortalGain) || closedPortalGain > 1.0D
                || !positive(lowPassAlpha) || lowPassAlpha > 1.0D || maximumGain > Float.MAX_VALUE
                || !Double.isFinite(direction.speakerFrontGain() * direction.listenerFrontGain())) {
            throw new IllegalArgumentException("Invalid spatial voice settings");
        }
    }

    private static boolean positive(double value) {
        return Double.isFinite(value) && value > 0.0D;
    }

    private static boolean unit(double value) {
        return Double.isFinite(value) && value >= 0.0D && value <= 1.0D;
    }

    /**
     * Every default lies inside the ranges checked above, so this call does not throw.
     */
    public static VoiceSpatialSettings defaults() {
        return new VoiceSpatialSettings(true, new VoiceDirectionSettings(0.55, 1.00, 0.80, 1.00),
                6, 64, 8192, 16_000, 0.50D, 5.0D, 0.12D, 0.12D, 1.50D, 0.30D, 0.0D, 4.0D, 0.30D, 0.30D, false);
    }

    public static VoiceSpatialSettings load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("veiled/voice-spatial.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            // Creating the veiled directory first lets the default file be written where none
            // exists; a failure here lands in the catch and returns defaults without writing.
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                VoiceSpatialSettings defaults = defaults();
                Files.writeString(path, gson.toJson(defaults));
                return defaults;
            }
            JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // Adding absent keys from defaults() before binding means a file without these two
            // fields loads with 0.30 for each.
            if (!json.has("closedPortalGain")) {
                json.addProperty("closedPortalGain", defaults().closedPortalGain());
            }
            if (!json.has("lowPassAlpha")) {
                json.addProperty("lowPassAlpha", defaults().lowPassAlpha());
            }
            return Objects.requireNonNull(gson.fromJson(json, VoiceSpatialSettings.class));
        } catch (IOException | RuntimeException exception) {
            System.getLogger(VoiceSpatialSettings.class.getName())
                    .log(System.Logger.Level.WARNING,
                            "Unable to load spatial voice settings from " + path + "; using defaults", exception);
            return defaults();
        }
    }
}
