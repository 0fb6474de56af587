/*
 * Defines the reply to a history request and its wire form. Match id, head, request id and status
 * are always written, then a next cursor only for MORE and FRAGMENT, a continuation only for
 * COMPLETE, and last the body. The compact constructor enforces the same status pairing plus the
 * page size cap, so encoded and decoded pages obey the same rules. The body array is cloned on the
 * way in and on the way out, so callers cannot change a payload after it is built.
 */
package net.dornerex.veiled.network.history;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One history page or entry fragment, with a body of at most PAGE_BYTES bytes. */
public record HistoryPagePayload(
        UUID matchId,
        HistoryHead head,
        long requestId,
        UUID nextCursor,
        Status status,
        UUID continuation,
        byte[] body
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HistoryPagePayload> TYPE =
            new CustomPacketPayload.Type<>(Veiled.id("history_page"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryPagePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUUID(payload.matchId());
                payload.head().write(buffer);
                buffer.writeVarLong(payload.requestId());
                buffer.writeEnum(payload.status());
                if (payload.status().hasCursor()) buffer.writeUUID(payload.nextCursor());
                if (payload.status() == Status.COMPLETE) buffer.writeUUID(payload.continuation());
                buffer.writeByteArray(payload.body);
            },
            buffer -> {
                UUID match = buffer.readUUID();
                HistoryHead head = HistoryHead.read(buffer);
                long request = buffer.readVarLong();
                Status status = buffer.readEnum(Status.class);
                // The optional fields are read according to the status, mirroring the writer; a
                // mismatch would shift every later field.
                UUID next = status.hasCursor() ? buffer.readUUID() : null;
                UUID continuation = status == Status.COMPLETE ? buffer.readUUID() : null;
                return new HistoryPagePayload(match, head, request, next, status, continuation,
                        readBody(buffer));
            }
    );

    public enum Status {
        MORE,
        FRAGMENT,
        COMPLETE,
        RESET_REQUIRED,
        ENTRY_TOO_LARGE,
        BUSY;

        boolean hasCursor() {
            return this == MORE || this == FRAGMENT;
        }
    }

    public HistoryPagePayload {
        // For example, a MORE page with a null cursor, a BUSY page with a continuation, or a
        // 65537-byte body each throws.
        if (body.length > HistoryTransportLimits.PAGE_BYTES || status.hasCursor() != (nextCursor != null)
                || (status == Status.COMPLETE) != (continuation != null)) {
            throw new IllegalArgumentException("Invalid history page");
        }
        body = body.clone();
    }

    private static byte[] readBody(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // Checks a negative, oversized or overrunning length before allocating, so a bad length
        // cannot force a large array or a short read.
        if (size < 0 || size > HistoryTransportLimits.PAGE_BYTES || size > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid history page size");
        }
        byte[] body = new byte[size];
        buffer.readBytes(body);
        return body;
    }

    @Override
    public byte[] body() {
        return body.clone();
    }

    @Override
    public Type<HistoryPagePayload> type() {
        return TYPE;
    }
}
