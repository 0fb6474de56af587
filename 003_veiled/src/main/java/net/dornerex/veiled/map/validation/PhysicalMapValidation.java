/*
 * Checks that map positions fit inside two-dimensional boundary volumes and records map.boundary
 * issues instead of throwing. validate builds the play area volume and, when a meeting area
 * exists, a circular sanctuary around it. Each check compiles its list of volumes and, when given
 * a position, asks the compiled plan to place a 0.6 by 0.6 footprint centred on it. Without a
 * meeting area, player slots and execution positions are not checked.
 */
package net.dornerex.veiled.map.validation;

import java.util.List;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.boundary.BoundaryBox;
import net.dornerex.veiled.position.boundary.BoundaryCompiler;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.dornerex.veiled.position.boundary.BoundaryVolume;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.position.boundary.VerticalPolicy;

final class PhysicalMapValidation {
    private static final BoundaryCompiler COMPILER = new BoundaryCompiler();

    private PhysicalMapValidation() {
    }

    static void validate(MapDefinition map, List<ValidationIssue> issues) {
        BoundaryVolume playable = volume("map", BoundaryReason.MAP, map.playArea());
        check(issues, "playArea", List.of(playable), null);
        check(issues, "daySpawn", List.of(playable), map.daySpawn());
        PositionRegion meeting = map.meetingArea();
        if (meeting == null) return;
        // Meeting seats and execution positions must fit inside this circle alone, while houses
        // and the day spawn need only the play area.
        BoundaryVolume sanctuary = circle("meeting", BoundaryReason.MEETING, meeting);
        check(issues, "meetingArea", List.of(playable, sanctuary), meeting);
        for (int index = 0; index < map.playerSlots().size(); index++) {
            PlayerSlot slot = map.playerSlots().get(index);
            if (slot == null) continue;
            check(issues, "playerSlots[" + index + "].house", List.of(playable), slot.house());
            check(issues, "playerSlots[" + index + "].meetingSeat", List.of(sanctuary),
                    slot.meetingSeat());
        }
        for (int index = 0; index < map.executionPositions().size(); index++)
            check(issues, "executionPositions[" + index + "]", List.of(sanctuary),
                    map.executionPositions().get(index));
    }

    /**
     * Only the centre and radius of the region are used; its height plays no part.
     */
    private static BoundaryVolume circle(String id, BoundaryReason reason, PositionRegion region) {
        return volume(id, reason, new CircularPlayArea(region.x(), region.z(), region.radius()));
    }

    /**
     * Volumes have no vertical limit, so these checks compare only X and Z.
     */
    private static BoundaryVolume volume(String id, BoundaryReason reason, PlayArea area) {
        return new BoundaryVolume(id, reason, area, new VerticalPolicy.Unbounded());
    }

    private static void check(
            List<ValidationIssue> issues,
            String path,
            List<BoundaryVolume> volumes,
            PositionRegion position
    ) {
        // Each call compiles its volumes again. A compile failure is reported under the path being
        // checked and skips the placement test, and the playArea call passes no position, so it
        // tests compilation only.
        CompiledMovementPlan plan;
        try {
            plan = COMPILER.compile(volumes);
        } catch (IllegalArgumentException failure) {
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.boundary.compile", path));
            return;
        }
        if (position == null) return;
        try {
            plan.requirePlacement(new BoundaryBox(position.x() - 0.3,
                    position.z() - 0.3,
                    position.x() + 0.3,
                    position.z() + 0.3));
        } catch (IllegalArgumentException failure) {
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.boundary.clearance", path));
        }
    }
}
