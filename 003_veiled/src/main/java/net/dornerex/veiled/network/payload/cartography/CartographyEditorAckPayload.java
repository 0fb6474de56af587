/*
 * Carries an acknowledgement for one editor operation in a session: the revision the operation
 * asked for, the revision actually accepted, and whether it was accepted. The codec writes the
 * five components in declaration order, and the decoder reads them back in the same order, so the
 * two lambdas must change together.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyEditorAckPayload(UUID sessionId, UUID operationId, long requestedRevision, long acceptedRevision, boolean accepted) implements CustomPacketPayload {
    public static final Type<CartographyEditorAckPayload> TYPE = new Type<>(Veiled.id("cartography_editor_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyEditorAckPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeUUID(p.sessionId());
                b.writeUUID(p.operationId());
                // Both revisions use variable-length encoding, so small non-negative values take
                // few bytes. No range check is applied to either one.
                b.writeVarLong(p.requestedRevision());
                b.writeVarLong(p.acceptedRevision());
                b.writeBoolean(p.accepted());
            },
            b -> new CartographyEditorAckPayload(b.readUUID(), b.readUUID(), b.readVarLong(), b.readVarLong(), b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
