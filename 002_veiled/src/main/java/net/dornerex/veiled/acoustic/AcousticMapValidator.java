/*
 * Checks a map's acoustic topology and returns every problem found as an ERROR-severity issue
 * whose code is prefixed "map.acoustic.". Published geometry is checked against the night rooms
 * first, then each player slot's house anchor. The house loop fills a room-to-slot map that the
 * later portal checks rely on, so the house loop must run before the portal loop. Border cells,
 * portals and door pairs are checked next, and a final sweep over the grid looks for PORTAL cells
 * that have no descriptor. Rooms that open onto the grid edge or leave the play area are computed
 * once, up front, by boundaryRooms.
 */
package net.dornerex.veiled.acoustic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.acoustic.access.PortalRoomIndex;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class AcousticMapValidator {
    public ValidationReport validate(MapDefinition map, AcousticTopology topology) {
        var issues = new ArrayList<ValidationIssue>();
        // A geometry failure is logged and recorded as one issue, but the remaining checks still
        // run on the same topology.
        try {
            topology.publishedGeometry().validateRooms(topology.nightRooms());
        } catch (IllegalArgumentException failure) {
            Veiled.LOGGER.warn("Invalid published acoustic geometry for {}@{}", map.id(), map.revision(), failure);
            issues.add(error("geometry_invalid", "acoustics", null));
        }
        // Maps each house room to the first slot that claimed it, because putIfAbsent keeps the
        // earliest slot. If slots 0 and 2 share a room, the issue carries the arguments "0" and
        // "2".
        var houses = new HashMap<AcousticRoomId, Integer>();
        // Holds raw room values rather than AcousticRoomId, so the leak test below compares with
        // room.value().
        var leakingRooms = boundaryRooms(map, topology);
        for (var i = 0; i < map.playerSlots().size(); i++) {
            var house = map.playerSlots().get(i).house();
            if (house == null) {
                issues.add(error("house_anchor_missing", "player_slots[" + i + "].house", null, Integer.toString(i)));
                continue;
            }
            var position = BlockPos.containing(house.x(), house.y(), house.z());
            var room = topology.locateRoom(house);
            // A slot whose anchor is not in AIR, or has no located room, never enters houses, so
            // its portals are not treated as house entrances later on.
            if (topology.typeAt(position) != AcousticCellType.AIR || room == null) {
                issues.add(error("house_room_invalid", "acoustics.houses", position, Integer.toString(i)));
            } else {
                var previous = houses.putIfAbsent(room, i);
                if (previous != null) {
                    issues.add(error(
                            "shared_house_room",
                            "acoustics.houses",
                            position,
                            Integer.toString(previous),
                            Integer.toString(i)));
                }
                if (leakingRooms.contains(room.value())) {
                    issues.add(error("house_room_leak", "acoustics.houses", position, Integer.toString(i)));
                    Veiled.LOGGER.warn(
                            "Acoustic house leak for {}@{}: slot={}, anchor={}, room={}",
                            map.id(), map.revision(), i, position.toShortString(), room);
                }
            }
        }
        // A border cell counts as effective only if its six neighbours touch at least two distinct
        // night rooms.
        for (var position : topology.roomBorderPositions()) {
            if (!separatesRooms(topology, position)) {
                issues.add(error("ineffective_room_border", "acoustics.borders", position));
            }
        }
        var entrances = new PortalRoomIndex(topology);
        for (var portal : topology.portals()) {
            // Checks are not short-circuited, so one portal can collect several issues.
            if (portal.kind() == null || topology.typeAt(portal.position()) != AcousticCellType.PORTAL) {
                issues.add(error("invalid_portal", "acoustics.portals", portal.position()));
            }
            var connected = entrances.rooms(portal.position());
            if (connected.isEmpty()) {
                issues.add(error("orphan_portal", "acoustics.portals", portal.position()));
            }
            // inside is the room at the portal cell itself, and outside is the room one step along
            // the reference face.
            var inside = topology.nightRooms().roomAt(portal.position());
            var outside = topology.nightRooms().roomAt(portal.position().relative(portal.referenceFace()));
            // This applies only to non-decorative portals that touch a house room. They need
            // exactly two connected rooms, with distinct inside and outside rooms both present.
            // Because && binds tighter than ||, a non-trapdoor portal additionally needs its
            // inside room to be a house room, while trapdoors skip that last rule.
            if (!portal.decorative() && connected.stream().anyMatch(houses::containsKey)
                    && (connected.size() != 2 || inside == null || outside == null || inside.equals(outside)
                    || portal.kind() != PortalKind.TRAPDOOR && !houses.containsKey(inside))) {
                issues.add(error("invalid_entrance_boundary", "acoustics.portals", portal.position()));
                Veiled.LOGGER.warn(
                        "Invalid acoustic entrance for {}@{}: position={}, kind={}, half={}, classification={}, face={}, cellRoom={}, faceRoom={}, connectedRooms={}, ownedSlots={}",
                        map.id(), map.revision(), portal.position().toShortString(), portal.kind(),
                        portal.doorHalf(), portal.classification(), portal.referenceFace(), inside, outside,
                        connected, houses);
            }
            if (portal.kind() == PortalKind.DOOR) {
                var half = portal.doorHalf();
                // The upper half pairs with the cell below it. The lower half, or a null half,
                // pairs with the cell above, and a null half is rejected on the next line anyway.
                var spanned = half == DoubleBlockHalf.UPPER ? topology.portalAt(portal.position().below())
                        : topology.portalAt(portal.position().above());
                // Both halves need opposite halves, the same face and classification, and the same
                // inside room.
                if (half == null || spanned == null || spanned.kind() != PortalKind.DOOR
                        || spanned.doorHalf() == half
                        || spanned.referenceFace() != portal.referenceFace()
                        || spanned.classification() != portal.classification()
                        || inside == null || !inside.equals(topology.nightRooms().roomAt(spanned.position()))) {
                    issues.add(error(
                            "malformed_door",
                            "acoustics.portals",
                            portal.position(),
                            Integer.toString(portal.position().getX()),
                            Integer.toString(portal.position().getY()),
                            Integer.toString(portal.position().getZ())));
                }
                // For house entrances, validDoorPair also requires the two halves to agree on the
                // outside room. This can add a second identical malformed_door issue for the same
                // portal.
                if (!portal.decorative() && connected.stream().anyMatch(houses::containsKey)
                        && !validDoorPair(topology, portal)) {
                    issues.add(error(
                            "malformed_door",
                            "acoustics.portals",
                            portal.position(),
                            Integer.toString(portal.position().getX()),
                            Integer.toString(portal.position().getY()),
                            Integer.toString(portal.position().getZ())));
                }
            }
        }
        // Catches cells typed PORTAL in the grid for which the topology has no portal descriptor.
        for (var cell = 0; cell < topology.grid().cellCount(); cell++) {
            var grid = topology.grid();
            if (grid.typeAt(cell) == AcousticCellType.PORTAL
                    && topology.portalAt(new BlockPos(grid.xAt(cell), grid.yAt(cell), grid.zAt(cell))) == null) {
                issues.add(error("portal_geometry_missing", "acoustics.portals",
                        new BlockPos(grid.xAt(cell), grid.yAt(cell), grid.zAt(cell))));
            }
        }
        Veiled.LOGGER.info(
                "Acoustic validation for {}@{}: houses={}, portals={}, issues={}",
                map.id(), map.revision(), houses.size(), topology.portals().size(), issues.size());
        for (var issue : issues) {
            Veiled.LOGGER.warn(
                    "Acoustic validation issue for {}@{}: {}",
                    map.id(), map.revision(), issue.diagnostic());
        }
        return new ValidationReport(issues);
    }

    /**
     * Requires an opposite-half door above or below with the same face. Both halves must share the
     * inside room and share the outside room across that face, and the inside must differ from the
     * outside.
     */
    private static boolean validDoorPair(AcousticTopology topology, PortalDescriptor portal) {
        if (portal.doorHalf() == null) return false;
        var opposite = portal.doorHalf() == DoubleBlockHalf.UPPER
                ? portal.position().below() : portal.position().above();
        var other = topology.portalAt(opposite);
        if (other == null || other.kind() != PortalKind.DOOR
                || other.doorHalf() == portal.doorHalf()
                || other.referenceFace() != portal.referenceFace()) {
            return false;
        }
        var rooms = topology.nightRooms();
        var inside = rooms.roomAt(portal.position());
        var otherInside = rooms.roomAt(opposite);
        var outside = rooms.roomAt(portal.position().relative(portal.referenceFace()));
        var otherOutside = rooms.roomAt(opposite.relative(portal.referenceFace()));
        return inside != null && inside.equals(otherInside) && outside != null
                && outside.equals(otherOutside) && !inside.equals(outside);
    }

    /**
     * A room leaks if any of its cells has an unblocked face whose neighbour is off the grid
     * (neighbor < 0) or outside the play area's x/z footprint. A room value of -1 marks a cell
     * with no room.
     */
    private static Set<Integer> boundaryRooms(MapDefinition map, AcousticTopology topology) {
        var rooms = new HashSet<Integer>();
        var houseRooms = new HashSet<Integer>();
        for (var slot : map.playerSlots()) {
            if (slot.house() == null) continue;
            var room = topology.locateRoom(slot.house());
            if (room != null) houseRooms.add(room.value());
        }
        var grid = topology.grid();
        var directions = Direction.values();
        for (var cell = 0; cell < grid.cellCount(); cell++) {
            var room = topology.nightRooms().roomAtIndex(cell);
            if (room == -1) continue;
            for (var direction : directions) {
                // Faces blocked in the published geometry are walls, so they cannot leak.
                if (topology.publishedGeometry().blockedFacesAt(cell).blocks(direction)) continue;
                var neighbor = grid.neighbor(cell, direction);
                if (neighbor < 0 || !map.playArea().contains(grid.xAt(neighbor), grid.zAt(neighbor))) {
                    // rooms.add returns true only the first time a room is added, so each leaking
                    // house room is logged once.
                    if (rooms.add(room) && houseRooms.contains(room)) {
                        Veiled.LOGGER.info(
                                "Acoustic room reaches boundary for {}@{}: room={}, cell={}, direction={}, outsideGrid={}",
                                map.id(), map.revision(), room,
                                new BlockPos(grid.xAt(cell), grid.yAt(cell), grid.zAt(cell)).toShortString(),
                                direction, neighbor < 0);
                    }
                    // One open face is enough for this cell, so the remaining directions are
                    // skipped, but the other cells are still scanned.
                    break;
                }
            }
        }
        return rooms;
    }

    private static boolean separatesRooms(AcousticTopology topology, BlockPos position) {
        var rooms = new HashSet<AcousticRoomId>();
        for (var direction : Direction.values()) {
            var room = topology.nightRooms().roomAt(position.relative(direction));
            if (room != null) rooms.add(room);
        }
        return rooms.size() >= 2;
    }

    /**
     * The varargs become an immutable list, and a null location stays null instead of being
     * converted.
     */
    private static ValidationIssue error(
            String code, String path, BlockPos location, String... arguments) {
        return new ValidationIssue(
                IssueSeverity.ERROR,
                "map.acoustic." + code,
                path,
                java.util.List.of(arguments),
                location == null ? null : IssueLocation.from(location));
    }
}
