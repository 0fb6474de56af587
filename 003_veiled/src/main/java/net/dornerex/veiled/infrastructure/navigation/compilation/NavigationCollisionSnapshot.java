/*
 * Answers collision, support, climbing and door queries against captured map geometry. It lazily
 * caches one classified cell per block position. Doors are forced open and closed wooden trapdoors
 * are opened before their shapes are taken, while hazards become full-block boxes. Collision
 * queries scan a one-block-padded range, while support and door queries use the exact block range.
 * The cache is never cleared, so cells reflect the geometry at first access.
 */
package net.dornerex.veiled.infrastructure.navigation.compilation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBlockPolicy;
import net.dornerex.veiled.infrastructure.navigation.geometry.WorldCollisionAdapter;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class NavigationCollisionSnapshot implements WorldCollisionAdapter {
    private record Cell(List<AABB> shapes, boolean hazardous, boolean door, boolean trapdoor) {}

    /**
     * Shared cell for air, carpet and ladder: no shapes and no flags.
     */
    private static final Cell EMPTY = new Cell(List.of(), false, false, false);

    private final CapturedMapGeometry geometry;
    /**
     * Keyed by BlockPos.asLong, so mutable positions from BlockPos.betweenClosed can be passed
     * without aliasing the key.
     */
    private final Map<Long, Cell> cells = new Long2ObjectOpenHashMap<>();

    NavigationCollisionSnapshot(CapturedMapGeometry geometry) {
        this.geometry = geometry;
    }

    List<AABB> supportShapes(BlockPos pos) {
        return cell(pos).shapes();
    }

    int cacheEntries() {
        return cells.size();
    }

    @Override
    public boolean loaded(AABB box) {
        PlayArea area = geometry.definition().playArea();
        // The top bound is exclusive. All four horizontal corners must lie in the play area.
        return box.minY >= geometry.getMinY()
                && box.maxY < geometry.getMinY() + geometry.getHeight()
                && area.contains(box.minX, box.minZ)
                && area.contains(box.maxX, box.maxZ)
                && area.contains(box.minX, box.maxZ)
                && area.contains(box.maxX, box.minZ);
    }

    private Cell cell(BlockPos pos) {
        return cells.computeIfAbsent(pos.asLong(), ignored -> {
            BlockState state = geometry.getBlockState(pos);
            var kind = NavigationBlockPolicy.classify(geometry, pos, state);
            boolean hazardous = kind == NavigationBlockPolicy.Kind.HAZARD;
            boolean door = kind == NavigationBlockPolicy.Kind.DOOR;
            boolean trapdoor = kind == NavigationBlockPolicy.Kind.TRAPDOOR;
            // These kinds contribute no collision shapes and are never hazardous.
            if (kind == NavigationBlockPolicy.Kind.AIR
                    || kind == NavigationBlockPolicy.Kind.CARPET
                    || kind == NavigationBlockPolicy.Kind.LADDER) return EMPTY;
            if (door) state = state.setValue(DoorBlock.OPEN, true);
            // Only wooden trapdoors are opened. Other trapdoors keep their current open state and
            // shapes.
            if (trapdoor && state.is(BlockTags.WOODEN_TRAPDOORS) && !state.getValue(TrapDoorBlock.OPEN)) {
                state = state.setValue(TrapDoorBlock.OPEN, true);
            }
            // Hazards become a solid full block. Other blocks' local shape boxes are moved to
            // world coordinates.
            List<AABB> shapes = hazardous ? List.of(new AABB(pos)) : state.getCollisionShape(geometry, pos, CollisionContext.empty()).toAabbs().stream()
                    .map(box -> box.move(pos)).toList();
            return new Cell(shapes, hazardous, door, trapdoor);
        });
    }

    @Override
    public List<AABB> collisions(AABB box) {
        ArrayList<AABB> result = new ArrayList<>();
        // Padding by one block catches shapes that extend past their own block, such as a fence's
        // 1.5-tall box.
        for (BlockPos pos : positions(box, 1)) {
            for (AABB shape : cell(pos).shapes()) if (shape.intersects(box)) result.add(shape);
        }
        return result;
    }

    @Override
    public boolean safeSupport(AABB box) {
        // Any hazardous cell under the box's footprint makes the support unsafe.
        for (BlockPos pos : positions(box, 0)) if (cell(pos).hazardous()) return false;
        return true;
    }

    @Override
    public boolean climbable(Vec3 feet) {
        // The 1.0E-5 offset makes feet exactly on a block boundary also check the lower
        // neighbours. For example, feet y=64.0 covers y=63 and 64.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(feet.x - 1.0E-5, feet.y - 1.0E-5, feet.z - 1.0E-5), BlockPos.containing(feet))) {
            if (NavigationBlockPolicy.climbable(
                    geometry.getBlockState(pos),
                    geometry.getBlockState(pos.below())
            )) return true;
        }
        return false;
    }

    List<BlockPos> doors(Vec3 from, List<Vec3> passage) {
        AABB bounds = new AABB(from, from);
        for (Vec3 point : passage) bounds = bounds.minmax(new AABB(point, point));
        // The bounds are widened 0.3 horizontally and raised 1.8, matching a player's half-width
        // and height, to cover the body along the passage.
        bounds = bounds.inflate(0.3, 0.0, 0.3).expandTowards(0.0, 1.8, 0.0);
        ArrayList<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : positions(bounds, 0)) {
            // A trapdoor counts only if it is wooden. The position is copied with immutable
            // because betweenClosed reuses one mutable position.
            if (cell(pos).door() || cell(pos).trapdoor() && geometry.getBlockState(pos).is(BlockTags.WOODEN_TRAPDOORS)) result.add(pos.immutable());
        }
        return List.copyOf(result);
    }

    /**
     * Inclusive floored bounds, so a maximum on an integer boundary includes the next block. For
     * example, maxX=5.0 includes block 5.
     */
    private Iterable<BlockPos> positions(AABB box, int padding) {
        return BlockPos.betweenClosed(
                (int) Math.floor(box.minX) - padding,
                (int) Math.floor(box.minY) - padding,
                (int) Math.floor(box.minZ) - padding,
                (int) Math.floor(box.maxX) + padding,
                (int) Math.floor(box.maxY) + padding,
                (int) Math.floor(box.maxZ) + padding
        );
    }
}
