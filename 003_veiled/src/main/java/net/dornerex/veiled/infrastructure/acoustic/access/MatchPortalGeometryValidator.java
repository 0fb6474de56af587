/*
 * Checks on the server thread that every functional door bordering a house room exists in the
 * world as the acoustic topology publishes it, and throws IllegalStateException at the first
 * mismatch. validate selects lower door halves, and validateDoor compares the upper descriptor
 * with the lower one. It then requires the chunk to be loaded and checks that the two live block
 * states agree with each other and with the published boundary axis and panel face.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import java.util.Set;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.infrastructure.acoustic.runtime.DoorGeometry;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class MatchPortalGeometryValidator {
    public void validate(ServerLevel level, AcousticTopology topology, Set<AcousticRoomId> houseRooms) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Portal validation requires server thread");
        }
        PortalRoomIndex connections = new PortalRoomIndex(topology);

        for (PortalDescriptor portal : topology.portals()) {
            if (portal.kind() == PortalKind.DOOR
                    && portal.doorHalf() == DoubleBlockHalf.LOWER
                    && !portal.decorative()
                    && !connections.rooms(portal.position()).stream().noneMatch(houseRooms::contains)) {
                validateDoor(level, topology, portal.position(), portal.referenceFace());
            }
        }
    }

    private static void validateDoor(ServerLevel level, AcousticTopology topology, BlockPos lowerPos,
                                     Direction face) {
        BlockPos upperPos = lowerPos.above();
        PortalDescriptor upperPortal = topology.portalAt(upperPos);
        // The lower descriptor comes from topology.portals(), so the portalAt lookup for the lower
        // position is assumed to return it.
        if (upperPortal == null || upperPortal.kind() != PortalKind.DOOR
                || upperPortal.doorHalf() != DoubleBlockHalf.UPPER
                || upperPortal.referenceFace() != face
                || upperPortal.closedPanelFace() != topology.portalAt(lowerPos).closedPanelFace()
                || upperPortal.decorative()) {
            throw new IllegalStateException("Invalid published door assembly at " + lowerPos);
        }
        // Only the lower half's chunk is checked; the upper half is directly above it, in the same
        // chunk column. Example: x = -1 maps to chunk -1 and x = 17 to chunk 1.
        requireChunk(level, lowerPos);
        BlockState lower = level.getBlockState(lowerPos);
        BlockState upper = level.getBlockState(upperPos);
        // Pair consistency is checked first, so the DoorGeometry checks below run on matching
        // halves.
        validatePhysicalPair(lower, upper, lowerPos);
        if (!DoorGeometry.closesBoundaryAxis(lower, face)
                || !DoorGeometry.closesBoundaryAxis(upper, face)) {
            throw new IllegalStateException("Runtime door collision axis disagrees with published boundary at "
                    + lowerPos);
        }
        // The lower descriptor's face already equals the upper's from the earlier check.
        Direction publishedFace = topology.portalAt(lowerPos).closedPanelFace();
        if (DoorGeometry.closedPanelFace(lower) != publishedFace
                || DoorGeometry.closedPanelFace(upper) != publishedFace) {
            throw new IllegalStateException("Runtime door panel face disagrees with published geometry at "
                    + lowerPos);
        }
    }

    private static void requireChunk(ServerLevel level, BlockPos pos) {
        // getChunkNow does not load chunks, so an unloaded entrance fails here instead of being
        // validated against absent blocks.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            throw new IllegalStateException("Entrance chunk is not prepared at " + pos);
        }
    }

    private static void validatePhysicalPair(BlockState lower, BlockState upper, BlockPos position) {
        // The DoorBlock and same-block tests come before any getValue call, so door properties are
        // read only from door states.
        if (!(lower.getBlock() instanceof DoorBlock)
                || upper.getBlock() != lower.getBlock()
                || lower.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER
                || upper.getValue(DoorBlock.HALF) != DoubleBlockHalf.UPPER
                || lower.getValue(DoorBlock.FACING) != upper.getValue(DoorBlock.FACING)
                || lower.getValue(DoorBlock.HINGE) != upper.getValue(DoorBlock.HINGE)
                || lower.getValue(DoorBlock.OPEN) != upper.getValue(DoorBlock.OPEN)
                || lower.getValue(DoorBlock.POWERED) != upper.getValue(DoorBlock.POWERED)) {
            throw new IllegalStateException("Inconsistent runtime door halves at " + position);
        }
    }
}
