/*
 * Adds runtime levels to a running server and removes them, on the server thread, by editing the
 * server's level map through a mixin accessor. attach() builds the ServerLevel and registers it.
 * It then confirms the server sees the level through getLevel, levelKeys and getAllLevels, wires
 * the world-border listener and fires the load event. Any failure undoes the registration and
 * closes the level. unregister() fires the unload event and removes the map entry, but closing is
 * left to a separate close() call.
 */
package net.dornerex.veiled.world;

import java.io.IOException;
import java.util.List;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.mixin.MinecraftServerWorldAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Attaches and detaches dynamic levels through the live server's dimension storage. */
public final class MinecraftServerLevelLifecycle implements ServerLevelLifecycle {
  private final MinecraftServer server;

  public MinecraftServerLevelLifecycle(MinecraftServer server) {
    this.server = server;
  }

  @Override
  public ServerLevel attach(
      LevelStorageSource.LevelStorageAccess storage, ResourceKey<Level> dimension, LevelStem stem) {
    // Each public method throws IllegalStateException when called off the server thread.
    requireServerThread();
    // A dimension that is already present is refused rather than replaced.
    if (server.getLevel(dimension) != null) {
      throw new IllegalStateException("Level already attached: " + dimension.identifier());
    }
    Veiled.LOGGER.info("Attaching Veiled runtime level {}", dimension.identifier());
    // The level data is derived from the overworld data, and the debug flag and seed come from the
    // server's own settings.
    var level =
        new ServerLevel(
            server,
            Util.backgroundExecutor(),
            storage,
            new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData()),
            dimension,
            stem,
            server.getWorldData().isDebugWorld(),
            server.getWorldGenSettings().options().seed(),
            List.of(),
            false);
    level.getWorldBorder();
    ((MinecraftServerWorldAccess) server).veiled$levels().put(dimension, level);
    // Logs whether each of the three lookups that verifyAttached checks already sees the new
    // level.
    Veiled.LOGGER.debug(
        "[WORLD] Attached runtime {}. server.getLevel={} levelKeys={} allLevels={}",
        dimension.identifier(),
        server.getLevel(dimension) == level,
        server.levelKeys().contains(dimension),
        StreamSupport.stream(server.getAllLevels().spliterator(), false)
            .anyMatch(candidate -> candidate == level));
    // Anything thrown here, including an Error, removes the map entry only if it still maps to
    // this level, then closes the level. A close failure is attached as suppressed, and the
    // original failure is rethrown.
    try {
      verifyAttached(dimension, level);
      server.getPlayerList().addWorldborderListener(level);
      ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
    } catch (RuntimeException | Error failure) {
      ((MinecraftServerWorldAccess) server).veiled$levels().remove(dimension, level);
      try {
        close(level);
      } catch (RuntimeException closeFailure) {
        failure.addSuppressed(closeFailure);
      }
      throw failure;
    }
    Veiled.LOGGER.info("Attached Veiled runtime level {}", dimension.identifier());
    return level;
  }

  @Override
  public void unregister(ResourceKey<Level> dimension, ServerLevel level) {
    requireServerThread();
    // Players must be moved out first; a level that still has players is refused.
    if (!level.players().isEmpty()) {
      throw new IllegalStateException("Cannot detach level containing players");
    }
    if (server.getLevel(dimension) != level) {
      throw new IllegalStateException("Level was not registered: " + dimension.identifier());
    }
    Veiled.LOGGER.info("Unregistering Veiled runtime level {}", dimension.identifier());
    Veiled.LOGGER.debug(
        "[WORLD] Detaching runtime {} occupants={}",
        dimension.identifier(),
        level.players().stream().map(player -> player.getUUID().toString()).toList());
    // The unload event fires while the level is still registered, before its map entry is removed.
    ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
    var map = ((MinecraftServerWorldAccess) server).veiled$levels();
    // remove(key, value) fails if the key now maps to another level, so a stale pair never drops a
    // newer level.
    if (!map.remove(dimension, level)) {
      throw new IllegalStateException("Level was not registered: " + dimension.identifier());
    }
    // Confirms that the server's level iteration no longer yields this level.
    for (var candidate : server.getAllLevels()) {
      if (candidate == level) {
        throw new IllegalStateException(
            "Detached level remains registered: " + dimension.identifier());
      }
    }
    Veiled.LOGGER.info("Unregistered Veiled runtime level {}", dimension.identifier());
  }

  @Override
  public void close(ServerLevel level) {
    requireServerThread();
    try {
      // An IOException from closing is wrapped as IllegalStateException. attach's rollback can
      // therefore catch it as a RuntimeException and record it as suppressed.
      level.close();
    } catch (IOException exception) {
      throw new IllegalStateException("Could not close dynamic level", exception);
    }
  }

  private void requireServerThread() {
    if (!server.isSameThread()) {
      throw new IllegalStateException("Level lifecycle must run on the server thread");
    }
  }

  /**
   * Checks three views: getLevel by key, the key set, and identity in getAllLevels. Failing any
   * one of them throws.
   */
  private void verifyAttached(ResourceKey<Level> dimension, ServerLevel level) {
    if (server.getLevel(dimension) != level || !server.levelKeys().contains(dimension)) {
      throw new IllegalStateException("Runtime level was not registered: " + dimension.identifier());
    }
    for (var candidate : server.getAllLevels()) {
      if (candidate == level) {
        return;
      }
    }
    throw new IllegalStateException(
        "Runtime level is absent from server iteration: " + dimension.identifier());
  }
}
