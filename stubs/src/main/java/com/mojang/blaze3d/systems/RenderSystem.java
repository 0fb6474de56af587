// Stand-in for Minecraft's blaze3d RenderSystem (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.vertex.IndexType;
import net.minecraft.client.renderer.DynamicUniforms;
import org.joml.Matrix4f;

/** The render thread's shared state: the device, uniforms and fenced tasks (run at once, nothing is in flight). */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final AutoStorageIndexBuffer QUAD_INDICES = new AutoStorageIndexBuffer();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    /**
     * Never null here, unlike the game, which gives null before its device has been created.
     */
    public static GpuDevice tryGetDevice() {
        return DEVICE;
    }

    public static void queueFencedTask(Runnable task) {
        task.run();
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    /**
     * The topology is ignored and one shared buffer is returned; the game keeps a separate
     * sequential index buffer for each topology.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return QUAD_INDICES;
    }

    /**
     * Binds nothing, while the game binds its default uniform buffers to the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline);
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** Samplers by filter. */
    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) {
            return new GpuSampler(filter, true);
        }
    }

    /** Index buffer for quads, grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer = new GpuBuffer(0);

        public void requestIndexCount(int count) {
            if (buffer.size() < count * 4L) buffer = new GpuBuffer(count * 4);
        }

        public GpuBuffer getBuffer() {
            return buffer;
        }

        public IndexType type() {
            return IndexType.INT;
        }
    }
}
