/*
 * Checks a passage's horizontal movement against the play area's boundary plan. compile wraps the
 * whole PlayArea as a single map volume with no vertical limit. allows then tests a player-sized
 * square footprint, first at the start point and then along each hop of the passage in order.
 */
package net.dornerex.veiled.infrastructure.navigation.geometry;

import java.util.List;

import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.position.boundary.BoundaryBox;
import net.dornerex.veiled.position.boundary.BoundaryCompiler;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.dornerex.veiled.position.boundary.BoundaryVector;
import net.dornerex.veiled.position.boundary.BoundaryVolume;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.position.boundary.VerticalPolicy;
import net.minecraft.world.phys.Vec3;

public final class NavigationBoundaryClearance {
    private static final BoundaryCompiler COMPILER = new BoundaryCompiler();
    private NavigationBoundaryClearance() {}

    public static CompiledMovementPlan compile(PlayArea area) {
        return COMPILER.compile(List.of(new BoundaryVolume("map", BoundaryReason.MAP, area, new VerticalPolicy.Unbounded())));
    }

    /**
     * The footprint is 0.6 wide and centred on x,z. For x=10 and z=4 it spans 9.7 to 10.3 by 3.7
     * to 4.3.
     */
    public static BoundaryBox body(double x, double z) {
        return new BoundaryBox(x - .3, z - .3, x + .3, z + .3);
    }

    public static boolean allows(CompiledMovementPlan plan, Vec3 from, List<Vec3> passage) {
        // A missing or empty plan imposes no limit, so every passage passes.
        if (plan == null || plan.volumes().isEmpty()) return true;
        if (!plan.contains(body(from.x, from.z))) return false;
        for (Vec3 to : passage) {
            if (!plan.canTraverse(body(from.x, from.z), new BoundaryVector(to.x - from.x, to.z - from.z))) return false;
            from = to;
        }
        return true;
    }
}
