/*
 * Turns a match phase, map and player position state into a PlayerMovementPlan, and tests whether
 * a bounding box sits inside a seat region or a horizontal circle. plan stacks boundary volumes:
 * the map wall in walled phases, the meeting circle once a player is latched, and then one entry
 * for the player's active position constraint. A region constraint becomes a seat or execution
 * volume only if the body fits it. A horizontal constraint becomes a meeting circle. A room
 * constraint is carried beside the volumes rather than as one. One shared BoundaryCompiler
 * compiles every volume.
 */
package net.dornerex.veiled.server.match;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.HorizontalRegion;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.PositionConstraint;
import net.dornerex.veiled.position.PositionState;
import net.dornerex.veiled.position.boundary.BoundaryBox;
import net.dornerex.veiled.position.boundary.BoundaryCompiler;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.dornerex.veiled.position.boundary.BoundarySnapshot;
import net.dornerex.veiled.position.boundary.BoundaryVolume;
import net.dornerex.veiled.position.boundary.VerticalPolicy;
import net.dornerex.veiled.server.spatial.PlayerMovementPlan;
import net.dornerex.veiled.server.spatial.ServerBoundaryCollision;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.world.phys.AABB;

public final class MatchBoundaryPolicy {

    private static final BoundaryCompiler COMPILER = new BoundaryCompiler();
    /**
     * Phases in which the map's play area acts as a wall. Other phases get no map volume from
     * plan.
     */
    private static final Set<MatchPhase> WALLED_PHASES = EnumSet.of(
            MatchPhase.FREE_DAY,
            MatchPhase.MEETING,
            MatchPhase.RETURN_HOME);

    private MatchBoundaryPolicy() { }

    /**
     * halfWidth is the player's horizontal half-extent and only affects whether a region volume
     * fits. meetingLatched requires the map to have a meeting area, because the meeting volume is
     * read from it.
     */
    public static PlayerMovementPlan plan(
            MatchPhase phase,
            MapDefinition map,
            PositionState state,
            boolean meetingLatched,
            double halfWidth) {
        ArrayList<BoundaryVolume> volumes = new ArrayList<>();
        // A map without a play area contributes no wall, even in a walled phase.
        if (WALLED_PHASES.contains(phase) && map.playArea() != null) {
            volumes.add(PlayerMovementPlan.mapVolume(map));
        }
        if (meetingLatched) {
            volumes.add(meeting(map.meetingArea().horizontalRegion()));
        }
        AcousticRoomId room = null;
        // Position constraints apply only when there is a state and its containment is active.
        // Otherwise only the phase and meeting volumes remain.
        if (state != null && state.containmentActive()) {
            switch (state.assignment().constraint()) {
                // If the body is too wide for the region, regionVolume is empty and no seat or
                // execution volume is added for this constraint.
                case PositionConstraint.Region region -> regionVolume(
                        state.assignment().kind(),
                        region.region(),
                        halfWidth).ifPresent(volumes::add);
                case PositionConstraint.Horizontal horizontal -> {
                    // When latched, a meeting volume from the map's meeting area is already
                    // present, so the constraint's own horizontal circle is not added on top of
                    // it.
                    if (!meetingLatched) {
                        volumes.add(meeting(horizontal.region()));
                    }
                }
                // The room id goes into the plan separately. The projector turns it into room
                // collision instead of a boundary volume.
                case PositionConstraint.Room required -> room = required.room();
            }
        }
        return new PlayerMovementPlan(
                new BoundarySnapshot(volumes),
                room,
                state == null ? 0L : state.revision());
    }

    public static boolean insideRegion(
            PositionRegion region,
            AABB box) {
        // The feet height (minY) must lie within the region's vertical tolerance of its y. For
        // example, with y 64 and tolerance 0.5, a minY of 64.6 fails before any horizontal test.
        if (Math.abs(box.minY - region.y()) > region.target().verticalTolerance()) return false;
        // Falls back to the horizontal centre test when the body cannot fit the region volume
        return regionVolume(
                PositionKind.MEETING_SEAT,
                region,
                halfWidth(box)).map(volume -> COMPILER.compile(volume)
                        .contains(ServerBoundaryCollision.body(box)))
                .orElseGet(() -> region.horizontalRegion().contains(
                        (box.minX + box.maxX) / 2d,
                        (box.minZ + box.maxZ) / 2d));
    }

    public static boolean insideHorizontal(
            HorizontalRegion region,
            AABB box) {
        // The meeting circle is vertically unbounded, so only the horizontal footprint of the box
        // matters.
        return COMPILER.compile(meeting(region)).contains(ServerBoundaryCollision.body(box));
    }

    public static double halfWidth(AABB box) {
        // Takes the larger of the X and Z extents; for example, a box 0.6 wide and 0.4 deep gives
        // 0.3.
        return Math.max(box.maxX - box.minX, box.maxZ - box.minZ) / 2d;
    }

    /**
     * Builds a circular volume at the region centre with a vertical recovery band of y plus or
     * minus the tolerance. The kind only selects the execution or seat name and reason. The volume
     * is returned only if a square 2*halfWidth across, centred on the region, is contained in the
     * compiled volume; this is how a body too wide for the seat is detected.
     */
    private static Optional<BoundaryVolume> regionVolume(
            PositionKind kind,
            PositionRegion region,
            double halfWidth) {
        boolean execution = kind == PositionKind.EXECUTION_SLOT;
        double tolerance = region.target().verticalTolerance();
        BoundaryVolume volume = new BoundaryVolume(
                execution ? "execution" : "seat",
                execution ? BoundaryReason.EXECUTION : BoundaryReason.SEAT,
                new CircularPlayArea(
                        region.x(),
                        region.z(),
                        region.radius()),
                new VerticalPolicy.RecoveryBand(
                        region.y() - tolerance,
                        region.y() + tolerance));
        BoundaryBox anchored = new BoundaryBox(
                region.x() - halfWidth,
                region.z() - halfWidth,
                region.x() + halfWidth,
                region.z() + halfWidth);
        return COMPILER.compile(volume).contains(anchored)
                ? Optional.of(volume)
                : Optional.empty();
    }

    /**
     * Circular volume with no vertical limit, used both for the map's meeting area and for
     * horizontal position constraints.
     */
    private static BoundaryVolume meeting(HorizontalRegion region) {
        return new BoundaryVolume(
                "meeting",
                BoundaryReason.MEETING,
                new CircularPlayArea(
                        region.x(),
                        region.z(),
                        region.radius()),
                new VerticalPolicy.Unbounded());
    }
}
