/*
 * Builds, once from an AcousticTopology, an unmodifiable map from each portal block position to
 * the night rooms that portal connects, and answers lookups from it. Portals are visited lowest Y
 * first, so the lower half of a two-block door is handled before its upper half. A matching pair
 * gets one shared room set stored under both positions, and the upper position is then skipped.
 * Neighbouring cells are resolved through the topology's night-room lookup, and cells with no room
 * are ignored.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class PortalRoomIndex {
    private final Map<BlockPos, Set<AcousticRoomId>> roomsByPortal;

    public PortalRoomIndex(AcousticTopology topology) {
        Map<BlockPos, Set<AcousticRoomId>> lookup = new HashMap<>();
        List<PortalDescriptor> portals = topology.portals().stream()
                .sorted(Comparator.comparingInt(portal -> portal.position().getY()))
                .toList();
        for (PortalDescriptor portal : portals) {
            BlockPos pos = portal.position();
            // Reached for the upper half of a door already merged with its lower half, which keeps
            // the shared set in place.
            if (lookup.containsKey(pos)) continue;
            Set<AcousticRoomId> rooms = new HashSet<>(connectedRooms(topology, portal));
            PortalDescriptor upper = topology.portalAt(pos.above());
            // Both blocks must be doors, lower half below upper half, with the same reference face
            // and closed panel face; otherwise each block keeps only its own rooms.
            boolean doubleHeight = portal.kind() == PortalKind.DOOR
                    && upper != null
                    && portal.doorHalf() == DoubleBlockHalf.LOWER
                    && upper.kind() == PortalKind.DOOR
                    && upper.doorHalf() == DoubleBlockHalf.UPPER
                    && upper.referenceFace() == portal.referenceFace()
                    && upper.closedPanelFace() == portal.closedPanelFace();
            if (doubleHeight) rooms.addAll(connectedRooms(topology, upper));
            Set<AcousticRoomId> result = Set.copyOf(rooms);
            lookup.put(pos, result);
            if (doubleHeight) lookup.put(upper.position(), result);
        }
        roomsByPortal = Map.copyOf(lookup);
    }

    public Set<AcousticRoomId> rooms(BlockPos pos) {
        // Positions that hold no portal yield an empty set rather than null.
        return roomsByPortal.getOrDefault(pos, Set.of());
    }

    private static Set<AcousticRoomId> connectedRooms(AcousticTopology topology, PortalDescriptor portal) {
        Set<AcousticRoomId> rooms = new HashSet<>();
        BlockPos pos = portal.position();
        Direction face = portal.referenceFace();
        // Decorative portals connect only their own cell. A door connects the cells behind and in
        // front of it; e.g. a door at z=5 with face NORTH checks z=6 and z=4. Other kinds connect
        // the cell in front and their own cell.
        if (portal.decorative()) {
            add(rooms, topology.nightRooms().roomAt(pos));
        } else if (portal.kind() == PortalKind.DOOR) {
            add(rooms, topology.nightRooms().roomAt(pos.relative(face.getOpposite())));
            add(rooms, topology.nightRooms().roomAt(pos.relative(face)));
        } else {
            add(rooms, topology.nightRooms().roomAt(pos.relative(face)));
            add(rooms, topology.nightRooms().roomAt(pos));
        }
        return rooms;
    }

    private static void add(Set<AcousticRoomId> rooms, AcousticRoomId room) {
        // A null room means no room there, so it adds nothing.
        if (room != null) rooms.add(room);
    }
}
