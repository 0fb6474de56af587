// Stand-in for Minecraft's blaze3d DefaultVertexFormat (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    /** Position (3 floats), texture coordinates (2 floats), colour (4 bytes). */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(24);

    private DefaultVertexFormat() {
    }
}
