// Stand-in for Minecraft's renderpearl VertexFormat (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.vertex;

/** A vertex layout; only its size in bytes matters here. */
public final class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }
}
