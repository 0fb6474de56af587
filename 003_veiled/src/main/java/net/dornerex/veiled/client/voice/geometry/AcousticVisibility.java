package net.dornerex.veiled.client.voice.geometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Line of sound between two points through a captured voice scene. A segment is blocked by any
 * collision box it passes through, except closed panels (doors, trapdoors, fence gates) for a
 * profile that transmits through them; those are reported as crossed instead.
 */
public final class AcousticVisibility {
    /** UNKNOWN means the segment leaves the scene or passes a cell that was not captured. */
    public enum Visibility { CLEAR, BLOCKED, UNKNOWN }

    /** Crossed panels are keyed by their assembly position, so a door counts once. */
    public record Segment(Visibility visibility, Set<BlockPos> panels) {
        public Segment {
            panels = Set.copyOf(panels);
        }
    }

    private AcousticVisibility() {
    }

    /** The participant view of a segment: any closed panel blocks it. */
    public static Visibility test(VoiceGeometrySnapshot scene, Vec3 from, Vec3 to) {
        return segment(scene, from, to, AcousticListeningProfile.PARTICIPANT).visibility();
    }

    /**
     * Walks the cells the segment passes and tests their boxes and those of the cells around them,
     * because a collision box may reach past its own block. A box in the way wins over an unknown
     * cell.
     */
    public static Segment segment(VoiceGeometrySnapshot scene, Vec3 from, Vec3 to, AcousticListeningProfile profile) {
        boolean unknown = false;
        Set<BlockPos> crossed = new LinkedHashSet<>();
        Set<BlockPos> tested = new HashSet<>();
        for (BlockPos cell : cells(from, to)) {
            if (scene.boxes(cell.getX(), cell.getY(), cell.getZ()) == null) unknown = true;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos near = cell.offset(dx, dy, dz);
                        if (!tested.add(near)) continue;
                        List<AABB> boxes = scene.boxes(near.getX(), near.getY(), near.getZ());
                        if (boxes == null) continue;
                        for (AABB box : boxes) {
                            if (!crosses(box, from, to)) continue;
                            VoiceGeometrySnapshot.Panel panel = scene.panel(near.getX(), near.getY(), near.getZ());
                            if (panel == null || !profile.transmitsThroughPortalPanels()) {
                                return new Segment(Visibility.BLOCKED, Set.of());
                            }
                            crossed.add(panel.assembly());
                        }
                    }
                }
            }
        }
        return new Segment(unknown ? Visibility.UNKNOWN : Visibility.CLEAR, crossed);
    }

    /**
     * Cells from the start cell to the end cell in the order the segment enters them (a voxel
     * walk). A zero-length segment gives its one cell.
     */
    private static List<BlockPos> cells(Vec3 from, Vec3 to) {
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double nextX = boundary(from.x, x, stepX, dx), nextY = boundary(from.y, y, stepY, dy), nextZ = boundary(from.z, z, stepZ, dz);
        double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        var result = new ArrayList<BlockPos>();
        result.add(new BlockPos(x, y, z));
        // Each step crosses one cell face, so the walk ends after at most this many steps even
        // when rounding misses the end cell.
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        for (int i = 0; i < steps; i++) {
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            result.add(new BlockPos(x, y, z));
        }
        return result;
    }

    /** Segment parameter at which the first cell face on this axis is reached. */
    private static double boundary(double start, int cell, int step, double delta) {
        if (step == 0) return Double.POSITIVE_INFINITY;
        double face = step > 0 ? cell + 1 : cell;
        return (face - start) / delta;
    }

    /**
     * True when the segment passes through the inside of the box. Merely touching a face, edge or
     * corner does not count, so a point standing on a floor is not blocked by it.
     */
    private static boolean crosses(AABB box, Vec3 from, Vec3 to) {
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double enter = 0.0, exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0) {
                if (start[axis] <= min[axis] || start[axis] >= max[axis]) return false;
                continue;
            }
            double a = (min[axis] - start[axis]) / delta[axis];
            double b = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            if (enter >= exit) return false;
        }
        return true;
    }
}
