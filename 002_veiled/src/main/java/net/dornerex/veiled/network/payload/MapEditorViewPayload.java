/*
 * Wraps a whole map editor view and hands all of its encoding to MapEditorViewCodec.CODEC.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.MapEditorViewCodec;
import net.dornerex.veiled.network.view.MapEditorView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MapEditorViewPayload(MapEditorView view) implements CustomPacketPayload {
    public static final Type<MapEditorViewPayload> TYPE = new Type<>(Veiled.id("map_editor_view"));
    /**
     * A composite codec with one field adds no bytes of its own, so this payload's wire layout is
     * exactly that of the view codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorViewPayload> CODEC =
        StreamCodec.composite(MapEditorViewCodec.CODEC, MapEditorViewPayload::view, MapEditorViewPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
