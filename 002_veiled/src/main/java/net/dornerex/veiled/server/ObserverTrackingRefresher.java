/*
 * Makes the chunk source reprocess the viewer's position, so entity tracking for that viewer is
 * recomputed.
 */
package net.dornerex.veiled.server;

import net.minecraft.server.level.ServerPlayer;

public final class ObserverTrackingRefresher {
  private ObserverTrackingRefresher() {}

  public static void refreshViewer(ServerPlayer viewer) {
    viewer.level().getChunkSource().move(viewer);
  }
}
