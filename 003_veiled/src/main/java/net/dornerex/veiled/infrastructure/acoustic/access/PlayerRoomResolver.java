/*
 * Maps a player, or a feet cell and an upper-body cell, to one night room of an AcousticTopology,
 * or null when the body spans two rooms or no room. The upper point is the position raised by
 * AcousticRuntime.nightBodyOffset; the opening-position variant hands published non-decorative
 * door cells to a DoorSpaceResolver, which picks the side from the exact position.
 */
package net.dornerex.veiled.infrastructure.acoustic.access;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellType;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticRuntime;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Resolves the one night room occupied by a player. */
public final class PlayerRoomResolver {
    /**
     * Returns the room shared by the feet and upper body, or the room of one of them
     * when the other cell is a portal.
     */
    public AcousticRoomId occupiedRoom(ServerPlayer player, AcousticTopology topology) {
        // The upper cell is the cell containing the raised position.
        return occupiedRoom(
                player.blockPosition(),
                BlockPos.containing(player.position().add(
                        0.0,
                        AcousticRuntime.nightBodyOffset(player),
                        0.0)),
                topology);
    }

    public AcousticRoomId occupiedRoom(
            BlockPos feet,
            BlockPos upper,
            AcousticTopology topology) {
        AcousticRoomId feetRoom = topology.nightRooms().roomAt(feet);
        AcousticRoomId upperRoom = topology.nightRooms().roomAt(upper);

        // Examples: feet and head in room A give A; feet in A with head in a portal cell that has
        // no room give A; feet in A and head in B give null.
        if (feetRoom != null && feetRoom.equals(upperRoom)) {
            return feetRoom;
        }

        if (feetRoom != null
                && upperRoom == null
                && topology.typeAt(upper) == AcousticCellType.PORTAL) {
            return feetRoom;
        }

        if (upperRoom != null
                && feetRoom == null
                && topology.typeAt(feet) == AcousticCellType.PORTAL) {
            return upperRoom;
        }

        return null;
    }

    /** Resolves the room at an opening position, taking the feet height from the collision box. */
    public AcousticRoomId occupiedRoom(
            ServerPlayer player,
            Vec3 openingPosition,
            AABB playerBox,
            AcousticTopology topology,
            DoorSpaceResolver doors) {
        // Feet height comes from the box's minY rather than the opening height; unlike the cell
        // overload, both points must resolve to the same room, with no portal fallback.
        AcousticRoomId feet = roomAtPosition(
                new Vec3(openingPosition.x, playerBox.minY, openingPosition.z),
                topology,
                doors);
        AcousticRoomId upper = roomAtPosition(
                openingPosition.add(0.0, AcousticRuntime.nightBodyOffset(player), 0.0),
                topology,
                doors);
        return feet != null && feet.equals(upper) ? feet : null;
    }

    public AcousticRoomId roomAtPosition(
            Vec3 position,
            AcousticTopology topology,
            DoorSpaceResolver doors) {
        BlockPos cell = BlockPos.containing(position);
        PortalDescriptor portal = topology.portalAt(cell);
        // Non-door, decorative or portal-free cells use the room table directly.
        if (portal == null
                || portal.kind() != PortalKind.DOOR
                || portal.decorative()) {
            return topology.nightRooms().roomAt(cell);
        }
        return doors.roomAt(portal, position);
    }
}
