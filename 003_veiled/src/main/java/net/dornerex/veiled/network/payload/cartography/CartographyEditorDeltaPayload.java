/*
 * Carries one editor change step for a session, tagged with the revision it builds on and the
 * revision it produces, plus an opaque byte body. The codec writes the session, both revisions as
 * variable-length longs and then the body, and reads them back in that order.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyEditorDeltaPayload(UUID sessionId, long previousRevision, long revision, byte[] bytes) implements CustomPacketPayload {
    public static final Type<CartographyEditorDeltaPayload> TYPE = new Type<>(Veiled.id("cartography_editor_delta"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyEditorDeltaPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeUUID(p.sessionId());
                b.writeVarLong(p.previousRevision());
                b.writeVarLong(p.revision());
                b.writeByteArray(p.bytes());
            },
            b -> new CartographyEditorDeltaPayload(b.readUUID(), b.readVarLong(), b.readVarLong(), b.readByteArray(6 * 4096)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
