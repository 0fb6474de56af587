/*
 * Holds a captured box region of the world: a width by height by depth grid of per-block collision
 * boxes anchored at origin, plus openings and movable panel entries keyed by block position.
 * Lookups take absolute block coordinates and convert them to grid offsets. The public
 * constructors copy every list. takeCapturedCells adopts the given lists as they are, so its
 * caller must not change them afterwards.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class VoiceGeometrySnapshot {
    private final long revision;
    private final BlockPos origin;
    private final int width;
    private final int height;
    private final int depth;
    private final List<List<AABB>> cells;
    private final List<Opening> openings;
    private final Map<BlockPos, Panel> panels;

    public record Opening(BlockPos cell, boolean xPlane) {
    }

    public enum PanelKind {
        DOOR,
        TRAPDOOR,
        FENCE_GATE
    }

    /**
     * Normalises the assembly position to an immutable copy and snapshots the boxes, so a panel's
     * fields do not change afterwards.
     */
    public record Panel(BlockPos assembly, PanelKind kind, List<AABB> boxes) {
        public Panel {
            assembly = assembly.immutable();
            Objects.requireNonNull(kind);
            boxes = List.copyOf(boxes);
        }
    }

    public VoiceGeometrySnapshot(long revision, BlockPos origin, int width, int height, int depth,
                                 List<List<AABB>> cells, List<Opening> openings) {
        this(revision, origin, width, height, depth, cells, openings, Map.of());
    }

    public VoiceGeometrySnapshot(long revision, BlockPos origin, int width, int height, int depth,
                                 List<List<AABB>> cells, List<Opening> openings, Map<BlockPos, Panel> panels) {
        this(revision, origin, width, height, depth, cells, openings, panels, false);
    }

    static VoiceGeometrySnapshot takeCapturedCells(long revision, BlockPos origin, int width, int height, int depth,
                                                   List<List<AABB>> cells, List<Opening> openings,
                                                   Map<BlockPos, Panel> panels) {
        return new VoiceGeometrySnapshot(revision, origin, width, height, depth, cells, openings, panels, true);
    }

    private VoiceGeometrySnapshot(long revision, BlockPos origin, int width, int height, int depth,
                                 List<List<AABB>> cells, List<Opening> openings, Map<BlockPos, Panel> panels,
                                 boolean transferred) {
        // The cell list must hold exactly one entry per grid block; null entries are allowed and
        // stay null in the copy.
        if (width <= 0 || height <= 0 || depth <= 0 || cells.size() != width * height * depth) {
            throw new IllegalArgumentException("Invalid geometry dimensions");
        }
        // Panels are copied on every path, including the adopting one, so a map with null keys or
        // values is rejected.
        this.panels = Map.copyOf(panels);
        this.revision = revision;
        this.origin = origin.immutable();
        this.width = width;
        this.height = height;
        this.depth = depth;
        if (transferred) {
            this.cells = cells;
            this.openings = openings;
        } else {
        var copy = new ArrayList<List<AABB>>(cells.size());
        for (List<AABB> cell : cells) {
            copy.add(cell == null ? null : List.copyOf(cell));
        }
        this.cells = Collections.unmodifiableList(copy);
        this.openings = List.copyOf(openings);
        }
    }

    public long revision() {
        return revision;
    }

    public BlockPos origin() {
        return origin;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }

    public List<Opening> openings() {
        return openings;
    }

    /**
     * Returns null both outside the grid and for a cell stored as null. Cells are laid out x
     * fastest, then z, then y: with width 4 and depth 3, local (1, 2, 2) maps to (2*3+2)*4+1 = 33.
     */
    public List<AABB> boxes(int x, int y, int z) {
        x -= origin.getX();
        y -= origin.getY();
        z -= origin.getZ();
        if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= depth) {
            return null;
        }
        return cells.get((y * depth + z) * width + x);
    }

    /**
     * Looks up by absolute position and returns null when no panel is recorded there.
     */
    public Panel panel(int x, int y, int z) {
        return panels.get(new BlockPos(x, y, z));
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= origin.getX() && pos.getX() < origin.getX() + width
                && pos.getY() >= origin.getY() && pos.getY() < origin.getY() + height
                && pos.getZ() >= origin.getZ() && pos.getZ() < origin.getZ() + depth;
    }

    public boolean overlapsChunk(int x, int z) {
        return overlapsChunk(origin, width, depth, x, z);
    }

    static boolean overlapsChunk(BlockPos origin, int width, int depth, int x, int z) {
        // A chunk counts when its 16-block range touches the region widened by one block on each
        // side in x and z. With origin x 0 and width 16, chunk 1 (16..31) and chunk -1 (-16..-1)
        // both overlap.
        return x << 4 <= origin.getX() + width && (x << 4) + 15 >= origin.getX() - 1
                && z << 4 <= origin.getZ() + depth && (z << 4) + 15 >= origin.getZ() - 1;
    }
}
