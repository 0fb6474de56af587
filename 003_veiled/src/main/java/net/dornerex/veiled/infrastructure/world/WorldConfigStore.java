/*
 * Loads the world configuration from a Java properties file, resolving each setting from the file,
 * from older lobby keys or from defaults taken from the fallback level and VeiledWorldConfig
 * constants, then builds a VeiledWorldConfig. When no installed spawn is given and the file is
 * missing or lacks recoveryLevelId, the resolved recovery location is written back. Every default
 * is also written back when the file was absent, through a staged temporary file and
 * DurableFiles.replace. Each load also sets detailed tracing on PerformanceRegistry.shared. I/O
 * and number-format failures are rethrown as IllegalStateException naming the path.
 */
package net.dornerex.veiled.infrastructure.world;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationBudget;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticScanMode;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticSearchMode;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationPublicationMode;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationLimits;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationTimeouts;
import net.dornerex.veiled.infrastructure.world.runtime.RuntimeDimensionIds;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class WorldConfigStore {
    private WorldConfigStore() {
    }

    /**
     * Passes no installed spawn, so level and spawn are read from the file and the recovery keys
     * may be written back.
     */
    public static VeiledWorldConfig load(Path path, ServerLevel fallback) {
        return load(path, fallback, null);
    }

    public static VeiledWorldConfig load(Path path, ServerLevel fallback, PositionRegion installedSpawn) {
        Properties values = new Properties();
        try {
            // A missing file leaves values empty, so every lookup below falls back to its default.
            if (Files.exists(path)) {
                try (BufferedReader reader = Files.newBufferedReader(path)) {
                    values.load(reader);
                }
            }
            // The default spawn stands at the centre of the fallback respawn block: block (10, 64,
            // -3) gives x 10.5, y 64.0, z -2.5, with yaw and pitch zero.
            BlockPos block = fallback.getRespawnData().pos();
            PositionRegion defaultSpawn = new PositionRegion(
                    block.getX() + 0.5,
                    block.getY(),
                    block.getZ() + 0.5,
                    0.0F,
                    0.0F,
                    2.0);
            String fallbackId = fallback.dimension().identifier().toString();
            // An installed spawn forces the fallback dimension and ignores the file; otherwise
            // recoveryLevelId wins, then the older lobbyLevelId, then the fallback dimension id.
            String level = installedSpawn != null
                    ? fallbackId
                    : values.getProperty("recoveryLevelId",
                    values.getProperty("lobbyLevelId", fallbackId));
            // This IllegalArgumentException is not caught below, so it reaches the caller
            // unwrapped; so do unknown enum names rejected by valueOf.
            if (RuntimeDimensionIds.isRuntime(level)) {
                throw new IllegalArgumentException("Recovery destination cannot be disposable");
            }
            String newMapStem = values.getProperty("newMapStemId", "minecraft:overworld");
            AcousticScanMode scanMode = AcousticScanMode.valueOf(
                    values.getProperty("acousticScanMode", "BUDGETED"));
            AcousticCompilationBudget budget = new AcousticCompilationBudget(
                    Integer.parseInt(values.getProperty(
                            "acousticScanCellsPerTick", Integer.toString(VeiledWorldConfig.DEFAULT_SCAN_CELLS))),
                    Long.parseLong(values.getProperty(
                            "acousticScanNanosPerTick", Long.toString(VeiledWorldConfig.DEFAULT_SCAN_NANOS))));
            // Each coordinate uses the same recovery-then-lobby-then-default order; yaw and pitch
            // have no lobby key and default to 0.
            PositionRegion spawn = installedSpawn != null
                    ? installedSpawn
                    : new PositionRegion(
                    Double.parseDouble(values.getProperty("recoveryX",
                            values.getProperty("lobbyX", Double.toString(defaultSpawn.x())))),
                    Double.parseDouble(values.getProperty("recoveryY",
                            values.getProperty("lobbyY", Double.toString(defaultSpawn.y())))),
                    Double.parseDouble(values.getProperty("recoveryZ",
                            values.getProperty("lobbyZ", Double.toString(defaultSpawn.z())))),
                    Float.parseFloat(values.getProperty("recoveryYaw", "0")),
                    Float.parseFloat(values.getProperty("recoveryPitch", "0")), 2.0);
            // Each timeout key takes a Millis or Ticks suffix, resolved by timeout below.
            PreparationTimeouts defaults = VeiledWorldConfig.DEFAULT_TIMEOUTS;
            PreparationTimeouts timeouts = new PreparationTimeouts(
                    timeout(values, "preparationCreateWorld", defaults.createWorldMillis()),
                    timeout(values, "preparationChunkLoad", defaults.chunkLoadMillis()),
                    timeout(values, "preparationAcoustic", defaults.acousticMillis()),
                    timeout(values, "preparationSession", defaults.sessionMillis())
            );
            // Seven limits in constructor order, each with its own literal default: 8 chunks, 2
            // participants, 2,000,000 ns, 128 border blocks, 2,000,000 ns, 2 workers and a queue
            // of 16.
            PreparationLimits limits = new PreparationLimits(
                    Integer.parseInt(values.getProperty("preparationOutstandingChunks", "8")),
                    Integer.parseInt(values.getProperty("preparationParticipantsPerTick", "2")),
                    Long.parseLong(values.getProperty("preparationParticipantNanosPerTick", "2000000")),
                    Integer.parseInt(values.getProperty("preparationBorderBlocksPerTick", "128")),
                    Long.parseLong(values.getProperty("preparationBorderNanosPerTick", "2000000")),
                    Integer.parseInt(values.getProperty("geometryWorkers", "2")),
                    Integer.parseInt(values.getProperty("geometryQueueCapacity", "16"))
            );
            // Runs on every load, before any write or validation, so the tracing flag follows the
            // file even if the constructor later throws.
            PerformanceRegistry.shared.detailed(
                    Boolean.parseBoolean(values.getProperty("performanceDetailedTracing", "false")));
            // True only when no installed spawn is given and the file is absent or has no
            // recoveryLevelId. An existing file with only lobbyX, lobbyY and lobbyZ gains recovery
            // keys copied from the resolved spawn, while its lobby keys stay in place.
            boolean writeRecovery = installedSpawn == null
                    && (!Files.exists(path) || !values.containsKey("recoveryLevelId"));
            if (writeRecovery) {
                values.setProperty("recoveryLevelId", level);
                values.setProperty("recoveryX", Double.toString(spawn.x()));
                values.setProperty("recoveryY", Double.toString(spawn.y()));
                values.setProperty("recoveryZ", Double.toString(spawn.z()));
                values.setProperty("recoveryYaw", Float.toString(spawn.yaw()));
                values.setProperty("recoveryPitch", Float.toString(spawn.pitch()));
            }
            // Defaults are seeded only for a new file, and timeouts are stored with the Millis
            // suffix, so timeout reads them back directly. With an installed spawn these values
            // are filled in memory but not written, because writeRecovery is false.
            if (!Files.exists(path)) {
                values.setProperty("newMapStemId", newMapStem);
                values.setProperty("acousticScanCellsPerTick", Integer.toString(budget.maxScanCells()));
                values.setProperty("acousticScanNanosPerTick", Long.toString(budget.scanNanosPerTick()));
                values.setProperty("acousticScanMode", scanMode.name());
                values.setProperty("preparationCreateWorldMillis", Long.toString(timeouts.createWorldMillis()));
                values.setProperty("preparationChunkLoadMillis", Long.toString(timeouts.chunkLoadMillis()));
                values.setProperty("preparationAcousticMillis", Long.toString(timeouts.acousticMillis()));
                values.setProperty("preparationSessionMillis", Long.toString(timeouts.sessionMillis()));
                values.setProperty("preparationOutstandingChunks", Integer.toString(limits.outstandingChunks()));
                values.setProperty("preparationParticipantsPerTick", Integer.toString(limits.participantsPerTick()));
                values.setProperty("preparationParticipantNanosPerTick", Long.toString(limits.participantNanosPerTick()));
                values.setProperty("preparationBorderBlocksPerTick", Integer.toString(limits.borderBlocksPerTick()));
                values.setProperty("preparationBorderNanosPerTick", Long.toString(limits.borderNanosPerTick()));
                values.setProperty("performanceDetailedTracing", "false");
                values.setProperty("navigationGraphSharing", "true");
                values.setProperty("navigationPublicationMode", "REQUIRED");
                values.setProperty("acousticSearchMode", "SYNCHRONOUS_INDEXED");
                values.setProperty("geometryCacheSections", "1024");
                values.setProperty("artifactRetentionBytes", "0");
                values.setProperty("geometryWorkers", Integer.toString(limits.geometryWorkers()));
                values.setProperty("geometryQueueCapacity", Integer.toString(limits.geometryQueueCapacity()));
            }
            if (writeRecovery) {
                DurableFiles.createDirectories(path.getParent());
                // Properties are stored to a sibling <name>.tmp file, which DurableFiles.replace
                // then puts in place of the target.
                Path staged = path.resolveSibling(path.getFileName() + ".tmp");
                try (BufferedWriter writer = Files.newBufferedWriter(staged)) {
                    values.store(writer, "Veiled world configuration");
                }
                DurableFiles.replace(staged, path);
            }
            // The remaining settings are read straight from values. The constructor's own checks
            // then apply, and its IllegalArgumentException is not wrapped by the catch.
            return new VeiledWorldConfig(level, spawn, newMapStem, budget, timeouts, scanMode,
                    limits,
                    Boolean.parseBoolean(values.getProperty(
                            "navigationGraphSharing", "true")),
                    NavigationPublicationMode.valueOf(values.getProperty(
                            "navigationPublicationMode", "REQUIRED")),
                    AcousticSearchMode.valueOf(values.getProperty(
                            "acousticSearchMode", "SYNCHRONOUS_INDEXED")),
                    Integer.parseInt(values.getProperty("geometryCacheSections", "1024")),
                    Long.parseLong(values.getProperty("artifactRetentionBytes", "0")),
                    Long.parseLong(values.getProperty(
                            "shutdownBudgetMillis", Long.toString(VeiledWorldConfig.DEFAULT_SHUTDOWN_MILLIS))));
        } catch (IOException | NumberFormatException exception) {
            throw new IllegalStateException(
                    "Could not load Veiled world configuration at " + path, exception);
        }
    }

    /**
     * Millis takes precedence over Ticks, and ticks convert at 50 ms each:
     * preparationSessionTicks=1200 gives 60,000 ms. multiplyExact throws ArithmeticException on
     * overflow, which load does not catch.
     */
    private static long timeout(Properties values, String key, long fallback) {
        if (values.containsKey(key + "Millis")) {
            return Long.parseLong(values.getProperty(key + "Millis"));
        }
        if (values.containsKey(key + "Ticks")) {
            return Math.multiplyExact(
                    50L, Long.parseLong(values.getProperty(key + "Ticks")));
        }
        return fallback;
    }
}
