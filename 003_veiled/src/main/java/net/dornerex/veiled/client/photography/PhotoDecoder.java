/*
 * Turns photograph bytes into a 640x360 ARGB pixel array and rejects any input that is not a JPEG
 * of exactly that size. The size is checked first from the image header, before decoding, and
 * again on the decoded image; the reader and image are released whether decoding succeeds or
 * fails.
 */
package net.dornerex.veiled.client.photography;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Decodes and validates 640x360 JPEG photographs. */
public final class PhotoDecoder {

	private PhotoDecoder() {}

	public record Pixels(int[] argb) {
		public int width() { return 640; }
		public int height() { return 360; }

		/**
		 * Row-major lookup at y*640+x; coordinates are not range-checked here.
		 */
		public int pixel(int x, int y) {
			return argb[y * width() + x];
		}
	}

	public static Pixels decode(byte[] bytes) throws IOException {
		try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
			var readers = ImageIO.getImageReaders(input);
			if (!readers.hasNext()) throw new IOException("Unsupported photograph image");
			ImageReader reader = readers.next();
			BufferedImage image = null;
			try {
				if (!reader.getFormatName().equalsIgnoreCase("JPEG")) {
					throw new IOException("Expected JPEG photograph");
				}
				// Seek-forward-only with metadata ignored, since only the first image's pixels are
				// needed.
				reader.setInput(input, true, true);
				// Checking the header first avoids decoding an image of the wrong size.
				if (reader.getWidth(0) != 640 || reader.getHeight(0) != 360) {
					throw new IOException("Unexpected photograph dimensions");
				}
				image = reader.read(0);
				if (image == null || image.getWidth() != 640 || image.getHeight() != 360) {
					throw new IOException("Invalid photograph image");
				}
				return new Pixels(image.getRGB(0, 0, 640, 360, null, 0, 640));
			} finally {
				if (image != null) image.flush();
				reader.dispose();
			}
		}
	}
}
