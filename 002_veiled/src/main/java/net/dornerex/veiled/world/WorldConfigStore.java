/*
 * Loads the world configuration from a Java properties file and takes a default for every missing
 * key, some of them from the fallback level's dimension and respawn point. If the file does not
 * exist yet, the resolved settings are written back so there is a complete file to edit; an
 * existing file is only read. As a side effect, loading sets detailed performance tracing on the
 * shared registry. I/O failures and malformed numbers surface as an IllegalStateException that
 * names the path.
 */
package net.dornerex.veiled.world;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.dornerex.veiled.acoustic.AcousticCompilationBudget;
import net.dornerex.veiled.acoustic.AcousticScanMode;
import net.dornerex.veiled.acoustic.AcousticSearchMode;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.navigation.NavigationPublicationMode;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class WorldConfigStore {
    private WorldConfigStore() { }

    public static VeiledWorldConfig load(Path path, ServerLevel fallback) {
        Properties values = new Properties();
        try {
            // A missing file leaves the properties empty, so every getProperty below returns its
            // default.
            if (Files.exists(path))
                try (BufferedReader reader = Files.newBufferedReader(path)) { values.load(reader); }
            // The default lobby spawn is the centre of the fallback level's respawn block: a
            // respawn block at 10, 64, -3 gives 10.5, 64.0, -2.5.
            BlockPos block = fallback.getRespawnData().pos();
            PositionRegion defaultSpawn = new PositionRegion(block.getX()+0.5, block.getY(),
                    block.getZ()+0.5, 0.0F, 0.0F, 2.0);
            // Without a setting, the lobby is the fallback level itself, identified by its
            // dimension identifier.
            String level = values.getProperty("lobbyLevelId", fallback.dimension().identifier().toString());
            String newMapStem = values.getProperty("newMapStemId", "minecraft:overworld");
            // valueOf needs the exact enum constant name, including its case.
            var scanMode = AcousticScanMode.valueOf(values.getProperty("acousticScanMode",
                    "BUDGETED"));
            var budget = new AcousticCompilationBudget(
                    Integer.parseInt(values.getProperty("acousticScanCellsPerTick",
                            Integer.toString(VeiledWorldConfig.DEFAULT_SCAN_CELLS))),
                    Long.parseLong(values.getProperty("acousticScanNanosPerTick",
                            Long.toString(VeiledWorldConfig.DEFAULT_SCAN_NANOS))));
            // Each coordinate can be overridden on its own while the others keep the respawn-based
            // default; the remaining three arguments are fixed and match the default spawn.
            PositionRegion spawn = new PositionRegion(Double.parseDouble(values.getProperty("lobbyX",
                    Double.toString(defaultSpawn.x()))), Double.parseDouble(values.getProperty("lobbyY",
                    Double.toString(defaultSpawn.y()))), Double.parseDouble(values.getProperty("lobbyZ",
                    Double.toString(defaultSpawn.z()))), 0.0F, 0.0F, 2.0);
            var defaults = VeiledWorldConfig.DEFAULT_TIMEOUTS;
            // Each timeout key is looked up with a Millis or Ticks suffix, never bare:
            // preparationSessionTicks=200 gives 10,000 ms.
            var timeouts = new PreparationTimeouts(
                    timeout(values, "preparationCreateWorld", defaults.createWorldMillis()),
                    timeout(values, "preparationChunkLoad", defaults.chunkLoadMillis()),
                    timeout(values, "preparationAcoustic", defaults.acousticMillis()),
                    timeout(values, "preparationSession", defaults.sessionMillis()));
            // The defaults here are 8 outstanding chunks, 2 participants and 2 ms per tick, 128
            // border blocks and 2 ms per tick, 2 geometry workers and a geometry queue of 16.
            var limits = new PreparationLimits(
                    Integer.parseInt(values.getProperty("preparationOutstandingChunks", "8")),
                    Integer.parseInt(values.getProperty("preparationParticipantsPerTick", "2")),
                    Long.parseLong(values.getProperty("preparationParticipantNanosPerTick",
                            "2000000")),
                    Integer.parseInt(values.getProperty("preparationBorderBlocksPerTick", "128")),
                    Long.parseLong(values.getProperty("preparationBorderNanosPerTick", "2000000")),
                    Integer.parseInt(values.getProperty("geometryWorkers", "2")),
                    Integer.parseInt(values.getProperty("geometryQueueCapacity", "16")));
            // This sets state on the shared registry, so the configuration loaded last decides
            // whether tracing is detailed.
            PerformanceRegistry.shared.detailed(Boolean.parseBoolean(values.getProperty(
                    "performanceDetailedTracing", "false")));
            // This runs on the first load only: the resolved values are written out, so a file
            // that is later edited by hand is never overwritten here.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                values.setProperty("lobbyLevelId", level);
                values.setProperty("newMapStemId", newMapStem);
                values.setProperty("acousticScanCellsPerTick", Integer.toString(budget.maxScanCells()));
                values.setProperty("acousticScanNanosPerTick", Long.toString(budget.scanNanosPerTick()));
                values.setProperty("acousticScanMode", scanMode.name());
                values.setProperty("lobbyX", Double.toString(spawn.x()));
                values.setProperty("lobbyY", Double.toString(spawn.y()));
                values.setProperty("lobbyZ", Double.toString(spawn.z()));
                // Timeouts are written with the Millis suffix, which timeout reads first on the
                // next load.
                values.setProperty("preparationCreateWorldMillis",
                        Long.toString(timeouts.createWorldMillis()));
                values.setProperty("preparationChunkLoadMillis",
                        Long.toString(timeouts.chunkLoadMillis()));
                values.setProperty("preparationAcousticMillis",
                        Long.toString(timeouts.acousticMillis()));
                values.setProperty("preparationSessionMillis",
                        Long.toString(timeouts.sessionMillis()));
                values.setProperty("preparationOutstandingChunks",
                        Integer.toString(limits.outstandingChunks()));
                values.setProperty("preparationParticipantsPerTick",
                        Integer.toString(limits.participantsPerTick()));
                values.setProperty("preparationParticipantNanosPerTick",
                        Long.toString(limits.participantNanosPerTick()));
                values.setProperty("preparationBorderBlocksPerTick",
                        Integer.toString(limits.borderBlocksPerTick()));
                values.setProperty("preparationBorderNanosPerTick",
                        Long.toString(limits.borderNanosPerTick()));
                // These five keys are written as literal defaults and not from the resolved
                // values; because no file was read, the two are the same.
                values.setProperty("performanceDetailedTracing", "false");
                values.setProperty("navigationGraphSharing", "true");
                values.setProperty("navigationPublicationMode", "REQUIRED");
                values.setProperty("acousticSearchMode", "SYNCHRONOUS_INDEXED");
                values.setProperty("geometryCacheSections", "1024");
                values.setProperty("geometryWorkers", Integer.toString(limits.geometryWorkers()));
                values.setProperty("geometryQueueCapacity",
                        Integer.toString(limits.geometryQueueCapacity()));
                // Properties.store escapes special characters and writes the comment and a
                // timestamp line as the header.
                try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                    values.store(writer, "Veiled permanent lobby");
                }
            }
            // The last four settings are read only here, after the write. A geometryCacheSections
            // of zero or less is rejected by the VeiledWorldConfig constructor.
            return new VeiledWorldConfig(level, spawn, newMapStem, budget, timeouts,
                    scanMode, limits,
                    Boolean.parseBoolean(values.getProperty("navigationGraphSharing", "true")),
                    NavigationPublicationMode.valueOf(values.getProperty(
                            "navigationPublicationMode", "REQUIRED")),
                    AcousticSearchMode.valueOf(values.getProperty("acousticSearchMode",
                            "SYNCHRONOUS_INDEXED")),
                    Integer.parseInt(values.getProperty("geometryCacheSections", "1024")));
        } catch (IOException | NumberFormatException exception) {
            throw new IllegalStateException("Could not load Veiled world configuration at " + path,
                    exception);
        }
    }

    // Explicit milliseconds win over ticks (50 ms each); otherwise the default applies.
    private static long timeout(Properties values, String key, long fallback) {
        // For example, preparationChunkLoadMillis=5000 returns 5000 even when
        // preparationChunkLoadTicks=20 is also set.
        if (values.containsKey(key + "Millis"))
            return Long.parseLong(values.getProperty(key + "Millis"));
        if (values.containsKey(key + "Ticks"))
            return Math.multiplyExact(50L, Long.parseLong(values.getProperty(key + "Ticks")));
        return fallback;
    }
}
