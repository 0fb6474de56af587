/*
 * Writes and reads a list of world regions, each with an id, a name, integer minimum and maximum
 * corners, a priority and a polygon footprint of double points. The writer refuses more than 128
 * regions and checks each region with CartographyValidator.validRegion before writing it. The
 * reader mirrors the layout field by field, passes 128 as the region limit and 64 as the vertex
 * limit to MapElementCodec.count, validates each rebuilt region and returns an immutable list.
 */
package net.dornerex.veiled.network.codec.cartography;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapWorldRegion;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.FriendlyByteBuf;

public final class MapWorldRegionCodec {

	private MapWorldRegionCodec() {
	}

	public static void write(FriendlyByteBuf buffer, List<MapWorldRegion> values) {
		if (values.size() > 128) {
			throw CartographyValidator.invalid("regions");
		}
		buffer.writeVarInt(values.size());
		for (MapWorldRegion value : values) {
			// Validation runs per region inside the loop, so a bad region that follows good ones
			// throws after the count and the earlier regions are already in the buffer.
			if (!CartographyValidator.validRegion(value)) {
				throw CartographyValidator.invalid("region");
			}
			buffer.writeUtf(value.id(), 80);
			buffer.writeUtf(value.name(), 80);
			buffer.writeInt(value.minX());
			buffer.writeInt(value.minY());
			buffer.writeInt(value.minZ());
			buffer.writeInt(value.maxX());
			buffer.writeInt(value.maxY());
			buffer.writeInt(value.maxZ());
			buffer.writeInt(value.priority());
			// The footprint goes out as a VarInt vertex count, then one x and one y double per
			// point, matching the inner loop in read.
			buffer.writeVarInt(value.footprint().size());
			for (MapPoint point : value.footprint()) {
				buffer.writeDouble(point.x());
				buffer.writeDouble(point.y());
			}
		}
	}

	public static List<MapWorldRegion> read(FriendlyByteBuf buffer) {
		int count = MapElementCodec.count(buffer, 128);
		ArrayList<MapWorldRegion> values = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			// Fields are read into locals in exactly the order write emits them; id and name use
			// the same 80-character limit on both sides.
			String id = buffer.readUtf(80);
			String name = buffer.readUtf(80);
			int minimumX = buffer.readInt();
			int minimumY = buffer.readInt();
			int minimumZ = buffer.readInt();
			int maximumX = buffer.readInt();
			int maximumY = buffer.readInt();
			int maximumZ = buffer.readInt();
			int priority = buffer.readInt();
			int vertexCount = MapElementCodec.count(buffer, 64);
			ArrayList<MapPoint> footprint = new ArrayList<>(vertexCount);
			for (int vertex = 0; vertex < vertexCount; vertex++) {
				footprint.add(new MapPoint(buffer.readDouble(), buffer.readDouble()));
			}
			MapWorldRegion value = new MapWorldRegion(id, name, minimumX, minimumY, minimumZ, maximumX, maximumY,
					maximumZ, priority, footprint);
			// Decoded regions pass the same check as encoded ones, so incoming bytes cannot yield
			// a region that write would have refused.
			if (!CartographyValidator.validRegion(value)) {
				throw CartographyValidator.invalid("region");
			}
			values.add(value);
		}
		return List.copyOf(values);
	}
}
