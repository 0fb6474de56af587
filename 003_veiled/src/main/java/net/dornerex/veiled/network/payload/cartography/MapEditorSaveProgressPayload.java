/*
 * Sends a save-progress update for one map editor session over the network. The codec writes the
 * session UUID first and then the progress value through EditorSaveProgressCodec, and the reader
 * reads them back in that same order.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.network.codec.cartography.EditorSaveProgressCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MapEditorSaveProgressPayload(UUID sessionId, EditorSaveProgress progress) implements CustomPacketPayload {
	public static final Type<MapEditorSaveProgressPayload> TYPE = new Type<>(
			Veiled.id("map_editor_save_progress_v1"));

	/**
	 * The writer and the reader must stay in step. The UUID comes first and the progress follows,
	 * so any added field has to go in the same place on both sides.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorSaveProgressPayload> CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeUUID(payload.sessionId());
				EditorSaveProgressCodec.write(buffer, payload.progress());
			},
			buffer -> new MapEditorSaveProgressPayload(buffer.readUUID(), EditorSaveProgressCodec.read(buffer)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
