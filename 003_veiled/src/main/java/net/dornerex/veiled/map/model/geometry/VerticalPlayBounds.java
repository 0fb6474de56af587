/*
 * An inclusive range of Y block levels for play, with helpers to test points and regions, widen,
 * merge and clamp it. aroundPositions derives a range from a map's key positions plus a ten-block
 * margin, and MapDefinition uses it when no bounds are supplied. Every operation returns a new
 * instance, and the constructor rejects maxY below minY.
 */
package net.dornerex.veiled.map.model.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;

public record VerticalPlayBounds(int minY, int maxY) {
    public VerticalPlayBounds {
        if (maxY < minY) {
            throw new IllegalArgumentException("maxY must be >= minY");
        }
    }

    public static final int DEFAULT_MARGIN = 10;

    /**
     * Rounds toward negative infinity, while a plain cast truncates toward zero. For -2.5 the cast
     * gives -2, and since -2.5 < -2 the result is -3; for 2.5 it gives 2.
     */
    private static int floor(double value) {
        int whole = (int) value;
        return value < whole ? whole - 1 : whole;
    }

    /**
     * maxY names a block whose top face is at maxY + 1, so with maxY 64 the values 64.9 and 65.0
     * are both inside.
     */
    public boolean contains(double y) {
        return y >= minY && y <= maxY + 1.0;
    }
    /**
     * A null region counts as inside. Otherwise the region's full vertical tolerance band around
     * its Y must fit in the same range as contains(double).
     */
    public boolean contains(PositionRegion region) {
        if (region == null) return true;
        double verticalTolerance = region.target().verticalTolerance();
        return region.y() - verticalTolerance >= minY && region.y() + verticalTolerance <= maxY + 1.0;
    }

    /**
     * Only ever grows the range to include the floored Y plus the margin. Bounds 0..20 with y 35.4
     * give floor 35, hence 0..45.
     */
    public VerticalPlayBounds expandedTo(double y) {
        int elevation = floor(y);
        return new VerticalPlayBounds(Math.min(minY, elevation - DEFAULT_MARGIN), Math.max(maxY, elevation + DEFAULT_MARGIN));
    }

    public VerticalPlayBounds union(VerticalPlayBounds other) {
        return new VerticalPlayBounds(Math.min(minY, other.minY), Math.max(maxY, other.maxY));
    }

    /**
     * Pulls each end into the world range independently. For example 50..300 clamped to -64..256
     * gives 50..256, and a range entirely below the world collapses to worldMinY..worldMinY.
     */
    public VerticalPlayBounds clampedTo(int worldMinY, int worldMaxY) {
        return new VerticalPlayBounds(
                Math.min(Math.max(minY, worldMinY), worldMaxY),
                Math.min(Math.max(maxY, worldMinY), worldMaxY));
    }

    public static VerticalPlayBounds aroundPositions(PositionRegion spawn,
                                                     PositionRegion meeting,
                                                     List<PlayerSlot> slots,
                                                     List<PositionRegion> executions) {
        ArrayList<PositionRegion> positions = new ArrayList<>();
        positions.add(spawn);
        positions.add(meeting);
        if (slots != null) {
            for (PlayerSlot slot : slots) {
                if (slot == null) continue;
                positions.add(slot.house());
                positions.add(slot.meetingSeat());
            }
        }
        if (executions != null) positions.addAll(executions);
        int lower = Integer.MAX_VALUE;
        int upper = Integer.MIN_VALUE;
        for (PositionRegion position : positions) {
            if (position == null) continue;
            int y = floor(position.y());
            lower = Math.min(lower, y);
            upper = Math.max(upper, y);
        }
        // With no non-null positions the range centres on 0, giving -10..10 after the margin.
        if (lower == Integer.MAX_VALUE) {
            lower = 0;
            upper = 0;
        }
        return new VerticalPlayBounds(lower - DEFAULT_MARGIN, upper + DEFAULT_MARGIN);
    }
}
