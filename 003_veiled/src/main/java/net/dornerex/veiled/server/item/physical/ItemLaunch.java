/*
 * Holds a thrown item's starting velocity, which must be non-null with finite components.
 */
package net.dornerex.veiled.server.item.physical;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record ItemLaunch(Vec3 velocity) {
    public ItemLaunch {
        Objects.requireNonNull(velocity);
        if (!Double.isFinite(velocity.x) || !Double.isFinite(velocity.y) || !Double.isFinite(velocity.z))
            throw new IllegalArgumentException("Invalid item launch velocity");
    }

    public static ItemLaunch ordinary(ServerPlayer player) {
        return new ItemLaunch(player.getViewVector(1.0F).scale(0.2).add(0.0, 0.1, 0.0));
    }

    public static ItemLaunch charged(ServerPlayer player, int charge) {
        // The charge is clamped to the range 1 to 6 and scales both the forward push and the lift;
        // for example, a charge of 10 becomes 6, giving the view vector times 1.8 plus 0.6 upward.
        int bounded = Math.max(1, Math.min(6, charge));
        return new ItemLaunch(player.getViewVector(1.0F).scale(0.3D * bounded).add(0.0, 0.1D * bounded, 0.0));
    }
}
