/*
 * Checks that each non-decorative door touching a player's house room closes along the boundary it
 * seals. Rooms holding a slot's house are gathered first. Then each lower door half that the
 * portal room index links to one of those rooms has both halves' closed collision plates compared
 * with the portal's reference face. A mismatch, or a shape that is not a plate, throws the
 * compiler's "door_collision_axis" failure at the door position.
 */
package net.dornerex.veiled.acoustic;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.acoustic.access.PortalRoomIndex;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PlayerSlot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class DoorBoundaryValidator {
    private DoorBoundaryValidator() {
    }

    static void validate(MapDefinition map, AcousticTopology topology, Function<BlockPos, BlockState> stateAt) {
        // Slots with no house, or with a house outside every room, add nothing, so a map without
        // houses checks no doors.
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
            // Keeping only lower halves checks each door once; its upper half is read one block
            // above.
            if (portal.kind() != PortalKind.DOOR
                    || portal.doorHalf() != DoubleBlockHalf.LOWER
                    || portal.decorative()) {
                continue;
            }
            BlockPos lowerPos = portal.position();
            if (connections.rooms(lowerPos).stream().noneMatch(houseRooms::contains)) {
                continue;
            }
            BlockState lower = stateAt.apply(lowerPos);
            BlockState upper = stateAt.apply(lowerPos.above());
            // A state that is not a door, such as a missing upper half, fails the axis test.
            // blockedFace throws IllegalArgumentException for a shape that is not a boundary
            // plate, and that is turned into the same failure below.
            try {
                if (!DoorGeometry.closesBoundaryAxis(lower, portal.referenceFace())
                        || !DoorGeometry.closesBoundaryAxis(upper, portal.referenceFace())) {
                    throw PortalBoundaryCompiler.failure("door_collision_axis", lowerPos);
                }
            } catch (IllegalArgumentException invalidShape) {
                throw PortalBoundaryCompiler.failure("door_collision_axis", lowerPos);
            }
        }
    }
}
