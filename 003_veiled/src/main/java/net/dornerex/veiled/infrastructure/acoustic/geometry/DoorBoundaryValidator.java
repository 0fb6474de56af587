/*
 * Verifies that closed doors actually seal the boundaries the acoustic portals assume. Each
 * non-decorative door portal is checked once, from its lower half, against both block states. Both
 * halves must close across the portal's reference face and show the recorded closed panel face. On
 * MATCH maps only doors touching a room that contains some player slot's house are checked.
 * Violations surface as PortalBoundaryCompiler failures.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.infrastructure.acoustic.access.PortalRoomIndex;
import net.dornerex.veiled.infrastructure.acoustic.runtime.DoorGeometry;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class DoorBoundaryValidator {
    private DoorBoundaryValidator() {}

    static void validate(MapDefinition map, AcousticTopology topology,
            Function<BlockPos, BlockState> stateAt) {
        // Slots without a house, or whose house lies in no room, add nothing.
        Set<AcousticRoomId> houseRooms = new HashSet<>();
        for (PlayerSlot slot : map.playerSlots()) {
            if (slot.house() == null) {
                continue;
            }
            AcousticRoomId room = topology.locateRoom(slot.house());
            if (room != null) {
                houseRooms.add(room);
            }
        }
        PortalRoomIndex connections = new PortalRoomIndex(topology);
        for (PortalDescriptor portal : topology.portals()) {
            if (portal.kind() != PortalKind.DOOR || portal.doorHalf() != DoubleBlockHalf.LOWER
                    || portal.decorative()) {
                continue;
            }
            BlockPos lowerPos = portal.position();
            // On other map kinds every qualifying door is checked.
            if (map.kind() == MapKind.MATCH
                    && connections.rooms(lowerPos).stream().noneMatch(houseRooms::contains)) {
                continue;
            }
            BlockState lower = stateAt.apply(lowerPos);
            BlockState upper = stateAt.apply(lowerPos.above());
            try {
                if (!DoorGeometry.closesBoundaryAxis(lower, portal.referenceFace())
                        || !DoorGeometry.closesBoundaryAxis(upper, portal.referenceFace())) {
                    throw PortalBoundaryCompiler.failure("door_collision_axis", lowerPos);
                }
                // Identity comparison on enum constants, so a null recorded face passes only when
                // both halves also report null.
                if (DoorGeometry.closedPanelFace(lower) != portal.closedPanelFace()
                        || DoorGeometry.closedPanelFace(upper) != portal.closedPanelFace()) {
                    throw PortalBoundaryCompiler.failure("door_panel_mismatch", lowerPos);
                }
            } catch (IllegalArgumentException invalidShape) {
                throw PortalBoundaryCompiler.failure("door_collision_axis", lowerPos);
            }
        }
    }
}
