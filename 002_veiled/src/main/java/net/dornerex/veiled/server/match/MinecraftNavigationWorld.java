/*
 * Answers collision and terrain questions for a navigation search, against the live server level
 * and from one player's point of view. Block collision boxes are cached per position in world
 * coordinates; neither cache is ever cleared, so a block change after its first lookup is not
 * seen. A closed door that can be opened by hand is treated as its open shape when it actually
 * blocks the box. Doors that need portal authorization also require the mayOpen predicate to
 * approve. Fluids, fire, berry bushes and powder snow become full blocks so paths avoid them.
 * safeSupport additionally rejects boxes touching cactus, magma or campfires.
 */
package net.dornerex.veiled.server.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.dornerex.veiled.navigation.WorldCollisionAdapter;
import net.dornerex.veiled.server.PlayerRestrictionHooks;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class MinecraftNavigationWorld implements WorldCollisionAdapter {

    private final ServerLevel level;
    private final CollisionContext context;
    private final Map<BlockPos, List<AABB>> shapes = new HashMap<>();
    private final Map<BlockPos, List<AABB>> openDoorShapes = new HashMap<>();
    private final BiPredicate<BlockPos, Vec3> mayOpen;

    public MinecraftNavigationWorld(ServerLevel level, ServerPlayer player) {
        // The default predicate asks the server runtime whether this player may use the match
        // portal at that door from the approach point.
        this(level, player, (position, approach) -> ServerRuntime.get(level.getServer())
                .mayUseMatchPortal(player, level, position, approach));
    }

    public MinecraftNavigationWorld(
            ServerLevel level,
            ServerPlayer player,
            BiPredicate<BlockPos, Vec3> mayOpen
    ) {
        this.level = level;
        // Shapes that depend on the entity are computed for this player.
        context = CollisionContext.of(player);
        this.mayOpen = mayOpen;
    }

    @Override
    public boolean loaded(AABB bounds) {
        // The top of the world is exclusive, so a box reaching maxY counts as unloaded.
        if (bounds.minY < level.getMinY() || bounds.maxY >= level.getMaxY()) {
            return false;
        }

        // The box is padded by one block, then converted to chunk indices. For example, minX 15.5
        // gives floor 15, minus 1 is 14, which is chunk 0. maxX 16.2 gives 16, plus 1 is 17, which
        // is chunk 1. So chunks 0 and 1 must both be present.
        int minChunkX = Math.floorDiv((int) Math.floor(bounds.minX) - 1, 16);
        int maxChunkX = Math.floorDiv((int) Math.floor(bounds.maxX) + 1, 16);
        int minChunkZ = Math.floorDiv((int) Math.floor(bounds.minZ) - 1, 16);
        int maxChunkZ = Math.floorDiv((int) Math.floor(bounds.maxZ) + 1, 16);

        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }

        return level.getWorldBorder().isWithinBounds(bounds);
    }

    @Override
    public List<AABB> collisions(AABB bounds) {
        return collisions(bounds, null, null);
    }

    @Override
    public List<AABB> collisions(AABB bounds, Vec3 from, Vec3 to) {
        // An unloaded box reports no collisions, so callers must test loaded themselves to tell
        // free space from unknown terrain.
        if (!loaded(bounds)) {
            return List.of();
        }

        var result = new ArrayList<AABB>();

        // Scanning one block beyond the box catches shapes that reach into it from neighbours,
        // such as fences taller than a block.
        for (var position : BlockPos.betweenClosed(
                (int) Math.floor(bounds.minX) - 1,
                (int) Math.floor(bounds.minY) - 1,
                (int) Math.floor(bounds.minZ) - 1,
                (int) Math.floor(bounds.maxX) + 1,
                (int) Math.floor(bounds.maxY) + 1,
                (int) Math.floor(bounds.maxZ) + 1
        )) {
            // betweenClosed reuses one mutable position, so the key must be an immutable copy.
            var actual = shapes.computeIfAbsent(position.immutable(), this::shapesAt);
            var state = level.getBlockState(position);

            // Cached shapes are used unless the door open path applies. That requires a closed,
            // hand-openable door whose shape touches the box. When a from point is given and the
            // door needs portal authorization, mayOpen must also approve. With no from point,
            // authorization is not checked.
            if (!(state.getBlock() instanceof DoorBlock door)
                    || !door.type().canOpenByHand()
                    || state.getValue(DoorBlock.OPEN)
                    || actual.stream().noneMatch(shape -> shape.intersects(bounds))
                    || (from != null && PlayerRestrictionHooks.requiresPortalAuthorization(state)
                    && !mayOpen.test(position, openingPosition(position, from, to)))) {
                result.addAll(actual);
                continue;
            }

            // A closed door the player may open blocks only as much as the opened door would.
            result.addAll(openDoorShapes.computeIfAbsent(position.immutable(), doorPosition -> state.setValue(
                            DoorBlock.OPEN,
                            true
                    ).getCollisionShape(level, doorPosition, context).toAabbs()
                    .stream()
                    .map(box -> box.move(doorPosition))
                    .toList()));
        }

        // The padded scan collected neighbouring boxes, so only those touching the query box are
        // returned.
        return result.stream()
                .filter(shape -> shape.intersects(bounds))
                .toList();
    }

    private Vec3 openingPosition(BlockPos door, Vec3 from, Vec3 to) {
        // The approach point is only moved when from lies in the door's own block column.
        if ((int) Math.floor(from.x) != door.getX()
                || (int) Math.floor(from.z) != door.getZ()) {
            return from;
        }

        // Step back against the movement until the position leaves the door's column.
        var direction = new Vec3(to.x - from.x, 0, to.z - from.z).normalize();

        // Example: a door at x 5, z 3, with from (5.5, 3.2) heading toward z 4. The direction is
        // +z, and one 0.25 step back gives z 2.95, which leaves the column. If no step up to 1.5
        // blocks leaves it, from is used unchanged.
        for (double distance = 0.25; distance <= 1.5; distance += 0.25) {
            var position = from.subtract(direction.scale(distance));

            if ((int) Math.floor(position.x) != door.getX()
                    || (int) Math.floor(position.z) != door.getZ()) {
                return position;
            }
        }

        return from;
    }

    private List<AABB> shapesAt(BlockPos position) {
        var state = level.getBlockState(position);

        // Hazards become a full-block box at the position so paths route around them entirely.
        if (!state.getFluidState().isEmpty()
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW)) {
            return List.of(new AABB(position));
        }

        return state.getCollisionShape(level, position, context).toAabbs()
                .stream()
                .map(box -> box.move(position))
                .toList();
    }

    @Override
    public boolean safeSupport(AABB bounds) {
        // Unlike collisions, there is no padding: only blocks the box overlaps are checked, and
        // loaded is not consulted.
        for (var position : BlockPos.betweenClosed(
                (int) Math.floor(bounds.minX),
                (int) Math.floor(bounds.minY),
                (int) Math.floor(bounds.minZ),
                (int) Math.floor(bounds.maxX),
                (int) Math.floor(bounds.maxY),
                (int) Math.floor(bounds.maxZ)
        )) {
            var state = level.getBlockState(position);

            if (!state.getFluidState().isEmpty()
                    || state.is(Blocks.FIRE)
                    || state.is(Blocks.SOUL_FIRE)
                    || state.is(Blocks.CACTUS)
                    || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.CAMPFIRE)
                    || state.is(Blocks.SOUL_CAMPFIRE)
                    || state.is(Blocks.SWEET_BERRY_BUSH)
                    || state.is(Blocks.POWDER_SNOW)) {
                return false;
            }
        }

        return true;
    }
}
