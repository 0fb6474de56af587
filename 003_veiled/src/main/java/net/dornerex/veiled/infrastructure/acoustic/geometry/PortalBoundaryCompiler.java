/*
 * Classifies each portal as a room boundary or decoration and settles which face a door or gate
 * treats as its exterior. It does this by comparing the rooms on either side in a room index built
 * with doors and gates acting as walls. resolve rewrites the portal list in place. On non-lobby
 * maps the interior side is the room holding the lowest-numbered player slot's house point, while
 * lobby maps choose by axis. removeRedundantBoundaries later demotes boundary portals whose sides
 * turn out to share a room. Bad doors and ambiguous entrances raise MapCompilationException under
 * map.acoustic codes.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.infrastructure.acoustic.runtime.DoorGeometry;
import net.dornerex.veiled.infrastructure.acoustic.runtime.TrapdoorGeometry;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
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
     * A horizontal direction that separates two different rooms, where the interior room belongs
     * to a house and owningSlot is that house's slot index.
     */
    private record BoundaryCandidate(Direction exterior, AcousticRoomId interiorRoom, AcousticRoomId exteriorRoom,
                                     int owningSlot) {
    }

    static void resolve(
            MapDefinition map,
            AcousticGrid grid,
            List<PortalDescriptor> portals,
            Function<BlockPos, BlockState> stateAt
    ) {
        if (portals.isEmpty()) return;
        // With doorways excluded, door and gate cells have no medium and split the space into
        // separate rooms, while trapdoors still pass according to their medium.
        NightRoomIndex separated = NightRoomIndexBuilder.buildAll(grid, new PublishedAcousticGeometry(grid, portals, false));
        Map<AcousticRoomId, Integer> houses = new HashMap<>();
        for (int i = 0; i < map.playerSlots().size(); i++) {
            PositionRegion house = ((PlayerSlot) map.playerSlots().get(i)).house();
            if (house == null) continue;
            AcousticRoomId room = separated.roomAt(BlockPos.containing(house.x(), house.y(), house.z()));
            // putIfAbsent keeps the lowest slot index when two houses fall in the same room.
            if (room != null) houses.putIfAbsent(room, i);
        }
        Map<BlockPos, Direction> doorFaces = new HashMap<>();
        Set<BlockPos> validatedDoors = new HashSet<>();
        for (int i = 0; i < portals.size(); i++) {
            PortalDescriptor portal = portals.get(i);
            BlockPos pos = portal.position();
            if (portal.kind() == PortalKind.TRAPDOOR) {
                // A trapdoor is a boundary when its own cell and the cell beyond its reference
                // face lie in different rooms, and its face is kept as is.
                AcousticRoomId frontRoom = separated.roomAt(pos.relative(portal.referenceFace()));
                AcousticRoomId backRoom = separated.roomAt(pos);
                boolean boundary = frontRoom != null && backRoom != null && !frontRoom.equals(backRoom);
                portals.set(i, new PortalDescriptor(pos, portal.kind(), portal.referenceFace(), portal.medium(), portal.doorHalf(),
                        boundary ? PortalDescriptor.Classification.BOUNDARY : PortalDescriptor.Classification.DECORATIVE,
                        portal.closedPanelFace()
                ));
                continue;
            }
            // Both halves of a door resolve against the lower cell, so they share one validation,
            // one face and one classification; an upper half at y 65 uses y 64.
            BlockPos reference = portal.kind() == PortalKind.DOOR && portal.doorHalf() == DoubleBlockHalf.UPPER
                    ? pos.below() : pos;
            // The set's add returns false for the second half, so each door is validated only
            // once.
            if (portal.kind() == PortalKind.DOOR && validatedDoors.add(reference)) validateDoor(reference, stateAt);
            Direction face;
            boolean boundary;
            if (portal.kind() == PortalKind.DOOR) {
                face = doorFaces.get(reference);
                if (face == null) {
                    face = map.kind() == MapKind.LOBBY
                            ? resolveSpatialFace(reference, portal.referenceFace(), separated, stateAt)
                            : resolveFace(reference, portal.referenceFace(), separated, houses, stateAt);
                    // Caching the face lets the other half reuse it without repeating the
                    // ambiguity checks.
                    doorFaces.put(reference, face);
                }
                boundary = isBoundary(reference, face, separated);
            } else {
                face = map.kind() == MapKind.LOBBY
                        ? resolveSpatialFace(pos, portal.referenceFace(), separated, stateAt)
                        : resolveFace(pos, portal.referenceFace(), separated, houses, stateAt);
                boundary = isBoundary(pos, face, separated);
            }
            portals.set(i, new PortalDescriptor(pos, portal.kind(), face, portal.medium(), portal.doorHalf(),
                    boundary ? PortalDescriptor.Classification.BOUNDARY : PortalDescriptor.Classification.DECORATIVE,
                    portal.closedPanelFace()
            ));
        }
    }

    /**
     * The portal is a boundary only if the cells on both sides along the face's axis have rooms
     * and those rooms differ.
     */
    private static boolean isBoundary(BlockPos reference, Direction face, NightRoomIndex separated) {
        AcousticRoomId first = separated.roomAt(reference.relative(face.getOpposite()));
        AcousticRoomId second = separated.roomAt(reference.relative(face));
        return first != null && second != null && !first.equals(second);
    }

    /**
     * Lobby rule: only EAST and SOUTH are tried, one per horizontal axis, because isBoundary is
     * symmetric in direction. A door counts on an axis only if DoorGeometry says it closes that
     * axis. When the found axis matches the fallback's axis, the fallback is kept for its sign, so
     * a WEST fallback with an EAST candidate returns WEST.
     */
    private static Direction resolveSpatialFace(BlockPos reference, Direction fallback, NightRoomIndex rooms, Function<BlockPos, BlockState> stateAt) {
        List<Direction> candidates = new ArrayList<>();
        for (Direction direction : List.of(Direction.EAST, Direction.SOUTH)) {
            if (!isBoundary(reference, direction, rooms)) continue;
            BlockState state = stateAt.apply(reference);
            if (state.getBlock() instanceof DoorBlock && !DoorGeometry.closesBoundaryAxis(state, direction)) continue;
            candidates.add(direction);
        }
        // Rooms separated on both axes leave no single entrance direction.
        if (candidates.size() > 1) throw failure("ambiguous_entrance_axis", reference);
        if (candidates.isEmpty()) return fallback;
        Direction direction = candidates.getFirst();
        return direction.getAxis() == fallback.getAxis() ? fallback : direction;
    }

    /**
     * Returns whether any portal was demoted. A door is demoted only if both its lower and upper
     * cells see the same room on either side of the reference face.
     */
    static boolean removeRedundantBoundaries(List<PortalDescriptor> portals, NightRoomIndex rooms) {
        boolean changed = false;
        for (int i = 0; i < portals.size(); i++) {
            PortalDescriptor portal = portals.get(i);
            if (portal.decorative()) continue;
            if (portal.kind() == PortalKind.DOOR) {
                BlockPos lower = portal.doorHalf() == DoubleBlockHalf.UPPER ? portal.position().below() : portal.position();
                BlockPos upper = lower.above();
                if (!sameRoomAcrossBoundary(portal, rooms, lower) || !sameRoomAcrossBoundary(portal, rooms, upper)) continue;
            } else {
                // Non-door portals compare their own cell with the cell beyond the reference face.
                AcousticRoomId inside = rooms.roomAt(portal.position());
                AcousticRoomId outside = rooms.roomAt(portal.position().relative(portal.referenceFace()));
                if (inside == null || !inside.equals(outside)) continue;
            }
            portals.set(i, new PortalDescriptor(portal.position(), portal.kind(), portal.referenceFace(), portal.medium(),
                    portal.doorHalf(), PortalDescriptor.Classification.DECORATIVE, portal.closedPanelFace()
            ));
            changed = true;
        }
        return changed;
    }

    private static boolean sameRoomAcrossBoundary(PortalDescriptor portal, NightRoomIndex rooms, BlockPos pos) {
        AcousticRoomId interior = rooms.roomAt(pos.relative(portal.referenceFace().getOpposite()));
        AcousticRoomId outside = rooms.roomAt(pos.relative(portal.referenceFace()));
        return interior != null && interior.equals(outside);
    }

    /**
     * A direction is kept only if its interior side is a house room and, when the far side is also
     * a house, the interior slot is lower. For example, slots 1 and 3 yield one candidate pointing
     * toward slot 3's room, and the reverse direction is dropped.
     */
    private static List<BoundaryCandidate> candidates(BlockPos reference, NightRoomIndex separated, Map<AcousticRoomId, Integer> houses) {
        List<BoundaryCandidate> results = new ArrayList<>();
        for (Direction exterior : Direction.Plane.HORIZONTAL) {
            AcousticRoomId interior = separated.roomAt(reference.relative(exterior.getOpposite()));
            AcousticRoomId outside = separated.roomAt(reference.relative(exterior));
            if (interior == null || outside == null || interior.equals(outside)) continue;
            Integer interiorSlot = houses.get(interior);
            Integer exteriorSlot = houses.get(outside);
            if (interiorSlot != null && (exteriorSlot == null || interiorSlot < exteriorSlot)) {
                results.add(new BoundaryCandidate(exterior, interior, outside, interiorSlot));
            }
        }
        return results;
    }

    private static Direction resolveFace(
            BlockPos reference,
            Direction fallback,
            NightRoomIndex separated,
            Map<AcousticRoomId, Integer> houses,
            Function<BlockPos, BlockState> stateAt
    ) {
        List<BoundaryCandidate> possible = candidates(reference, separated, houses);
        // One candidate decides the face; no candidate falls back to the captured face.
        if (possible.size() == 1) return possible.getFirst().exterior();
        if (possible.size() > 1) {
            // Ties are broken only when exactly one candidate is framed by open trapdoors.
            List<BoundaryCandidate> framed = possible.stream().filter(candidate -> trapdoorFrame(reference, candidate.exterior(), stateAt)).toList();
            if (framed.size() == 1) return framed.getFirst().exterior();
            throw failure("ambiguous_entrance_axis", reference);
        }
        return fallback;
    }

    /**
     * The jambs are the two sides perpendicular to the exterior. All four cells, at the reference
     * level and one above, must be open trapdoors whose blocked face lies on the exterior's axis.
     */
    private static boolean trapdoorFrame(BlockPos reference, Direction exterior, Function<BlockPos, BlockState> stateAt) {
        Direction side = exterior.getClockWise();
        for (Direction jamb : List.of(side, side.getOpposite())) {
            for (int y = 0; y <= 1; y++) {
                BlockState state = stateAt.apply(reference.relative(jamb).above(y));
                if (!(state.getBlock() instanceof TrapDoorBlock) || !state.getValue(TrapDoorBlock.OPEN)
                        || TrapdoorGeometry.blockedFace(state).getAxis() != exterior.getAxis()) return false;
            }
        }
        return true;
    }

    /**
     * The door's partner half must be the same block with the opposite half and the same facing,
     * hinge, open and powered values.
     */
    private static void validateDoor(BlockPos pos, Function<BlockPos, BlockState> stateAt) {
        BlockState state = stateAt.apply(pos);
        if (!(state.getBlock() instanceof DoorBlock)) throw failure("malformed_door", pos);
        DoubleBlockHalf half = state.getValue(DoorBlock.HALF);
        BlockState other = stateAt.apply(half == DoubleBlockHalf.LOWER ? pos.above() : pos.below());
        if (other.getBlock() == state.getBlock() && other.getValue(DoorBlock.HALF) != half
                && other.getValue(DoorBlock.FACING) == state.getValue(DoorBlock.FACING)
                && other.getValue(DoorBlock.HINGE) == state.getValue(DoorBlock.HINGE)
                && other.getValue(DoorBlock.OPEN) == state.getValue(DoorBlock.OPEN)
                && other.getValue(DoorBlock.POWERED) == state.getValue(DoorBlock.POWERED)) return;
        throw failure("malformed_door", pos);
    }

    /**
     * Returns rather than throws, so callers write throw failure(...); the issue's arguments are
     * the x, y and z values as strings.
     */
    static MapCompilationException failure(String code, BlockPos pos) {
        return new MapCompilationException(new ValidationIssue(
                IssueSeverity.ERROR, "map.acoustic." + code, "acoustics.portals",
                List.of(Integer.toString(pos.getX()), Integer.toString(pos.getY()), Integer.toString(pos.getZ())),
                IssueLocation.from(pos)
        ));
    }
}
