/*
 * Decides, for each captured portal, which horizontal face points out of its room and whether the
 * portal really separates two acoustic rooms. resolve first builds rooms with doors and gates
 * treated as walls. It then ranks rooms by the lowest player slot whose house lies in them and
 * rewrites every descriptor in the list in place with a resolved face and a BOUNDARY or DECORATIVE
 * classification. Door halves share one face, cached under a single reference cell, and each door
 * is checked once for matching halves. removeRedundantBoundaries later demotes boundaries whose
 * two sides ended up in one room.
 */
package net.dornerex.veiled.acoustic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class PortalBoundaryCompiler {
    private PortalBoundaryCompiler() {
    }

    /**
     * One possible orientation for a doorway: exterior points away from interiorRoom, which
     * owningSlot owns, towards exteriorRoom.
     */
    private record BoundaryCandidate(Direction exterior, AcousticRoomId interiorRoom,
                                     AcousticRoomId exteriorRoom, int owningSlot) {
    }

    static void resolve(
            final MapDefinition map, final AcousticGrid grid,
            final List<PortalDescriptor> portals,
            final Function<BlockPos, BlockState> stateAt) {
        // With no portals there is nothing to rewrite, so neither the geometry nor the room index
        // is built.
        if (portals.isEmpty()) return;
        // Passing false gives door and gate cells no medium, so rooms are flooded with doorways
        // acting as walls and the two sides of a doorway stay separate rooms.
        final var rooms = NightRoomIndexBuilder.buildAll(grid, new PublishedAcousticGeometry(grid, portals, false));
        final var slots = new HashMap<AcousticRoomId, Integer>();
        // Slots are visited in ascending order and putIfAbsent keeps the first, so a room holding
        // several houses is ranked by its lowest slot index; missing houses and houses outside any
        // room are skipped.
        for (int slot = 0; slot < map.playerSlots().size(); slot++) {
            final var house = map.playerSlots().get(slot).house();
            if (house == null) continue;
            final var room = rooms.roomAt(BlockPos.containing(house.x(), house.y(), house.z()));
            if (room != null) slots.putIfAbsent(room, slot);
        }
        final var doorFaces = new HashMap<BlockPos, Direction>();
        final var validatedDoors = new HashSet<BlockPos>();
        for (int index = 0; index < portals.size(); index++) {
            final var portal = portals.get(index);
            final var position = portal.position();
            // Trapdoors keep their captured face and are a boundary only when their own cell and
            // the cell beyond that face lie in two different, non-null rooms.
            if (portal.kind() == PortalKind.TRAPDOOR) {
                final var front = rooms.roomAt(position.relative(portal.referenceFace()));
                final var back = rooms.roomAt(position);
                final var boundary = front != null && back != null && !front.equals(back);
                portals.set(index, new PortalDescriptor(position, portal.kind(),
                        portal.referenceFace(), portal.medium(), portal.doorHalf(),
                        boundary ? PortalDescriptor.Classification.BOUNDARY
                                : PortalDescriptor.Classification.DECORATIVE));
                continue;
            }
            // An upper door half is resolved from the cell below it, so both halves key the shared
            // caches by the same position.
            final var reference = portal.kind() == PortalKind.DOOR
                    && portal.doorHalf() == DoubleBlockHalf.UPPER
                    ? position.below() : position;
            // add returns false for the second half of the same door, so each door is validated
            // once.
            if (portal.kind() == PortalKind.DOOR && validatedDoors.add(reference)) {
                validateDoor(reference, stateAt);
            }
            final Direction face;
            final boolean boundary;
            if (portal.kind() == PortalKind.DOOR) {
                // Caching keeps both halves on one face, and because isBoundary also uses the
                // reference cell, both halves get the same classification.
                var resolved = doorFaces.get(reference);
                if (resolved == null) {
                    resolved = resolveFace(reference, portal.referenceFace(), rooms, slots, stateAt);
                    doorFaces.put(reference, resolved);
                }
                face = resolved;
                boundary = isBoundary(reference, face, rooms);
            } else {
                face = resolveFace(position, portal.referenceFace(), rooms, slots, stateAt);
                boundary = isBoundary(position, face, rooms);
            }
            portals.set(index, new PortalDescriptor(position, portal.kind(), face,
                    portal.medium(), portal.doorHalf(),
                    boundary ? PortalDescriptor.Classification.BOUNDARY
                            : PortalDescriptor.Classification.DECORATIVE));
        }
    }

    /**
     * Compares the room behind the face with the room in front of it; a missing room on either
     * side means no boundary.
     */
    private static boolean isBoundary(
            final BlockPos reference, final Direction face, final NightRoomIndex rooms) {
        final var inside = rooms.roomAt(reference.relative(face.getOpposite()));
        final var outside = rooms.roomAt(reference.relative(face));
        return inside != null && outside != null && !inside.equals(outside);
    }

    /**
     * Demotes a boundary portal to DECORATIVE when its own cell and the cell beyond its face share
     * one room; a door is demoted only if its other half is enclosed the same way. Returns true
     * when at least one descriptor was replaced.
     */
    static boolean removeRedundantBoundaries(
            final List<PortalDescriptor> portals, final NightRoomIndex rooms) {
        var changed = false;
        for (int index = 0; index < portals.size(); index++) {
            final var portal = portals.get(index);
            if (portal.decorative()) continue;
            final var inside = rooms.roomAt(portal.position());
            final var outside = rooms.roomAt(portal.position().relative(portal.referenceFace()));
            if (inside == null || !inside.equals(outside)) continue;
            if (portal.kind() == PortalKind.DOOR) {
                // The other half is below an upper half and above a lower one; a door with no
                // recorded half is treated as lower.
                final var otherHalf = portal.position().relative(
                        portal.doorHalf() == DoubleBlockHalf.UPPER
                                ? Direction.DOWN
                                : Direction.UP);
                final var otherInside = rooms.roomAt(otherHalf);
                final var otherOutside = rooms.roomAt(otherHalf.relative(portal.referenceFace()));
                if (otherInside == null || !otherInside.equals(otherOutside)) continue;
            }
            portals.set(index, new PortalDescriptor(portal.position(), portal.kind(),
                    portal.referenceFace(), portal.medium(), portal.doorHalf(),
                    PortalDescriptor.Classification.DECORATIVE));
            changed = true;
        }
        return changed;
    }

    /**
     * Collects each horizontal direction across which reference separates two rooms, where the
     * room behind is slot-owned and the room in front is unowned or owned by a higher slot index.
     * Example: slot 0's room to the west and slot 2's room to the east yield only EAST, because
     * for WEST the inside slot 2 is not below 0.
     */
    private static List<BoundaryCandidate> candidates(
            final BlockPos reference, final NightRoomIndex rooms,
            final Map<AcousticRoomId, Integer> slots) {
        final var result = new ArrayList<BoundaryCandidate>();
        for (final var exterior : Direction.Plane.HORIZONTAL) {
            final var inside = rooms.roomAt(reference.relative(exterior.getOpposite()));
            final var outside = rooms.roomAt(reference.relative(exterior));
            if (inside == null || outside == null || inside.equals(outside)) continue;
            final var insideSlot = slots.get(inside);
            final var outsideSlot = slots.get(outside);
            if (insideSlot != null && (outsideSlot == null || insideSlot < outsideSlot)) {
                result.add(new BoundaryCandidate(exterior, inside, outside, insideSlot));
            }
        }
        return result;
    }

    /**
     * A single candidate wins outright. With several, only those framed by aligned open trapdoors
     * are kept, and exactly one must remain or the map fails with ambiguous_entrance_axis. With
     * none, the captured face is returned.
     */
    private static Direction resolveFace(
            final BlockPos reference, final Direction fallback,
            final NightRoomIndex rooms, final Map<AcousticRoomId, Integer> slots,
            final Function<BlockPos, BlockState> stateAt) {
        final var matches = candidates(reference, rooms, slots);
        if (matches.size() == 1) return matches.getFirst().exterior();
        if (matches.size() > 1) {
            final var coplanar = matches.stream()
                    .filter(candidate -> trapdoorFrame(reference, candidate.exterior(), stateAt))
                    .toList();
            if (coplanar.size() == 1) return coplanar.getFirst().exterior();
            throw failure("ambiguous_entrance_axis", reference);
        }
        return fallback;
    }

    /**
     * Requires the four cells on both sides perpendicular to exterior, at the reference height and
     * one above, to be open trapdoors whose blocked face lies on exterior's axis; the first cell
     * that is not fails the check.
     */
    private static boolean trapdoorFrame(
            final BlockPos reference, final Direction exterior,
            final Function<BlockPos, BlockState> stateAt) {
        final var sideways = exterior.getClockWise();
        for (final var side : List.of(sideways, sideways.getOpposite())) {
            for (var height = 0; height <= 1; height++) {
                final var state = stateAt.apply(reference.relative(side).above(height));
                if (!(state.getBlock() instanceof TrapDoorBlock)
                        || !state.getValue(TrapDoorBlock.OPEN)
                        || TrapdoorGeometry.blockedFace(state).getAxis() != exterior.getAxis()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the half at reference and pairs it with the block above a lower half or below an upper
     * one. The pair must be the same door block with opposite halves and equal facing, hinge, open
     * and powered values, or malformed_door is thrown.
     */
    private static void validateDoor(
            final BlockPos reference, final Function<BlockPos, BlockState> stateAt) {
        final var lower = stateAt.apply(reference);
        if (!(lower.getBlock() instanceof DoorBlock)) {
            throw failure("malformed_door", reference);
        }
        final var half = lower.getValue(DoorBlock.HALF);
        final var upperPosition = half == DoubleBlockHalf.LOWER
                ? reference.above() : reference.below();
        final var upper = stateAt.apply(upperPosition);
        if (upper.getBlock() != lower.getBlock()
                || upper.getValue(DoorBlock.HALF) == half
                || upper.getValue(DoorBlock.FACING)
                        != lower.getValue(DoorBlock.FACING)
                || upper.getValue(DoorBlock.HINGE)
                        != lower.getValue(DoorBlock.HINGE)
                || upper.getValue(DoorBlock.OPEN)
                        != lower.getValue(DoorBlock.OPEN)
                || upper.getValue(DoorBlock.POWERED)
                        != lower.getValue(DoorBlock.POWERED)) {
            throw failure("malformed_door", reference);
        }
    }

    /**
     * Builds but does not throw an ERROR issue keyed map.acoustic.<code> in the acoustics.portals
     * scope, with x, y and z as string arguments; callers throw the result.
     */
    static MapCompilationException failure(final String code, final BlockPos position) {
        return new MapCompilationException(new ValidationIssue(
                IssueSeverity.ERROR, "map.acoustic." + code, "acoustics.portals",
                List.of(Integer.toString(position.getX()),
                        Integer.toString(position.getY()),
                        Integer.toString(position.getZ())),
                IssueLocation.from(position)));
    }
}
