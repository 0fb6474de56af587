// Stand-in for the Minecraft client's DynamicUniforms (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Writes per-draw transforms into a fresh uniform buffer. */
public class DynamicUniforms {
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        GpuBuffer buffer = new GpuBuffer(160);
        try (var view = buffer.map(false, true)) {
            ByteBuffer data = view.data();
            modelView.get(0, data);
            Std140Builder.intoBuffer(data.position(64)).putVec4(colorModulator.x(), colorModulator.y(), colorModulator.z(), colorModulator.w())
                    .putVec4(modelOffset.x(), modelOffset.y(), modelOffset.z(), 0.0F);
            textureMatrix.get(96, data);
        }
        return buffer.slice();
    }
}
