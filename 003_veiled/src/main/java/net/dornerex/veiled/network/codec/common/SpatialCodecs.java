/*
 * Encodes spatial context updates, position targets and guidance updates, each through a pair of
 * same-named static methods that write and read an identical layout. A context update carries a
 * sequence number and an optional view. A guidance update carries a context id, a sequence and a
 * target revision, then an optional target whose destination reuses the position target layout.
 * Context kinds travel as byte tags mapped by hand in two switches, which must change together.
 */
package net.dornerex.veiled.network.codec.common;

import io.netty.handler.codec.DecoderException;

import java.util.Optional;

import net.dornerex.veiled.map.model.position.PositionAnchor;
import net.dornerex.veiled.map.model.position.PositionTarget;
import net.dornerex.veiled.spatial.GuidanceTarget;
import net.dornerex.veiled.spatial.GuidanceUpdate;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextUpdate;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class SpatialCodecs {
	private SpatialCodecs() {
	}

	public static void context(RegistryFriendlyByteBuf buf, SpatialContextUpdate update) {
		// The sequence is written before the presence flag, so an update with no context still
		// carries it.
		buf.writeVarLong(update.contextSequence());
		buf.writeBoolean(update.context().isPresent());
		if (update.context().isEmpty()) return;
		SpatialContextView view = update.context().get();
		buf.writeUUID(view.id().value());
		// A switch expression over an enum with no default must be exhaustive, so this compiles
		// only while these five cases cover every SpatialContextKind. A new constant needs a tag
		// here and in contextKind.
		buf.writeByte(switch (view.kind()) {
			case PUBLIC_LOBBY -> 0;
			case MATCH -> 1;
			case EDITOR -> 2;
			case PREVIEW -> 3;
			case LOBBY_RECOVERY -> 4;
		});
		// Dimension is limited to 256 characters and map id to 80, the same limits read passes.
		buf.writeUtf(view.dimension(), 256);
		buf.writeUtf(view.mapId(), 80);
		buf.writeVarLong(view.metadataRevision());
		buf.writeVarLong(view.artifactRevision());
	}

	public static SpatialContextUpdate context(RegistryFriendlyByteBuf buf) {
		long sequence = buf.readVarLong();
		// The sequence is read into a local first because it precedes the flag on the wire. The
		// constructor arguments are then evaluated left to right, in the write order: UUID, kind,
		// dimension, map id and the two revisions.
		return new SpatialContextUpdate(sequence, buf.readBoolean()
				? Optional.of(new SpatialContextView(new SpatialContextId(buf.readUUID()),
						contextKind(buf), buf.readUtf(256), buf.readUtf(80),
						buf.readVarLong(), buf.readVarLong()))
				: Optional.empty());
	}

	private static SpatialContextKind contextKind(RegistryFriendlyByteBuf buf) {
		return switch (buf.readUnsignedByte()) {
			case 0 -> SpatialContextKind.PUBLIC_LOBBY;
			case 1 -> SpatialContextKind.MATCH;
			case 2 -> SpatialContextKind.EDITOR;
			case 3 -> SpatialContextKind.PREVIEW;
			case 4 -> SpatialContextKind.LOBBY_RECOVERY;
			// Netty's DecoderException reports an unknown tag, rather than the
			// IllegalArgumentException used elsewhere in these codecs.
			default -> throw new DecoderException("Unknown spatial context kind");
		};
	}

	/**
	 * Writes the anchor's x, y and z as doubles and its yaw and pitch as floats, then the
	 * horizontal radius and vertical tolerance as doubles: 3*8 + 2*4 + 2*8 = 48 bytes.
	 */
	public static void target(RegistryFriendlyByteBuf buf, PositionTarget target) {
		PositionAnchor anchor = target.anchor();
		buf.writeDouble(anchor.x());
		buf.writeDouble(anchor.y());
		buf.writeDouble(anchor.z());
		buf.writeFloat(anchor.yaw());
		buf.writeFloat(anchor.pitch());
		buf.writeDouble(target.horizontalRadius());
		buf.writeDouble(target.verticalTolerance());
	}

	public static PositionTarget target(RegistryFriendlyByteBuf buf) {
		return new PositionTarget(new PositionAnchor(buf.readDouble(), buf.readDouble(),
				buf.readDouble(), buf.readFloat(), buf.readFloat()),
				buf.readDouble(), buf.readDouble());
	}

	/**
	 * The context id, sequence and revision are always written, while the target's id and
	 * destination follow only when a target is present.
	 */
	public static void guidance(RegistryFriendlyByteBuf buf, GuidanceUpdate update) {
		buf.writeUUID(update.contextId().value());
		buf.writeVarLong(update.contextSequence());
		buf.writeVarLong(update.targetRevision());
		buf.writeBoolean(update.target().isPresent());
		if (update.target().isEmpty()) return;
		buf.writeUtf(update.target().get().targetId(), 80);
		target(buf, update.target().get().destination());
	}

	public static GuidanceUpdate guidance(RegistryFriendlyByteBuf buf) {
		SpatialContextId context = new SpatialContextId(buf.readUUID());
		long sequence = buf.readVarLong();
		long revision = buf.readVarLong();
		// The GuidanceTarget takes its context and revision from the update's header, since the
		// wire carries only the target's id and destination after the flag.
		return new GuidanceUpdate(context, sequence, revision, buf.readBoolean()
				? Optional.of(new GuidanceTarget(context, buf.readUtf(80), revision, target(buf)))
				: Optional.empty());
	}
}
