/*
 * Builds per-block collision cells lazily from captured map geometry and answers the adapter's
 * loading, collision, support and climbing queries. It also lists the openable doors along an
 * edge's passage. Cells are cached by packed position and are never evicted, and cacheEntries
 * reports how many exist. Doors and wooden trapdoors are given their open shapes, and hazards are
 * given full-block shapes.
 */
package net.dornerex.veiled.navigation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.map.CircularPlayArea;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Cached grid-local collision view over a captured map geometry. */
final class NavigationCollisionSnapshot implements WorldCollisionAdapter {
    /**
     * The cell holds world-space collision boxes plus the kind flags that support checks and door
     * lookups need.
     */
    private record Cell(List<AABB> shapes, boolean hazardous, boolean door, boolean trapdoor) {}
    /**
     * One shared cell is returned for AIR, CARPET and LADDER kinds, so they add no boxes and are
     * never marked as hazard or door.
     */
    private static final Cell EMPTY = new Cell(List.of(), false, false, false);
    private final CapturedMapGeometry geometry;
    /**
     * Entries are keyed by BlockPos.asLong and live as long as the snapshot.
     */
    private final Map<Long, Cell> cells = new Long2ObjectOpenHashMap<>();

    NavigationCollisionSnapshot(CapturedMapGeometry geometry) { this.geometry = geometry; }

    List<AABB> supportShapes(BlockPos pos) { return cell(pos).shapes(); }
    int cacheEntries() { return cells.size(); }

    /**
     * The box's vertical span must lie in [minY, minY + height) and all four horizontal corners
     * must be inside the play area. For example, with minY 0 and height 64, a box with maxY 64 is
     * not loaded.
     */
    @Override public boolean loaded(AABB box) {
        CircularPlayArea area = geometry.definition().playArea();
        return box.minY >= geometry.getMinY() && box.maxY < geometry.getMinY() + geometry.getHeight()
            && area.contains(box.minX, box.minZ) && area.contains(box.maxX, box.maxZ)
            && area.contains(box.minX, box.maxZ) && area.contains(box.maxX, box.minZ);
    }

    private Cell cell(BlockPos pos) {
        return cells.computeIfAbsent(pos.asLong(), ignored -> {
            BlockState state = geometry.getBlockState(pos);
            NavigationBlockPolicy.Kind kind = NavigationBlockPolicy.classify(geometry, pos, state);
            boolean hazard = kind == NavigationBlockPolicy.Kind.HAZARD;
            boolean door = kind == NavigationBlockPolicy.Kind.DOOR;
            boolean trapdoor = kind == NavigationBlockPolicy.Kind.TRAPDOOR;
            if (kind == NavigationBlockPolicy.Kind.AIR || kind == NavigationBlockPolicy.Kind.CARPET
                || kind == NavigationBlockPolicy.Kind.LADDER) return EMPTY;
            // A door's shape is taken from its open state, so a closed door does not block the
            // planned path.
            if (door) state = state.setValue(DoorBlock.OPEN, true);
            // Closed wooden trapdoors are opened in the same way, while other trapdoors keep their
            // stored state.
            if (trapdoor && state.is(BlockTags.WOODEN_TRAPDOORS) && !state.getValue(TrapDoorBlock.OPEN))
                state = state.setValue(TrapDoorBlock.OPEN, true);
            // A hazard becomes a solid unit box so that paths avoid it. Other blocks use their
            // collision boxes, moved from block-local to world coordinates.
            List<AABB> shapes = hazard ? List.of(new AABB(pos))
                : state.getCollisionShape(geometry, pos, CollisionContext.empty()).toAabbs().stream()
                    .map(box -> box.move(pos)).toList();
            return new Cell(shapes, hazard, door, trapdoor);
        });
    }

    /**
     * The block range is padded by one, because a shape from a neighbouring cell may reach into
     * the box. Only the boxes that actually intersect the box are returned.
     */
    @Override public List<AABB> collisions(AABB box) {
        ArrayList<AABB> result = new ArrayList<>();
        for (BlockPos pos : positions(box, 1)) for (AABB shape : cell(pos).shapes()) if (shape.intersects(box)) result.add(shape);
        return result;
    }

    /**
     * No padding is used here, so only the blocks in the box's floored range are checked, and a
     * single hazardous block rejects the support.
     */
    @Override public boolean safeSupport(AABB box) {
        for (BlockPos pos : positions(box, 0)) if (cell(pos).hazardous()) return false;
        return true;
    }

    /**
     * The scan covers the block containing the feet and the block at feet minus 1e-5 on each axis.
     * With feet at y = 64.0, both y 63 and y 64 are checked. State is read straight from geometry
     * rather than from the cell cache.
     */
    @Override public boolean climbable(Vec3 feet) {
        for (BlockPos pos : BlockPos.betweenClosed(
            BlockPos.containing(feet.x - 1e-5, feet.y - 1e-5, feet.z - 1e-5), BlockPos.containing(feet))) {
            if (NavigationBlockPolicy.climbable(geometry.getBlockState(pos), geometry.getBlockState(pos.below())))
                return true;
        }
        return false;
    }

    /**
     * The bounds join the start point and every passage point, then widen by 0.3 sideways and rise
     * by 1.8 to cover a 0.6-by-1.8 body. The found positions are copied with immutable because
     * betweenClosed reuses one mutable position.
     */
    List<BlockPos> doors(Vec3 from, List<Vec3> passage) {
        AABB bounds = new AABB(from, from);
        for (Vec3 point : passage) bounds = bounds.minmax(new AABB(point, point));
        bounds = bounds.inflate(0.3, 0, 0.3)
            .expandTowards(0, 1.8, 0);
        ArrayList<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : positions(bounds, 0)) if (cell(pos).door()
            || cell(pos).trapdoor() && geometry.getBlockState(pos).is(BlockTags.WOODEN_TRAPDOORS)) result.add(pos.immutable());
        return List.copyOf(result);
    }

    /**
     * Corners are floored and then widened by padding into an inclusive range. For example, x from
     * 2.5 to 3.0 gives blocks 2 to 3 with padding 0, and 1 to 4 with padding 1.
     */
    private Iterable<BlockPos> positions(AABB box, int padding) {
        return BlockPos.betweenClosed(
            (int) Math.floor(box.minX) - padding, (int) Math.floor(box.minY) - padding, (int) Math.floor(box.minZ) - padding,
            (int) Math.floor(box.maxX) + padding, (int) Math.floor(box.maxY) + padding, (int) Math.floor(box.maxZ) + padding);
    }
}
