/*
 * Maps each grid index to a room ID, or NO_ROOM, in the grid's own cell order. Lookups outside the
 * array return NO_ROOM, and roomAt turns that into null. The validating factory requires one entry
 * per cell and every ID between NO_ROOM and the cell count minus one; fromRooms clones its input
 * before validating.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.io.DataOutput;
import java.io.IOException;

import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;

/** Stores the room ID of each cell in the same dense grid order, or NO_ROOM. */
public final class NightRoomIndex {
    public static final int NO_ROOM = -1;

    private final AcousticGrid grid;
    private final int[] roomByCell;

    NightRoomIndex(AcousticGrid grid, int[] roomByCell) {
        this.grid = grid;
        this.roomByCell = roomByCell;
    }

    public AcousticRoomId roomAt(BlockPos pos) {
        int room = roomAtIndex(grid.index(pos));
        return room == NO_ROOM ? null : new AcousticRoomId(room);
    }

    public int roomAtIndex(int index) {
        return index >= 0 && index < roomByCell.length ? roomByCell[index] : NO_ROOM;
    }

    int[] copyRooms() {
        return roomByCell.clone();
    }

    void writeRooms(DataOutput output) throws IOException {
        for (int room : roomByCell) {
            output.writeInt(room);
        }
    }

    static NightRoomIndex fromRooms(AcousticGrid grid, int[] rooms) {
        return fromOwnedValidated(grid, rooms.clone(), () -> {});
    }

    static NightRoomIndex fromOwnedValidated(AcousticGrid grid, int[] rooms, Runnable checkpoint) {
        if (rooms.length != grid.cellCount()) {
            throw new IllegalArgumentException("Room array size mismatch");
        }
        for (int i = 0; i < rooms.length; i++) {
            if ((i & 0xFFF) == 0) {
                checkpoint.run();
            }
            // For a 10-cell grid, IDs -1 through 9 pass and anything else fails.
            if (rooms[i] < -1 || rooms[i] >= rooms.length) {
                throw new IllegalArgumentException("Invalid night room ID");
            }
        }
        return new NightRoomIndex(grid, rooms);
    }
}
