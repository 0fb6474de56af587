/*
 * Sweeps a body along a horizontal delta inside one volume, in that volume's local frame, and
 * finds the earliest fraction of the delta at which it would leave a containment plane or enter a
 * forbidden box. Plane exits and box entries compete on fraction, with ties pooling their normals;
 * null means the full delta is clear.
 */
package net.dornerex.veiled.position.boundary;

import java.util.ArrayList;
import java.util.List;

final class HorizontalBoundaryMath {
    private HorizontalBoundaryMath() {
    }

    record Hit(double fraction, List<BoundaryVector> normals) {
    }

    static Hit firstHit(BoundaryBox body, BoundaryVector delta, CompiledBoundaryVolume volume, double epsilon) {
        BoundaryBox local = body.relativeTo(volume.origin());
        Hit first = firstPlaneExit(local, delta, volume.planes(), epsilon);
        for (BoundaryBox solid : volume.forbidden()) {
            Hit next = sweepSolid(local, delta, solid);
            if (next == null) continue;
            if (first == null || next.fraction() < first.fraction()) {
                first = next;
            } else if (next.fraction() == first.fraction()) {
                List<BoundaryVector> combined = new ArrayList<>(first.normals());
                combined.addAll(next.normals());
                first = new Hit(first.fraction(), combined);
            }
        }
        return first;
    }

    private static Hit firstPlaneExit(
            BoundaryBox body,
            BoundaryVector delta,
            List<BoundaryPlane> planes,
            double epsilon
    ) {
        double earliest = Double.POSITIVE_INFINITY;
        List<BoundaryVector> normals = new ArrayList<>();
        for (BoundaryPlane plane : planes) {
            BoundaryVector normal = plane.normal();
            double gap = plane.offset() - body.support(normal);
            // Slack up to epsilon is tolerated, and such a small negative gap is clamped to zero
            // below so the hit lands at fraction 0.
            if (gap < -epsilon) throw new IllegalStateException("Body starts outside containment");
            double outward = normal.dot(delta);
            if (outward <= 0.0) continue;
            // E.g. gap 0.5 with outward speed 2 gives fraction 0.25; motion parallel to or away
            // from the plane cannot exit it.
            double fraction = Math.max(0.0, gap) / outward;
            if (fraction < earliest) {
                earliest = fraction;
                normals.clear();
            }
            if (fraction == earliest) normals.add(normal);
        }
        return earliest <= 1.0 ? new Hit(earliest, normals) : null;
    }

    private static Hit sweepSolid(BoundaryBox body, BoundaryVector delta, BoundaryBox solid) {
        if (body.overlaps(solid)) throw new IllegalStateException("Body starts in forbidden space");
        Slab x = slab(body.minX(), body.maxX(), solid.minX(), solid.maxX(), delta.x());
        Slab z = slab(body.minZ(), body.maxZ(), solid.minZ(), solid.maxZ(), delta.z());
        if (x == null || z == null) return null;
        double entry = Math.max(x.entry(), z.entry());
        double exit = Math.min(x.exit(), z.exit());
        // Rejects boxes behind the start, beyond the delta, or whose overlap interval is empty or
        // a single instant.
        if (entry < 0.0 || entry > 1.0 || exit <= entry) return null;
        List<BoundaryVector> normals = new ArrayList<>(2);
        // The blocking axis is the one whose entry set the overall entry; its normal points along
        // the motion, so a corner hit yields two normals.
        if (x.entry() == entry) normals.add(new BoundaryVector(Math.signum(delta.x()), 0.0));
        if (z.entry() == entry) normals.add(new BoundaryVector(0.0, Math.signum(delta.z())));
        return new Hit(entry, normals);
    }

    private record Slab(double entry, double exit) {
    }

    private static Slab slab(
            double low,
            double high,
            double solidLow,
            double solidHigh,
            double speed
    ) {
        // A still axis either never overlaps, ruling out any hit, or overlaps for all time,
        // leaving the other axis to decide.
        if (speed == 0.0) {
            return high <= solidLow || low >= solidHigh
                    ? null : new Slab(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
        // E.g. body [0, 1], box [3, 4], speed 4: entry (3 − 1)/4 = 0.5, exit (4 − 0)/4 = 1.0.
        return speed > 0.0
                ? new Slab((solidLow - high) / speed, (solidHigh - low) / speed)
                : new Slab((solidHigh - low) / speed, (solidLow - high) / speed);
    }
}
