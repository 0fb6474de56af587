// Stand-in for the Minecraft client's TextureManager (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/**
 * Textures by id. A texture asked for before it is registered is loaded from
 * {@code assets/<namespace>/<path>} on the classpath (its size read from the image), or is the
 * 16x16 missing texture.
 */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null) {
            texture = load(id);
            textures.put(id, texture);
        }
        return texture;
    }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void registerAndLoad(Identifier id, ReloadableTexture texture) {
        AbstractTexture loaded = load(texture.resourceId());
        texture.texture = loaded.texture;
        texture.textureView = loaded.textureView;
        texture.sampler = loaded.sampler;
        register(id, texture);
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    private static AbstractTexture load(Identifier id) {
        int width = 16;
        int height = 16;
        ClassLoader loader = TextureManager.class.getClassLoader();
        try (InputStream input = loader.getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath())) {
            if (input != null) {
                try (NativeImage image = NativeImage.read(input)) {
                    width = image.getWidth();
                    height = image.getHeight();
                }
            }
        } catch (IOException unreadable) {
            // The missing texture stands in.
        }
        int w = width;
        int h = height;
        return new AbstractTexture() {
            {
                texture = RenderSystem.getDevice().createTexture(id::toString, 5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
                textureView = RenderSystem.getDevice().createTextureView(texture);
                sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            }
        };
    }
}
