/*
 * Decides whether a player counts as an observer for interaction rules, using the server's
 * GameManager. Normal observers and players awaiting evacuation never interact. Admin observers
 * interact only while administrator holds, which needs the active match level, an admin entry and
 * current admin permission. Any other player interacts freely.
 */
package net.dornerex.veiled.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class ObserverInteractionPolicy {
  private ObserverInteractionPolicy() {}

  /**
   * True for a ServerPlayer that is a normal observer or queued for evacuation. False for any
   * other entity, or when no manager is found for the server.
   */
  public static boolean ordinary(Entity entity) {
    if (entity instanceof ServerPlayer player) {
      var manager = ServerRuntime.find(player.level().getServer());
      return manager != null
          && (manager.observers().ordinaryObserver(player.getUUID())
              || manager.observerEvacuationPending(player.getUUID()));
    }
    return false;
  }

  public static boolean mayInteract(ServerPlayer player, GameManager manager) {
    if (manager.observerEvacuationPending(player.getUUID())) return false;
    if (manager.observers().ordinaryObserver(player.getUUID())) return false;
    return !manager.observers().adminObserver(player.getUUID())
        || administrator(player, manager);
  }

  public static boolean administrator(ServerPlayer player, GameManager manager) {
    return manager.isActiveMatchLevel(player.level())
        && manager.observers().adminObserver(player.getUUID())
        && VeiledPermissions.canAdminister(player.createCommandSourceStack());
  }
}
