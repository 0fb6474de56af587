/*
 * Carries map pixel data in two forms: a layer of tiles, each with VarInt tile coordinates and a
 * raw byte array, and a deflate-compressed list of pixel spans. Compression delta-encodes each
 * span's x and y against the previous span as shorts, then adds a short length and an int color,
 * and rejects output above 24448 bytes. Decompression adds the deltas back up, bounds the count
 * and requires the stream to end right after the last span. Reading a layer bounds the tile count,
 * each tile's array and the running total of pixel bytes.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.dornerex.veiled.map.cartography.raster.PixelTile;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.FriendlyByteBuf;

public final class PixelCodec {

	private PixelCodec() {
	}

	public static void writeLayer(FriendlyByteBuf buffer, PixelLayer layer) {
		buffer.writeVarInt(layer.tiles().size());
		for (PixelTile tile : layer.tiles()) {
			buffer.writeVarInt(tile.tileX());
			buffer.writeVarInt(tile.tileY());
			buffer.writeByteArray(tile.pixels());
		}
	}

	public static PixelLayer readLayer(FriendlyByteBuf buffer) {
		// 256 * 256 gives a limit of 65536 tiles.
		int count = MapElementCodec.count(buffer, 256 * 256);
		ArrayList<PixelTile> tiles = new ArrayList<>(count);
		int total = 0;
		for (int index = 0; index < count; index++) {
			int tileX = buffer.readVarInt();
			int tileY = buffer.readVarInt();
			// Each tile holds at most 6144 bytes, and the running total caps the layer at 4194304:
			// 682 full tiles make 4190208 and pass, but 683 make 4196352 and fail.
			byte[] pixels = buffer.readByteArray(6144);
			total += pixels.length;
			if (total > 4194304) {
				throw CartographyValidator.invalid("size");
			}
			tiles.add(new PixelTile(tileX, tileY, pixels));
		}
		return new PixelLayer(tiles);
	}

	public static byte[] compress(List<PixelSpan> spans) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(bytes))) {
				output.writeInt(spans.size());
				// Deltas start from the origin, so the first span's coordinates are written as
				// they are. For example, spans at (10, 5) and then (14, 5) write deltas (10, 5)
				// and (4, 0).
				int lastX = 0;
				int lastY = 0;
				for (PixelSpan span : spans) {
					// Each delta must fit a signed short (-32768 to 32767) because decompress
					// reads it with readShort. The length must fit an unsigned short (0 to 65535)
					// because it is read with readUnsignedShort.
					output.writeShort(span.x() - lastX);
					output.writeShort(span.y() - lastY);
					output.writeShort(span.length());
					output.writeInt(span.color());
					lastX = span.x();
					lastY = span.y();
				}
			}
			// The size is checked after try-with-resources has closed the stream, which finishes
			// the deflater and flushes its last compressed bytes into the array. Checked inside
			// the block, the size would be short.
			if (bytes.size() > 24448) {
				throw CartographyValidator.invalid("size");
			}
			return bytes.toByteArray();
		} catch (IOException impossible) {
			throw new UncheckedIOException(impossible);
		}
	}

	public static List<PixelSpan> decompress(byte[] bytes) {
		try {
			try (DataInputStream input = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
				int count = input.readInt();
				// A negative count can only come from corrupt data, and the 262144 upper bound
				// also keeps the ArrayList preallocation bounded.
				if (count < 0 || count > 262144) {
					throw CartographyValidator.invalid("size");
				}
				ArrayList<PixelSpan> spans = new ArrayList<>(count);
				int x = 0;
				int y = 0;
				for (int index = 0; index < count; index++) {
					// Summing the signed deltas restores absolute coordinates, reversing the lastX
					// and lastY tracking in compress; from x 14, a delta of -12 gives 2.
					x += input.readShort();
					y += input.readShort();
					spans.add(new PixelSpan(x, y, input.readUnsignedShort(), input.readInt()));
				}
				// Any byte left after the declared spans means the payload does not match its
				// count, so it is refused instead of partly used.
				if (input.read() != -1) {
					throw new IllegalArgumentException("Trailing pixel patch bytes");
				}
				return List.copyOf(spans);
			}
		} catch (IOException failure) {
			throw new IllegalArgumentException("Invalid pixel patch", failure);
		}
	}
}
