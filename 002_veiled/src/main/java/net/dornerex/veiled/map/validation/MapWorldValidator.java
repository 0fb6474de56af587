/*
 * Checks map positions against the real blocks of a server level to see whether a player could
 * stand at each one. The day spawn, each slot's house and seat, and each execution position are
 * checked; the meeting area is not. check reports a position outside the level height as an error.
 * Otherwise terrainProblem collects nearby floor surfaces and tests each with standingProblem, the
 * nearest first. A warning is added only when no surface works. Each issue records the block that
 * contains the position.
 */
package net.dornerex.veiled.map.validation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.map.PositionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class MapWorldValidator {
    public ValidationReport validate(MapDefinition map, ServerLevel level) {
        List<ValidationIssue> issues = new ArrayList<>();
        check(level, map.daySpawn(), "daySpawn", issues);
        for (int i = 0; i < map.playerSlots().size(); i++) {
            PlayerSlot slot = map.playerSlots().get(i);
            // Slots are dereferenced directly, so every slot must be non-null here.
            check(level, slot.house(), "playerSlots[" + i + "].house", issues);
            check(level, slot.meetingSeat(), "playerSlots[" + i + "].meetingSeat", issues);
        }
        for (int i = 0; i < map.executionPositions().size(); i++) {
            check(level, map.executionPositions().get(i), "executionPositions[" + i + "]", issues);
        }
        return new ValidationReport(issues);
    }

    private static void check(
            ServerLevel level,
            PositionRegion region,
            String path,
            List<ValidationIssue> issues
    ) {
        if (region == null) {
            return;
        }
        // A 1.8-high body has to fit within the level. For example, with max Y 320 a y of 318.2 is
        // rejected because 320.0 >= 320. This error stops further checks on the position, while
        // terrain problems below are only warnings.
        if (region.y() < level.getMinY() || region.y() + 1.8D >= level.getMaxY()) {
            issues.add(new ValidationIssue(
                    IssueSeverity.ERROR,
                    "map.world.height",
                    path,
                    List.of(),
                    IssueLocation.from(BlockPos.containing(region.x(), region.y(), region.z()))
            ));
            return;
        }
        String problem = terrainProblem(level, region);
        if (problem != null) {
            issues.add(new ValidationIssue(
                    IssueSeverity.WARNING,
                    "map.world." + problem,
                    path,
                    List.of(),
                    IssueLocation.from(BlockPos.containing(region.x(), region.y(), region.z()))
            ));
        }
    }

    /**
     * Returns null when a standable surface is found. Otherwise it returns a suffix for the issue
     * code: chunk_unloaded, ground_missing, height, lava, fluid, hazard or obstructed.
     */
    private static String terrainProblem(ServerLevel level, PositionRegion region) {
        double x = region.x();
        double y = region.y();
        double z = region.z();
        // The search box is 0.6 wide and runs from 4 below y to 5 above it.
        AABB search = new AABB(x - 0.3D, y - 4.0D, z - 0.3D,
                x + 0.3D, y + 5.0D, z + 0.3D);
        for (var searchPos : BlockPos.betweenClosed(
                BlockPos.containing(search.minX, search.minY, search.minZ),
                BlockPos.containing(search.maxX, search.maxY, search.maxZ)
        )) {
            // Any block column in the box whose chunk is not loaded ends the check with
            // chunk_unloaded, before any block state is read. Shifting right by 4 converts block
            // coordinates to chunk coordinates.
            if (!level.getChunkSource().hasChunk(searchPos.getX() >> 4, searchPos.getZ() >> 4)) {
                return "chunk_unloaded";
            }
        }

        // Surfaces are ordered by distance from y, and ties go to the lower height. For example,
        // with y 64.0, the surfaces 63.0 and 65.0 are tried in that order. The set also drops
        // duplicate heights.
        TreeSet<Double> surfaces = new TreeSet<>(Comparator.comparingDouble(
                (Double surface) -> Math.abs(surface - y)
        ).thenComparingDouble(surface -> surface));
        // The collision scan reaches only y + 3, not the search box's y + 5.
        for (var collisionPos : BlockPos.betweenClosed(
                BlockPos.containing(search.minX, search.minY, search.minZ),
                BlockPos.containing(search.maxX, y + 3.0D, search.maxZ)
        )) {
            BlockState state = level.getBlockState(collisionPos);
            if (ignored(state)) {
                continue;
            }
            for (AABB shape : state.getCollisionShape(level, collisionPos).toAabbs()) {
                shape = shape.move(collisionPos.getX(), collisionPos.getY(), collisionPos.getZ());
                // A shape's top counts as a surface when it lies within 3 blocks of y and overlaps
                // a 0.5-wide square around x and z. That square is narrower than the 0.6-wide
                // body.
                if (Math.abs(shape.maxY - y) <= 3.0D
                        && shape.maxX > x - 0.25D && shape.minX < x + 0.25D
                        && shape.maxZ > z - 0.25D && shape.minZ < z + 0.25D) {
                    surfaces.add(shape.maxY);
                }
            }
        }
        // With no surface found, the position itself is tested as ground. If it would pass anyway,
        // the result is still ground_missing.
        if (surfaces.isEmpty()) {
            String surfaceless = standingProblem(level, x, y, z);
            return surfaceless == null ? "ground_missing" : surfaceless;
        }

        // Returns null at the first standable surface. standingProblem never returns
        // ground_missing, so firstProblem takes the nearest surface's problem.
        String firstProblem = "ground_missing";
        for (double surface : surfaces) {
            String problem = standingProblem(level, x, surface, z);
            if (problem == null) {
                return null;
            }
            if (firstProblem.equals("ground_missing")) {
                firstProblem = problem;
            }
        }
        return firstProblem;
    }

    /**
     * Returns null when a 0.6-wide, 1.8-high body placed on groundY touches no fluid, no hazard
     * block and no collision shape.
     */
    private static String standingProblem(ServerLevel level, double x, double groundY, double z) {
        if (groundY < level.getMinY() || groundY + 1.8D >= level.getMaxY()) {
            return "height";
        }
        AABB body = new AABB(x - 0.3D, groundY + 0.01D,
                z - 0.3D, x + 0.3D,
                groundY + 1.8D, z + 0.3D);

        // This scan starts 0.1 below the ground, so a hazard or fluid in the floor block itself
        // counts. Lava is tested before other fluids so that it gets its own code.
        for (var pos : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, groundY - 0.1D, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ)
        )) {
            var state = level.getBlockState(pos);
            if (level.getFluidState(pos).is(FluidTags.LAVA)) {
                return "lava";
            }
            if (!level.getFluidState(pos).isEmpty()) {
                return "fluid";
            }
            if (hazard(state)) {
                return "hazard";
            }
        }
        // The scan reaches one block below the ground. The body starts 0.01 above groundY, so a
        // floor whose top is exactly groundY does not intersect it.
        for (var collisionPos : BlockPos.betweenClosed(
                BlockPos.containing(body.minX, groundY - 1.0D, body.minZ),
                BlockPos.containing(body.maxX, body.maxY, body.maxZ)
        )) {
            BlockState state = level.getBlockState(collisionPos);
            if (ignored(state)) {
                continue;
            }
            for (AABB shape : state.getCollisionShape(level, collisionPos).toAabbs()) {
                // Collision shapes are local to their block, so they are moved to world
                // coordinates before the intersection test.
                if (shape.move(collisionPos).intersects(body)) {
                    return "obstructed";
                }
            }
        }
        return null;
    }

    /**
     * Doors, trapdoors and signs count as neither floor nor obstruction.
     */
    private static boolean ignored(BlockState state) {
        return state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof SignBlock;
    }

    private static boolean hazard(net.minecraft.world.level.block.state.BlockState state) {
        // The LIT property is read only after the block is known to be a campfire; an unlit
        // campfire is not a hazard.
        return state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || ((state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE))
                && state.getValue(CampfireBlock.LIT))
                || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POWDER_SNOW);
    }

}
