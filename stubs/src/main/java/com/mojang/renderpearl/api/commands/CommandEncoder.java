// Stand-in for Minecraft's renderpearl CommandEncoder (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import java.nio.ByteBuffer;

/** Records copies; textures hold no pixels, so a copy out of one yields zeroed bytes. */
public class CommandEncoder {
    private final GpuDevice device;

    public CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public TransientMemory transientMemory() {
        return new TransientMemory();
    }

    public void copyBufferToTexture(GpuBufferSlice source, int sourceOffset, int sourceRow, int width, int rowLength, GpuTexture target,
            int mipLevel, int x, int copyWidth, int copyHeight, int z, int layer) {
    }

    /** The copy is complete at once; the callback runs before this returns. */
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer target, long offset, Runnable callback, int mipLevel) {
        callback.run();
    }

    /** Short-lived upload memory. */
    public final class TransientMemory {
        public GpuBufferSlice uploadStaging(ByteBuffer data, long alignment, int usage) {
            return device.createBuffer(() -> "staging", usage, data).slice();
        }
    }
}
