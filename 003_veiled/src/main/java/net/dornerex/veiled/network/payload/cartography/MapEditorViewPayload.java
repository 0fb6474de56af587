/*
 * Wraps a single MapEditorView as a custom network payload. All encoding is left to
 * MapEditorViewCodec.
 */
package net.dornerex.veiled.network.payload.cartography;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.cartography.MapEditorViewCodec;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MapEditorViewPayload(
	MapEditorView view
) implements CustomPacketPayload {
	public static final Type<MapEditorViewPayload> TYPE = new Type<>(Veiled.id("map_editor_view_v4"));
	/**
	 * With one component, composite encodes the payload exactly as MapEditorViewCodec encodes the
	 * view, then rebuilds the record through the canonical constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorViewPayload> CODEC = StreamCodec.composite(
		MapEditorViewCodec.CODEC,
		MapEditorViewPayload::view,
		MapEditorViewPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
