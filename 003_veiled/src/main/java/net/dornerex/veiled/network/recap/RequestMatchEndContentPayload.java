/*
 * Its wire layout matches the first four fields of MatchEndContentPayload: room, match, an
 * admission flag with an optional UUID, then the hash. The server receiver forwards it to the
 * recap service only for a player who is still current.
 */
package net.dornerex.veiled.network.recap;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client request for the match-end content identified by its hash. */
public record RequestMatchEndContentPayload(
        UUID room, UUID match, UUID admission, String contentHash) implements CustomPacketPayload {
    public static final Type<RequestMatchEndContentPayload> TYPE =
            new Type<>(Veiled.id("request_match_end_content_v1"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMatchEndContentPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.room());
                buffer.writeUUID(payload.match());
                buffer.writeBoolean(payload.admission() != null);
                if (payload.admission() != null) buffer.writeUUID(payload.admission());
                buffer.writeUtf(payload.contentHash(), 64);
            }, buffer -> new RequestMatchEndContentPayload(buffer.readUUID(), buffer.readUUID(),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readUtf(64)));
    /**
     * Only the hash is checked, and it must be 64 lowercase hex characters, so a bad hash from the
     * network fails during decoding; a null hash throws NullPointerException from matches.
     */
    public RequestMatchEndContentPayload {
        if (!contentHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid result identity");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
