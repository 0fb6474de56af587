/*
 * Holds the header shared by full and delta cartography encodings: base page ID (at most 80
 * characters), the automatic page selection flag, the page fallback and the palette. read consumes
 * these in the same order write emits them.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.Map;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.minecraft.network.FriendlyByteBuf;

record CartographyWireHeader(
	String basePageId,
	boolean automaticPageSelection,
	CartographyDefinition.PageFallback fallback,
	Map<String, Integer> palette) {

	static CartographyWireHeader read(FriendlyByteBuf buffer) {
		String base = buffer.readUtf(80);
		boolean automatic = buffer.readBoolean();
		// FriendlyByteBuf stores enums by ordinal, so reordering PageFallback constants changes
		// how existing bytes decode.
		var fallback = buffer.readEnum(CartographyDefinition.PageFallback.class);
		return new CartographyWireHeader(
			base, automatic, fallback, MapPaletteCodec.read(buffer));
	}

	static void write(
		FriendlyByteBuf buffer,
		String basePageId,
		boolean automaticPageSelection,
		CartographyDefinition.PageFallback fallback,
		Map<String, Integer> palette) {
		buffer.writeUtf(basePageId, 80);
		buffer.writeBoolean(automaticPageSelection);
		buffer.writeEnum(fallback);
		MapPaletteCodec.write(buffer, palette);
	}
}
