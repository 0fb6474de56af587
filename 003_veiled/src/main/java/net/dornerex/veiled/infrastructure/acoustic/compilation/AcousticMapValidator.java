/*
 * Checks a compiled acoustic topology against the map and collects every problem as an ERROR issue
 * instead of stopping at the first one. It first checks the published geometry, then places each
 * player slot's house anchor in its own room and flags rooms that leak to the play-area edge. Next
 * it checks that room borders separate rooms, that portals sit on portal cells and join rooms,
 * that house entrances have distinct inner and outer sides, and that door halves pair up. Last,
 * every portal cell must have a descriptor. The house map built in the slot loop must exist before
 * the portal loop, which uses its keys to spot house entrances.
 */
package net.dornerex.veiled.infrastructure.acoustic.compilation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.access.DoorRoomSides;
import net.dornerex.veiled.infrastructure.acoustic.access.PortalRoomIndex;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellType;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Validates house rooms, room borders, portals and doors of a compiled acoustic topology. */
public final class AcousticMapValidator {
    public ValidationReport validate(MapDefinition map, AcousticTopology topology) {
        ArrayList<ValidationIssue> issues = new ArrayList<>();
        // A geometry failure is logged and recorded, but validation continues so that the
        // remaining issues are still reported.
        try {
            topology.publishedGeometry().validateRooms(topology.nightRooms());
        } catch (IllegalArgumentException failure) {
            Veiled.LOGGER.warn("Invalid published acoustic geometry for {}@{}", map.id(), map.revision(), failure);
            issues.add(error("geometry_invalid", "acoustics", null));
        }
        // Maps each house room to the first slot index that claimed it, and later tells the portal
        // checks which rooms are houses.
        Map<AcousticRoomId, Integer> houses = new HashMap<>();
        // Computed before the slot loop so that each house room can be tested against the set of
        // rooms reaching the boundary.
        Set<Integer> leakingRooms = boundaryRooms(map, topology);
        for (int index = 0; index < map.playerSlots().size(); index++) {
            PlayerSlot slot = map.playerSlots().get(index);
            PositionRegion house = slot.house();
            if (house == null) {
                issues.add(error("house_anchor_missing", "player_slots[" + index + "].house", null, Integer.toString(index)));
                continue;
            }
            // BlockPos.containing floors each coordinate, so an anchor at x 3.7 uses cell 3 and
            // one at -0.5 uses cell -1.
            BlockPos position = BlockPos.containing(house.x(), house.y(), house.z());
            AcousticRoomId room = topology.locateRoom(house);
            if (topology.typeAt(position) != AcousticCellType.AIR || room == null) {
                issues.add(error("house_room_invalid", "acoustics.houses", position, Integer.toString(index)));
                continue;
            }
            // putIfAbsent keeps the first owner. If slots 0 and 2 resolve to the same room, the
            // issue carries "0" and "2", and the room stays mapped to 0.
            Integer previous = houses.putIfAbsent(room, index);
            if (previous != null) issues.add(error("shared_house_room", "acoustics.houses", position, Integer.toString(previous), Integer.toString(index)));
            if (leakingRooms.contains(room.value())) {
                issues.add(error("house_room_leak", "acoustics.houses", position, Integer.toString(index)));
                Veiled.LOGGER.warn("Acoustic house leak for {}@{}: slot={}, anchor={}, room={}", map.id(), map.revision(), index, position.toShortString(), room);
            }
        }
        // A border position counts as effective only when its six neighbours touch at least two
        // distinct rooms.
        for (BlockPos border : topology.roomBorderPositions())
            if (!separatesRooms(topology, border)) issues.add(error("ineffective_room_border", "acoustics.borders", border));
        PortalRoomIndex entrances = new PortalRoomIndex(topology);
        for (PortalDescriptor portal : topology.portals()) {
            if (portal.kind() == null || topology.typeAt(portal.position()) != AcousticCellType.PORTAL)
                issues.add(error("invalid_portal", "acoustics.portals", portal.position()));
            // An empty set of connected rooms means the portal joins no room and is reported as an
            // orphan.
            Set<AcousticRoomId> connected = entrances.rooms(portal.position());
            if (connected.isEmpty()) issues.add(error("orphan_portal", "acoustics.portals", portal.position()));
            // By default the inside is the portal cell's own room and the outside is the cell
            // across its reference face.
            AcousticRoomId inside = topology.nightRooms().roomAt(portal.position());
            AcousticRoomId outside = topology.nightRooms().roomAt(portal.position().relative(portal.referenceFace()));
            // For non-decorative doors with a known half, DoorRoomSides replaces both sides. If
            // resolution throws, the door is reported as malformed and the default sides remain.
            if (portal.kind() == PortalKind.DOOR && portal.doorHalf() != null && !portal.decorative()) try {
                DoorRoomSides sides = doorSides(topology, portal);
                inside = sides.interior();
                outside = sides.exterior();
            } catch (IllegalArgumentException | IllegalStateException invalidDoorRooms) {
                issues.add(error("malformed_door", "acoustics.portals", portal.position()));
            }
            // Applies only to portals touching a house room. Such a portal must join exactly two
            // rooms, its sides must be non-null and different, and unless it is a trapdoor its
            // inside must itself be a house room. For example, a door whose resolved inside is the
            // street fails this check.
            if (!portal.decorative() && connected.stream().anyMatch(houses::containsKey) && (connected.size() != 2 || inside == null || outside == null || inside.equals(outside)
                    || portal.kind() != PortalKind.TRAPDOOR && !houses.containsKey(inside))) {
                issues.add(error("invalid_entrance_boundary", "acoustics.portals", portal.position()));
                Veiled.LOGGER.warn("Invalid acoustic entrance for {}@{}: position={}, kind={}, half={}, classification={}, face={}, cellRoom={}, faceRoom={}, connectedRooms={}, ownedSlots={}", map.id(), map.revision(), portal.position().toShortString(), portal.kind(), portal.doorHalf(), portal.classification(), portal.referenceFace(), inside, outside, connected, houses);
            }
            // Lobby maps hold every non-decorative portal to the two-sided rule whether or not a
            // house is involved, so one portal can receive this issue twice.
            if (map.kind() == MapKind.LOBBY && !portal.decorative() && (connected.size() != 2 || inside == null || outside == null || inside.equals(outside)))
                issues.add(error("invalid_entrance_boundary", "acoustics.portals", portal.position()));
            if (portal.kind() == PortalKind.DOOR) {
                DoubleBlockHalf half = portal.doorHalf();
                // The partner is the cell below an upper half and the cell above a lower half.
                // With a null half the cell above is fetched, but the null half fails the next
                // check anyway.
                PortalDescriptor other = half == DoubleBlockHalf.UPPER ? topology.portalAt(portal.position().below()) : topology.portalAt(portal.position().above());
                // Both halves must agree on reference face, closed panel face and classification
                // and must have opposite halves, and this half must have a closed panel face. For
                // non-decorative doors, both cells must also lie in the room that
                // DoorRoomSidesCellMatches expects.
                if (half == null || other == null || other.kind() != PortalKind.DOOR || other.doorHalf() == half || other.referenceFace() != portal.referenceFace()
                        || other.closedPanelFace() != portal.closedPanelFace()
                        || other.classification() != portal.classification()
                        || portal.closedPanelFace() == null
                        || !portal.decorative() && (!DoorRoomSidesCellMatches(topology, portal) || !DoorRoomSidesCellMatches(topology, other)))
                    issues.add(error("malformed_door", "acoustics.portals", portal.position(), Integer.toString(portal.position().getX()), Integer.toString(portal.position().getY()), Integer.toString(portal.position().getZ())));
                // Doors into house rooms must also pass validDoorPair, which can add a second
                // malformed_door issue for the same position.
                if (!portal.decorative() && connected.stream().anyMatch(houses::containsKey) && !validDoorPair(topology, portal))
                    issues.add(error("malformed_door", "acoustics.portals", portal.position(), Integer.toString(portal.position().getX()), Integer.toString(portal.position().getY()), Integer.toString(portal.position().getZ())));
            }
        }
        // Reverse check: the portal loop starts from descriptors, while this sweep starts from
        // grid cells typed PORTAL that have no descriptor.
        for (int index = 0; index < topology.grid().cellCount(); index++) {
            AcousticGrid grid = topology.grid();
            if (grid.typeAt(index) == AcousticCellType.PORTAL && topology.portalAt(new BlockPos(grid.xAt(index), grid.yAt(index), grid.zAt(index))) == null)
                issues.add(error("portal_geometry_missing", "acoustics.portals", new BlockPos(grid.xAt(index), grid.yAt(index), grid.zAt(index))));
        }
        Veiled.LOGGER.info("Acoustic validation for {}@{}: houses={}, portals={}, issues={}", map.id(), map.revision(), houses.size(), topology.portals().size(), issues.size());
        for (ValidationIssue issue : issues) Veiled.LOGGER.warn("Acoustic validation issue for {}@{}: {}", map.id(), map.revision(), issue.diagnostic());
        return new ValidationReport(issues);
    }

    /**
     * Sides are always resolved from the lower half's position, so both halves of a door yield the
     * same interior and exterior.
     */
    private static DoorRoomSides doorSides(AcousticTopology topology, PortalDescriptor portal) {
        return DoorRoomSides.resolve(topology, portal.doorHalf() == DoubleBlockHalf.UPPER ? portal.position().below() : portal.position());
    }

    /**
     * Returns false for a missing half, a missing or mismatched partner, either side being
     * unresolved, or an exception during resolution.
     */
    private static boolean validDoorPair(AcousticTopology topology, PortalDescriptor portal) {
        if (portal.doorHalf() == null) return false;
        BlockPos otherPosition = portal.doorHalf() == DoubleBlockHalf.UPPER ? portal.position().below() : portal.position().above();
        PortalDescriptor other = topology.portalAt(otherPosition);
        if (other == null || other.kind() != PortalKind.DOOR || other.doorHalf() == portal.doorHalf() || other.referenceFace() != portal.referenceFace()) return false;
        topology.nightRooms();
        try {
            DoorRoomSides sides = doorSides(topology, portal);
            return sides.interior() != null && sides.exterior() != null;
        } catch (IllegalArgumentException | IllegalStateException malformed) {
            return false;
        }
    }

    /**
     * When the closed panel faces the reference face, the portal cell must belong to the interior
     * room, and otherwise to the exterior room. A resolution exception counts as a mismatch.
     */
    private static boolean DoorRoomSidesCellMatches(AcousticTopology topology, PortalDescriptor portal) {
        try {
            DoorRoomSides sides = doorSides(topology, portal);
            AcousticRoomId expected = portal.closedPanelFace() == portal.referenceFace() ? sides.interior() : sides.exterior();
            return expected != null && expected.equals(topology.nightRooms().roomAt(portal.position()));
        } catch (IllegalArgumentException | IllegalStateException malformed) {
            return false;
        }
    }

    /**
     * Returns the raw id of every room that has a cell with an open face leading outside the grid
     * or into a column outside the play area, which is tested on x and z only. House rooms are
     * gathered only to decide which leaks to log.
     */
    private static Set<Integer> boundaryRooms(MapDefinition map, AcousticTopology topology) {
        Set<Integer> rooms = new HashSet<>();
        Set<Integer> houseRooms = new HashSet<>();
        for (PlayerSlot slot : map.playerSlots()) {
            if (slot.house() == null) continue;
            AcousticRoomId room = topology.locateRoom(slot.house());
            if (room != null) houseRooms.add(room.value());
        }
        AcousticGrid grid = topology.grid();
        Direction[] directions = Direction.values();
        for (int index = 0; index < grid.cellCount(); index++) {
            int room = topology.nightRooms().roomAtIndex(index);
            // -1 marks a cell without a room
            if (room == -1) continue;
            for (Direction direction : directions) {
                // A face blocked in the published geometry cannot let sound out, so it never marks
                // a room as leaking.
                if (topology.publishedGeometry().blockedFacesAt(index).blocks(direction)) continue;
                int neighbor = grid.neighbor(index, direction);
                if (neighbor < 0 || !map.playArea().contains(grid.xAt(neighbor), grid.zAt(neighbor))) {
                    // rooms.add is true only on a room's first hit, so each leaking house room is
                    // logged once.
                    if (rooms.add(room) && houseRooms.contains(room))
                        Veiled.LOGGER.info("Acoustic room reaches boundary for {}@{}: room={}, cell={}, direction={}, outsideGrid={}",
                                map.id(), map.revision(), room, new BlockPos(grid.xAt(index), grid.yAt(index), grid.zAt(index)).toShortString(), direction, neighbor < 0);
                    // One open outward face is enough for this cell; the scan still goes on to the
                    // remaining cells.
                    break;
                }
            }
        }
        return rooms;
    }

    private static boolean separatesRooms(AcousticTopology topology, BlockPos boundary) {
        Set<AcousticRoomId> rooms = new HashSet<>();
        for (Direction direction : Direction.values()) {
            AcousticRoomId room = topology.nightRooms().roomAt(boundary.relative(direction));
            if (room != null) rooms.add(room);
        }
        return rooms.size() >= 2;
    }

    /**
     * Prefixes the code with "map.acoustic." and attaches a location only when a position is
     * given, as with geometry_invalid, which has none.
     */
    private static ValidationIssue error(String code, String path, BlockPos position, String... arguments) {
        return new ValidationIssue(IssueSeverity.ERROR, "map.acoustic." + code, path, List.of(arguments), position == null ? null : IssueLocation.from(position));
    }
}
