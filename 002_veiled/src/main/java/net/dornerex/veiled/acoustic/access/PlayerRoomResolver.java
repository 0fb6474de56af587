/*
 * Resolves which night room a player stands in by sampling two block positions, the feet block and
 * a block raised by a body offset. It reconciles the two room lookups so that a body partly inside
 * a portal cell still counts as being in the adjoining room.
 */
package net.dornerex.veiled.acoustic.access;

import net.dornerex.veiled.acoustic.AcousticCellType;
import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticRuntime;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerRoomResolver {
    public AcousticRoomId occupiedRoom(ServerPlayer player, AcousticTopology topology) {
        // The upper sample adds the offset to the exact position and then takes the block
        // containing that point. The lower sample is the player's block position.
        return occupiedRoom(
                player.blockPosition(),
                BlockPos.containing(player.position().add(0, AcousticRuntime.nightBodyOffset(player), 0)),
                topology);
    }

    public AcousticRoomId occupiedRoom(BlockPos feet, BlockPos upper, AcousticTopology topology) {
        AcousticRoomId feetRoom = topology.nightRooms().roomAt(feet);
        AcousticRoomId upperRoom = topology.nightRooms().roomAt(upper);
        if (feetRoom != null
                && feetRoom.equals(upperRoom)) {
            return feetRoom;
        }
        // If one sample is in a room and the other lies in a portal cell with no room, the room is
        // returned, for example feet indoors and head in a doorway. Any other mix gives null,
        // including two different rooms.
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
}
