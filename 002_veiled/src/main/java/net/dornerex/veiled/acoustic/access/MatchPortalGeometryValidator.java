/*
 * Checks on the server thread that each published door entrance bordering a house room matches the
 * blocks in the world, and throws IllegalStateException at the first mismatch. Only lower halves
 * of non-decorative door portals that join a house room are checked. Each needs a matching upper
 * descriptor, a loaded chunk, two consistent door halves, and a collision axis that closes the
 * published face.
 */
package net.dornerex.veiled.acoustic.access;

import java.util.Set;

import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.acoustic.DoorGeometry;
import net.dornerex.veiled.acoustic.PortalDescriptor;
import net.dornerex.veiled.acoustic.PortalKind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class MatchPortalGeometryValidator {
    public void validate(ServerLevel level, AcousticTopology topology, Set<AcousticRoomId> houseRooms) {
        // getBlockState and getChunkNow are read directly, so the check refuses to run from any
        // other thread.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Portal validation requires server thread");
        }
        PortalRoomIndex connections = new PortalRoomIndex(topology);
        for (PortalDescriptor portal : topology.portals()) {
            if (portal.kind() != PortalKind.DOOR || portal.doorHalf() != DoubleBlockHalf.LOWER
                    || portal.decorative()
                    || connections.rooms(portal.position()).stream().noneMatch(houseRooms::contains)) {
                continue;
            }
            validateDoor(level, topology, portal.position(), portal.referenceFace());
        }
    }

    private static void validateDoor(ServerLevel level, AcousticTopology topology, BlockPos lowerPos, Direction face) {
        BlockPos upperPos = lowerPos.above();
        PortalDescriptor upperPortal = topology.portalAt(upperPos);
        // The upper descriptor must be a non-decorative door portal on the UPPER half with the
        // same reference face as the lower one.
        if (upperPortal == null || upperPortal.kind() != PortalKind.DOOR
                || upperPortal.doorHalf() != DoubleBlockHalf.UPPER
                || upperPortal.referenceFace() != face || upperPortal.decorative()) {
            throw new IllegalStateException("Invalid published door assembly at " + lowerPos);
        }
        requireChunk(level, lowerPos);
        BlockState lower = level.getBlockState(lowerPos);
        BlockState upper = level.getBlockState(upperPos);
        validatePhysicalPair(lower, upper, lowerPos);
        // Both halves are checked against the published face, although validatePhysicalPair
        // already requires them to share facing, hinge and open state.
        if (!DoorGeometry.closesBoundaryAxis(lower, face)
                || !DoorGeometry.closesBoundaryAxis(upper, face)) {
            throw new IllegalStateException("Runtime door collision axis disagrees with published boundary at " + lowerPos);
        }
    }

    private static void requireChunk(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, for example x = -17
        // gives chunk -2. getChunkNow does not load the chunk, so an unloaded entrance fails here
        // instead of being loaded.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            throw new IllegalStateException("Entrance chunk is not prepared at " + pos);
        }
    }

    private static void validatePhysicalPair(BlockState lower, BlockState upper, BlockPos position) {
        // The two halves must be the same block with LOWER and UPPER halves, and they must agree
        // on facing, hinge, open and powered.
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
