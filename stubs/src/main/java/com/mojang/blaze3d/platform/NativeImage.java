// Stand-in for Minecraft's blaze3d NativeImage (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;

/** An image of ARGB pixels held in memory. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        // The clear argument is ignored: a new Java array always starts with every pixel zero,
        // while the game's image leaves its native memory uninitialised when clear is false.
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (or any format the platform decodes). */
    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(%s, %s) outside of image bounds (%s, %s)".formatted(x, y, width, height));
        }
        return x + y * width;
    }

    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    public void setPixelABGR(int x, int y, int abgr) {
        setPixel(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF);
    }

    /** Copies a rectangle into the target, optionally mirrored. */
    public void copyRect(NativeImage target, int sourceX, int sourceY, int targetX, int targetY, int width, int height, boolean flipX, boolean flipY) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int from = getPixel(sourceX + (flipX ? width - 1 - x : x), sourceY + (flipY ? height - 1 - y : y));
                target.setPixel(targetX + x, targetY + y, from);
            }
        }
    }

    /** The pixels as RGBA bytes, row by row. */
    public ByteBuffer getPixelBytes() {
        ByteBuffer bytes = ByteBuffer.allocate(pixels.length * 4).order(ByteOrder.BIG_ENDIAN);
        for (int argb : pixels) bytes.putInt(argb << 8 | argb >>> 24);
        return bytes.flip();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
