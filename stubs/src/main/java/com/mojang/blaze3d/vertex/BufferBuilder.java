// Stand-in for Minecraft's blaze3d BufferBuilder (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.nio.ByteBuffer;

/** Writes each vertex element into the byte buffer in the order given. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBuffer out;
    private final VertexFormat format;
    private int vertices;

    /**
     * The topology is ignored and the format only sizes the built slice; the game's builder places
     * each element at its format's offset whatever the call order.
     */
    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) {
        this.out = memory.buffer;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        out.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        out.putFloat(u).putFloat(v);
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        out.put((byte) (red * 255)).put((byte) (green * 255)).put((byte) (blue * 255)).put((byte) (alpha * 255));
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor((argb >> 16 & 255) / 255.0F, (argb >> 8 & 255) / 255.0F, (argb & 255) / 255.0F, (argb >>> 24) / 255.0F);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        out.put((byte) (x * 127)).put((byte) (y * 127)).put((byte) (z * 127)).put((byte) 0);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        out.putFloat(width);
        return this;
    }

    /** The written vertices; fails when none were written. */
    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        ByteBuffer written = out.duplicate().flip();
        return new MeshData(written.slice(0, Math.min(written.limit(), vertices * format.getVertexSize())));
    }
}
