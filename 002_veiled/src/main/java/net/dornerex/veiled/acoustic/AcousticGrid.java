/*
 * Dense box of acoustic cell types, one byte per cell, laid out with X varying fastest, then Z,
 * then Y. The public constructor takes inclusive bounds and allocates an all-SOLID grid (byte 0).
 * Package code fills it with set and then calls seal to make it read-only. fromEncoded and
 * fromOwnedValidated rebuild sealed grids from stored bytes after checking that each byte is 0 to
 * 4, and mutableCopy returns an unsealed clone for further edits. Positions outside the box get
 * index -1 and read as SOLID.
 */
package net.dornerex.veiled.acoustic;

import java.io.DataOutput;
import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class AcousticGrid {
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final byte[] cells;
    /**
     * Once true, set throws; a grid made by mutableCopy starts unsealed.
     */
    private boolean sealed;

    public AcousticGrid(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        this(minX, maxX, minY, maxY, minZ, maxZ, null);
    }

    /**
     * owned becomes the cell array as is, so it must not be shared; mutableCopy and fromEncoded
     * pass clones.
     */
    private AcousticGrid(int minX, int maxX, int minY, int maxY, int minZ, int maxZ, byte[] owned) {
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            throw new IllegalArgumentException("Invalid acoustic grid bounds");
        }
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        // Exact arithmetic turns spans beyond int range into ArithmeticException; for example,
        // bounds 0 to 15 give size 16.
        sizeX = Math.addExact(Math.subtractExact(maxX, minX), 1);
        sizeY = Math.addExact(Math.subtractExact(maxY, minY), 1);
        sizeZ = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        // The cell count must fit in an int because it sizes the byte array.
        int count = Math.multiplyExact(Math.multiplyExact(sizeX, sizeY), sizeZ);
        if (owned != null && owned.length != count)
            throw new IllegalArgumentException("Acoustic cell count does not match bounds");
        cells = owned == null ? new byte[count] : owned;
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public int cellCount() {
        return cells.length;
    }

    public boolean contains(int x, int y, int z) {
        // Differences are taken in long so that extreme int coordinates cannot wrap around and
        // pass the range test.
        return (long) x - minX >= 0L
                && (long) x - minX < sizeX
                && (long) y - minY >= 0L
                && (long) y - minY < sizeY
                && (long) z - minZ >= 0L
                && (long) z - minZ < sizeZ;
    }

    public int index(int x, int y, int z) {
        if (!contains(x, y, z)) {
            return -1;
        }
        // Example: in a 16x4x16 grid from the origin, (3,2,5) maps to ((2*16)+5)*16+3 = 595.
        return (((y - minY) * sizeZ) + (z - minZ)) * sizeX + (x - minX);
    }

    public int index(BlockPos pos) {
        return index(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The inverse of index, valid only for 0 to cellCount-1; for 595 with sizeX and sizeZ 16, x is
     * 595%16 = 3, z is 37%16 = 5 and y is 595/256 = 2.
     */
    public int xAt(int index) {
        return minX + (index % sizeX);
    }

    public int zAt(int index) {
        return minZ + ((index / sizeX) % sizeZ);
    }

    public int yAt(int index) {
        return minY + (index / (sizeX * sizeZ));
    }

    /**
     * Returns -1 for an index outside the array or a step that leaves the box, so a step past an
     * edge never wraps into the next row.
     */
    public int neighbor(int index, Direction direction) {
        if (index < 0 || index >= cells.length) return -1;
        return index(
                xAt(index) + direction.getStepX(),
                yAt(index) + direction.getStepY(),
                zAt(index) + direction.getStepZ()
        );
    }

    public AcousticCellType typeAt(BlockPos pos) {
        return typeAt(index(pos));
    }

    public AcousticCellType typeAt(int index) {
        // Any index outside the array, including -1, reads as SOLID.
        if (index < 0 || index >= cells.length)
            return AcousticCellType.SOLID;
        return switch (cells[index]) {
            case 0 -> AcousticCellType.SOLID;
            case 1 -> AcousticCellType.AIR;
            case 2 -> AcousticCellType.WATER;
            case 3 -> AcousticCellType.ROOM_BORDER;
            case 4 -> AcousticCellType.PORTAL;
            default -> throw new IllegalStateException("Invalid acoustic cell encoding");
        };
    }

    /**
     * Index -1 is ignored so that index() results can be passed straight in; other out-of-range
     * indices throw from the array access.
     */
    void set(int index, AcousticCellType type) {
        if (sealed) throw new IllegalStateException("Acoustic grid is sealed");
        if (index < 0) return;
        // These byte codes must match the decoding in typeAt(int) and the 0 to 4 check in
        // fromOwnedValidated.
        cells[index] = switch (type) {
            case SOLID -> (byte) 0;
            case AIR -> (byte) 1;
            case WATER -> (byte) 2;
            case ROOM_BORDER -> (byte) 3;
            case PORTAL -> (byte) 4;
        };
    }

    void seal() {
        sealed = true;
    }

    AcousticGrid mutableCopy() {
        // Rebuilds the inclusive max bounds from the sizes and clones the bytes, so edits to the
        // copy never reach this grid.
        return new AcousticGrid(minX, minX + sizeX - 1, minY, minY + sizeY - 1, minZ, minZ + sizeZ - 1, cells.clone());
    }

    byte[] copyEncodedCells() { return cells.clone(); }
    /**
     * Writes the raw bytes in index order, the layout fromEncoded takes back.
     */
    void writeEncodedCells(DataOutput output) throws IOException { output.write(cells); }

    static AcousticGrid fromEncoded(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, byte[] cells) {
        return fromOwnedValidated(minX, minY, minZ, sizeX, sizeY, sizeZ, cells.clone());
    }

    static AcousticGrid fromOwnedValidated(
            int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ, byte[] cells
    ) {
        // Sizes are checked positive first so that size - 1 below cannot go negative; the byte
        // count is matched against the dimensions in the constructor.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) throw new IllegalArgumentException("Invalid acoustic dimensions");
        for (byte cell : cells) if (cell < 0 || cell > 4) throw new IllegalArgumentException("Invalid acoustic cell encoding");
        AcousticGrid grid = new AcousticGrid(
                minX,
                Math.addExact(minX, sizeX - 1),
                minY,
                Math.addExact(minY, sizeY - 1),
                minZ,
                Math.addExact(minZ, sizeZ - 1),
                cells
        );
        // Grids rebuilt from encoded bytes are sealed, so set cannot change them.
        grid.seal();
        return grid;
    }
}
