/*
 * Geometry helpers for open doorways, each modelled as the mid plane of its block along X or Z,
 * bounded to that block's unit square. insertOpenings adds the points where route segments cross
 * such planes, contains and atOpening test whether a point sits on one, and apparentSource picks
 * the point a listener should hear the voice from. VoicePathSolver runs insertOpenings before
 * simplifying a found route and relies on atOpening to keep those points.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class VoicePortalLocator {
    private VoicePortalLocator() {
    }

    public static List<Vec3> insertOpenings(VoiceGeometrySnapshot scene, List<Vec3> route) {
        return insertOpenings(scene, route, AcousticListeningProfile.PARTICIPANT);
    }

    /**
     * For each segment a to b the crossing parameter t with each plane is solved on X or Z.
     * Example: a.x 3.2, b.x 5.2 and an x-plane opening in block x 4 give plane 4.5 and t 0.65. A
     * crossing is kept only inside the block's open square and when the point itself tests CLEAR.
     */
    public static List<Vec3> insertOpenings(VoiceGeometrySnapshot scene, List<Vec3> route, AcousticListeningProfile profile) {
        var result = new ArrayList<Vec3>();
        result.add(route.getFirst());
        for (int i = 1; i < route.size(); i++) {
            var a = route.get(i - 1);
            var b = route.get(i);
            var crossings = new ArrayList<Vec3>();
            for (var opening : scene.openings()) {
                var cell = opening.cell();
                double start = opening.xPlane() ? a.x : a.z;
                double end = opening.xPlane() ? b.x : b.z;
                double plane = (opening.xPlane() ? cell.getX() : cell.getZ()) + 0.5;
                // A segment running parallel to the plane has no single crossing.
                if (Math.abs(end - start) < 1.0E-9) continue;
                double t = (plane - start) / (end - start);
                // A crossing at t near 0 is the previous segment's end, already added; t exactly 1
                // is accepted and the duplicate of b is filtered below.
                if (t <= 1.0E-6 || t > 1.0) continue;
                var crossing = a.lerp(b, t);
                var lateral = opening.xPlane() ? crossing.z - cell.getZ() : crossing.x - cell.getX();
                if (lateral <= 0.0 || lateral >= 1.0 || crossing.y <= cell.getY() || crossing.y >= cell.getY() + 1) continue;
                if (AcousticVisibility.segment(scene, crossing, crossing, profile).visibility() == AcousticVisibility.Visibility.CLEAR) crossings.add(crossing);
            }
            crossings.sort(Comparator.comparingDouble(a::distanceToSqr));
            // 1.0E-10 is a squared distance, so points closer than 1.0E-5 count as the same point.
            for (var point : crossings) if (result.getLast().distanceToSqr(point) > 1.0E-10) result.add(point);
            if (result.getLast().distanceToSqr(b) > 1.0E-10) result.add(b);
        }
        return result;
    }

    public static boolean atOpening(VoiceGeometrySnapshot scene, Vec3 point) {
        return openingAt(scene, point) != null;
    }

    private static VoiceGeometrySnapshot.Opening openingAt(VoiceGeometrySnapshot scene, Vec3 point) {
        for (var opening : scene.openings()) if (contains(opening, point)) return opening;
        return null;
    }

    /**
     * True when the point lies within 1.0E-5 of the mid plane and strictly inside the block's
     * lateral and vertical bounds.
     */
    static boolean contains(VoiceGeometrySnapshot.Opening opening, Vec3 point) {
        var cell = opening.cell();
        var normal = opening.xPlane() ? point.x - cell.getX() : point.z - cell.getZ();
        var lateral = opening.xPlane() ? point.z - cell.getZ() : point.x - cell.getX();
        return Math.abs(normal - 0.5) < 1.0E-5 && lateral > 0.0 && lateral < 1.0 && point.y > cell.getY() && point.y < cell.getY()+1;
    }

    public static Vec3 apparentSource(VoiceGeometrySnapshot scene, List<Vec3> path) {
        return apparentSource(scene, path, AcousticListeningProfile.PARTICIPANT);
    }

    public static Vec3 apparentSource(VoiceGeometrySnapshot scene, List<Vec3> path, AcousticListeningProfile profile) {
        // Scan the path's openings from the listener end back toward the speaker.
        var listener = path.getLast();
        // For each opening point, the step toward the next point shows which side of the plane the
        // listener is on; a step parallel to the plane says nothing and is skipped.
        for (int i = path.size() - 2; i > 0; i--) {
            var point = path.get(i);
            var opening = openingAt(scene, point);
            if (opening == null) continue;
            var arrival = path.get(i + 1).subtract(point);
            double direction = opening.xPlane() ? arrival.x : arrival.z;
            if (Math.abs(direction) < 1.0E-6) continue;
            // Probe several anchors past the opening on the listener's side; the first one
            // reachable from the opening and clear to the listener becomes the source.
            for (double offset = 0.53; offset <= 1.03; offset += 0.05) {
                var nearSide = opening.xPlane()
                    ? point.add(Math.copySign(offset, direction), 0.0, 0.0)
                    : point.add(0.0, 0.0, Math.copySign(offset, direction));
                if (AcousticVisibility.segment(scene, point, nearSide, profile).visibility() != AcousticVisibility.Visibility.CLEAR) continue;
                if (AcousticVisibility.segment(scene, nearSide, listener, profile).visibility() != AcousticVisibility.Visibility.CLEAR) continue;
                return nearSide;
            }
        }
        // No opening qualifies: fall back to the earliest bend with a clear line to the listener.
        for (int i = 1; i < path.size() - 1; i++) {
            if (AcousticVisibility.segment(scene, path.get(i), listener, profile).visibility() == AcousticVisibility.Visibility.CLEAR) return path.get(i);
        }
        // For a path of only speaker and listener this is the speaker.
        return path.get(path.size() - 2);
    }
}
