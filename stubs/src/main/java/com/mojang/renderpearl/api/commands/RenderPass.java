// Stand-in for Minecraft's renderpearl RenderPass (host game, not served by any registry); written from this mod's callers.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.IndexType;
import java.util.function.Supplier;

/** The commands of one render pass. */
public interface RenderPass {
    void pushDebugGroup(Supplier<String> label);

    void popDebugGroup();

    void setPipeline(CompiledRenderPipeline pipeline);

    void setUniform(String name, GpuBufferSlice value);

    void setUniform(String name, GpuTextureView texture, GpuSampler sampler);

    void setVertexBuffer(int slot, GpuBufferSlice vertices);

    void setIndexBuffer(GpuBuffer indices, IndexType type);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);
}
