/*
 * Serializes map spatial metadata as a list of named locations, each an id, a label key and a
 * position target, followed by a list of trigger volumes, each an id and six double bounds.
 * Location targets go through SpatialCodecs.target and are wrapped back into a PositionRegion on
 * read. write and read must agree on order: all locations first, then all volumes, each list
 * prefixed by a VarInt count.
 */
package net.dornerex.veiled.network.codec.common;

import java.util.ArrayList;

import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.SpatialMetadata;
import net.dornerex.veiled.map.spatial.TriggerVolume;
import net.dornerex.veiled.network.codec.cartography.MapElementCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class SpatialMetadataCodec {
	private SpatialMetadataCodec() {
	}

	/**
	 * id and label key use length limits of 80 and 256, the same limits location(buf) reads with.
	 */
	public static void location(RegistryFriendlyByteBuf buf, NamedLocation value) {
		buf.writeUtf(value.id(), 80);
		buf.writeUtf(value.labelKey(), 256);
		// Only the PositionTarget inside the region is sent, so read rebuilds the region from that
		// target alone.
		SpatialCodecs.target(buf, value.target().target());
	}

	public static NamedLocation location(RegistryFriendlyByteBuf buf) {
		return new NamedLocation(buf.readUtf(80), buf.readUtf(256),
				new PositionRegion(SpatialCodecs.target(buf)));
	}

	/**
	 * Bounds go out as min X, Y, Z, then max X, Y, Z, 8 bytes each, so each volume costs 48 bytes
	 * plus its id.
	 */
	public static void volume(RegistryFriendlyByteBuf buf, TriggerVolume value) {
		buf.writeUtf(value.id(), 80);
		buf.writeDouble(value.minX());
		buf.writeDouble(value.minY());
		buf.writeDouble(value.minZ());
		buf.writeDouble(value.maxX());
		buf.writeDouble(value.maxY());
		buf.writeDouble(value.maxZ());
	}

	public static TriggerVolume volume(RegistryFriendlyByteBuf buf) {
		return new TriggerVolume(buf.readUtf(80), buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	public static void write(RegistryFriendlyByteBuf buf, SpatialMetadata value) {
		buf.writeVarInt(value.locations().size());
		for (NamedLocation location : value.locations()) location(buf, location);
		buf.writeVarInt(value.triggerVolumes().size());
		for (TriggerVolume volume : value.triggerVolumes()) volume(buf, volume);
	}

	public static SpatialMetadata read(RegistryFriendlyByteBuf buf) {
		ArrayList<NamedLocation> locations = new ArrayList<>();
		// Each list's count is read just before its elements, with a limit of 256. The loop counts
		// down from that count, so a count of 0 reads nothing.
		for (int count = MapElementCodec.count(buf, 256); count > 0; count--) locations.add(location(buf));
		ArrayList<TriggerVolume> volumes = new ArrayList<>();
		for (int count = MapElementCodec.count(buf, 256); count > 0; count--) volumes.add(volume(buf));
		return new SpatialMetadata(locations, volumes);
	}
}
