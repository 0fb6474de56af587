/*
 * Wraps one uploaded cube-map panorama with a reference count and a rejection flag. The
 * constructor uploads a stacked image of six square faces into a six-layer GPU texture, registers
 * it under an identifier unique to this instance, and builds a CubeMap over it. Holders call
 * retain() and release(); the release that drops the count to zero queues the cube map close and
 * the texture-manager release behind a GPU fence.
 */
package net.dornerex.veiled.client.panorama.minecraft;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

public final class PanoramaTextures {
    private final Identifier id;
    private final String digest;
    private final CubeMap cube;
    /**
     * Starts at 1, owned by whoever constructed the instance.
     */
    private int references = 1;
    private boolean rejected;

    public boolean usable() {
        // False once rejected or fully released; rejecting leaves the count unchanged.
        return !rejected && references > 0;
    }

    public void reject() {
        rejected = true;
    }

    private static final class Uploaded extends AbstractTexture {
        Uploaded(Identifier id, NativeImage pixels) {
            var device = RenderSystem.getDevice();
            var edge = pixels.getWidth();
            try {
                texture = device.createTexture(id::toString, 21,
                        GpuFormat.RGBA8_UNORM, edge, edge, 6, 1);
                textureView = device.createTextureView(texture);
                sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
                var staging = device.createCommandEncoder().transientMemory().uploadStaging(pixels.getPixelBytes(), 1L, 16);
                // The six faces are stacked vertically in the source image
                for (var layer = 0; layer < 6; layer++) {
                    // Each layer's copy begins edge * layer rows into the source, e.g. with
                    // 512-pixel faces layer 2 starts at row 1024.
                    device.createCommandEncoder().copyBufferToTexture(staging, 0, edge * layer, edge, edge * 6,
                            texture, 0, 0, edge, edge, 0, layer);
                }
            } catch (RuntimeException | OutOfMemoryError failure) {
                // A partly created texture is closed only after queued GPU work completes, then
                // the error propagates.
                RenderSystem.queueFencedTask(this::close);
                throw failure;
            }
        }
    }

    public PanoramaTextures(String digest, NativeImage stacked) {
        this.digest = digest;
        this.id = Veiled.id(
                "panorama/" + digest + '/' + UUID.randomUUID());
        var texture = new Uploaded(id, stacked);
        try {
            Minecraft.getInstance().getTextureManager().register(id, texture);
            cube = new CubeMap(id);
        } catch (RuntimeException | OutOfMemoryError failure) {
            // If registration or CubeMap creation fails, the uploaded texture and its id are
            // released after the fence.
            RenderSystem.queueFencedTask(() -> {
                texture.close(); Minecraft.getInstance().getTextureManager().release(id);
            });
            throw failure;
        }
    }

    public PanoramaTextures retain() {
        // At zero the cleanup is already queued, so a retired instance cannot be revived.
        if (references <= 0) throw new IllegalStateException("Retired panorama");
        references++;
        return this;
    }

    public String digest() {
        return digest;
    }

    public void draw(float pitch, float yaw) {
        cube.render(pitch, yaw);
    }

    public void release() {
        // Only the release that takes the count from 1 to 0 queues cleanup.
        if (--references == 0) RenderSystem.queueFencedTask(() -> {
            cube.close(); Minecraft.getInstance().getTextureManager().release(id);
        });
    }
}
