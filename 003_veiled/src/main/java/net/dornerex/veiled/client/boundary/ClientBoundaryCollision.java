/*
 * Clamps local player movement against the installed boundary. Spectators, players without
 * physics, and moves where no plan matches the current spatial context and dimension get the
 * candidate back untouched; otherwise both the requested and candidate vectors go to
 * EntityBoundaryCollision.
 */
package net.dornerex.veiled.client.boundary;

import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.position.EntityBoundaryCollision;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/// Applies the compiled boundary collision to local player movement. Contexts
/// without a compiled boundary keep the candidate movement unchanged.
public final class ClientBoundaryCollision {
    private ClientBoundaryCollision() {
    }

    public static Vec3 constrain(LocalPlayer player, Vec3 requested, Vec3 candidate) {
        if (player.isSpectator() || player.noPhysics) {
            return candidate;
        }
        CompiledMovementPlan plan = ClientBoundaryState.collisionPlan(
                ClientSpatialState.context(),
                player.level().dimension().identifier().toString());
        // An empty volume list counts as no boundary, the same test the render extractor uses.
        if (plan == null || plan.volumes().isEmpty()) {
            return candidate;
        }
        return EntityBoundaryCollision.constrain(player, plan, requested, candidate);
    }
}
