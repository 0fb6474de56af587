/*
 * Represents an inclusive band of block Y levels, used to test whether positions fit vertically.
 * aroundPositions builds a band from a map's key positions by flooring their Y values and adding
 * DEFAULT_MARGIN on each side. expandedTo and union can widen a band, and clampedTo cuts it to
 * world limits. The compact constructor rejects an inverted range, so every instance has minY <=
 * maxY.
 */
package net.dornerex.veiled.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

public record VerticalPlayBounds(int minY, int maxY) {
    public static final int DEFAULT_MARGIN = 10;

    public VerticalPlayBounds {
        if (maxY < minY) {
            throw new IllegalArgumentException("maxY must be >= minY");
        }
    }

    /**
     * maxY counts as a whole block, so the top edge is maxY + 1.0. With maxY 70, y 70.9 is inside
     * and 71.1 is not.
     */
    public boolean contains(double y) {
        return y >= minY && y <= maxY + 1.0D;
    }

    /**
     * A null region counts as inside. Otherwise the region's whole span, y plus or minus its
     * target's verticalTolerance, must fit. For example, y 64 with tolerance 2 needs minY <= 62
     * and maxY + 1 >= 66.
     */
    public boolean contains(PositionRegion region) {
        if (region == null) {
            return true;
        }
        double tolerance = region.target().verticalTolerance();
        return region.y() - tolerance >= minY && region.y() + tolerance <= maxY + 1.0D;
    }

    /**
     * Only ever widens the band, so the floored y ends up at least DEFAULT_MARGIN blocks from each
     * edge. For example, 60..80 expanded to y 95.4 becomes 60..105.
     */
    public VerticalPlayBounds expandedTo(double y) {
        int blockY = Mth.floor(y);
        return new VerticalPlayBounds(
                Math.min(minY, blockY - DEFAULT_MARGIN),
                Math.max(maxY, blockY + DEFAULT_MARGIN)
        );
    }

    public VerticalPlayBounds union(VerticalPlayBounds other) {
        return new VerticalPlayBounds(Math.min(minY, other.minY), Math.max(maxY, other.maxY));
    }

    /**
     * Each end is clamped on its own. If both ends lie above worldMaxY, both become worldMaxY,
     * which leaves a one-block band.
     */
    public VerticalPlayBounds clampedTo(int worldMinY, int worldMaxY) {
        return new VerticalPlayBounds(Mth.clamp(minY, worldMinY, worldMaxY), Mth.clamp(maxY, worldMinY, worldMaxY));
    }

    public static VerticalPlayBounds aroundPositions(
            PositionRegion spawn,
            PositionRegion meetingArea,
            List<PlayerSlot> playerSlots,
            List<PositionRegion> executions
    ) {
        // The list may hold nulls (spawn, meeting area, slot parts or execution entries), and the
        // loop below skips them.
        ArrayList<PositionRegion> positions = new ArrayList<>();
        positions.add(spawn);
        positions.add(meetingArea);
        if (playerSlots != null) {
            for (PlayerSlot slot : playerSlots) {
                if (slot == null) {
                    continue;
                }
                positions.add(slot.house());
                positions.add(slot.meetingSeat());
            }
        }
        if (executions != null) {
            positions.addAll(executions);
        }

        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (PositionRegion position : positions) {
            if (position == null) {
                continue;
            }
            int y = Mth.floor(position.y());
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        // With no non-null position the band is centred on 0, giving -10..10.
        if (min == Integer.MAX_VALUE) {
            min = 0;
            max = 0;
        }
        // For example, floored Ys of 62 and 75 give a band of 52..85.
        return new VerticalPlayBounds(min - DEFAULT_MARGIN, max + DEFAULT_MARGIN);
    }
}
