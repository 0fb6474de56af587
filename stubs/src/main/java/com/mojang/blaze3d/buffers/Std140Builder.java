// Stand-in for Minecraft's blaze3d Std140Builder (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Writes a std140 uniform block into a buffer. */
public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        buffer.position((buffer.position() + 15) / 16 * 16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }
}
