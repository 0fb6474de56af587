/*
 * Describes a client's request for one history page and its wire form. Match id, head and request
 * id come first, then cursor and continuation, each preceded by a boolean saying whether its UUID
 * follows. Unlike the page reply, nothing ties the two optional fields together, so all four null
 * combinations encode and decode.
 */
package net.dornerex.veiled.network.history;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Requests one history page; cursor and continuation are optional on the wire. */
public record HistoryRequestPayload(
        UUID matchId,
        HistoryHead head,
        long requestId,
        UUID cursor,
        UUID continuation
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HistoryRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Veiled.id("history_page_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryRequestPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUUID(payload.matchId());
                payload.head().write(buffer);
                buffer.writeVarLong(payload.requestId());
                // A null cursor writes only false; the reader checks that flag and yields null
                // without reading a UUID.
                buffer.writeBoolean(payload.cursor() != null);
                if (payload.cursor() != null) {
                    buffer.writeUUID(payload.cursor());
                }
                buffer.writeBoolean(payload.continuation() != null);
                if (payload.continuation() != null) {
                    buffer.writeUUID(payload.continuation());
                }
            },
            buffer -> new HistoryRequestPayload(
                    buffer.readUUID(),
                    HistoryHead.read(buffer),
                    buffer.readVarLong(),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readBoolean() ? buffer.readUUID() : null
            )
    );

    @Override
    public Type<HistoryRequestPayload> type() {
        return TYPE;
    }
}
