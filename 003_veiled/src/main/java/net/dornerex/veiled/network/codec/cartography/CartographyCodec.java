/*
 * Turns a whole cartography definition into a byte array and back, and hashes encoded bytes with
 * SHA-256. Encoding validates the definition and then writes the shared header, a page count and,
 * per page, header, pixel layer, element list, hotspot list and world regions. Decoding reads the
 * same sequence, rejects input over 4194304 bytes or with leftover bytes, and validates the
 * rebuilt definition before returning it. The hash is what CartographyFragmentAssembler compares
 * against after reassembling fragments.
 */
package net.dornerex.veiled.network.codec.cartography;

import io.netty.buffer.Unpooled;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.FriendlyByteBuf;

public final class CartographyCodec {

	private CartographyCodec() {}

	public static byte[] encode(CartographyDefinition book) {
		// Invalid definitions are refused before any bytes are produced.
		CartographyValidator.requireValid(book);
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			CartographyWireHeader.write(
				buffer,
				book.basePageId(),
				book.automaticPageSelection(),
				book.fallback(),
				book.palette());
			buffer.writeVarInt(book.pages().size());
			for (MapPage page : book.pages()) {
				MapPageHeader.write(buffer, page);
				PixelCodec.writeLayer(buffer, page.drawing().pixels());
				buffer.writeVarInt(page.drawing().elements().size());
				page.drawing().elements().forEach(element -> MapElementCodec.write(buffer, element));
				buffer.writeVarInt(page.hotspots().size());
				page.hotspots().forEach(hotspot -> MapHotspotCodec.write(buffer, hotspot));
				MapWorldRegionCodec.write(buffer, page.worldRegions());
				// The size limit is checked after each page against the running total, so encoding
				// stops as soon as the cumulative size passes 4194304 bytes.
				if (buffer.readableBytes() > 4194304) {
					throw CartographyValidator.invalid("size");
				}
			}
			// Copies exactly the readable bytes, since the backing buffer may have spare capacity.
			byte[] bytes = new byte[buffer.readableBytes()];
			buffer.readBytes(bytes);
			return bytes;
		} finally {
			// Releases the Netty buffer on success and on every exception path.
			buffer.release();
		}
	}

	public static CartographyDefinition decode(byte[] bytes) {
		// The cap is applied to the raw array before any parsing, using the same 4194304-byte
		// limit as encoding.
		if (bytes.length > 4194304) {
			throw CartographyValidator.invalid("size");
		}
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
		try {
			CartographyWireHeader header = CartographyWireHeader.read(buffer);
			// Page count goes through MapElementCodec.count with a cap of 64; hotspots later use
			// the same helper with 256.
			int count = MapElementCodec.count(buffer, 64);
			var pages = new ArrayList<MapPage>(count);
			for (int index = 0; index < count; index++) {
				MapPageHeader page = MapPageHeader.read(buffer);
				PixelLayer pixels = PixelCodec.readLayer(buffer);
				List<MapElement> elements = MapElementCodec.readElements(buffer);
				int hotspotCount = MapElementCodec.count(buffer, 256);
				var hotspots = new ArrayList<MapHotspot>(hotspotCount);
				for (int hotspotIndex = 0; hotspotIndex < hotspotCount; hotspotIndex++) {
					hotspots.add(MapHotspotCodec.read(buffer));
				}
				// The world regions read sits last in the argument list, so it runs after pixels,
				// elements and hotspots, matching the write order.
				pages.add(new MapPage(
					page.id(),
					page.name(),
					page.width(),
					page.height(),
					page.projection(),
					new MapDrawing(pixels, elements),
					hotspots,
					MapWorldRegionCodec.read(buffer)));
			}
			// Any bytes left after the last page make the whole payload invalid rather than being
			// ignored.
			if (buffer.isReadable()) {
				throw new IllegalArgumentException("Trailing cartography bytes");
			}
			CartographyDefinition book = new CartographyDefinition(
				header.basePageId(),
				header.automaticPageSelection(),
				header.fallback(),
				pages,
				header.palette());
			// Structural decoding succeeding is not enough; the result is validated with the same
			// check used before encoding.
			CartographyValidator.requireValid(book);
			return book;
		} finally {
			buffer.release();
		}
	}

	public static String hash(byte[] bytes) {
		try {
			// Produces 64 lowercase hex characters from the SHA-256 digest.
			return HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform is required to provide SHA-256, so this branch is not expected
			// to run.
			throw new AssertionError(impossible);
		}
	}
}
