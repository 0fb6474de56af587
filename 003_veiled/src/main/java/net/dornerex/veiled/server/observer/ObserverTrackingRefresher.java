/*
 * Makes the viewer's level chunk source re-evaluate that player's position, so chunk and entity
 * tracking around them is recomputed at once.
 */
package net.dornerex.veiled.server.observer;

import net.minecraft.server.level.ServerPlayer;

public final class ObserverTrackingRefresher {
    private ObserverTrackingRefresher() {
    }

    public static void refreshViewer(ServerPlayer viewer) {
        viewer.level().getChunkSource().move(viewer);
    }
}
