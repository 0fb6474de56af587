/*
 * Encodes and decodes a boundary shape as a tag byte followed by its coordinates: a circle, an
 * axis-aligned rectangle or a polygon with 4 to 64 vertices. All coordinates are doubles, and
 * decoding refuses NaN or infinite values through finite, which BoundaryCodecs also uses for
 * vertical bands.
 */
package net.dornerex.veiled.network.boundary;

import java.util.ArrayList;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.map.model.geometry.RectangleArea;
import net.minecraft.network.FriendlyByteBuf;

public final class BoundaryShapeCodecs {

	/**
	 * Wire tags; the read switch matches on these same constants, so changing a value changes the
	 * protocol.
	 */
	private static final int CIRCLE = 0;
	private static final int RECTANGLE = 1;
	private static final int ORTHOGONAL_POLYGON = 2;

	private BoundaryShapeCodecs() {}

	public static void write(FriendlyByteBuf output, PlayArea area) {
		switch (area) {
			case CircularPlayArea circle -> {
				// Circle layout is center X, center Z, radius.
				output.writeByte(CIRCLE);
				output.writeDouble(circle.centerX());
				output.writeDouble(circle.centerZ());
				output.writeDouble(circle.radius());
			}
			case RectangleArea rectangle -> {
				output.writeByte(RECTANGLE);
				// Rectangle layout is minX, minZ, maxX, maxZ.
				output.writeDouble(rectangle.minX());
				output.writeDouble(rectangle.minZ());
				output.writeDouble(rectangle.maxX());
				output.writeDouble(rectangle.maxZ());
			}
			case PolygonArea polygon -> {
				output.writeByte(ORTHOGONAL_POLYGON);
				int count = polygon.vertices().size();
				// Vertex count is validated before the tag's payload count is written, so an
				// out-of-range polygon throws after its tag byte is already in the buffer.
				requireVertexCount(count);
				output.writeVarInt(count);
				for (MapPoint vertex : polygon.vertices()) {
					output.writeDouble(vertex.x());
					// The second coordinate of each vertex is taken from MapPoint.y.
					output.writeDouble(vertex.y());
				}
			}
		}
	}

	public static PlayArea read(FriendlyByteBuf input) {
		return switch (input.readUnsignedByte()) {
			// Constructor arguments are evaluated left to right, so the finite reads consume
			// doubles in the same order the writer emitted them.
			case CIRCLE -> new CircularPlayArea(finite(input), finite(input), finite(input));
			case RECTANGLE ->
				new RectangleArea(finite(input), finite(input), finite(input), finite(input));
			case ORTHOGONAL_POLYGON -> {
				int count = input.readVarInt();
				requireVertexCount(count);
				// Count is already bounded to 64, so the preallocation cannot be driven large by
				// input.
				var vertices = new ArrayList<MapPoint>(count);
				for (int index = 0; index < count; index++) {
					vertices.add(new MapPoint(finite(input), finite(input)));
				}
				yield new PolygonArea(vertices);
			}
			default -> throw new IllegalArgumentException("Unknown boundary shape");
		};
	}

	static double finite(FriendlyByteBuf input) {
		double value = input.readDouble();
		// Rejects NaN and both infinities; ordinary values, including negatives and zero, pass
		// through unchanged.
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException("Non-finite boundary coordinate");
		}
		return value;
	}

	private static void requireVertexCount(int count) {
		// A polygon needs at least 4 vertices and may have at most 64.
		if (count < 4 || count > 64) {
			throw new IllegalArgumentException("Invalid boundary vertex count");
		}
	}
}
