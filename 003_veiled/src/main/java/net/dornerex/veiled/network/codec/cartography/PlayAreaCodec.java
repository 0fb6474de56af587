/*
 * Serializes a play area as a one-byte shape tag followed by that shape's fields. Tag 0 is a
 * circle (center X, center Z, radius), tag 1 is a rectangle (min X, min Z, max X, max Z), and tag
 * 2 is a polygon (a VarInt vertex count, then x and y per vertex). write and read must keep the
 * same tags and field order. read rejects an unknown tag and any polygon with fewer than 3 or more
 * than 64 vertices.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.ArrayList;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.map.model.geometry.RectangleArea;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class PlayAreaCodec {

	private PlayAreaCodec() {
	}

	public static void write(RegistryFriendlyByteBuf buffer, PlayArea area) {
		// A pattern switch statement must be exhaustive, so this compiles only while these three
		// cases cover every permitted PlayArea subtype. A new shape needs a case here and a
		// matching tag in read.
		switch (area) {
			case CircularPlayArea circle -> {
				buffer.writeByte(0);
				buffer.writeDouble(circle.centerX());
				buffer.writeDouble(circle.centerZ());
				buffer.writeDouble(circle.radius());
			}
			case RectangleArea rectangle -> {
				buffer.writeByte(1);
				buffer.writeDouble(rectangle.minX());
				buffer.writeDouble(rectangle.minZ());
				buffer.writeDouble(rectangle.maxX());
				buffer.writeDouble(rectangle.maxZ());
			}
			case PolygonArea polygon -> {
				buffer.writeByte(2);
				buffer.writeVarInt(polygon.vertices().size());
				for (MapPoint point : polygon.vertices()) {
					buffer.writeDouble(point.x());
					buffer.writeDouble(point.y());
				}
			}
		}
	}

	public static PlayArea read(RegistryFriendlyByteBuf buffer) {
		// readUnsignedByte yields 0 to 255, so the small tags written above map back to the same
		// cases.
		return switch (buffer.readUnsignedByte()) {
			case 0 -> new CircularPlayArea(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			case 1 -> new RectangleArea(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble());
			case 2 -> {
				int count = buffer.readVarInt();
				// The vertex count is checked before the list is allocated, so a huge or negative
				// VarInt cannot size it.
				if (count < 3 || count > 64) {
					throw new IllegalArgumentException("Invalid vertex count");
				}
				ArrayList<MapPoint> vertices = new ArrayList<>(count);
				for (int index = 0; index < count; index++) {
					vertices.add(new MapPoint(buffer.readDouble(), buffer.readDouble()));
				}
				yield new PolygonArea(vertices);
			}
			default -> throw new IllegalArgumentException("Unknown area shape");
		};
	}
}
