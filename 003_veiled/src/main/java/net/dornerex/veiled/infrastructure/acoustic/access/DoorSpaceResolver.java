/*
 * Decides on which side of a door's closed panel a box or point lies, using the live door block in
 * the server level. The instance classify finds the lower half and checks that the live block
 * still matches the published panel face and boundary axis, returning OVERLAPPING on any mismatch.
 * The static classify then compares extents along the exterior axis. roomAt combines that result
 * with DoorRoomSides to map a position to a room.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.runtime.DoorGeometry;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DoorSpaceResolver {
    private final ServerLevel level;
    private final AcousticTopology topology;

    public DoorSpaceResolver(ServerLevel level, AcousticTopology topology) {
        this.level = level;
        this.topology = topology;
    }

    public DoorSide classify(PortalDescriptor portal, AABB playerBox) {
        // Either half's descriptor is accepted; the live state is always read from the lower
        // block.
        BlockPos lower = portal.doorHalf() == DoubleBlockHalf.UPPER
                ? portal.position().below()
                : portal.position();
        BlockState state = level.getBlockState(lower);
        if (!(state.getBlock() instanceof DoorBlock)) {
            return DoorSide.OVERLAPPING;
        }
        try {
            if (DoorGeometry.closedPanelFace(state) != portal.closedPanelFace()
                    || !DoorGeometry.closesBoundaryAxis(state, portal.referenceFace())) {
                return DoorSide.OVERLAPPING;
            }
        } catch (IllegalArgumentException malformed) {
            return DoorSide.OVERLAPPING;
        }
        // Panel bounds from DoorGeometry are local to the block; the static overload shifts them
        // by the lower position.
        return classify(playerBox, lower, portal.referenceFace(),
                DoorGeometry.panelGeometry(state, true).bounds());
    }

    public static DoorSide classify(AABB playerBox, BlockPos doorPos, Direction exterior,
                                    AABB localClosedPanel) {
        AABB panel = localClosedPanel.move(doorPos);
        // EAST and SOUTH put the exterior toward larger X or Z. Example: exterior EAST with the
        // panel spanning X 10.8 to 11.0; a player with maxX 10.7 is INTERIOR, and one with minX
        // 11.2 is EXTERIOR.
        boolean positive = exterior == Direction.EAST || exterior == Direction.SOUTH;
        double playerMin = exterior.getAxis() == Direction.Axis.X ? playerBox.minX : playerBox.minZ;
        double playerMax = exterior.getAxis() == Direction.Axis.X ? playerBox.maxX : playerBox.maxZ;
        double panelMin = exterior.getAxis() == Direction.Axis.X ? panel.minX : panel.minZ;
        double panelMax = exterior.getAxis() == Direction.Axis.X ? panel.maxX : panel.maxZ;
        if (positive) {
            if (playerMax <= panelMin) {
                return DoorSide.INTERIOR;
            }
            if (playerMin >= panelMax) {
                return DoorSide.EXTERIOR;
            }
        } else {
            if (playerMin >= panelMax) {
                return DoorSide.INTERIOR;
            }
            if (playerMax <= panelMin) {
                return DoorSide.EXTERIOR;
            }
        }
        // Any overlap along the axis, including a box spanning the whole panel, lands here;
        // touching a panel face counts as clear because the comparisons are inclusive.
        return DoorSide.OVERLAPPING;
    }

    public AcousticRoomId roomAt(PortalDescriptor portal, Vec3 position) {
        // resolve throws for an inconsistent door pair; the exception is not caught here.
        DoorRoomSides sides = DoorRoomSides.resolve(topology, portal.doorHalf() == DoubleBlockHalf.UPPER
                ? portal.position().below()
                : portal.position());
        // A zero-size box lets a point reuse the box comparisons; a point exactly on a panel face
        // is classified as clear of the panel.
        AABB point = new AABB(position.x, position.y, position.z, position.x, position.y, position.z);
        return switch (classify(portal, point)) {
            case INTERIOR -> sides.interior();
            case EXTERIOR -> sides.exterior();
            // Null means the point is within the panel's thickness or the live door no longer
            // matches its descriptor.
            case OVERLAPPING -> null;
        };
    }
}
