/*
 * Draws a ring of end rod particles around the player's current guidance destination. register
 * reads the visibility distance and hooks onTick to the end of each client tick. onTick throttles
 * itself and checks that the client is in the spatial context's dimension and outside the target.
 * It then passes the ring's points through a distance filter before spawning them.
 */
package net.dornerex.veiled.client.presentation;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.config.persistence.ConfigStore;
import net.dornerex.veiled.map.model.position.PositionAnchor;
import net.dornerex.veiled.map.model.position.PositionTarget;
import net.dornerex.veiled.spatial.GuidanceTarget;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;

public final class PositionMarkerParticles {
    /**
     * Counts client ticks so drawing can run on every fifth one.
     */
    private static int tick;

    private static double visibilityDistance;

    private PositionMarkerParticles() {
    }

    public static void register() {
        // Read once at registration; onTick uses this stored value.
        visibilityDistance = ConfigStore.loadNavigationSettings().visibilityDistance();
        ClientTickEvents.END_CLIENT_TICK.register(PositionMarkerParticles::onTick);
    }

    private static void onTick(Minecraft minecraft) {
        tick++;
        SpatialContextView context = ClientSpatialState.context();
        // This dimension id string is compared with the context's dimension below; it is null when
        // no level is loaded.
        String dimension = minecraft.level == null
                ? null : minecraft.level.dimension().identifier().toString();
        // At 20 ticks per second this redraws four times a second. The counter still advances on
        // skipped ticks, so the rhythm holds.
        if (tick % 5 != 0
                || minecraft.player == null
                || minecraft.level == null) {
            return;
        }
        GuidanceTarget guidance = ClientSpatialState.target();
        if (context == null
                || guidance == null
                || !context.dimension().equals(dimension)) {
            return;
        }
        PositionTarget target = guidance.destination();
        // No marker is drawn once the player stands inside the target.
        if (target.contains(
                minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ())) {
            return;
        }
        PositionAnchor anchor = target.anchor();
        CircleMarkerParticles.forEach(
                anchor.x(),
                anchor.z(),
                target.horizontalRadius(),
                CircleMarkerParticles.POSITION_POINTS,
                (x, z) -> {
                    if (GuidanceParticles.visible(
                            x,
                            z,
                            minecraft.player.getX(),
                            minecraft.player.getZ(),
                            visibilityDistance
                    )) {
                        minecraft.level.addParticle(
                                ParticleTypes.END_ROD, x, anchor.y() + 0.1, z, 0.0, 0.0, 0.0);
                    }
                }
        );
    }
}
