/*
 * Draws the boundary mesh in two stages. At the end of level extraction it stores the capture
 * purpose and a BoundaryRenderFrame on the level render state. prepare reads that frame, loads the
 * texture once, uploads vertices when the mesh object changes, fills the next info slice and
 * reserves quad indices. render and renderOit then call draw with their own pipeline on the same
 * static state, so prepare must run first each frame; client shutdown releases the GPU buffers.
 */
package net.dornerex.veiled.client.boundary;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.dornerex.veiled.client.photography.CapturePurpose;
import net.dornerex.veiled.config.model.BoundaryPresentationSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmappedTexture;
import net.minecraft.util.ARGB;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/// Renders the compiled boundary as a debug-labeled field in both the classic
/// and OIT passes, sharing one vertex buffer and one info uniform buffer.
public final class BoundaryRenderer {
    /**
     * Key under which extraction stores the frame; its value is null whenever extract found
     * nothing to draw.
     */
    private static final RenderStateDataKey<BoundaryRenderFrame> FRAME =
            RenderStateDataKey.create(() -> "veiled boundary frame");
    /**
     * Five std140 vec4 slots of 16 bytes each, 80 bytes in all; the order must match the
     * BoundaryInfo block the shader reads and the putVec4 sequence in prepare.
     */
    private static final int INFO_SIZE = new Std140SizeCalculator()
            .putVec4() // tint and opacity
            .putVec4() // viewport
            .putVec4() // body min, edge width
            .putVec4() // body max, texture scale
            .putVec4() // inner radius, outer radius, mode, contrast
            .get();

    private static MappableRingBuffer info;
    private static GpuBuffer vertices;
    /**
     * Mesh whose vertices currently sit in vertices, compared by reference to decide whether to
     * upload again.
     */
    private static BoundaryMeshCache.Mesh uploaded;
    /**
     * Frame chosen by the latest prepare, or null to make both passes draw nothing.
     */
    private static BoundaryRenderFrame prepared;
    /**
     * Set once the boundary texture is registered, so loading happens on the first drawable frame
     * only.
     */
    private static boolean textureLoaded;

    private BoundaryRenderer() {
    }

    public static void register() {
        BoundaryMaterial.register();
        LevelExtractionEvents.END_EXTRACTION.register(context -> {
            FabricRenderState state = context.levelState();
            CapturePurpose purpose = CapturePurpose.extract();
            state.setData(CapturePurpose.KEY, purpose);
            state.setData(FRAME, BoundaryRenderExtractor.extract(context, purpose));
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> close());
    }

    public static BoundaryRenderFrame frame(LevelRenderState state) {
        return ((FabricRenderState) state).getData(FRAME);
    }

    public static void prepare(LevelRenderState state) {
        BoundaryRenderFrame frame = frame(state);
        prepared = frame != null && frame.drawBoundary() ? frame : null;
        if (prepared == null) {
            return;
        }

        if (!textureLoaded) {
            Minecraft.getInstance().getTextureManager()
                    .registerAndLoad(
                            BoundaryMaterial.TEXTURE,
                            new MipmappedTexture(BoundaryMaterial.TEXTURE, 4));
            textureLoaded = true;
        }

        BoundaryMeshCache.Mesh mesh = prepared.mesh();
        // A new Mesh object triggers a rebuild. Both references are cleared before building, so if
        // building or buffer creation throws, the next prepare retries instead of pairing an old
        // buffer with a new mesh.
        if (mesh != uploaded) {
            if (vertices != null) {
                vertices.close();
            }
            vertices = null;
            uploaded = null;
            VertexFormat format = DefaultVertexFormat.POSITION_TEX_COLOR;
            // Each quad has four vertices, so the byte buffer is sized exactly as vertex size
            // times four times the quad count.
            try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(format.getVertexSize() * 4 * mesh.quads())) {
                BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, format);
                float[] data = mesh.vertices();
                // Each vertex is seven floats: position x, y, z, then u, v. The sixth float is
                // divided by 8 to become the colour alpha, and the seventh goes into the red
                // channel, with green and blue fixed at 1.
                for (int i = 0; i < data.length; i += 7) {
                    builder.addVertex(data[i], data[i + 1], data[i + 2])
                            .setUv(data[i + 3], data[i + 4])
                            .setColor(data[i + 6], 1.0f, 1.0f, data[i + 5] / 8.0f);
                }
                try (MeshData built = builder.buildOrThrow()) {
                    vertices = RenderSystem.getDevice()
                            .createBuffer(() -> "Veiled boundary vertices", 32, built.vertexBuffer());
                }
            }
            uploaded = mesh;
        }

        if (info == null) {
            info = new MappableRingBuffer(() -> "Veiled boundary info", 130, INFO_SIZE);
        }
        // Rotating first means this frame writes into a different slice from the one the previous
        // frame wrote.
        info.rotate();
        BoundaryPresentationSettings presentation = prepared.presentation();
        try (GpuBufferSlice.MappedView view = info.currentBuffer().map(false, true)) {
            int tint = presentation.tintRgb();
            // Tint channels are scaled from 0–255 to 0–1, so 255 becomes 1.0. Outside first person
            // the radii are written as -1 and 0 instead of the configured inner and outer radius.
            Std140Builder.intoBuffer(view.data())
                    .putVec4(
                            ARGB.red(tint) / 255.0f,
                            ARGB.green(tint) / 255.0f,
                            ARGB.blue(tint) / 255.0f,
                            (float) presentation.opacity())
                    .putVec4(0.0f, 0.0f, prepared.viewportWidth(), prepared.viewportHeight())
                    .putVec4(
                            prepared.bodyMinX(),
                            prepared.bodyMinY(),
                            prepared.bodyMinZ(),
                            0.75f)
                    .putVec4(
                            prepared.bodyMaxX(),
                            prepared.bodyMaxY(),
                            prepared.bodyMaxZ(),
                            8.0f)
                    .putVec4(
                            prepared.firstPerson() ? (float) presentation.innerRadius() : -1.0f,
                            prepared.firstPerson() ? (float) presentation.outerRadius() : 0.0f,
                            1.0f,
                            (float) presentation.contrast());
        }
        // Each quad is drawn with six indices, so a mesh of 120 quads asks the shared sequential
        // quad index buffer for 720 before draw binds it.
        RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).requestIndexCount(6 * mesh.quads());
    }

    public static void render(RenderPass pass) {
        if (prepared != null) {
            draw(pass, BoundaryMaterial.CLASSIC);
        }
    }

    public static void renderOit(OitStage stage, RenderPass pass) {
        if (prepared != null) {
            draw(pass, BoundaryMaterial.OIT.getPipeline(stage));
        }
    }

    private static void draw(RenderPass pass, RenderPipeline pipeline) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(BoundaryMaterial.TEXTURE);
        BoundaryRenderFrame frame = prepared;
        BoundaryPresentationSettings presentation = frame.presentation();
        // Scroll is the fractional part of seconds times motion speed: 12.5 s × 0.2 = 2.5 gives
        // 0.5. It is applied as an x translation of the texture matrix and stays 0 under reduced
        // motion.
        float scroll = presentation.reducedMotion()
                ? 0.0f
                : (float) ((frame.animationSeconds() * presentation.textureMotion()) % 1.0);
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(),
                new Vector4f(1.0f, 1.0f, 1.0f, 1.0f),
                new Vector3f(frame.offsetX(), frame.offsetY(), frame.offsetZ()),
                new Matrix4f().translation(scroll, 0.0f, 0.0f));
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);

        // The push/pop brackets make the boundary appear as one named operation
        // in external graphics analyzers while keeping all state bound at draw.
        pass.pushDebugGroup(() -> "Veiled movement boundary");
        RenderSystem.bindDefaultUniforms(pass);
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        pass.setUniform("DynamicTransforms", transforms);
        pass.setUniform("BoundaryInfo", info.currentBuffer());
        pass.setUniform("Sampler0", texture.getTextureView(), texture.getSampler());
        pass.setVertexBuffer(0, vertices.slice());
        pass.setIndexBuffer(indices.getBuffer(), indices.type());
        pass.drawIndexed(6 * frame.mesh().quads(), 1, 0, 0, 0);
        pass.popDebugGroup();
    }

    /**
     * Releases both GPU buffers and forgets the uploaded mesh, so a later prepare recreates them;
     * the texture itself stays registered with the texture manager.
     */
    private static void close() {
        if (vertices != null) {
            vertices.close();
        }
        if (info != null) {
            info.close();
        }
        vertices = null;
        info = null;
        uploaded = null;
        prepared = null;
    }
}
