// Stand-in for Minecraft's renderpearl GpuDevice (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** A graphics device without a screen: buffers hold bytes, textures hold only their size. */
public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("none", "in-memory device", "", "none");

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(Math.toIntExact(size));
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(data.remaining());
        try (var view = buffer.map(false, true)) {
            view.data().put(data.duplicate());
        }
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        return new GpuTexture(label.get(), format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }
}
