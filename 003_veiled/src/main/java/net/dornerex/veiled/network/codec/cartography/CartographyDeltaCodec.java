/*
 * Encodes and decodes a cartography delta: the shared header, the ordered list of page IDs, and a
 * list of per-page changes. Each change carries the page header, prefix and removed counts, the
 * page's elements, and pixels, hotspots and world regions that are written only when their flag is
 * set. Encoding gives up and returns null once the output passes 24576 bytes. Decoding rejects
 * larger input, substitutes empty values for sections whose flag is false, and keeps the flags so
 * consumers can tell an unchanged section from an empty one.
 */
package net.dornerex.veiled.network.codec.cartography;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.CartographyDelta;
import net.dornerex.veiled.map.cartography.model.MapDrawing;
import net.dornerex.veiled.map.cartography.model.MapElement;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.raster.PixelLayer;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.FriendlyByteBuf;

public final class CartographyDeltaCodec {

	private CartographyDeltaCodec() {}

	public static byte[] encode(CartographyDelta delta) {
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			CartographyWireHeader.write(
				buffer,
				delta.basePageId(),
				delta.automaticPageSelection(),
				delta.fallback(),
				delta.palette());
			// Every page ID is written in order, not just the changed ones, each capped at 80
			// characters.
			buffer.writeVarInt(delta.pageIds().size());
			delta.pageIds().forEach(id -> buffer.writeUtf(id, 80));
			buffer.writeVarInt(delta.changes().size());
			for (CartographyDelta.PageChange change : delta.changes()) {
				MapPage page = change.page();
				MapPageHeader.write(buffer, page);
				// prefix and removed are written as var-ints; the decoder caps each at 2048.
				buffer.writeVarInt(change.prefix());
				buffer.writeVarInt(change.removed());
				buffer.writeBoolean(change.pixelsChanged());
				// Pixels follow only when the flag is true, and the decoder reads the layer only
				// in that case, so flag and data must stay paired.
				if (change.pixelsChanged()) {
					PixelCodec.writeLayer(buffer, page.drawing().pixels());
				}
				buffer.writeVarInt(page.drawing().elements().size());
				for (MapElement element : page.drawing().elements()) {
					MapElementCodec.write(buffer, element);
					// Checked after every element so a large element list aborts early; null
					// signals the delta is too big rather than throwing.
					if (buffer.readableBytes() > 24576) {
						return null;
					}
				}
				buffer.writeBoolean(change.hotspotsChanged());
				if (change.hotspotsChanged()) {
					buffer.writeVarInt(page.hotspots().size());
					page.hotspots().forEach(hotspot -> MapHotspotCodec.write(buffer, hotspot));
				}
				buffer.writeBoolean(change.regionsChanged());
				if (change.regionsChanged()) {
					MapWorldRegionCodec.write(buffer, page.worldRegions());
				}
				// Also checked after the optional sections, which are not covered by the
				// per-element check.
				if (buffer.readableBytes() > 24576) {
					return null;
				}
			}
			// Copies exactly the readable bytes out before the buffer is released.
			byte[] bytes = new byte[buffer.readableBytes()];
			buffer.readBytes(bytes);
			return bytes;
		} finally {
			buffer.release();
		}
	}

	public static CartographyDelta decode(byte[] bytes) {
		// Same 24576-byte limit that makes encode return null.
		if (bytes.length > 24576) {
			throw CartographyValidator.invalid("size");
		}
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
		try {
			CartographyWireHeader base = CartographyWireHeader.read(buffer);
			// At most 64 page IDs and 64 changes are accepted.
			int ids = MapElementCodec.count(buffer, 64);
			var pageIds = new ArrayList<String>(ids);
			for (int index = 0; index < ids; index++) {
				pageIds.add(buffer.readUtf(80));
			}
			int changedCount = MapElementCodec.count(buffer, 64);
			var changes = new ArrayList<CartographyDelta.PageChange>(changedCount);
			for (int index = 0; index < changedCount; index++) {
				MapPageHeader page = MapPageHeader.read(buffer);
				int prefix = MapElementCodec.count(buffer, 2048);
				int removed = MapElementCodec.count(buffer, 2048);
				boolean pixels = buffer.readBoolean();
				// Without the pixel flag the page gets PixelLayer.empty(), distinguished from real
				// pixels only by the stored flag.
				PixelLayer layer = pixels ? PixelCodec.readLayer(buffer) : PixelLayer.empty();
				// The elements read here are stored as the drawing's element list of the change.
				List<MapElement> appended = MapElementCodec.readElements(buffer);
				boolean hotspots = buffer.readBoolean();
				// A false hotspot flag yields an empty list; a true one reads a count capped at
				// 256.
				int hotspotCount = hotspots ? MapElementCodec.count(buffer, 256) : 0;
				var hotspotList = new ArrayList<MapHotspot>(hotspotCount);
				for (int hotspotIndex = 0; hotspotIndex < hotspotCount; hotspotIndex++) {
					hotspotList.add(MapHotspotCodec.read(buffer));
				}
				boolean regions = buffer.readBoolean();
				List<MapWorldRegion> worldRegions = regions ? MapWorldRegionCodec.read(buffer) : List.of();
				// PageChange takes the flags in the order hotspots, regions, pixels, which differs
				// from the wire order of pixels, hotspots, regions.
				changes.add(new CartographyDelta.PageChange(
					new MapPage(page.id(), page.name(), page.width(), page.height(),
						page.projection(), new MapDrawing(layer, appended),
						hotspotList, worldRegions),
					prefix, removed, hotspots, regions, pixels));
			}
			// Leftover bytes after the last change make the payload invalid.
			if (buffer.isReadable()) {
				throw new IllegalArgumentException("Trailing cartography delta bytes");
			}
			return new CartographyDelta(
				base.basePageId(),
				base.automaticPageSelection(),
				base.fallback(),
				pageIds,
				changes,
				base.palette());
		} finally {
			buffer.release();
		}
	}
}
