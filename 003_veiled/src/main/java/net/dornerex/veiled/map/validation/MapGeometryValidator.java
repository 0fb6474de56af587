/*
 * Checks that a map's positions fit its geometry. The spawn, location targets and trigger volumes
 * must lie within the play area and vertical bounds. For match maps the same holds for the meeting
 * area, slot houses and seats, and execution positions, and seats and executions must also sit
 * inside the meeting area's horizontal region. Out-of-bounds entries become ERROR issues, while
 * overlapping seats, overlapping executions and seats overlapping executions become WARNING
 * issues. Null fields are skipped rather than reported.
 */
package net.dornerex.veiled.map.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.TriggerVolume;

public final class MapGeometryValidator {
    public ValidationReport validate(MapDefinition map) {
        List<ValidationIssue> issues = new ArrayList<>();
        // Without a play area no containment can be tested, so the report is returned empty.
        if (map == null || map.playArea() == null) return new ValidationReport(issues);
        // Physical checks add their issues to the same list before the position checks run.
        PhysicalMapValidation.validate(map, issues);
        requireInside(map, map.daySpawn(), "daySpawn", issues);
        for (NamedLocation location : map.spatial().locations()) requireInside(map, location.target(), "spatial.locations[" + location.id() + "].target", issues);
        for (TriggerVolume volume : map.spatial().triggerVolumes()) {
            var path = "spatial.triggerVolumes[" + volume.id() + "]";
            if (!containsVolume(map.playArea(), volume)) issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_play_area", path));
            // A volume's minY must not go below the lower bound, but its maxY may exceed the upper
            // bound by one. With bounds 0..64, a maxY of 65 passes and 66 fails.
            if (map.verticalBounds() != null && (volume.minY() < map.verticalBounds().minY() || volume.maxY() > map.verticalBounds().maxY() + 1)) issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_vertical_bounds", path));
        }
        // Lobby maps stop here, and the match-only positions below are not checked.
        if (map.kind() == MapKind.LOBBY) return new ValidationReport(issues);
        requireInside(map, map.meetingArea(), "meetingArea", issues);
        for (var index = 0; index < map.playerSlots().size(); index++) {
            PlayerSlot slot = map.playerSlots().get(index);
            if (slot == null) continue;
            requireInside(map, slot.house(), "playerSlots[" + index + "].house", issues);
            requireInside(map, slot.meetingSeat(), "playerSlots[" + index + "].meetingSeat", issues);
            // A seat is tested against both the play area and the meeting area, so one seat can
            // produce up to three errors.
            requireInsideMeetingArea(map.meetingArea(), slot.meetingSeat(), "playerSlots[" + index + "].meetingSeat", issues);
        }
        // Null slots map to null seats so that list positions still match the slot indexes used in
        // the paths.
        warnOverlaps(map.playerSlots().stream().map(slot -> slot == null ? null : slot.meetingSeat()).toList(), index -> "playerSlots[" + index + "].meetingSeat", "map.position.meeting_seat_overlap", issues);
        for (var index = 0; index < map.executionPositions().size(); index++) {
            requireInside(map, map.executionPositions().get(index), "executionPositions[" + index + "]", issues);
            requireInsideMeetingArea(map.meetingArea(), map.executionPositions().get(index), "executionPositions[" + index + "]", issues);
        }
        // Only execution pairs within this one list are compared here; overlaps between seats and
        // executions are handled separately.
        warnOverlaps(map.executionPositions(), index -> "executionPositions[" + index + "]", "map.position.execution_overlap", issues);
        warnSeatExecutionOverlaps(map, issues);
        return new ValidationReport(issues);
    }

    /**
     * The play-area and vertical-bounds failures are reported independently, so one region can get
     * two errors, and a null region adds none.
     */
    private static void requireInside(MapDefinition map, PositionRegion region, String path, List<ValidationIssue> issues) {
        if (region != null && !map.playArea().contains(region)) issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_play_area", path));
        if (region != null && map.verticalBounds() != null && !map.verticalBounds().contains(region)) issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_vertical_bounds", path));
    }

    /**
     * Tests the trigger volume as a rectangle on the X/Z plane, using the polygon points' y
     * coordinate as Z.
     */
    private static boolean containsVolume(PlayArea area, TriggerVolume volume) {
        if (!area.contains(volume.minX(), volume.minZ()) || !area.contains(volume.maxX(), volume.minZ())
                || !area.contains(volume.maxX(), volume.maxZ()) || !area.contains(volume.minX(), volume.maxZ())) {
            return false;
        }
        // A rectangle whose corners all lie inside can still span an interior notch on a concave area. Edges may lie
        // on the rectangle's boundary, so only edges crossing its interior are treated as leaving the playable region.
        if (area instanceof PolygonArea polygon) {
            // Each vertex is paired with the next, and the last wraps back to the first. Only
            // axis-aligned edges are tested. A vertical edge at x=5 spanning 0..10 fails a volume
            // with X 0..10 and Z 2..8, because 5 lies strictly between 0 and 10 and the spans
            // overlap. An edge at x=0 only touches the side and passes.
            for (var index = 0; index < polygon.vertices().size(); index++) {
                MapPoint first = polygon.vertices().get(index);
                MapPoint second = polygon.vertices().get((index + 1) % polygon.vertices().size());
                if (first.x() == second.x() && first.x() > volume.minX() && first.x() < volume.maxX()
                        && Math.max(first.y(), second.y()) > volume.minZ() && Math.min(first.y(), second.y()) < volume.maxZ()) return false;
                if (first.y() == second.y() && first.y() > volume.minZ() && first.y() < volume.maxZ()
                        && Math.max(first.x(), second.x()) > volume.minX() && Math.min(first.x(), second.x()) < volume.maxX()) return false;
            }
        }
        return true;
    }

    /**
     * Only horizontal regions are compared, so a difference in height never fails this check. A
     * null area or region skips the check.
     */
    private static void requireInsideMeetingArea(PositionRegion area, PositionRegion region, String path, List<ValidationIssue> issues) {
        if (area == null || region == null) return;
        if (!area.horizontalRegion().contains(region.horizontalRegion()))
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "map.position.outside_meeting_area", path));
    }

    /**
     * Each unordered pair is compared once, and an overlap adds a warning to both entries. Both
     * warnings carry the two 1-based numbers, so indexes 0 and 2 give arguments 1 and 3. Null
     * entries are skipped.
     */
    private static void warnOverlaps(List<PositionRegion> regions, IntFunction<String> path, String code, List<ValidationIssue> issues) {
        for (var firstIndex = 0; firstIndex < regions.size(); firstIndex++) {
            var first = regions.get(firstIndex);
            if (first == null) continue;
            for (var secondIndex = firstIndex + 1; secondIndex < regions.size(); secondIndex++) {
                var second = regions.get(secondIndex);
                if (second != null && overlaps(first, second)) {
                    var arguments = List.of(Integer.toString(firstIndex + 1), Integer.toString(secondIndex + 1));
                    issues.add(new ValidationIssue(IssueSeverity.WARNING, code, path.apply(firstIndex), arguments));
                    issues.add(new ValidationIssue(IssueSeverity.WARNING, code, path.apply(secondIndex), arguments));
                }
            }
        }
    }

    /**
     * Compares every seat with every execution position. Because these are two different lists,
     * all pairs are checked, and the arguments give the seat number first and then the execution
     * number.
     */
    private static void warnSeatExecutionOverlaps(MapDefinition map, List<ValidationIssue> issues) {
        for (var seatIndex = 0; seatIndex < map.playerSlots().size(); seatIndex++) {
            PlayerSlot slot = map.playerSlots().get(seatIndex);
            if (slot == null || slot.meetingSeat() == null) continue;
            for (var executionIndex = 0; executionIndex < map.executionPositions().size(); executionIndex++) {
                PositionRegion execution = map.executionPositions().get(executionIndex);
                if (execution == null || !overlaps(slot.meetingSeat(), execution)) continue;
                var arguments = List.of(Integer.toString(seatIndex + 1), Integer.toString(executionIndex + 1));
                issues.add(new ValidationIssue(IssueSeverity.WARNING, "map.position.seat_execution_overlap",
                        "playerSlots[" + seatIndex + "].meetingSeat", arguments));
                issues.add(new ValidationIssue(IssueSeverity.WARNING, "map.position.seat_execution_overlap",
                        "executionPositions[" + executionIndex + "]", arguments));
            }
        }
    }

    /**
     * Two regions overlap when their heights differ by less than the sum of their targets'
     * vertical tolerances and their x/z distance is under the sum of their radii. The distance is
     * compared as a square, so no square root is needed. With radii 1 and 1, dx 1.5 and dz 0 give
     * 2.25 < 4, which is an overlap; at dx 2 the comparison is 4 < 4, so touching regions do not
     * overlap.
     */
    private static boolean overlaps(PositionRegion first, PositionRegion second) {
        var dx = first.x() - second.x();
        var dz = first.z() - second.z();
        var radii = first.radius() + second.radius();
        return Math.abs(first.y() - second.y())
                < first.target().verticalTolerance() + second.target().verticalTolerance()
                && dx * dx + dz * dz < radii * radii;
    }
}
