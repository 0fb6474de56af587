/*
 * Moves players into and out of observer roles for the active match and keeps their presentation
 * in step. observe checks access, applies game mode and visibility, teleports the player to the
 * map's day spawn and registers the entry. leave, evacuateMatch and tick send observers back to
 * the lobby through evacuate. The evacuating map holds players whose lobby return has not yet
 * succeeded, and tick retries them; endedViews queues session-ended notices that synchronize
 * sends. Each state change calls changed, and a failed synchronize leaves synchronizationPending
 * set so tick retries it.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.MatchId;
import net.dornerex.veiled.network.payload.SessionEndedPayload;
import net.dornerex.veiled.server.audience.ObserverAccessPolicy;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.dornerex.veiled.server.audience.ObserverMode;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

final class ObserverCoordinator {
  private final GameManager manager;
  /**
   * Maps a player id to the match they are being sent back from. An entry stays until evacuate
   * confirms the player is in the lobby level, and while it exists it blocks observe and makes
   * pendingEvacuation true.
   */
  private final Map<UUID, MatchId> evacuating = new HashMap<>();
  /**
   * Players owed a session-ended payload for the given match; synchronize sends and drains these,
   * and a successful observe drops the player's entry.
   */
  private final Map<UUID, MatchId> endedViews = new HashMap<>();
  /**
   * Set by changed and by a failed snapshot publication in tick; cleared only when synchronize
   * completes without throwing.
   */
  private boolean synchronizationPending;

  ObserverCoordinator(GameManager manager) {
    this.manager = manager;
  }

  /**
   * Throws IllegalStateException when the player is busy in a map workspace, a preview or a
   * pending evacuation, or holds an entry for a different match. The active match is used without
   * a null check.
   */
  void observe(ServerPlayer player, ObserverMode mode) {
    ObserverAccessPolicy.validate(
        manager.session(),
        player.getUUID(),
        mode,
        VeiledPermissions.canAdminister(player.createCommandSourceStack()));
    var active = manager.startup.activeMatch;
    var id = player.getUUID();
    if (manager.mapAdmin.hasActiveSession(id)
        || manager.editorWorlds.hasPendingPreparation(id)
        || manager.hasMapPreview(id)
        || evacuating.containsKey(id)) {
      throw new IllegalStateException("Leave the current workspace before observing");
    }
    // An existing entry for the same match means a mode switch, so the teleport below is skipped
    // when the player already stands in the match level.
    var previous = manager.observers().find(id).orElse(null);
    if (previous != null && !previous.matchId().equals(active.session().matchId())) {
      throw new IllegalStateException("Stale observer association");
    }
    var destination = active.runtimeMap().level();
    var spawn = active.runtimeMap().definition().daySpawn();
    if (spawn == null) throw new IllegalStateException("Observer destination is unavailable");
    // Paired with prepared(id) in the finally block, unless the player was left queued in
    // evacuating; in that case evacuate calls prepared later.
    manager.visibility().prepare(id);
    ObserverPortalCollisionPolicy.clear(player);
    try {
      applyState(player, mode);
      if (previous == null || player.level() != destination) {
        player.stopRiding();
        MinecraftPlayerAdapter.teleport(player, destination, spawn);
        if (player.level() != destination) throw new IllegalStateException("Observer teleport failed");
      }
      manager.observers().register(new ObserverEntry(id, active.session().matchId(), mode));
      endedViews.remove(id);
      if (active.session().host() instanceof MinecraftMatchHost host) host.viewPublisher().forgetObserver(id);
      evacuating.remove(id);
    } catch (RuntimeException failure) {
      manager.observers().remove(id);
      evacuating.put(id, active.session().matchId());
      try {
        evacuate(player);
      } catch (RuntimeException recovery) {
        failure.addSuppressed(recovery);
      }
      throw failure;
    } finally {
      if (!evacuating.containsKey(id)) manager.visibility().prepared(id);
      // Runs on failure too, so voice and tab state reflect the rollback.
      changed();
    }
    // Reached only after a successful switch, because the catch always rethrows.
    active.session().audit("observer_mode", id + ":" + mode);
  }

  /**
   * Admin observers get creative mode and stay visible; normal observers get adventure mode and
   * are made invisible. The inventory is cleared each time, including on a mode switch.
   */
  private void applyState(ServerPlayer player, ObserverMode mode) {
    player.setGlowingTag(false);
    player.setGameMode(mode == ObserverMode.ADMIN ? GameType.CREATIVE : GameType.ADVENTURE);
    player.setInvisible(mode == ObserverMode.NORMAL);
    InventoryPolicy.clear(player);
    PlayerSafetyPolicy.enforce(player);
  }

  void leave(ServerPlayer player) {
    ObserverPortalCollisionPolicy.clear(player);
    var entry = manager.observers().find(player.getUUID()).orElse(null);
    // A player with no entry but still queued in evacuating only retries evacuate.
    if (entry == null && !evacuating.containsKey(player.getUUID())) return;
    if (entry != null) {
      // Queued before removal, so if evacuate throws, tick retries it and the interaction policy
      // still treats the player as an observer.
      evacuating.put(player.getUUID(), entry.matchId());
      manager.visibility().prepare(player.getUUID());
      manager.observers().remove(player.getUUID());
      clearPresentation(player, entry.matchId());
    }
    changed();
    try {
      evacuate(player);
    } finally {
      // Runs again so a finished or failed evacuation is published; exceptions from evacuate still
      // reach the caller.
      changed();
    }
  }

  /**
   * Drops the observer from the current match host's view publisher, when there is one, and queues
   * a session-ended notice for match.
   */
  private void clearPresentation(ServerPlayer player, MatchId match) {
    if (manager.session() != null && manager.session().host() instanceof MinecraftMatchHost host) {
      host.viewPublisher().forgetObserver(player.getUUID());
    }
    endedViews.put(player.getUUID(), match);
  }

  /**
   * Success is judged by the player's level afterwards. If prepareLobbyPlayer did not land them in
   * the lobby level, the entry stays in evacuating and the exception propagates.
   */
  private void evacuate(ServerPlayer player) {
    manager.connections.prepareLobbyPlayer(player);
    if (player.level() != manager.worldHost.lobby().level()) {
      throw new IllegalStateException("Observer evacuation failed");
    }
    evacuating.remove(player.getUUID());
    manager.visibility().prepared(player.getUUID());
  }

  /**
   * Drops all observer state without moving the player; a queued session-ended notice is
   * discarded, not sent.
   */
  void disconnected(ServerPlayer player) {
    ObserverPortalCollisionPolicy.clear(player);
    manager.observers().remove(player.getUUID());
    evacuating.remove(player.getUUID());
    endedViews.remove(player.getUUID());
    manager.visibility().prepared(player.getUUID());
    changed();
  }

  /**
   * Works in two passes. First, every entry for match is unregistered and queued. Then each queued
   * player for that match, including players queued earlier by leave or a failed observe, is moved
   * to the lobby. Failures are combined through appendFailure and thrown after both passes.
   */
  void evacuateMatch(MatchId match) {
    RuntimeException failure = null;
    for (var entry : manager.observers().entries()) {
      if (!entry.matchId().equals(match)) continue;
      manager.observers().remove(entry.playerId());
      evacuating.put(entry.playerId(), match);
      manager.visibility().prepare(entry.playerId());
      var player = manager.server.getPlayerList().getPlayer(entry.playerId());
      if (player != null) try {
        clearPresentation(player, match);
      } catch (RuntimeException exception) {
        failure = MatchShutdownCoordinator.appendFailure(failure, exception);
      }
    }
    changed();
    // Copied because evacuate removes entries during the loop.
    for (var entry : List.copyOf(evacuating.entrySet())) {
      if (!entry.getValue().equals(match)) continue;
      var player = manager.server.getPlayerList().getPlayer(entry.getKey());
      // Offline players are dropped from the queue rather than retried.
      if (player == null) {
        evacuating.remove(entry.getKey());
        manager.visibility().prepared(entry.getKey());
        continue;
      }
      try {
        evacuate(player);
      } catch (RuntimeException exception) {
        failure = MatchShutdownCoordinator.appendFailure(failure, exception);
      }
    }
    changed();
    if (failure != null) throw failure;
    // Even with no recorded failure, the call fails while any player remains queued for match.
    if (evacuating.containsValue(match)) {
      throw new IllegalStateException("Observer evacuation remains pending");
    }
  }

  /**
   * Returns online players in the given mode who are registered for the current unfinished session
   * and stand in its match level; returns an empty list when there is no session or it has
   * finished.
   */
  List<ServerPlayer> players(ObserverMode mode) {
    var session = manager.session();
    if (session == null || session.finished()) return List.of();
    return manager.observers().entries().stream()
        .filter(entry -> entry.mode() == mode)
        .filter(entry -> entry.matchId().equals(session.matchId()))
        .map(entry -> manager.server.getPlayerList().getPlayer(entry.playerId()))
        .filter(Objects::nonNull)
        .filter(player -> manager.isActiveMatchLevel(player.level()))
        .toList();
  }

  /**
   * Per-tick upkeep in three stages: check each registered observer, retry queued evacuations,
   * then retry synchronization and publish tab and observer snapshots.
   */
  void tick() {
    for (var entry : manager.observers().entries()) {
      var player = manager.server.getPlayerList().getPlayer(entry.playerId());
      // Offline observers are unregistered without evacuation.
      if (player == null) {
        manager.observers().remove(entry.playerId());
        changed();
        continue;
      }
      // An observer whose session ended or changed, or who left the match level, is sent to the
      // lobby. Errors are only logged at debug, because the evacuating entry makes the next tick
      // retry.
      if (manager.session() == null
          || manager.session().finished()
          || !manager.session().matchId().equals(entry.matchId())
          || !manager.isActiveMatchLevel(player.level())) {
        try {
          leave(player);
        } catch (RuntimeException failure) {
          Veiled.LOGGER.debug("Observer evacuation will retry", failure);
        }
        continue;
      }
      // Admin observers who lost the permission are observed again as NORMAL; if that fails,
      // observe has already unregistered them and queued them for evacuation.
      if (entry.administrative()
          && !VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
        try {
          observe(player, ObserverMode.NORMAL);
        } catch (RuntimeException failure) {
          Veiled.LOGGER.warn("Observer demotion failed; privileges revoked and evacuation queued", failure);
        }
        continue;
      }
      // Mode state is reasserted each tick, so changes made elsewhere are undone within one tick.
      var expected = entry.administrative() ? GameType.CREATIVE : GameType.ADVENTURE;
      if (player.gameMode.getGameModeForPlayer() != expected) player.setGameMode(expected);
      player.setInvisible(!entry.administrative());
      player.setGlowingTag(false);
    }
    // Copied because evacuate removes entries while iterating.
    for (var id : List.copyOf(evacuating.keySet())) {
      var player = manager.server.getPlayerList().getPlayer(id);
      if (player == null) {
        evacuating.remove(id);
        manager.visibility().prepared(id);
        continue;
      }
      try {
        evacuate(player);
        changed();
      } catch (RuntimeException failure) {
        Veiled.LOGGER.debug("Observer evacuation pending", failure);
      }
    }
    if (synchronizationPending) synchronize();
    // A publication failure sets synchronizationPending, so the next tick runs a full synchronize.
    try {
      manager.tabs.publish(false);
      if (manager.session() != null
          && manager.session().host() instanceof MinecraftMatchHost host) {
        var visible = new ArrayList<>(players(ObserverMode.NORMAL));
        visible.addAll(players(ObserverMode.ADMIN));
        host.viewPublisher().publishObservers(visible);
      }
    } catch (RuntimeException failure) {
      synchronizationPending = true;
      Veiled.LOGGER.debug("Observer snapshot publication will retry", failure);
    }
  }

  boolean pendingEvacuation(UUID id) {
    return evacuating.containsKey(id);
  }

  /**
   * Resends tab data and chunk tracking for one observer, then forces a fresh observer snapshot by
   * forgetting what was last published to them. Ignored unless the player observes and stands in
   * the active match level.
   */
  void resynchronize(ServerPlayer player) {
    if (!manager.observers().observing(player.getUUID())
        || !manager.isActiveMatchLevel(player.level())) return;
    manager.tabs.send(player);
    ObserverTrackingRefresher.refreshViewer(player);
    if (manager.session().host() instanceof MinecraftMatchHost host) {
      host.viewPublisher().forgetObserver(player.getUUID());
      host.viewPublisher().publishObservers(List.of(player));
    }
  }

  /**
   * Observer state changes end here. The pending flag is set before synchronize, so a failed
   * synchronize is retried by tick.
   */
  private void changed() {
    manager.voice.publishModeration();
    manager.refreshObserverVoice();
    synchronizationPending = true;
    synchronize();
  }

  /**
   * Sends queued session-ended notices, publishes tabs with the true flag, and refreshes tracking
   * for every player in the active match level. Notice entries are removed even for offline
   * players. The pending flag is cleared only on full success.
   */
  private void synchronize() {
    try {
      for (var entry : List.copyOf(endedViews.entrySet())) {
        var player = manager.server.getPlayerList().getPlayer(entry.getKey());
        if (player != null) {
          ServerPlayNetworking.send(player, new SessionEndedPayload(entry.getValue().value()));
        }
        endedViews.remove(entry.getKey());
      }
      manager.tabs.publish(true);
      if (manager.startup.activeMatch != null) {
        for (var viewer : List.copyOf(manager.startup.activeMatch.runtimeMap().level().players())) {
          ObserverTrackingRefresher.refreshViewer(viewer);
        }
      }
      synchronizationPending = false;
    } catch (RuntimeException failure) {
      Veiled.LOGGER.warn("Observer presentation synchronization will retry", failure);
    }
  }
}
