/*
 * Keeps a body inside every compiled boundary volume while checking or moving it. slide sweeps the
 * remaining motion, stops the body a skin short of the first contact, re-verifies the shortened
 * leg, then projects the unused motion against every normal met so far and repeats. firstHit
 * merges HorizontalBoundaryMath sweeps from all volumes into one earliest fraction.
 */
package net.dornerex.veiled.position.boundary;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class CompiledMovementPlan {
    private final BoundaryGeometryContract contract;
    private final List<CompiledBoundaryVolume> volumes;

    CompiledMovementPlan(BoundaryGeometryContract contract, List<CompiledBoundaryVolume> volumes) {
        this.contract = contract;
        this.volumes = List.copyOf(volumes);
    }

    public BoundaryGeometryContract contract() {
        return contract;
    }

    public List<CompiledBoundaryVolume> volumes() {
        return volumes;
    }

    public boolean contains(BoundaryBox body) {
        return volumes.stream().allMatch(volume -> volume.contains(body));
    }

    public void requirePlacement(BoundaryBox body) {
        double skin = contract.contactSkin();
        for (CompiledBoundaryVolume volume : volumes) {
            BoundaryBox local = body.relativeTo(volume.origin());
            boolean nearPlane = volume.planes().stream().anyMatch(plane -> {
                BoundaryVector normal = plane.normal();
                // Near means the gap is at most the skin scaled by |x| + |z| of the normal; e.g.
                // skin 0.01 and normal (0.6, 0.8) reject gaps up to 0.014.
                return plane.offset() - local.support(normal) <= skin * (Math.abs(normal.x()) + Math.abs(normal.z()));
            });
            // Solids count as grown by the skin on both axes, so lying within skin of one fails
            // too.
            boolean nearSolid = volume.forbidden().stream().anyMatch(solid ->
                    solid.minX() - local.maxX() <= skin && local.minX() - solid.maxX() <= skin
                            && solid.minZ() - local.maxZ() <= skin && local.minZ() - solid.maxZ() <= skin);
            if (nearPlane || nearSolid) {
                throw new IllegalArgumentException("Insufficient body clearance in " + volume.source().id());
            }
        }
    }

    /**
     * Unlike slide, any blocking hit fails: the sweep must reach fraction 1.0 and the end position
     * must be contained.
     */
    public boolean canTraverse(BoundaryBox start, BoundaryVector delta) {
        if (!contains(start)) return false;
        ContactHit hit = firstHit(start, delta);
        return completes(hit) && contains(start.moved(delta));
    }

    public BoundaryMove slide(BoundaryBox start, BoundaryVector wanted) {
        if (!contains(start)) throw new IllegalStateException("Invalid starting body");
        double skin = contract.contactSkin();
        double threshold = skin * skin;
        List<BoundaryVector> legs = new ArrayList<>();
        LinkedHashSet<BoundaryContact> contacts = new LinkedHashSet<>();
        LinkedHashSet<BoundaryVector> normals = new LinkedHashSet<>();
        BoundaryVector accepted = BoundaryVector.ZERO;
        BoundaryVector remaining = wanted;

        for (int iteration = 0; iteration < contract.maxContactIterations(); iteration++) {
            // Squared lengths are compared, so leftover motion no longer than the skin ends the
            // loop.
            if (remaining.squared() <= threshold) break;
            BoundaryBox body = start.moved(accepted);
            ContactHit hit = firstHit(body, remaining);
            double fraction = hit == null ? 1.0 : hit.fraction();
            if (hit != null) {
                double retreat = 0.0;
                for (BoundaryContact contact : hit.contacts()) {
                    double approach = contact.normal().dot(remaining);
                    // Cutting skin / approach from the fraction pulls the body back exactly the
                    // skin along that normal; e.g. skin 0.01 and approach 0.5 retreat 0.02. The
                    // largest retreat over the touched normals wins.
                    if (approach > 0.0) retreat = Math.max(retreat, skin / approach);
                }
                fraction = Math.max(0.0, fraction - retreat);
            }
            BoundaryVector step = remaining.mul(fraction);
            BoundaryVector total = accepted.add(step);
            // Rounding can leave the shortened leg still blocked or outside, so it is re-swept
            // and, on failure, bisected down to a verified fraction.
            if (hit != null && !checkedContactLeg(start, body, accepted, step)) {
                fraction = safeContactFraction(start, body, accepted, remaining, fraction);
                step = remaining.mul(fraction);
                total = accepted.add(step);
            }
            if (!contains(start.moved(total))) throw new IllegalStateException("Unverified movement leg");
            if (!step.equals(BoundaryVector.ZERO)) {
                legs.add(step);
                accepted = total;
            }
            if (hit == null) {
                remaining = BoundaryVector.ZERO;
                break;
            }
            contacts.addAll(hit.contacts());
            hit.contacts().forEach(contact -> normals.add(contact.normal()));
            // Unused motion is this leg's remainder, projected against every normal collected in
            // this call, not only this hit's.
            remaining = BoundaryContactProjection.project(remaining.mul(1.0 - fraction), normals, skin);
        }
        // Blocked is true only when the iteration cap ran out with more than a skin of motion
        // left, since every other exit leaves the remainder at or below it.
        return new BoundaryMove(accepted, legs, List.copyOf(contacts), remaining.squared() > threshold);
    }

    /**
     * Bisects between 0, taken as safe, and the contact fraction, taken as unsafe; 53 halvings
     * match a double's significand bits, shrinking the gap to rounding size.
     */
    private double safeContactFraction(BoundaryBox start, BoundaryBox body, BoundaryVector accepted,
                                       BoundaryVector motion, double roundedContact) {
        double safe = 0.0;
        for (int i = 0; i < 53; i++) {
            double middle = safe + (roundedContact - safe) / 2.0;
            if (checkedContactLeg(start, body, accepted, motion.mul(middle))) safe = middle;
            else roundedContact = middle;
        }
        return safe;
    }

    private boolean checkedContactLeg(BoundaryBox start, BoundaryBox body, BoundaryVector accepted, BoundaryVector step) {
        ContactHit hit = firstHit(body, step);
        return completes(hit) && contains(start.moved(accepted.add(step)));
    }

    private static boolean completes(ContactHit hit) {
        // Only exactly 1.0 reaches the end; a hit at 0.9999 blocks.
        return hit == null || hit.fraction() == 1.0;
    }

    private record ContactHit(double fraction, List<BoundaryContact> contacts) {
    }

    /**
     * Keeps only the earliest fraction across volumes, tagging normals with the volume's source
     * id; tied volumes all add contacts, and null means nothing is hit.
     */
    private ContactHit firstHit(BoundaryBox body, BoundaryVector delta) {
        double earliest = Double.POSITIVE_INFINITY;
        List<BoundaryContact> contacts = new ArrayList<>();
        for (CompiledBoundaryVolume volume : volumes) {
            HorizontalBoundaryMath.Hit hit = HorizontalBoundaryMath.firstHit(
                    body, delta, volume, contract.contactSkin());
            if (hit == null) continue;
            if (hit.fraction() < earliest) {
                earliest = hit.fraction();
                contacts.clear();
            }
            if (hit.fraction() == earliest) {
                for (BoundaryVector normal : hit.normals()) {
                    contacts.add(new BoundaryContact(volume.source().id(), normal));
                }
            }
        }
        return contacts.isEmpty() ? null : new ContactHit(earliest, contacts);
    }
}
