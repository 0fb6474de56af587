/*
 * Decides whether night movement stays inside one acoustic room. belongsToRoom accepts a block
 * only when the published geometry gives it a medium and the room index maps it to the required
 * room. segmentStaysInRoom walks every grid cell a straight segment passes through, in order, and
 * checks each cell and each face crossing between consecutive cells. Where the segment crosses an
 * edge or corner, every cell touching that point is checked, so movement cannot slip diagonally
 * past a blocked cell.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Checks that night movement stays within one acoustic room. */
public final class NightMovementBoundary {
    private NightMovementBoundary() {}

    public static boolean belongsToRoom(AcousticTopology topology, BlockPos pos, AcousticRoomId required) {
        return topology.publishedGeometry().mediumAt(topology.grid().index(pos)) != null
                && required.equals(topology.nightRooms().roomAt(pos));
    }

    public static boolean segmentStaysInRoom(AcousticTopology topology, Vec3 from, Vec3 to, AcousticRoomId required) {
        // NaN or infinite coordinates are rejected before any cell arithmetic.
        if (!finite(from) || !finite(to)) {
            return false;
        }
        BlockPos start = BlockPos.containing(from);
        BlockPos end = BlockPos.containing(to);
        if (!belongsToRoom(topology, start, required) || !belongsToRoom(topology, end, required)) {
            return false;
        }

        int[] cell = {start.getX(), start.getY(), start.getZ()};
        int[] target = {end.getX(), end.getY(), end.getZ()};
        double[] origin = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] stride = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
            // stride is the segment fraction per cell along an axis, and next is the fraction at
            // the first boundary; from.x = 2.25 to 4.25 gives delta 2, stride 0.5 and next (3 -
            // 2.25) / 2 = 0.375.
            stride[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY
                    : 1.0 / Math.abs(delta[axis]);
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY
                    : (cell[axis] + (step[axis] > 0 ? 1.0 : 0.0) - origin[axis]) / delta[axis];
        }

        // Axes already at their target are excluded below, so rounding cannot step past the end
        // cell.
        while (cell[0] != target[0] || cell[1] != target[1] || cell[2] != target[2]) {
            double crossing = Double.POSITIVE_INFINITY;
            for (int axis = 0; axis < 3; axis++) {
                if (cell[axis] != target[axis]) {
                    crossing = Math.min(crossing, next[axis]);
                }
            }
            // Bitmask of all axes whose boundary is reached at this same fraction, meaning an edge
            // or corner when several bits are set.
            int axes = 0;
            for (int axis = 0; axis < 3; axis++) {
                if (cell[axis] != target[axis] && next[axis] == crossing) {
                    axes |= 1 << axis;
                }
            }
            // Visits every non-empty subset of the tied axes; axes 0b011 yields subsets 3, 2 and
            // 1, covering the diagonal cell and both side cells.
            for (int subset = axes; subset != 0; subset = (subset - 1) & axes) {
                BlockPos touched = new BlockPos(cell[0] + ((subset & 1) != 0 ? step[0] : 0),
                        cell[1] + ((subset & 2) != 0 ? step[1] : 0),
                        cell[2] + ((subset & 4) != 0 ? step[2] : 0));
                if (!belongsToRoom(topology, touched, required)) {
                    return false;
                }
                for (int axis = 0; axis < 3; axis++) {
                    if ((subset & (1 << axis)) == 0) {
                        continue;
                    }
                    Direction stepDirection = switch (axis) {
                        case 0 -> step[axis] > 0 ? Direction.EAST : Direction.WEST;
                        case 1 -> step[axis] > 0 ? Direction.UP : Direction.DOWN;
                        default -> step[axis] > 0 ? Direction.SOUTH : Direction.NORTH;
                    };
                    // The cell one step back along this axis, so each axis move in the subset is
                    // checked as a face crossing into touched.
                    BlockPos predecessor = touched.relative(stepDirection.getOpposite());
                    if (!topology.publishedGeometry().canCross(topology.grid().index(predecessor),
                            topology.grid().index(touched), stepDirection)) {
                        return false;
                    }
                }
            }
            // All tied axes advance together, moving to the diagonal cell already checked above.
            for (int axis = 0; axis < 3; axis++) {
                if ((axes & (1 << axis)) != 0) {
                    cell[axis] += step[axis];
                    next[axis] += stride[axis];
                }
            }
        }
        return true;
    }

    private static boolean finite(Vec3 pos) {
        return Double.isFinite(pos.x) && Double.isFinite(pos.y) && Double.isFinite(pos.z);
    }
}
