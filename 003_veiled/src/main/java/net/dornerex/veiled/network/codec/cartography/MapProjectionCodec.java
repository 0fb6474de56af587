/*
 * Encodes a map projection as eight doubles in a fixed order: origin X and Z, offset X and Y,
 * scale X and Y, then shear X and Y. Both directions run
 * CartographyValidator.requireValidProjection, so an invalid value fails before any bytes are
 * written, and a decoded value is checked before it is returned.
 */
package net.dornerex.veiled.network.codec.cartography;

import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.FriendlyByteBuf;

public final class MapProjectionCodec {

	private MapProjectionCodec() {
	}

	public static void write(FriendlyByteBuf buffer, MapProjection value) {
		CartographyValidator.requireValidProjection(value);
		buffer.writeDouble(value.originX());
		buffer.writeDouble(value.originZ());
		buffer.writeDouble(value.offsetX());
		buffer.writeDouble(value.offsetY());
		buffer.writeDouble(value.scaleX());
		buffer.writeDouble(value.scaleY());
		buffer.writeDouble(value.shearX());
		buffer.writeDouble(value.shearY());
	}

	public static MapProjection read(FriendlyByteBuf buffer) {
		// The eight reads run left to right, so the nth constructor argument receives the nth
		// double written in write.
		MapProjection value = new MapProjection(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
				buffer.readDouble());
		CartographyValidator.requireValidProjection(value);
		return value;
	}
}
