/*
 * Works out which two rooms a two-block door separates, using the topology's published portal
 * descriptors and its night room map. resolve first requires a matching lower and upper door
 * descriptor. It then samples the room one block on each side of both halves along the reference
 * face. Finally it checks that each half's own block belongs to the room its closed panel leaves
 * open. The record constructor requires two distinct, non-null rooms, so interior and exterior can
 * never be confused.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public record DoorRoomSides(AcousticRoomId interior, AcousticRoomId exterior) {
    public DoorRoomSides {
        Objects.requireNonNull(interior);
        Objects.requireNonNull(exterior);
        // A door whose two sides resolve to the same room cannot be given an interior or exterior,
        // so it is rejected.
        if (interior.equals(exterior)) {
            throw new IllegalArgumentException("Door must separate distinct rooms");
        }
    }

    public static DoorRoomSides resolve(AcousticTopology topology, BlockPos lowerPos) {
        PortalDescriptor lower = topology.portalAt(lowerPos);
        PortalDescriptor upper = topology.portalAt(lowerPos.above());
        if (lower == null
                || lower.kind() != PortalKind.DOOR
                || lower.doorHalf() != DoubleBlockHalf.LOWER
                || upper == null
                || upper.kind() != PortalKind.DOOR
                || upper.doorHalf() != DoubleBlockHalf.UPPER
                || lower.referenceFace() != upper.referenceFace()
                || lower.closedPanelFace() != upper.closedPanelFace()) {
            throw new IllegalArgumentException("Invalid door assembly at " + lowerPos);
        }

        SetBuilder interiors = new SetBuilder();
        SetBuilder exteriors = new SetBuilder();
        // The reference face points toward the exterior room, so the interior is sampled one block
        // the opposite way.
        Direction exterior = lower.referenceFace();
        for (BlockPos pos : List.of(lowerPos, lowerPos.above())) {
            interiors.add(topology.nightRooms().roomAt(pos.relative(exterior.getOpposite())));
            exteriors.add(topology.nightRooms().roomAt(pos.relative(exterior)));
        }
        // Rooms found for both halves must agree on each side: if the lower half sees room A and
        // the upper sees room B, or no room is found at all, the set size is not one.
        if (interiors.values.size() != 1 || exteriors.values.size() != 1) {
            throw new IllegalArgumentException("Ambiguous door rooms at " + lowerPos);
        }
        DoorRoomSides result = new DoorRoomSides(
                interiors.values.iterator().next(),
                exteriors.values.iterator().next());
        for (PortalDescriptor portal : List.of(lower, upper)) {
            // A panel closed against the exterior face leaves the door's own block on the interior
            // side, so that block must belong to the interior room; otherwise it must belong to
            // the exterior room.
            AcousticRoomId expected = portal.closedPanelFace() == exterior
                    ? result.interior()
                    : result.exterior();
            if (!expected.equals(topology.nightRooms().roomAt(portal.position()))) {
                throw new IllegalStateException("Door free space belongs to wrong room at "
                        + portal.position());
            }
        }
        return result;
    }

    private static final class SetBuilder {
        private final Set<AcousticRoomId> values = new HashSet<>();

        private void add(AcousticRoomId value) {
            // A null from roomAt means no room at that position; dropping it keeps an unmapped
            // block from counting as a room.
            if (value != null) {
                values.add(value);
            }
        }
    }
}
