// Stand-in for Minecraft's renderpearl GpuBuffer (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A buffer of bytes held in memory. */
public class GpuBuffer implements AutoCloseable {
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(int size) {
        this.data = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    public long size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    ByteBuffer data() {
        if (closed) throw new IllegalStateException("Buffer already closed");
        return data;
    }

    @Override
    public void close() {
        closed = true;
    }
}
