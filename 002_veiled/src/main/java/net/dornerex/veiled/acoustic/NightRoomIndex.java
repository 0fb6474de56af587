package net.dornerex.veiled.acoustic;

import java.io.DataOutput;
import java.io.IOException;

import net.minecraft.core.BlockPos;

/** Immutable connected-room lookup for the night submap. */
public final class NightRoomIndex {
    /**
     * -1 marks a cell that belongs to no room.
     */
    public static final int NO_ROOM = -1;
    private final AcousticGrid grid;
    private final int[] roomByCell;

    /**
     * The array is kept without copying, so the caller hands over ownership.
     */
    NightRoomIndex(AcousticGrid grid, int[] roomByCell) {
        this.grid = grid;
        this.roomByCell = roomByCell;
    }

    public AcousticRoomId roomAt(BlockPos pos) {
        int room = roomAtIndex(grid.index(pos));
        return room == NO_ROOM ? null : new AcousticRoomId(room);
    }

    public int roomAtIndex(int index) {
        // Indexes outside the array, including negative ones, give NO_ROOM instead of throwing.
        return index < 0 || index >= roomByCell.length ? NO_ROOM : roomByCell[index];
    }

    int[] copyRooms() {
        return roomByCell.clone();
    }

    /**
     * Writes one 4-byte int per cell in index order, with no length prefix.
     */
    void writeRooms(DataOutput output) throws IOException {
        for (int room : roomByCell) {
            output.writeInt(room);
        }
    }

    static NightRoomIndex fromRooms(AcousticGrid grid, int[] rooms) {
        // Copies the caller's array so later changes to it cannot affect the index.
        return fromOwnedValidated(grid, rooms.clone());
    }

    /** Takes ownership of the array after checking its size and room IDs. */
    static NightRoomIndex fromOwnedValidated(AcousticGrid grid, int[] rooms) {
        if (rooms.length != grid.cellCount()) {
            throw new IllegalArgumentException("Room array size mismatch");
        }
        for (int room : rooms) {
            // Accepts IDs from -1 through cellCount - 1.
            if (room < NO_ROOM || room >= rooms.length) {
                throw new IllegalArgumentException("Invalid night room ID");
            }
        }
        return new NightRoomIndex(grid, rooms);
    }
}
