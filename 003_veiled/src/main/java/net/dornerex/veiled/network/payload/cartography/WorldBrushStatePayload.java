/*
 * Carries the world brush state of one editor session and page. It holds the recording and outline
 * flags, a cell count, and a preview made of at most 1,024 pixel spans. The codec writes the
 * header fields, then the span count, then each span. The decoder checks the count before reading
 * any span. The compact constructor applies the same cap to payloads built directly, so decoded
 * and locally built instances obey one limit.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.cartography.raster.PixelSpan;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record WorldBrushStatePayload(
	UUID sessionId, String pageId, boolean recording, boolean outline,
	int cells, List<PixelSpan> preview
) implements CustomPacketPayload {
	/**
	 * Upper bound on preview spans. Both the decoder and the constructor reject a list with more
	 * than 1,024 spans.
	 */
	public static final int PREVIEW_SPANS = 1_024;
	public static final Type<WorldBrushStatePayload> TYPE = new Type<>(
		Veiled.id("world_brush_state")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, WorldBrushStatePayload> CODEC =
		StreamCodec.of((buffer, value) -> {
			buffer.writeUUID(value.sessionId());
			// A page id longer than 80 characters fails to encode. The reader applies the same
			// limit.
			buffer.writeUtf(value.pageId(), 80);
			buffer.writeBoolean(value.recording());
			buffer.writeBoolean(value.outline());
			buffer.writeVarInt(value.cells());
			// The span count comes before the spans so the reader knows how many to read back.
			buffer.writeVarInt(value.preview().size());
			for (var span : value.preview()) {
				buffer.writeVarInt(span.x());
				buffer.writeVarInt(span.y());
				buffer.writeVarInt(span.length());
				// Color is written as a fixed four-byte int instead of a VarInt. A packed color
				// with its high bit set is negative, and a negative value would take five bytes as
				// a VarInt.
				buffer.writeInt(span.color());
			}
		}, buffer -> {
			var session = buffer.readUUID();
			var page = buffer.readUtf(80);
			var recording = buffer.readBoolean();
			var outline = buffer.readBoolean();
			var cells = buffer.readVarInt();
			var count = buffer.readVarInt();
			// Rejecting a negative count or one above 1,024 here stops an untrusted count from
			// sizing the ArrayList or driving the read loop.
			if (count < 0 || count > PREVIEW_SPANS) {
				throw new IllegalArgumentException("Invalid preview size");
			}
			var spans = new ArrayList<PixelSpan>(count);
			for (var index = 0; index < count; index++) {
				// Arguments are evaluated left to right, so x, y, length and color are read in the
				// order the writer emitted them.
				spans.add(new PixelSpan(
					buffer.readVarInt(), buffer.readVarInt(),
					buffer.readVarInt(), buffer.readInt()
				));
			}
			return new WorldBrushStatePayload(
				session, page, recording, outline, cells, spans
			);
		});

	public WorldBrushStatePayload {
		// The preview is copied into an unmodifiable list before the size check, so the checked
		// list is the one that is stored.
		preview = List.copyOf(preview);
		if (preview.size() > PREVIEW_SPANS) {
			throw new IllegalArgumentException("Preview is too large");
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
