/*
 * Serializes a palette of named integer colors as a VarInt count followed by name and int pairs,
 * and reads it back into an immutable map. Writing sorts entries by key, so two equal palettes
 * produce the same bytes whatever their map's iteration order. Reading passes 64 as the count
 * limit and rejects a repeated name.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public final class MapPaletteCodec {

	private MapPaletteCodec() {
	}

	public static void write(FriendlyByteBuf buffer, Map<String, Integer> palette) {
		if (palette.size() > 64) {
			throw new IllegalArgumentException("Palette exceeds 64 colors");
		}
		buffer.writeVarInt(palette.size());
		palette.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey())
				.forEach(entry -> {
					buffer.writeUtf(entry.getKey(), 80);
					buffer.writeInt(entry.getValue());
				});
	}

	public static Map<String, Integer> read(FriendlyByteBuf buffer) {
		int size = MapElementCodec.count(buffer, 64);
		LinkedHashMap<String, Integer> palette = new LinkedHashMap<>();
		for (int index = 0; index < size; index++) {
			// put returns the previous value for that name, so a non-null result means the name
			// already appeared; a fresh entry returns null because the boxed int from readInt is
			// never null.
			if (palette.put(buffer.readUtf(80), buffer.readInt()) != null) {
				throw new IllegalArgumentException("Duplicate palette color");
			}
		}
		return Map.copyOf(palette);
	}
}
