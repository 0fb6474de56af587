/*
 * Answers navigation collision queries against a server level for one player. loaded() requires
 * the box inside build height, inside the world border and in present chunks with a one-block
 * margin. collisions() gathers block collision boxes through per-position caches, substituting
 * open-door shapes for closed hand-openable doors the player may open. safeSupport() rejects boxes
 * touching fluid or listed hazard blocks. Cache entries are never removed, so one instance keeps
 * the first shape read for each position.
 */
package net.dornerex.veiled.server.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.dornerex.veiled.infrastructure.navigation.geometry.WorldCollisionAdapter;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.PlayerRestrictionHooks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Adapts the collision of loaded chunks in a server level for navigation checks. */
public final class MinecraftNavigationWorld implements WorldCollisionAdapter {
    private final ServerLevel level;
    private final CollisionContext context;
    /**
     * Keyed by immutable positions, because the positions yielded by betweenClosed are mutable and
     * reused.
     */
    private final Map<BlockPos, List<AABB>> shapes = new HashMap<>();
    private final Map<BlockPos, List<AABB>> openDoorShapes = new HashMap<>();
    /**
     * Decides, from a door position and an approach point, whether a door needing portal
     * authorization may be treated as open.
     */
    private final BiPredicate<BlockPos, Vec3> mayOpen;

    public MinecraftNavigationWorld(ServerLevel level, ServerPlayer player) {
        // The match portal registry is looked up anew on each test.
        this(level, player, (pos, approach) -> {
            var registry = ServerRuntime
                    .get(level.getServer()).matchPortals();
            return registry.mayUseMatchPortal(player, level, pos, approach);
        });
    }

    public MinecraftNavigationWorld(
            ServerLevel level,
            ServerPlayer player,
            BiPredicate<BlockPos, Vec3> mayOpen
    ) {
        this.level = level;
        // The player's context lets shapes that depend on the entity resolve as they would for
        // that player.
        this.context = CollisionContext.of(player);
        this.mayOpen = mayOpen;
    }

    @Override public boolean loaded(AABB bounds) {
        // The top bound is exclusive: a box whose maxY equals the level's max height counts as
        // unloaded.
        if (bounds.minY < level.getMinY() || bounds.maxY >= level.getMaxY()) return false;
        // Chunk indices cover one block past each side; for example, maxX 15.5 floors to 15, plus
        // 1 is 16, giving chunk 1 beside chunk 0.
        for (int x = Math.floorDiv((int) Math.floor(bounds.minX) - 1, 16);
             x <= Math.floorDiv((int) Math.floor(bounds.maxX) + 1, 16);
             x++) {
            for (int z = Math.floorDiv((int) Math.floor(bounds.minZ) - 1, 16);
                 z <= Math.floorDiv((int) Math.floor(bounds.maxZ) + 1, 16);
                 z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return level.getWorldBorder().isWithinBounds(bounds);
    }

    @Override public List<AABB> collisions(AABB bounds) {
        return collisions(bounds, null, null);
    }

    @Override public List<AABB> collisions(AABB bounds, Vec3 from, Vec3 to) {
        // An unloaded box yields no collisions, so callers must check loaded() themselves before
        // trusting an empty result.
        if (!loaded(bounds)) return List.of();
        List<AABB> result = new ArrayList<>();
        // The one-block margin catches shapes that reach outside their own block, such as fences
        // extending above it.
        for (BlockPos pos : BlockPos.betweenClosed(
                (int) Math.floor(bounds.minX) - 1,
                (int) Math.floor(bounds.minY) - 1,
                (int) Math.floor(bounds.minZ) - 1,
                (int) Math.floor(bounds.maxX) + 1,
                (int) Math.floor(bounds.maxY) + 1,
                (int) Math.floor(bounds.maxZ) + 1)) {
            List<AABB> actual = shapes.computeIfAbsent(pos.immutable(), this::shapesAt);
            BlockState state = level.getBlockState(pos);
            // A closed hand-openable door that intersects the box uses its open shape when there
            // is no movement (from is null), when it needs no portal authorization, or when
            // mayOpen allows the computed approach point.
            if (state.getBlock() instanceof DoorBlock door
                    && door.type().canOpenByHand()
                    && !state.getValue(DoorBlock.OPEN)
                    && actual.stream().anyMatch(shape -> shape.intersects(bounds))
                    && (from == null || !PlayerRestrictionHooks.requiresPortalAuthorization(state)
                    || mayOpen.test(pos, openingPosition(pos, from, to)))) {
                result.addAll(openDoorShapes.computeIfAbsent(pos.immutable(), key ->
                        state.setValue(DoorBlock.OPEN, true)
                                .getCollisionShape(level, key, context)
                                .toAabbs()
                                .stream()
                                .map(box -> box.move(key))
                                .toList()));
                continue;
            }
            result.addAll(actual);
        }
        // Cached lists include margin blocks and whole shapes, so the result is filtered to boxes
        // actually touching the query.
        return result.stream().filter(shape -> shape.intersects(bounds)).toList();
    }

    /**
     * If the start is not in the door's column, the start itself is the approach. Otherwise it
     * steps back against the horizontal movement in 0.25 steps up to 1.5 until it leaves the
     * column. For example, door at x=5, from x=5.3 moving +x: 5.05 stays, 4.8 leaves and is
     * returned.
     */
    private Vec3 openingPosition(BlockPos door, Vec3 from, Vec3 to) {
        if ((int) Math.floor(from.x) != door.getX()
                || (int) Math.floor(from.z) != door.getZ()) return from;
        Vec3 direction = new Vec3(to.x - from.x, 0.0D, to.z - from.z).normalize();
        for (double distance = 0.25D; distance <= 1.5D; distance += 0.25D) {
            Vec3 approach = from.subtract(direction.scale(distance));
            if ((int) Math.floor(approach.x) != door.getX()
                    || (int) Math.floor(approach.z) != door.getZ()) return approach;
        }
        return from;
    }

    /**
     * Fluids and the listed blocks become full-cube obstacles, so paths route around them instead
     * of through them.
     */
    private List<AABB> shapesAt(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW)) return List.of(new AABB(pos));
        return state.getCollisionShape(level, pos, context)
                .toAabbs()
                .stream()
                .map(box -> box.move(pos))
                .toList();
    }

    /**
     * No margin here: every block overlapped by the box is checked, and one fluid or hazard block
     * makes the support unsafe.
     */
    @Override public boolean safeSupport(AABB bounds) {
        for (BlockPos pos : BlockPos.betweenClosed(
                (int) Math.floor(bounds.minX),
                (int) Math.floor(bounds.minY),
                (int) Math.floor(bounds.minZ),
                (int) Math.floor(bounds.maxX),
                (int) Math.floor(bounds.maxY),
                (int) Math.floor(bounds.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (!state.getFluidState().isEmpty()
                    || state.is(Blocks.FIRE)
                    || state.is(Blocks.SOUL_FIRE)
                    || state.is(Blocks.CACTUS)
                    || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.CAMPFIRE)
                    || state.is(Blocks.SOUL_CAMPFIRE)
                    || state.is(Blocks.SWEET_BERRY_BUSH)
                    || state.is(Blocks.POWDER_SNOW)) return false;
        }
        return true;
    }
}
