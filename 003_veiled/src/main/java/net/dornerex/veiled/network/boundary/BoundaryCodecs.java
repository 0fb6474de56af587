/*
 * Serializes a boundary update as context UUID, context sequence, boundary revision and then a
 * snapshot of boundary volumes. Each volume is written as its ID, a reason tag byte, a shape
 * through BoundaryShapeCodecs and a vertical policy. The reader consumes fields in exactly the
 * order the writer emits them, so the two sides must change together. Both directions limit the
 * whole update to 16384 bytes and the volume count to 0–8, and the reader additionally rejects
 * negative ordering values, blank or repeated IDs and non-finite coordinates.
 */
package net.dornerex.veiled.network.boundary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.dornerex.veiled.position.boundary.BoundarySnapshot;
import net.dornerex.veiled.position.boundary.BoundaryVolume;
import net.dornerex.veiled.position.boundary.VerticalPolicy;
import net.dornerex.veiled.spatial.BoundaryUpdate;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.minecraft.network.FriendlyByteBuf;

public final class BoundaryCodecs {

	private BoundaryCodecs() {}

	public static void writeUpdate(FriendlyByteBuf output, BoundaryUpdate value) {
		// Remembers where this update begins so the size check measures only its own bytes, not
		// anything already in the buffer.
		int start = output.writerIndex();
		output.writeUUID(value.contextId().value());
		output.writeVarLong(value.contextSequence());
		output.writeVarLong(value.boundaryRevision());
		writeSnapshot(output, value.snapshot());
		// The limit is checked after the bytes are written, so an oversized update has already
		// been appended to the buffer when this throws.
		if (output.writerIndex() - start > 16384) {
			throw new IllegalArgumentException("Boundary payload exceeds limit");
		}
	}

	public static BoundaryUpdate readUpdate(FriendlyByteBuf input) {
		int start = input.readerIndex();
		SpatialContextId id = new SpatialContextId(input.readUUID());
		long sequence = input.readVarLong();
		long revision = input.readVarLong();
		// Var-longs can decode to negative values from malformed input; sequence and revision are
		// treated as non-negative counters.
		if (sequence < 0 || revision < 0) {
			throw new IllegalArgumentException("Negative boundary ordering");
		}
		BoundarySnapshot snapshot = readSnapshot(input);
		// Same 16384-byte limit as the writer, measured from the UUID through the last volume.
		if (input.readerIndex() - start > 16384) {
			throw new IllegalArgumentException("Boundary payload exceeds limit");
		}
		return new BoundaryUpdate(id, sequence, revision, snapshot);
	}

	static void writeSnapshot(FriendlyByteBuf output, BoundarySnapshot snapshot) {
		List<BoundaryVolume> volumes = snapshot.volumes();
		// Checked before anything is written, so a snapshot with 9 or more volumes leaves the
		// buffer untouched.
		requireVolumeCount(volumes.size());
		output.writeVarInt(volumes.size());
		for (BoundaryVolume volume : volumes) {
			// ID is capped at 80 characters here and by readUtf(80) on the reader side.
			output.writeUtf(volume.id(), 80);
			output.writeByte(volume.reason().wireTag());
			BoundaryShapeCodecs.write(output, volume.geometry());
			writeVerticalPolicy(output, volume.verticalPolicy());
		}
	}

	static BoundarySnapshot readSnapshot(FriendlyByteBuf input) {
		int count = input.readVarInt();
		requireVolumeCount(count);
		var volumes = new ArrayList<BoundaryVolume>(count);
		Set<String> ids = new HashSet<>();
		for (int index = 0; index < count; index++) {
			String id = input.readUtf(80);
			// HashSet.add returns false for a repeat, so volumes "a" and "a" fail on the second;
			// blank IDs are rejected too.
			if (id.isBlank() || !ids.add(id)) {
				throw new IllegalArgumentException("Invalid or duplicate boundary ID");
			}
			// The reason byte is read unsigned (0–255) and mapped back through fromWire, mirroring
			// wireTag on the writer.
			BoundaryReason reason = BoundaryReason.fromWire(input.readUnsignedByte());
			PlayArea geometry = BoundaryShapeCodecs.read(input);
			VerticalPolicy verticalPolicy = readVerticalPolicy(input);
			volumes.add(new BoundaryVolume(id, reason, geometry, verticalPolicy));
		}
		return new BoundarySnapshot(volumes);
	}

	private static void requireVolumeCount(int count) {
		// An empty snapshot (count 0) is allowed.
		if (count < 0 || count > 8) {
			throw new IllegalArgumentException("Invalid boundary volume count");
		}
	}

	private static void writeVerticalPolicy(FriendlyByteBuf output, VerticalPolicy value) {
		// Tags are 0 for unbounded and 1 for a recovery band followed by min then max feet Y;
		// solid bands cannot be sent.
		switch (value) {
			case VerticalPolicy.Unbounded ignored -> output.writeByte(0);
			case VerticalPolicy.RecoveryBand band -> {
				output.writeByte(1);
				output.writeDouble(band.minFeetY());
				output.writeDouble(band.maxFeetY());
			}
			case VerticalPolicy.SolidBand ignored ->
				throw new IllegalArgumentException("Solid boundary bands are unsupported");
		}
	}

	private static VerticalPolicy readVerticalPolicy(FriendlyByteBuf input) {
		// Tag 2 is recognised but refused, matching the writer; any other tag is unknown.
		return switch (input.readUnsignedByte()) {
			case 0 -> new VerticalPolicy.Unbounded();
			case 1 -> new VerticalPolicy.RecoveryBand(
				BoundaryShapeCodecs.finite(input), BoundaryShapeCodecs.finite(input));
			case 2 -> throw new IllegalArgumentException("Solid boundary bands are unsupported");
			default -> throw new IllegalArgumentException("Unknown vertical policy");
		};
	}
}
