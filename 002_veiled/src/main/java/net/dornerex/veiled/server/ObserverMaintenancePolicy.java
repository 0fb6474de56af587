/*
 * Records an authorized admin observer as the current actor on this thread while an operation
 * runs, so code inside can look them up by level.
 */
package net.dornerex.veiled.server;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ObserverMaintenancePolicy {
  private static final ThreadLocal<ServerPlayer> actor = new ThreadLocal<>();

  private ObserverMaintenancePolicy() {}

  /**
   * Non-administrators run the operation without being recorded. The previous actor is restored
   * afterwards, so nested calls unwind in order, and the outermost call removes the thread-local.
   */
  public static <T> T perform(ServerPlayer player, Supplier<T> operation) {
    var manager = ServerRuntime.find(player.level().getServer());
    if (manager == null || !ObserverInteractionPolicy.administrator(player, manager)) {
      return operation.get();
    }
    var previous = actor.get();
    actor.set(player);
    try {
      return operation.get();
    } finally {
      if (previous == null) actor.remove();
      else actor.set(previous);
    }
  }

  /**
   * Returns null unless the recorded actor is in level and still passes the administrator check at
   * lookup time.
   */
  public static ServerPlayer authorizedActor(ServerLevel level) {
    var player = actor.get();
    if (player == null || player.level() != level) return null;
    var manager = ServerRuntime.find(level.getServer());
    return manager != null && ObserverInteractionPolicy.administrator(player, manager)
        ? player
        : null;
  }
}
