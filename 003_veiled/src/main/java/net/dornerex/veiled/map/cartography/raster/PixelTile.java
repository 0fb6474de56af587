/*
 * Stores one 32 by 32 block of ARGB cells as run-length data, six bytes per run: an unsigned
 * 16-bit length, then a 32-bit color, both big-endian as ByteBuffer writes them by default. The
 * constructor copies and validates the bytes so that every tile decodes to exactly CELLS cells.
 * encode builds such bytes from a cell array and decode expands them. Equality and hashing compare
 * the encoded bytes, and encode always merges equal neighbours, so tiles encoded from the same
 * cells compare equal.
 */
package net.dornerex.veiled.map.cartography.raster;

import java.nio.ByteBuffer;
import java.util.Arrays;

public record PixelTile(int tileX, int tileY, byte[] pixels) {

    /**
     * tileX and tileY are limited to 0..255, so tileY * 256 + tileX is a unique key for each tile.
     */
    public static final int SIZE = 32;
    public static final int CELLS = SIZE * SIZE;

    public PixelTile(final int tileX, final int tileY, final byte[] pixels) {
        // At most CELLS runs of six bytes each can occur, one run per cell.
        if (tileX < 0
                || tileY < 0
                || tileX >= 256
                || tileY >= 256
                || pixels.length < 6
                || pixels.length > CELLS * 6
                || pixels.length % 6 != 0) {
            throw new IllegalArgumentException("Invalid pixel tile");
        }
        final byte[] copy = pixels.clone();
        final var buffer = ByteBuffer.wrap(copy);
        int covered = 0;
        while (buffer.hasRemaining()) {
            final int length = Short.toUnsignedInt(buffer.getShort());
            final int color = buffer.getInt();
            // Each run must be non-empty, and its color must be 0 or opaque.
            if (length == 0 || (color != 0 && color >>> 24 != 255)) throw new IllegalArgumentException("Invalid pixel run");
            covered += length;
        }
        // The runs must cover exactly CELLS cells, so decode never fills past its array.
        if (covered != CELLS) throw new IllegalArgumentException("Invalid tile cell count");
        this.tileX = tileX;
        this.tileY = tileY;
        this.pixels = copy;
    }

    /** Returns a copy so callers can't change this record's bytes. */
    @Override
    public byte[] pixels() { return this.pixels.clone(); }

    /**
     * Gives the encoded size without making the copy that pixels() makes.
     */
    public int encodedBytes() { return this.pixels.length; }

    @Override
    public boolean equals(final Object other) {
        return other instanceof PixelTile tile
                && this.tileX == tile.tileX
                && this.tileY == tile.tileY
                && java.util.Arrays.equals(this.pixels, tile.pixels);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * this.tileX + this.tileY) + java.util.Arrays.hashCode(this.pixels);
    }

    /** Decodes this tile into a fixed {@code CELLS}-length ARGB array. */
    public int[] decode() {
        final var cells = new int[CELLS];
        final var buffer = ByteBuffer.wrap(this.pixels);
        int index = 0;
        while (buffer.hasRemaining()) {
            final int length = Short.toUnsignedInt(buffer.getShort());
            final int color = buffer.getInt();
            java.util.Arrays.fill(cells, index, index + length, color);
            index += length;
        }
        return cells;
    }

    public static PixelTile encode(final int tileX, final int tileY, final int[] cells) {
        if (cells.length != CELLS) throw new IllegalArgumentException("Invalid tile size");
        // The worst case is one run per cell, CELLS * 6 bytes, and only the used prefix is kept.
        final var buffer = ByteBuffer.allocate(CELLS * 6);
        int index = 0;
        while (index < cells.length) {
            final int color = cells[index];
            int end = index + 1;
            while (end < cells.length && cells[end] == color) end++;
            // A run length is at most CELLS, 1024, which fits in the unsigned short.
            buffer.putShort((short) (end - index)).putInt(color);
            index = end;
        }
        return new PixelTile(tileX, tileY, java.util.Arrays.copyOf(buffer.array(), buffer.position()));
    }
}
