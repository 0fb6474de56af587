/*
 * Checks map positions against the play area, the vertical bounds and the meeting area's
 * footprint, and flags positions that overlap. Containment failures are errors. Overlaps are
 * warnings, raised among meeting seats, among execution positions, and between seats and execution
 * positions. One issue list is passed through all the helpers, and containment checks run before
 * the overlap passes. Null positions and null slots are skipped throughout.
 */
package net.dornerex.veiled.map.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.map.PositionRegion;

public final class MapGeometryValidator {
    public ValidationReport validate(MapDefinition map) {
        List<ValidationIssue> issues = new ArrayList<>();
        // A null map or a missing play area gives an empty report; MapDefinitionValidator reports
        // those cases.
        if (map == null || map.playArea() == null) {
            return new ValidationReport(issues);
        }
        requireInside(map, map.daySpawn(), "daySpawn", issues);
        requireInside(map, map.meetingArea(), "meetingArea", issues);
        for (int index = 0; index < map.playerSlots().size(); index++) {
            PlayerSlot slot = map.playerSlots().get(index);
            if (slot == null) {
                continue;
            }
            requireInside(map, slot.house(), "playerSlots[" + index + "].house", issues);
            requireInside(map, slot.meetingSeat(), "playerSlots[" + index + "].meetingSeat", issues);
            // A meeting seat must sit inside the play area and vertical bounds, and also inside
            // the meeting area's horizontal footprint.
            requireInsideMeetingArea(map.meetingArea(), slot.meetingSeat(), "playerSlots[" + index + "].meetingSeat", issues);
        }
        // Null slots are mapped to null rather than dropped, so list indexes in the paths still
        // match slot indexes.
        warnOverlaps(
                map.playerSlots().stream().map(slot -> slot == null ? null : slot.meetingSeat()).toList(),
                index -> "playerSlots[" + index + "].meetingSeat",
                "map.position.meeting_seat_overlap",
                issues
        );
        // Execution positions face the same checks as seats, including the meeting-area footprint.
        // Null entries pass through, because both helpers ignore a null region.
        for (int index = 0; index < map.executionPositions().size(); index++) {
            requireInside(map, map.executionPositions().get(index), "executionPositions[" + index + "]", issues);
            requireInsideMeetingArea(map.meetingArea(), map.executionPositions().get(index), "executionPositions[" + index + "]", issues);
        }
        warnOverlaps(
                map.executionPositions(),
                index -> "executionPositions[" + index + "]",
                "map.position.execution_overlap",
                issues
        );
        warnSeatExecutionOverlaps(map, issues);
        return new ValidationReport(issues);
    }

    /**
     * One region can raise two errors: one for the play area and one for the vertical bounds. The
     * vertical check is skipped when no bounds are set.
     */
    private static void requireInside(MapDefinition map, PositionRegion region, String path, List<ValidationIssue> issues) {
        if (region != null && !map.playArea().contains(region)) {
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_play_area", path));
        }
        if (region != null && map.verticalBounds() != null && !map.verticalBounds().contains(region)) {
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_vertical_bounds", path));
        }
    }

    /**
     * Only horizontal footprints are compared, so height plays no part here.
     */
    private static void requireInsideMeetingArea(PositionRegion meetingArea, PositionRegion region, String path, List<ValidationIssue> issues) {
        if (meetingArea == null || region == null) {
            return;
        }
        if (!meetingArea.horizontalRegion().contains(region.horizontalRegion())) {
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_meeting_area", path));
        }
    }

    /**
     * Each unordered pair is tested once. An overlapping pair adds two warnings, one at each path,
     * and both share one-based arguments. For example, indexes 0 and 2 give ["1", "3"] on both. A
     * region that overlaps n others gets n warnings.
     */
    private static void warnOverlaps(
            List<PositionRegion> regions,
            IntFunction<String> path,
            String code,
            List<ValidationIssue> issues
    ) {
        for (int first = 0; first < regions.size(); first++) {
            PositionRegion a = regions.get(first);
            if (a == null) continue;
            for (int second = first + 1; second < regions.size(); second++) {
                PositionRegion b = regions.get(second);
                if (b == null || !overlaps(a, b)) continue;
                List<String> arguments = List.of(Integer.toString(first + 1), Integer.toString(second + 1));
                issues.add(new ValidationIssue(IssueSeverity.WARNING, code, path.apply(first), arguments));
                issues.add(new ValidationIssue(IssueSeverity.WARNING, code, path.apply(second), arguments));
            }
        }
    }

    /**
     * Tests every meeting seat against every execution position. Each overlap adds a warning at
     * both paths, with the arguments seat number first and then execution number, both one-based.
     */
    private static void warnSeatExecutionOverlaps(MapDefinition map, List<ValidationIssue> issues) {
        for (int seatIndex = 0; seatIndex < map.playerSlots().size(); seatIndex++) {
            PlayerSlot slot = map.playerSlots().get(seatIndex);
            if (slot == null || slot.meetingSeat() == null) {
                continue;
            }
            for (int executionIndex = 0; executionIndex < map.executionPositions().size(); executionIndex++) {
                PositionRegion execution = map.executionPositions().get(executionIndex);
                if (execution == null || !overlaps(slot.meetingSeat(), execution)) {
                    continue;
                }
                List<String> arguments = List.of(
                        Integer.toString(seatIndex + 1),
                        Integer.toString(executionIndex + 1)
                );
                issues.add(new ValidationIssue(
                        IssueSeverity.WARNING,
                        "map.position.seat_execution_overlap",
                        "playerSlots[" + seatIndex + "].meetingSeat",
                        arguments
                ));
                issues.add(new ValidationIssue(
                        IssueSeverity.WARNING,
                        "map.position.seat_execution_overlap",
                        "executionPositions[" + executionIndex + "]",
                        arguments
                ));
            }
        }
    }

    /**
     * Two regions overlap when their Y gap is below the sum of their vertical tolerances and their
     * centres are horizontally closer than the sum of their radii. The comparisons are strict, so
     * regions that only touch do not overlap. For example, radii 1 and 1.5 with centres 2.5 apart
     * do not overlap, but centres 2.4 apart do.
     */
    private static boolean overlaps(PositionRegion a, PositionRegion b) {
        double dx = a.x() - b.x();
        double dz = a.z() - b.z();
        double radii = a.radius() + b.radius();
        return Math.abs(a.y() - b.y()) < a.target().verticalTolerance()
                + b.target().verticalTolerance()
                && dx * dx + dz * dz < radii * radii;
    }
}
