/*
 * Adds and removes extra server levels at runtime by editing the server's dimension-to-level map
 * directly, and refuses to touch the overworld. attach builds a ServerLevel that reads its shared
 * data from the overworld's data and inserts it into the map. It then checks that lookup, the key
 * set and level iteration all see the level, registers the world-border listener and fires the
 * Fabric load event; if any of those steps throws, the entry is removed and the level closed.
 * unregister fires the unload event and then removes the entry. close only shuts the level and
 * does not remove it from the map.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.io.IOException;
import java.util.List;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.mixin.persistence.MinecraftServerWorldAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class MinecraftServerLevelLifecycle implements ServerLevelLifecycle {
    private final MinecraftServer server;

    public MinecraftServerLevelLifecycle(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public ServerLevel attach(
        LevelStorageSource.LevelStorageAccess storage,
        ResourceKey<Level> dimension,
        LevelStem stem
    ) {
        // Each public method checks the thread before reading server state, so the duplicate check
        // and the insert that follows cannot interleave with another call into this class.
        requireServerThread();
        // The overworld is created by the server itself, and attaching a level under its key would
        // replace the primary level.
        if (dimension.equals(Level.OVERWORLD))
            throw new IllegalStateException("Cannot dynamically attach the primary level");
        // An existing entry is rejected rather than overwritten, so a level that is already loaded
        // is never dropped from the map while still open.
        if (server.getLevel(dimension) != null)
            throw new IllegalStateException(
                "Level already attached: " + dimension.identifier()
            );

        Veiled.LOGGER.info("Attaching Veiled runtime level {}", dimension.identifier());
        // Wrapping the overworld's data means the new level has no world data of its own and reads
        // the shared values through the primary level's data.
        var data = new DerivedLevelData(
            server.getWorldData(),
            server.getWorldData().overworldData()
        );
        // The seed comes from the server's world-gen settings, so generated terrain in a runtime
        // level uses the same seed as the primary level; the empty list gives the level no custom
        // spawners.
        var level = new ServerLevel(
            server,
            Util.backgroundExecutor(),
            storage,
            data,
            dimension,
            stem,
            server.getWorldData().isDebugWorld(),
            server.getWorldGenSettings().options().seed(),
            List.of(),
            false
        );
        level.getWorldBorder();
        ((MinecraftServerWorldAccess) server).veiled$levels().put(dimension, level);
        Veiled.LOGGER.debug(
            "[WORLD] Attached runtime {}. server.getLevel={} levelKeys={} " +
            "allLevels={}",
            dimension.identifier(),
            server.getLevel(dimension) == level,
            server.levelKeys().contains(dimension),
            StreamSupport.stream(server.getAllLevels().spliterator(), false)
                .anyMatch(candidate -> candidate == level)
        );
        // Error is caught as well as RuntimeException so that even a linkage or assertion failure
        // removes the half-registered level before the failure propagates.
        try {
            verifyAttached(dimension, level);
            server.getPlayerList().addWorldborderListener(level);
            ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
        } catch (RuntimeException | Error failure) {
            ((MinecraftServerWorldAccess) server).veiled$levels().remove(dimension, level);
            try {
                // close reports I/O problems as IllegalStateException, so catching
                // RuntimeException here covers them; they are attached as suppressed, and the
                // original failure is still the one rethrown.
                close(level);
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        Veiled.LOGGER.info("Attached Veiled runtime level {}", dimension.identifier());
        return level;
    }

    @Override
    public void unregister(ResourceKey<Level> dimension, ServerLevel level) {
        requireServerThread();
        // The primary level is refused by the key, by the level's own dimension and by identity,
        // so a mismatched key and level pair cannot let the overworld through.
        if (
            dimension.equals(Level.OVERWORLD) || level.dimension().equals(
                Level.OVERWORLD
            ) || level == server.overworld()
        )
            throw new IllegalStateException("Primary level belongs to server lifecycle");
        if (!level.players().isEmpty())
            throw new IllegalStateException("Cannot detach level containing players");
        // An identity check: the key must map to this exact instance, not just to some level.
        if (server.getLevel(dimension) != level)
            throw new IllegalStateException(
                "Level was not registered: " + dimension.identifier()
            );

        Veiled.LOGGER.info("Unregistering Veiled runtime level {}", dimension.identifier());
        Veiled.LOGGER.debug(
            "[WORLD] Detaching runtime {} occupants={}",
            dimension.identifier(),
            level.players().stream()
                .map(player -> player.getUUID().toString())
                .toList()
        );
        // The unload event fires while the level is still registered, so listeners can still reach
        // it through the server.
        ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
        // The conditional remove runs again after the event because a listener could have changed
        // the entry for this key.
        if (!((MinecraftServerWorldAccess) server).veiled$levels().remove(dimension, level))
            throw new IllegalStateException(
                "Level was not registered: " + dimension.identifier()
            );
        // Removing the map entry must also take the level out of the server's level iteration; if
        // it is still listed there, that is reported as a failure.
        for (var candidate : server.getAllLevels())
            if (candidate == level)
                throw new IllegalStateException(
                    "Detached level remains registered: " +
                    dimension.identifier()
                );

        Veiled.LOGGER.info("Unregistered Veiled runtime level {}", dimension.identifier());
    }

    @Override
    public void close(ServerLevel level) {
        requireServerThread();
        if (level.dimension().equals(Level.OVERWORLD) || level == server.overworld())
            throw new IllegalStateException("Cannot close the server-owned primary level");
        try {
            // Any IOException is rethrown unchecked, which is what lets the failure path in attach
            // catch it as a RuntimeException.
            level.close();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not close dynamic level", exception);
        }
    }

    private void requireServerThread() {
        if (!server.isSameThread())
            throw new IllegalStateException("Level lifecycle must run on the server thread");
    }

    private void verifyAttached(ResourceKey<Level> dimension, ServerLevel level) {
        // All three views must agree. For example, a level found by key but missing from
        // getAllLevels would reach the loop below and fail there.
        if (server.getLevel(dimension) != level || !server.levelKeys().contains(dimension))
            throw new IllegalStateException(
                "Runtime level was not registered: " + dimension.identifier()
            );
        for (var candidate : server.getAllLevels())
            if (candidate == level)
                return;
        throw new IllegalStateException(
            "Runtime level is absent from server iteration: " + dimension.identifier()
        );
    }
}
