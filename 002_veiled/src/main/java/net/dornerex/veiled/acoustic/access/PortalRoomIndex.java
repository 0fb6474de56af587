/*
 * Precomputes, for each portal cell in the topology, the set of night rooms it joins, so later
 * lookups by block position are plain map reads. Portals are processed bottom-up. A lower door
 * half merges in the rooms of a matching door half above it and stores the same set under both
 * positions.
 */
package net.dornerex.veiled.acoustic.access;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.acoustic.PortalDescriptor;
import net.dornerex.veiled.acoustic.PortalKind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class PortalRoomIndex {
    private final Map<BlockPos, Set<AcousticRoomId>> roomsByPortal;

    public PortalRoomIndex(AcousticTopology topology) {
        HashMap<BlockPos, Set<AcousticRoomId>> lookup = new HashMap<>();
        // Lowest portals first, so a door's lower half claims its upper half too
        List<PortalDescriptor> portals = topology.portals().stream()
                .sorted(Comparator.comparingInt(candidate -> candidate.position().getY()))
                .toList();
        for (PortalDescriptor portal : portals) {
            BlockPos pos = portal.position();
            // An upper door half already filed by the lower half below it is skipped, so its
            // merged set is kept.
            if (lookup.containsKey(pos)) {
                continue;
            }
            HashSet<AcousticRoomId> rooms = new HashSet<>(connectedRooms(topology, portal));
            PortalDescriptor upper = topology.portalAt(pos.above());
            // Both cells must be doors with the same reference face, and the lower one must not be
            // marked as an upper half. Example: the lower half sees room A and the upper half sees
            // room B, so both positions map to {A, B}.
            boolean doubleHeight = portal.kind() == PortalKind.DOOR
                    && upper != null
                    && portal.doorHalf() != DoubleBlockHalf.UPPER
                    && upper.kind() == PortalKind.DOOR
                    && upper.referenceFace() == portal.referenceFace();
            if (doubleHeight) {
                rooms.addAll(connectedRooms(topology, upper));
            }
            // The stored sets and the map are immutable copies, so callers cannot alter the index.
            Set<AcousticRoomId> result = Set.copyOf(rooms);
            lookup.put(pos, result);
            if (doubleHeight) {
                lookup.put(upper.position(), result);
            }
        }
        roomsByPortal = Map.copyOf(lookup);
    }

    public Set<AcousticRoomId> rooms(BlockPos pos) {
        // A position that is not an indexed portal yields an empty set, never null.
        return roomsByPortal.getOrDefault(pos, Set.of());
    }

    /**
     * Collects the room next to the portal on its reference face side and the room at the portal
     * cell itself. Null lookups are dropped, so the result holds zero to two rooms.
     */
    private static Set<AcousticRoomId> connectedRooms(AcousticTopology topology, PortalDescriptor portal) {
        HashSet<AcousticRoomId> rooms = new HashSet<>();
        BlockPos pos = portal.position();
        Direction face = portal.referenceFace();
        add(rooms, topology.nightRooms().roomAt(pos.relative(face)));
        add(rooms, topology.nightRooms().roomAt(pos));
        return rooms;
    }

    private static void add(Set<AcousticRoomId> rooms, AcousticRoomId room) {
        if (room != null) {
            rooms.add(room);
        }
    }
}
