/*
 * Tests whether a position, or a straight movement segment, stays inside one night room. A cell
 * belongs when the published geometry gives it a medium and the night room index labels it with
 * the required room. A segment is walked from start cell to end cell, and every cell it touches
 * and every face it crosses must pass, so one failing cell or blocked face rejects the whole move.
 */
package net.dornerex.veiled.acoustic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class NightMovementBoundary {
    private NightMovementBoundary() {
    }

    static boolean belongsToRoom(AcousticTopology topology, BlockPos pos, AcousticRoomId required) {
        return topology.publishedGeometry().mediumAt(topology.grid().index(pos)) != null
                && required.equals(topology.nightRooms().roomAt(pos));
    }

    static boolean segmentStaysInRoom(AcousticTopology topology, Vec3 from, Vec3 to, AcousticRoomId required) {
        // NaN or infinite coordinates are rejected before any conversion to cells.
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
        // Per axis: step is the direction of travel, stride is the fraction of the segment spent
        // crossing one cell, and next is the fraction at which the first cell boundary is reached.
        // An axis without movement never crosses.
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] > 0
                    ? 1
                    : delta[axis] < 0 ? -1 : 0;
            stride[axis] = step[axis] == 0
                    ? Double.POSITIVE_INFINITY
                    : 1 / Math.abs(delta[axis]);
            next[axis] = step[axis] == 0
                    ? Double.POSITIVE_INFINITY
                    : (cell[axis] + (step[axis] > 0 ? 1.0 : 0.0) - origin[axis]) / delta[axis];
        }

        // Amanatides-Woo traversal that checks every supercover cell and crossed face, including ties.
        while (cell[0] != target[0] || cell[1] != target[1] || cell[2] != target[2]) {
            double crossing = Double.POSITIVE_INFINITY;
            for (int axis = 0; axis < 3; axis++) {
                // Only axes not yet at the target cell take part. Each pass therefore moves at
                // least one axis a cell toward the end, and the loop stops there even if next
                // drifts.
                if (cell[axis] != target[axis]) {
                    crossing = Math.min(crossing, next[axis]);
                }
            }
            int axes = 0;
            for (int axis = 0; axis < 3; axis++) {
                if (cell[axis] != target[axis] && next[axis] == crossing) {
                    axes |= 1 << axis;
                }
            }
            // Tied axes mean the segment passes an edge or corner, so every nonempty subset of
            // them is visited. Example: from (0.5,0.5,0.5) to (1.5,0.5,1.5), X and Z tie at 0.5,
            // and cells (1,0,1), (0,0,1) and (1,0,0) are each checked.
            for (int subset = axes; subset != 0; subset = (subset - 1) & axes) {
                BlockPos touched = new BlockPos(cell[0] + ((subset & 1) != 0 ? step[0] : 0),
                        cell[1] + ((subset & 2) != 0 ? step[1] : 0),
                        cell[2] + ((subset & 4) != 0 ? step[2] : 0));
                if (!belongsToRoom(topology, touched, required)) {
                    return false;
                }
                for (int axis = 0; axis < 3; axis++) {
                    if ((subset & (1 << axis)) != 0) {
                        Direction facing = switch (axis) {
                            case 0 -> step[axis] > 0 ? Direction.EAST : Direction.WEST;
                            case 1 -> step[axis] > 0 ? Direction.UP : Direction.DOWN;
                            default -> step[axis] > 0 ? Direction.SOUTH : Direction.NORTH;
                        };
                        // Each axis in the subset is checked as a crossing from the cell one step
                        // back on that axis. For (1,0,1) above, that means EAST from (0,0,1) and
                        // SOUTH from (1,0,0).
                        BlockPos predecessor = touched.relative(facing.getOpposite());
                        if (!topology.publishedGeometry().canCross(
                                topology.grid().index(predecessor),
                                topology.grid().index(touched),
                                facing)) {
                            return false;
                        }
                    }
                }
            }
            // All tied axes advance together, onto the cell named by the full subset.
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
        return Double.isFinite(pos.x)
                && Double.isFinite(pos.y)
                && Double.isFinite(pos.z);
    }
}
