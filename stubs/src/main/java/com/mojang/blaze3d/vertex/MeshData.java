// Stand-in for Minecraft's blaze3d MeshData (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Built vertices. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;

    MeshData(ByteBuffer vertexBuffer) {
        this.vertexBuffer = vertexBuffer;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    @Override
    public void close() {
    }
}
