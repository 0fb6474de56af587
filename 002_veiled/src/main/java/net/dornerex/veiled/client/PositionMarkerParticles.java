/*
 * Every fifth client tick, draws a ring of END_ROD particles around the player's required
 * position. Only points within the configured visibility distance of the player are drawn.
 */
package net.dornerex.veiled.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.config.ConfigStore;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.map.PositionKind;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;

/** Draws a particle circle around the player's required position. */
public final class PositionMarkerParticles {
    private static int tick;
    private static double visibilityDistance;

    private PositionMarkerParticles() {
    }

    public static void register() {
        visibilityDistance = ConfigStore.loadNavigationSettings().visibilityDistance();
        ClientTickEvents.END_CLIENT_TICK.register(PositionMarkerParticles::onTick);
    }

    @SuppressWarnings("null")
    private static void onTick(Minecraft minecraft) {
        if (++tick % 5 != 0 || minecraft.player == null || minecraft.level == null) return;
        var view = ClientGameState.view();
        if (view == null || view.requiredPosition() == null) return;
        var target = view.requiredPosition();
        if (!GuidanceParticles.active(target.kind(), view.phase())) return;
        boolean movementArea = target.kind() == PositionKind.FREE;
        // A FREE target marks a movement area and is ringed only during MEETING, after
        // GuidanceParticles.active has also allowed it.
        if (movementArea && view.phase() != MatchPhase.MEETING) return;
        if (!minecraft.level.dimension().identifier().toString().equals(target.levelId())) return;
        // Movement areas get a point count derived from their radius; every other target uses 32
        // points.
        int points = movementArea ? CircleMarkerParticles.playAreaPoints(target.radius()) : 32;
        for (int index = 0; index < points; index++) {
            // Points are spaced evenly around the circle. With 32 points, index 8 is a quarter
            // turn, at centre z plus the radius.
            double angle = Math.PI * 2.0 * index / points;
            double x = target.x() + Math.cos(angle) * target.radius();
            double z = target.z() + Math.sin(angle) * target.radius();
            if (GuidanceParticles.visible(x, z, minecraft.player.getX(), minecraft.player.getZ(),
                    visibilityDistance)) {
                minecraft.level.addParticle(ParticleTypes.END_ROD, x, target.y() + 0.10, z, 0, 0, 0);
            }
        }
    }
}
