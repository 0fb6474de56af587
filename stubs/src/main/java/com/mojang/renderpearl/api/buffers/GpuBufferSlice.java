// Stand-in for Minecraft's renderpearl GpuBufferSlice (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A range of a buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public MappedView map(boolean read, boolean write) {
        ByteBuffer whole = buffer.data().duplicate();
        whole.position((int) offset).limit((int) (offset + length));
        return new MappedView(whole.slice().order(ByteOrder.nativeOrder()));
    }

    /** The slice's bytes, readable and writable until closed. */
    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
