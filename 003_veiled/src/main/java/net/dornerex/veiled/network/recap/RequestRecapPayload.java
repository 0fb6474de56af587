/*
 * Wire payload that names a recap by its key, a revision and a request id. The codec writes and
 * reads the fields in one fixed order, and the compact constructor rejects a null key or request
 * id and runs the revision through RecapProtocol.revision before the record exists.
 */
package net.dornerex.veiled.network.recap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestRecapPayload(RecapKey key, long revision, UUID requestId) implements CustomPacketPayload {
    public static final Type<RequestRecapPayload> TYPE = new Type<>(Veiled.id("request_recap_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRecapPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // Wire order is room epoch, match id, revision, request id. The decoder reads the
                // same order, building the key from the first two UUIDs in argument order, so
                // changing only one side shifts every later field.
                buf.writeUUID(payload.key.roomEpoch());
                buf.writeUUID(payload.key.matchId());
                // A variable-length long makes small non-negative revisions take fewer bytes,
                // while negative values take the full ten bytes.
                buf.writeVarLong(payload.revision);
                buf.writeUUID(payload.requestId);
            },
            buf -> new RequestRecapPayload(
                    new RecapKey(buf.readUUID(), buf.readUUID()),
                    buf.readVarLong(),
                    buf.readUUID()));

    public RequestRecapPayload {
        Objects.requireNonNull(key);
        Objects.requireNonNull(requestId);
        RecapProtocol.revision(revision);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
