// Stand-in for the Minecraft client's Screenshot (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;

/** Reads a render target back into an image; nothing is drawn, so the pixels are black. */
public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(Math.max(1, target.width), Math.max(1, target.height), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setPixel(x, y, 0xFF000000);
        }
        callback.accept(image);
    }
}
