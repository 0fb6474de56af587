/*
 * A dense box of cells stored as one byte each in a flat array ordered by y, then z, then x. index
 * maps coordinates to a slot or -1 outside the box, xAt/yAt/zAt invert it, and neighbor steps one
 * block in a Direction. Cells change only through the package-private set until seal is called.
 * The factories that adopt encoded bytes validate every byte and return sealed grids. mutableCopy
 * yields an unsealed copy that can be edited again.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.io.DataOutput;
import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class AcousticGrid {
    private final int minX, minY, minZ;
    private final int sizeX, sizeY, sizeZ;
    private final byte[] cells;
    /**
     * Once true, set throws, and nothing here clears it.
     */
    private boolean sealed;

    public AcousticGrid(
            final int minX, final int maxX,
            final int minY, final int maxY,
            final int minZ, final int maxZ
    ) {
        this(minX, maxX, minY, maxY, minZ, maxZ, null);
    }

    private AcousticGrid(
            final int minX, final int maxX,
            final int minY, final int maxY,
            final int minZ, final int maxZ,
            final byte[] owned
    ) {
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            throw new IllegalArgumentException(
                    "Invalid acoustic grid bounds"
            );
        }
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        // Exact arithmetic throws ArithmeticException on overflow instead of wrapping. For
        // example, minX -3 and maxX 4 give sizeX 8.
        this.sizeX = Math.addExact(Math.subtractExact(maxX, minX), 1);
        this.sizeY = Math.addExact(Math.subtractExact(maxY, minY), 1);
        this.sizeZ = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        final var count = Math.multiplyExact(
                Math.multiplyExact(sizeX, sizeY), sizeZ
        );
        // A supplied array must match the cell count exactly and is used as is, without copying.
        if (owned != null && owned.length != count) {
            throw new IllegalArgumentException(
                    "Acoustic cell count does not match bounds"
            );
        }
        this.cells = owned == null ? new byte[count] : owned;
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

    public boolean contains(
            final int x, final int y, final int z
    ) {
        // Long arithmetic keeps the difference from overflowing when x is far from minX, for
        // example Integer.MAX_VALUE against a negative minimum.
        return (long) x - minX >= 0 && (long) x - minX < sizeX
                && (long) y - minY >= 0 && (long) y - minY < sizeY
                && (long) z - minZ >= 0 && (long) z - minZ < sizeZ;
    }

    public int index(
            final int x, final int y, final int z
    ) {
        if (!contains(x, y, z)) {
            return -1;
        }
        // With minimum (0,0,0) and sizes 4x3x5, (1,2,3) maps to (2*5+3)*4+1 = 53. Reversing it,
        // xAt gives 53%4 = 1, zAt gives 13%5 = 3 and yAt gives 53/20 = 2.
        return ((y - minY) * sizeZ + z - minZ) * sizeX + x - minX;
    }

    public int index(final BlockPos pos) {
        return index(pos.getX(), pos.getY(), pos.getZ());
    }

    public int xAt(final int index) {
        return minX + index % sizeX;
    }

    public int zAt(final int index) {
        return minZ + index / sizeX % sizeZ;
    }

    public int yAt(final int index) {
        return minY + index / (sizeX * sizeZ);
    }

    public int neighbor(final int index, final Direction direction) {
        // A slot outside the array, or a step that leaves the box (through index), both give -1.
        if (index < 0 || index >= cells.length) {
            return -1;
        }
        return index(
                xAt(index) + direction.getStepX(),
                yAt(index) + direction.getStepY(),
                zAt(index) + direction.getStepZ()
        );
    }

    public AcousticCellType typeAt(final BlockPos pos) {
        return typeAt(index(pos));
    }

    public AcousticCellType typeAt(final int index) {
        // Anything outside the grid reads as SOLID, so the box edge behaves like a wall.
        if (index < 0 || index >= cells.length) {
            return AcousticCellType.SOLID;
        }
        return switch (cells[index]) {
            case 1 -> AcousticCellType.AIR;
            case 2 -> AcousticCellType.WATER;
            case 3 -> AcousticCellType.ROOM_BORDER;
            case 4 -> AcousticCellType.PORTAL;
            case 0 -> AcousticCellType.SOLID;
            // Bytes outside 0..4 fail here, and the factories reject them before a grid is built.
            default -> throw new IllegalStateException(
                    "Invalid acoustic cell encoding"
            );
        };
    }

    void set(
            final int index, final AcousticCellType type
    ) {
        if (sealed) {
            throw new IllegalStateException(
                    "Acoustic grid is sealed"
            );
        }
        // A negative index, the -1 from index, is ignored so callers can pass lookups from outside
        // the box.
        if (index < 0) {
            return;
        }
        cells[index] = switch (type) {
            case SOLID -> 0;
            case AIR -> 1;
            case WATER -> 2;
            case ROOM_BORDER -> 3;
            case PORTAL -> 4;
        };
    }

    void seal() {
        sealed = true;
    }

    /**
     * The copy has its own array and is unsealed whatever this grid's state.
     */
    AcousticGrid mutableCopy() {
        return new AcousticGrid(
                minX, minX + sizeX - 1,
                minY, minY + sizeY - 1,
                minZ, minZ + sizeZ - 1,
                cells.clone()
        );
    }

    byte[] copyEncodedCells() {
        return cells.clone();
    }

    /**
     * Writes only the cellCount raw bytes; no bounds or sizes are written.
     */
    void writeEncodedCells(
            final DataOutput output
    ) throws IOException {
        output.write(cells);
    }

    static AcousticGrid fromEncoded(
            final int minX,
            final int minY,
            final int minZ,
            final int sizeX,
            final int sizeY,
            final int sizeZ,
            final byte[] cells
    ) {
        // Clones the caller's array, so later changes to it do not reach the grid.
        return fromOwnedValidated(
                minX,
                minY,
                minZ,
                sizeX,
                sizeY,
                sizeZ,
                cells.clone()
        );
    }

    /**
     * Adopts the array without copying, so the caller must not change it afterwards.
     */
    static AcousticGrid fromOwnedValidated(
            final int minX,
            final int minY,
            final int minZ,
            final int sizeX,
            final int sizeY,
            final int sizeZ,
            final byte[] cells
    ) {
        return fromOwnedValidated(
                minX,
                minY,
                minZ,
                sizeX,
                sizeY,
                sizeZ,
                cells,
                () -> {}
        );
    }

    static AcousticGrid fromOwnedValidated(
            final int minX,
            final int minY,
            final int minZ,
            final int sizeX,
            final int sizeY,
            final int sizeZ,
            final byte[] cells,
            final Runnable checkpoint
    ) {
        // Sizes must be positive. The constructor then checks the array length against their
        // product.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            throw new IllegalArgumentException(
                    "Invalid acoustic dimensions"
            );
        }
        for (int i = 0; i < cells.length; i++) {
            // Runs the caller's hook at cells 0, 4096, 8192 and so on during validation.
            if ((i & 4095) == 0) {
                checkpoint.run();
            }
            if (cells[i] < 0 || cells[i] > 4) {
                throw new IllegalArgumentException(
                        "Invalid acoustic cell encoding"
                );
            }
        }
        final var grid = new AcousticGrid(
                minX,
                Math.addExact(minX, sizeX - 1),
                minY,
                Math.addExact(minY, sizeY - 1),
                minZ,
                Math.addExact(minZ, sizeZ - 1),
                cells
        );
        // Sealed, so bytes from any of the three factories cannot be changed through set.
        grid.seal();
        return grid;
    }
}
