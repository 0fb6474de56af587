/*
 * Carries a request for one notebook page: the match, request and notebook ids plus a page index,
 * written and read in declaration order.
 */
package net.dornerex.veiled.network.payload.documents;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestDocumentPayload(UUID matchId, UUID requestId, UUID notebookId,
                                     int page) implements CustomPacketPayload {
    public static final Type<RequestDocumentPayload> TYPE = new Type<>(Veiled.id("request_document_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDocumentPayload> CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUUID(v.matchId());
                buf.writeUUID(v.requestId());
                buf.writeUUID(v.notebookId());
                // The page goes out as a VarInt, and the decoder applies no range check, so any
                // int, including a negative one, round-trips.
                buf.writeVarInt(v.page());
            },
            buf -> new RequestDocumentPayload(buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
