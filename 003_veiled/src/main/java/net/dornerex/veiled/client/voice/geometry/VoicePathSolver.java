/*
 * Finds a route for a voice from speaker to listener through a captured geometry snapshot. A clear
 * direct segment is returned at once, and an UNKNOWN one gives INCOMPLETE. Otherwise an A* search
 * runs over sample points: the centres of the free-space boxes of each block cell, taken from the
 * current cell and its six neighbours, with straight-line distance to the listener as the
 * heuristic. Once a node within 2.5 blocks of the listener sees it clearly, the predecessor chain
 * gets doorway crossings inserted, is shortened by line of sight and becomes a VoicePath. A
 * still-valid previous path is kept unless the new one is shorter by more than the hysteresis.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoicePathSolver {
    /**
     * BLOCKED is reported only when the frontier emptied with no missing cell and no UNKNOWN
     * segment; a reached limit, an interrupt or unknown data gives INCOMPLETE.
     */
    public enum Status { FOUND, BLOCKED, INCOMPLETE }

    /**
     * path is non-null only for FOUND; expandedNodes counts polled nodes that were not stale (0 on
     * the direct shortcut); boundaryReached is set when the search asked for a cell outside the
     * scene's contains range.
     */
    public record Result(Status status, VoicePath path, int expandedNodes, long solveNanos, boolean boundaryReached) {
    }

    /**
     * cost is the distance travelled from the speaker; priority adds the straight distance to the
     * listener, the A* estimate the queue orders by.
     */
    private record Node(Vec3 point, double cost, double priority) {
    }

    public Result solve(VoiceGeometrySnapshot scene, Vec3 speaker, Vec3 listener, int limit, VoicePath previous, double hysteresis) {
        return solve(scene, speaker, listener, limit, previous, hysteresis, AcousticListeningProfile.PARTICIPANT);
    }

    public Result solve(
        VoiceGeometrySnapshot scene,
        Vec3 speaker,
        Vec3 listener,
        int limit,
        VoicePath previous,
        double hysteresis,
        AcousticListeningProfile profile
    ) {
        // Taken before the direct check so solveNanos also covers the early returns.
        long started = System.nanoTime();
        var direct = AcousticVisibility.segment(scene, speaker, listener, profile).visibility();
        if (direct == AcousticVisibility.Visibility.CLEAR) {
            return result(Status.FOUND, path(scene, List.of(speaker, listener), true, profile), 0, started, false);
        }
        if (direct == AcousticVisibility.Visibility.UNKNOWN) {
            return result(Status.INCOMPLETE, null, 0, started, false);
        }

        // distance and predecessor are keyed by Vec3 equality, so sample points recomputed for the
        // same cell must be equal objects to match; samples caches each cell's points for this
        // solve only.
        var frontier = new PriorityQueue<Node>(Comparator.comparingDouble(Node::priority));
        var distance = new HashMap<Vec3, Double>();
        var predecessor = new HashMap<Vec3, Vec3>();
        var samples = new HashMap<BlockPos, List<Vec3>>();
        frontier.add(new Node(speaker, 0.0, speaker.distanceTo(listener)));
        distance.put(speaker, 0.0);
        var incomplete = false;
        var boundaryReached = false;
        var expanded = 0;
        // Leaving through the limit or an interrupt normally leaves the frontier non-empty, which
        // forces INCOMPLETE below.
        while (!frontier.isEmpty() && expanded < limit && !Thread.currentThread().isInterrupted()) {
            var current = frontier.poll();
            // Lazy priority-queue decrease-key: skip stale entries.
            if (current.cost() > distance.getOrDefault(current.point(), Double.POSITIVE_INFINITY)) continue;
            expanded++;
            // 6.25 is 2.5 squared: a node 2 blocks away (4.0) is tried against the listener, one 3
            // blocks away (9.0) is not.
            if (current.point().distanceToSqr(listener) < 6.25 &&
                AcousticVisibility.segment(scene, current.point(), listener, profile).visibility() == AcousticVisibility.Visibility.CLEAR) {
                var raw = new ArrayList<Vec3>();
                raw.add(listener);
                // The speaker has no predecessor, so the walk ends there; after reversing, raw
                // runs speaker, intermediate points, listener.
                for (var point = current.point(); point != null; point = predecessor.get(point)) raw.add(point);
                Collections.reverse(raw);
                // Openings are inserted before simplifying because simplify never shortcuts past
                // an opening point, so the doorway crossings survive into the final path.
                var found = path(scene, simplify(scene, VoicePortalLocator.insertOpenings(scene, raw, profile), profile), false, profile);
                var retained = revalidate(scene, previous, speaker, listener, profile);
                // Example: new path 10.0, previous path still clear at 10.3, hysteresis 0.5; 10.3
                // <= 10.5 so the previous route is kept and the result does not flip between
                // near-equal routes.
                if (retained != null && retained.pathLength() <= found.pathLength() + hysteresis) found = retained;
                return result(Status.FOUND, found, expanded, started, false);
            }
            var cell = BlockPos.containing(current.point());
            // side -1 stands for the current cell itself, 0 to 5 for the six Direction neighbours.
            for (int side = -1; side < 6; side++) {
                var next = side < 0 ? cell : cell.relative(Direction.values()[side]);
                // A null box list means the cell was never captured, so a BLOCKED verdict can no
                // longer be trusted.
                if (scene.boxes(next.getX(), next.getY(), next.getZ()) == null) {
                    incomplete = true;
                    if (!scene.contains(next)) boundaryReached = true;
                    continue;
                }
                for (var point : samples.computeIfAbsent(next, pos -> samplePositions(scene, pos, profile))) {
                    if (point.equals(current.point())) continue;
                    var cost = current.cost() + current.point().distanceTo(point);
                    // Checked before the visibility test so a segment is only traced for points it
                    // could improve.
                    if (cost >= distance.getOrDefault(point, Double.POSITIVE_INFINITY)) continue;
                    var visibility = AcousticVisibility.segment(scene, current.point(), point, profile).visibility();
                    // An UNKNOWN segment is still not followed, but it keeps the outcome from
                    // becoming BLOCKED.
                    if (visibility == AcousticVisibility.Visibility.UNKNOWN) incomplete = true;
                    if (visibility != AcousticVisibility.Visibility.CLEAR) continue;
                    distance.put(point, cost);
                    predecessor.put(point, current.point());
                    frontier.add(new Node(point, cost, cost + point.distanceTo(listener)));
                }
            }
        }
        return result(!incomplete && frontier.isEmpty() ? Status.BLOCKED : Status.INCOMPLETE, null, expanded, started, boundaryReached);
    }

    private static Result result(Status status, VoicePath path, int expanded, long started, boolean boundaryReached) {
        return new Result(status, path, expanded, System.nanoTime() - started, boundaryReached);
    }

    public static VoicePath revalidate(VoiceGeometrySnapshot scene, VoicePath previous, Vec3 speaker, Vec3 listener) {
        return revalidate(scene, previous, speaker, listener, AcousticListeningProfile.PARTICIPANT);
    }

    /**
     * Moves the previous route's end points to the current speaker and listener and accepts it
     * only if every segment is still CLEAR; a missing or direct previous path gives null.
     */
    public static VoicePath revalidate(
        VoiceGeometrySnapshot scene,
        VoicePath previous,
        Vec3 speaker,
        Vec3 listener,
        AcousticListeningProfile profile
    ) {
        if (previous == null || previous.direct()) return null;
        var points = new ArrayList<>(previous.points());
        points.set(0, speaker);
        points.set(points.size() - 1, listener);
        for (int i = 1; i < points.size(); i++) {
            if (AcousticVisibility.segment(scene, points.get(i - 1), points.get(i), profile).visibility() != AcousticVisibility.Visibility.CLEAR) return null;
        }
        return path(scene, points, false, profile);
    }

    /**
     * Length is the sum of segment lengths and crossed is the union of panels reported by each
     * segment; a direct path uses the speaker as its apparent source.
     */
    private static VoicePath path(VoiceGeometrySnapshot scene, List<Vec3> points, boolean direct, AcousticListeningProfile profile) {
        double length = 0.0;
        var crossed = new HashSet<BlockPos>();
        for (int i = 1; i < points.size(); i++) {
            length += points.get(i - 1).distanceTo(points.get(i));
            crossed.addAll(AcousticVisibility.segment(scene, points.get(i - 1), points.get(i), profile).panels());
        }
        return new VoicePath(direct, points, direct ? points.getFirst() : VoicePortalLocator.apparentSource(scene, points, profile), length, 1.0, routeKey(scene, points, direct), crossed);
    }

    /**
     * Builds a label for the route from the openings it passes and the blocks where it turns,
     * joined by "/", with back-to-back repeats dropped; for instance an x-plane door in block
     * 10,64,5 followed by a bend in block 12,64,5 gives "x10,64,5/c12,64,5", and a route with
     * neither gives "unlocalized".
     */
    private static String routeKey(VoiceGeometrySnapshot scene, List<Vec3> points, boolean direct) {
        if (direct) return "direct";
        var features = new ArrayList<String>();
        for (int i = 0; i < points.size(); i++) {
            var point = points.get(i);
            for (var opening : scene.openings()) {
                var cell = opening.cell();
                if (VoicePortalLocator.contains(opening, point)) {
                    // Opening feature: its axis and world block coordinates.
                    var feature = (opening.xPlane() ? "x" : "z") + cell.getX() + "," + cell.getY() + "," + cell.getZ();
                    if (!features.isEmpty() && features.getLast().equals(feature)) continue;
                    features.add(feature);
                }
            }
            // Only interior points have both an incoming and an outgoing segment, so only they can
            // be bends.
            if (i <= 0 || i >= points.size() - 1) continue;
            var incoming = dominantAxis(point.subtract(points.get(i - 1)));
            var outgoing = dominantAxis(points.get(i + 1).subtract(point));
            // Example: incoming (1, 0, 0.2) has axis X and outgoing (0.3, 0, 1) has axis Z, so the
            // point counts as a bend; two mostly-X segments do not.
            if (incoming == outgoing) continue;
            var cell = BlockPos.containing(point);
            // Corner feature: the world coordinates of the block holding the bend.
            var feature = "c" + cell.getX() + "," + cell.getY() + "," + cell.getZ();
            if (features.isEmpty() || !features.getLast().equals(feature)) {
                features.add(feature);
            }
        }
        return features.isEmpty() ? "unlocalized" : String.join("/", features);
    }

    /** 0=X, 1=Y, 2=Z; ties prefer X, then Y. */
    private static int dominantAxis(Vec3 direction) {
        double x = Math.abs(direction.x), y = Math.abs(direction.y), z = Math.abs(direction.z);
        return x >= y && x >= z ? 0 : y >= z ? 1 : 2;
    }

    public static List<Vec3> simplify(VoiceGeometrySnapshot scene, List<Vec3> raw) {
        return simplify(scene, raw, AcousticListeningProfile.PARTICIPANT);
    }

    /**
     * Greedy shortcut: from each anchor, the farthest raw point seen CLEAR is kept, but the search
     * never looks past the first opening point after the anchor. Example: with an opening at index
     * 2 of five points, index 0 can jump at most to 2, then 2 may jump straight to 4.
     */
    public static List<Vec3> simplify(VoiceGeometrySnapshot scene, List<Vec3> raw, AcousticListeningProfile profile) {
        var simplified = new ArrayList<Vec3>();
        simplified.add(raw.getFirst());
        int anchor = 0;
        while (anchor < raw.size() - 1) {
            int stop = raw.size() - 1;
            for (int i = anchor + 1; i < raw.size() - 1; i++) {
                if (VoicePortalLocator.atOpening(scene, raw.get(i))) { stop = i; break; }
            }
            // If no later point is CLEAR the next point is taken anyway, so the anchor always
            // advances and the loop ends.
            int farthest = anchor + 1;
            for (int i = stop; i > anchor; i--) {
                if (AcousticVisibility.segment(scene, raw.get(anchor), raw.get(i), profile).visibility() == AcousticVisibility.Visibility.CLEAR) { farthest = i; break; }
            }
            simplified.add(raw.get(farthest));
            anchor = farthest;
        }
        return simplified;
    }

    /**
     * Neighbours are included because a collision box can reach past its own block; uncaptured
     * neighbours are ignored, and a fully solid cell yields no sample points.
     */
    private static List<Vec3> samplePositions(VoiceGeometrySnapshot scene, BlockPos pos, AcousticListeningProfile profile) {
        // Free space of the cell after subtracting the collision boxes of it and its neighbours;
        // panel boxes are skipped when the profile transmits through them.
        List<AABB> free = new ArrayList<>();
        free.add(new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1));
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    var boxes = scene.boxes(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    if (boxes == null) continue;
                    var panel = scene.panel(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    for (var obstacle : boxes) {
                        if (profile.transmitsThroughPortalPanels() && panel != null && panel.boxes().contains(obstacle)) continue;
                        var remaining = new ArrayList<AABB>();
                        for (var space : free) subtract(space, obstacle, remaining);
                        free = remaining;
                    }
                }
            }
        }
        // Example: an empty cell keeps its whole unit box and gives one point at its centre; a
        // cell whose lower half is solid gives one point at height y + 0.75.
        return free.stream().map(AABB::getCenter).toList();
    }

    /**
     * Splits a minus b into at most six disjoint slabs: the parts of a beyond the overlap on X,
     * then within that X range beyond it on Y, then within both ranges beyond it on Z; a box that
     * does not touch b is kept whole.
     */
    private static void subtract(AABB a, AABB b, List<AABB> out) {
        if (!a.intersects(b)) { out.add(a); return; }
        double x0 = Math.max(a.minX, b.minX), x1 = Math.min(a.maxX, b.maxX), y0 = Math.max(a.minY, b.minY), y1 = Math.min(a.maxY, b.maxY), z0 = Math.max(a.minZ, b.minZ), z1 = Math.min(a.maxZ, b.maxZ);
        add(out, a.minX, a.minY, a.minZ, x0, a.maxY, a.maxZ); add(out, x1, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ);
        add(out, x0, a.minY, a.minZ, x1, y0, a.maxZ); add(out, x0, y1, a.minZ, x1, a.maxY, a.maxZ);
        add(out, x0, y0, a.minZ, x1, y1, z0); add(out, x0, y0, z1, x1, y1, a.maxZ);
    }
    private static void add(List<AABB> out, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Slabs thinner than 1.0E-5 on any axis are dropped, so boxes that merely touch leave no
        // flat slivers.
        if (x1 - x0 > 1.0E-5 && y1 - y0 > 1.0E-5 && z1 - z0 > 1.0E-5) out.add(new AABB(x0, y0, z0, x1, y1, z1));
    }
}
