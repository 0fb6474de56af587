/*
 * Resolves a player to a cell whose medium, under the given mode, matches the player's medium. It
 * tries a fixed chain of fallbacks: primary cell, then eye, then the previous location or a
 * neighbour near portals and borders, then hitbox overlap. Each result is remembered per UUID and
 * reused on later calls, and a failure clears that entry. physicalOverlapRoom separately reports
 * the single night room a hitbox overlaps.
 */
package net.dornerex.veiled.acoustic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public final class AcousticPlayerLocator {
    private final AcousticTopology topology;
    private final AcousticTraversal traversal;
    /**
     * Last resolved location per player, read by the boundary and hitbox fallbacks. It is kept
     * small by removal on failed resolution and by retainPlayers.
     */
    private final Map<UUID, AcousticLocation> previousLocations = new HashMap<>();

    /**
     * Builds a portal tracker that reports PortalRuntimeState.invalid() for every portal.
     */
    public AcousticPlayerLocator(AcousticTopology topology) {
        this(topology, new AcousticTraversal(
                topology,
                new PortalStateTracker(topology.portals(), ignored -> PortalRuntimeState.invalid())));
    }

    public AcousticPlayerLocator(AcousticTopology topology, AcousticTraversal traversal) {
        this.topology = topology;
        this.traversal = traversal;
    }

    public AcousticLocation locate(ServerPlayer player, AcousticMode mode) {
        return locate(
                player.getUUID(),
                player.blockPosition(),
                BlockPos.containing(player.getEyePosition()),
                player.getBoundingBox(),
                player.isEyeInFluid(FluidTags.WATER) ? AcousticMedium.WATER : AcousticMedium.AIR,
                mode);
    }

    /**
     * Uses the unit box of the body cell as bounds and always runs in NIGHT mode.
     */
    public AcousticLocation locate(
            UUID id, BlockPos body, BlockPos eye, AcousticMedium medium) {
        return locate(id, body, eye, new AABB(body), medium, AcousticMode.NIGHT);
    }

    public AcousticLocation locate(
            UUID id, BlockPos body, BlockPos eye, AABB bounds, AcousticMedium medium, AcousticMode mode) {
        // Under water the eye cell decides. In air the body cell is tried first and the eye cell
        // second.
        var primary = medium == AcousticMedium.WATER ? eye : body;
        var resolved = normal(primary, medium, mode);
        if (resolved == null && medium == AcousticMedium.AIR) {
            resolved = normal(eye, medium, mode);
        }
        // Boundary fallbacks run only when the primary or eye cell is a PORTAL or ROOM_BORDER
        // cell.
        if (resolved == null && (boundary(primary) || boundary(eye))) {
            var previous = previousLocations.get(id);
            // The previous location is reused only for the same medium and within one Manhattan
            // step of the primary or eye cell, and its medium is rechecked under the current mode.
            if (previous != null && previous.medium() == medium
                    && (adjacent(previous.pos(), primary) || adjacent(previous.pos(), eye))) {
                resolved = normal(previous.pos(), medium, mode);
            }
            if (resolved == null) {
                // The first matching neighbour in Direction.values() order wins.
                for (var direction : Direction.values()) {
                    resolved = normal(primary.relative(direction), medium, mode);
                    if (resolved != null) break;
                }
            }
        }
        if (resolved == null) resolved = hitboxFallback(id, bounds, medium, mode);
        if (resolved != null) previousLocations.put(id, resolved);
        else previousLocations.remove(id);
        return resolved;
    }

    private AcousticLocation normal(BlockPos position, AcousticMedium medium, AcousticMode mode) {
        return traversal.mediumAt(position, mode) == medium
                ? new AcousticLocation(position, medium) : null;
    }

    /**
     * Prefers an overlapped cell in the previous location's night room. Otherwise it takes the
     * cell with the largest overlap, with ties going to the largest x, then y, then z, because max
     * is used.
     */
    private AcousticLocation hitboxFallback(
            UUID id, AABB bounds, AcousticMedium medium, AcousticMode mode) {
        var candidates = intersectedCompatibleCells(bounds, medium, mode);
        var previous = previousLocations.get(id);
        if (previous != null && previous.medium() == medium) {
            var previousRoom = topology.nightRooms().roomAt(previous.pos());
            if (previousRoom != null) {
                var sameRoom = candidates.stream()
                        .filter(position -> previousRoom.equals(topology.nightRooms().roomAt(position)))
                        .max(candidateOrder(bounds));
                if (sameRoom.isPresent()) return new AcousticLocation(sameRoom.get(), medium);
            }
        }
        return candidates.stream()
                .max(candidateOrder(bounds))
                .map(position -> new AcousticLocation(position, medium))
                .orElse(null);
    }

    public AcousticRoomId physicalOverlapRoom(ServerPlayer player, AcousticMode mode) {
        return physicalOverlapRoom(
                player.getBoundingBox(),
                player.isEyeInFluid(FluidTags.WATER) ? AcousticMedium.WATER : AcousticMedium.AIR,
                mode);
    }

    /**
     * Cells without a room are ignored. Two different rooms give null, as does no overlapped room
     * at all.
     */
    AcousticRoomId physicalOverlapRoom(AABB bounds, AcousticMedium medium, AcousticMode mode) {
        AcousticRoomId result = null;
        for (var position : intersectedCompatibleCells(bounds, medium, mode)) {
            var room = topology.nightRooms().roomAt(position);
            if (room == null) continue;
            if (result != null && !result.equals(room)) return null;
            result = room;
        }
        return result;
    }

    private List<BlockPos> intersectedCompatibleCells(
            AABB bounds, AcousticMedium medium, AcousticMode mode) {
        var candidates = new ArrayList<BlockPos>();
        var grid = topology.grid();
        // Bounds are clamped to the grid, with the lower edge floored and the upper edge ceiled
        // and exclusive. Long arithmetic keeps min plus size from overflowing. For example, x from
        // 3.7 to 4.3 scans cells 3 and 4.
        int minimumX = Math.max(grid.minX(), Mth.floor(bounds.minX));
        int minimumY = Math.max(grid.minY(), Mth.floor(bounds.minY));
        int minimumZ = Math.max(grid.minZ(), Mth.floor(bounds.minZ));
        int maximumX = (int) Math.min((long) grid.minX() + grid.sizeX(), Mth.ceil(bounds.maxX));
        int maximumY = (int) Math.min((long) grid.minY() + grid.sizeY(), Mth.ceil(bounds.maxY));
        int maximumZ = (int) Math.min((long) grid.minZ() + grid.sizeZ(), Mth.ceil(bounds.maxZ));
        for (int y = minimumY; y < maximumY; y++) {
            for (int z = minimumZ; z < maximumZ; z++) {
                for (int x = minimumX; x < maximumX; x++) {
                    var position = new BlockPos(x, y, z);
                    if (traversal.mediumAt(position, mode) == medium
                            && overlapVolume(bounds, position) > 0.0) {
                        candidates.add(position);
                    }
                }
            }
        }
        return candidates;
    }

    private static Comparator<BlockPos> candidateOrder(AABB bounds) {
        return Comparator.<BlockPos>comparingDouble(
                        position -> overlapVolume(bounds, position))
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ);
    }

    /**
     * Multiplies the per-axis overlaps, each clamped at zero. For example, a box from x 3.7 to 4.3
     * overlaps cell 4 by 0.3 along x.
     */
    static double overlapVolume(AABB bounds, BlockPos position) {
        return Math.max(0.0, Math.min(bounds.maxX, position.getX() + 1.0)
                - Math.max(bounds.minX, position.getX()))
                * Math.max(0.0, Math.min(bounds.maxY, position.getY() + 1.0)
                - Math.max(bounds.minY, position.getY()))
                * Math.max(0.0, Math.min(bounds.maxZ, position.getZ() + 1.0)
                - Math.max(bounds.minZ, position.getZ()));
    }

    private boolean boundary(BlockPos position) {
        var type = topology.typeAt(position);
        return type == AcousticCellType.PORTAL || type == AcousticCellType.ROOM_BORDER;
    }

    /**
     * A Manhattan distance of at most 1, so the same cell also counts as adjacent.
     */
    private static boolean adjacent(BlockPos left, BlockPos right) {
        return Math.abs(left.getX() - right.getX())
                + Math.abs(left.getY() - right.getY())
                + Math.abs(left.getZ() - right.getZ()) <= 1;
    }

    /**
     * Drops remembered locations for players not in the given set.
     */
    public void retainPlayers(Set<UUID> playerIds) {
        previousLocations.keySet().retainAll(playerIds);
    }
}
