/*
 * Checks map positions against the loaded blocks of a server level and turns each unusable
 * position into an error issue with a map.world code and the definition path it came from.
 * validate walks the positions that matter for the map kind. check rejects heights outside the
 * level. terrainProblem first requires its chunks to be loaded, then looks for a surface near the
 * requested height inside the position's region and asks standingProblem whether a body 1.8 tall
 * fits on it. requireSafeStanding applies a stricter exact-height test and throws instead of
 * reporting. TerrainProbe supplies the box shapes used here.
 */
package net.dornerex.veiled.map.validation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class MapWorldValidator {
    /**
     * Accepts a position only when it works exactly as given: standingProblem finds no hazard,
     * fluid or obstruction, the body box is empty, and there is ground within about a tenth of a
     * block below the feet. Unlike validate, it does not search nearby heights, and it signals
     * failure by throwing.
     */
    public static void requireSafeStanding(
        ServerLevel world,
        PositionRegion pos
    ) {
        AABB standing = TerrainProbe.standingBody(
            pos.x(),
            pos.y(),
            pos.z()
        );
        String expectedCause = standingProblem(
            world,
            pos.x(),
            pos.y(),
            pos.z()
        );
        // The body starts at y + 0.01, so moving it down 0.11 puts its bottom at y - 0.1. With a
        // floor top at 64.0, y = 64.05 collides after the move and passes, while y = 64.2 finds
        // nothing and fails as standing space or ground.
        if (
            expectedCause == null && world.noCollision(standing)
                && !world.noCollision(
                    standing.move(
                        0.0,
                        -0.11,
                        0.0
                    )
                )
        ) {
            return;
        }
        throw new IllegalArgumentException(
            "Unsafe spawn at " + pos.x() + "," + pos.y() + "," + pos.z()
                + ": "
                + (expectedCause == null
                    ? "standing space or ground"
                    : expectedCause)
        );
    }

    /**
     * Collects issues instead of stopping at the first one, so one report lists every bad
     * position; null positions are skipped inside check.
     */
    public ValidationReport validate(
        MapDefinition definition,
        ServerLevel world
    ) {
        List<ValidationIssue> issues = new ArrayList<>();
        boolean staging = definition.kind()
            == MapKind.LOBBY;
        check(
            world,
            definition.daySpawn(),
            "daySpawn",
            issues
        );
        for (NamedLocation location : definition.spatial().locations()) {
            check(
                world,
                location.target(),
                "spatial.locations["
                    + location.id()
                    + "].target",
                issues
            );
        }
        // For lobby maps the report ends here, leaving player slots and execution positions
        // unchecked.
        if (staging) return new ValidationReport(issues);
        for (int i = 0; i < definition.playerSlots().size(); ++i) {
            PlayerSlot slot = definition.playerSlots().get(i);
            check(
                world,
                slot.house(),
                "playerSlots[" + i + "].house",
                issues
            );
            check(
                world,
                slot.meetingSeat(),
                "playerSlots["
                    + i
                    + "].meetingSeat",
                issues
            );
        }
        for (
            int i = 0;
            i < definition.executionPositions().size();
            ++i
        ) {
            check(
                world,
                definition.executionPositions().get(i),
                "executionPositions["
                    + i
                    + "]",
                issues
            );
        }
        return new ValidationReport(issues);
    }

    /**
     * Adds at most one issue per position, because a height error returns before terrain is
     * probed.
     */
    private static void check(
        ServerLevel world,
        PositionRegion pos,
        String path,
        List<ValidationIssue> issues
    ) {
        if (pos == null) return;
        // The 1.8-block body must start at or above the minimum Y and end below the maximum. With
        // a maximum of 320, y = 318.2 already fails, since 318.2 + 1.8 equals 320.
        if (
            pos.y() < world.getMinY()
                || pos.y()
                    + 1.8
                    >= world.getMaxY()
        ) {
            issues.add(
                new ValidationIssue(
                    IssueSeverity.ERROR,
                    "map.world.height",
                    path,
                    List.of(),
                    IssueLocation.from(
                        BlockPos.containing(
                            pos.x(),
                            pos.y(),
                            pos.z()
                        )
                    )
                )
            );
            return;
        }
        String terrain = terrainProblem(
            world,
            pos
        );
        if (terrain != null)
            issues.add(
                new ValidationIssue(
                    IssueSeverity.ERROR,
                    "map.world."
                        + terrain,
                    path,
                    List.of(),
                    IssueLocation.from(
                        BlockPos.containing(
                            pos.x(),
                            pos.y(),
                            pos.z()
                        )
                    )
                )
            );
    }

    /**
     * Returns null when some standable surface lies within three blocks of the requested height
     * and inside the position's region; otherwise it returns a short cause code. Trying nearby
     * surfaces lets a position given slightly above or below a floor still pass.
     */
    private static String terrainProblem(
        ServerLevel world,
        PositionRegion pos
    ) {
        double x = pos.x(), y = pos.y(), z = pos.z();
        AABB search = TerrainProbe.terrainSearch(
            pos
        );
        // Every chunk touched by the search box must already be loaded; one missing chunk stops
        // the probe with chunk_unloaded before any block is read.
        for (long packed : TerrainProbe.terrainSearchChunks(
            search
        ))
            if (
                !world.getChunkSource()
                    .hasChunk(
                        ChunkPos.getX(
                            packed
                        ),
                        ChunkPos.getZ(
                            packed
                        )
                    )
            )
                return "chunk_unloaded";
        // Candidate surfaces ordered by distance from the requested height, then by height
        TreeSet<Double> surfaces = new TreeSet<>(
            Comparator.comparingDouble(
                (Double surface) -> Math.abs(
                    surface - y
                )
            )
                .thenComparingDouble(
                    surface -> surface
                )
        );
        // The scan covers the blocks under the 0.6-wide footprint, from four blocks below the
        // requested height to three above it. It stops short of the search box top at y + 5.
        for (BlockPos candidate : BlockPos.betweenClosed(
            BlockPos.containing(
                search.minX,
                search.minY,
                search.minZ
            ),
            BlockPos.containing(
                search.maxX,
                y + 3.0,
                search.maxZ
            )
        )) {
            BlockState state = world
                .getBlockState(
                    candidate
                );
            // Skipped blocks never become candidate surfaces.
            if (ignored(state)) continue;
            for (AABB local : state
                .getCollisionShape(
                    world,
                    candidate
                )
                .toAabbs()) {
                AABB box = local.move(
                    candidate
                );
                // Keeps a box only if its top is within three blocks of y and it overlaps the
                // narrower 0.5-wide square around the point. A box that only touches the edge of
                // that square is left out.
                if (
                    Math.abs(
                        box.maxY - y
                    )
                        > 3.0
                        || box.maxX
                            <= x
                                - 0.25
                        || box.minX
                            >= x
                                + 0.25
                        || box.maxZ
                            <= z
                                - 0.25
                        || box.minZ
                            >= z
                                + 0.25
                )
                    continue;
                surfaces.add(
                    box.maxY
                );
            }
        }
        // When no surface is nearby, the answer comes from the requested height itself, so a
        // position sunk in lava reports lava rather than ground_missing.
        if (surfaces.isEmpty()) {
            String state = standingProblem(
                world,
                x,
                y,
                z
            );
            return state == null
                ? "ground_missing"
                : state;
        }
        // Surfaces outside the position's region are skipped, and the first surface that fits
        // returns null. Otherwise only the first problem found replaces ground_missing, so the
        // cause is the problem of the nearest surface inside the region. For y = 64.2 with tops at
        // 64.0 and 65.0, 64.0 is tried first; at y = 64.5 both tops are 0.5 away and the lower one
        // is tried first.
        String cause = "ground_missing";
        for (double surface : surfaces) {
            if (!pos.target().contains(x, surface, z))
                continue;
            String state = standingProblem(
                world,
                x,
                surface,
                z
            );
            if (state == null) return null;
            if (cause.equals("ground_missing"))
                cause = state;
        }
        return cause;
    }

    /**
     * Tests a body with its feet at y: height limits first, then fluids and hazards, then solid
     * obstruction. It returns the first cause found, or null.
     */
    private static String standingProblem(
        ServerLevel world,
        double x,
        double y,
        double z
    ) {
        if (
            y < world.getMinY() || y + 1.8 >= world.getMaxY()
        ) return "height";
        AABB body = TerrainProbe.standingBody(
            x,
            y,
            z
        );
        // This scan reaches 0.1 below the feet, so lava or a magma block under the body is caught.
        // Lava is tested before other fluids so that it gets its own code.
        for (BlockPos candidate : BlockPos.betweenClosed(
            BlockPos.containing(
                body.minX,
                y - 0.1,
                body.minZ
            ),
            BlockPos.containing(
                body.maxX,
                body.maxY,
                body.maxZ
            )
        )) {
            BlockState state = world
                .getBlockState(
                    candidate
                );
            if (world.getFluidState(candidate)
                .is(FluidTags.LAVA))
                return "lava";
            if (
                !world.getFluidState(candidate)
                    .isEmpty()
            ) return "fluid";
            if (hazard(state)) return "hazard";
        }
        // The obstruction scan starts a full block lower so it catches collision shapes taller
        // than one block rooted below the feet. The body's bottom sits 0.01 above y, so the floor
        // it stands on does not count.
        for (BlockPos candidate : BlockPos.betweenClosed(
            BlockPos.containing(
                body.minX,
                y - 1.0,
                body.minZ
            ),
            BlockPos.containing(
                body.maxX,
                body.maxY,
                body.maxZ
            )
        )) {
            BlockState state = world
                .getBlockState(
                    candidate
                );
            if (ignored(state)) continue;
            for (AABB local : state
                .getCollisionShape(
                    world,
                    candidate
                )
                .toAabbs())
                if (
                    local.move(
                        candidate
                    )
                        .intersects(body)
                )
                    return "obstructed";
        }
        return null;
    }

    /**
     * Doors, trapdoors and signs count neither as ground nor as obstruction, whatever their state.
     */
    private static boolean ignored(
        BlockState block
    ) {
        return block.getBlock() instanceof DoorBlock
            || block.getBlock()
                instanceof TrapDoorBlock
            || block.getBlock()
                instanceof SignBlock;
    }

    /**
     * Because && binds tighter than ||, only lit campfires of either kind count; every other block
     * listed is a hazard in any state.
     */
    private static boolean hazard(
        BlockState block
    ) {
        return block.is(Blocks.MAGMA_BLOCK)
            || block.is(Blocks.FIRE)
            || block.is(
                Blocks.SOUL_FIRE
            )
            || (block.is(
                Blocks.CAMPFIRE
            )
                || block.is(
                    Blocks.SOUL_CAMPFIRE
                ))
                && Boolean.TRUE.equals(
                    block.getValue(
                        CampfireBlock.LIT
                    )
                )
            || block.is(Blocks.CACTUS)
            || block.is(
                Blocks.SWEET_BERRY_BUSH
            )
            || block.is(
                Blocks.WITHER_ROSE
            )
            || block.is(
                Blocks.POWDER_SNOW
            );
    }
}
