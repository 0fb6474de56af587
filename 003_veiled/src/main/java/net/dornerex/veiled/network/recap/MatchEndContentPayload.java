/*
 * Carries the result overlay content as bytes tagged with a 64-character lowercase hex hash, the
 * room and match ids and an optional admission id; its identity fields mirror
 * RequestMatchEndContentPayload.
 */
package net.dornerex.veiled.network.recap;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Authoritative content for the client's match-end result overlay. */
public record MatchEndContentPayload(UUID room, UUID match, UUID admission,
        String contentHash, byte[] content) implements CustomPacketPayload {
    public static final Type<MatchEndContentPayload> TYPE =
            new Type<>(Veiled.id("match_end_content_v1"));

    /**
     * Admission travels as a presence flag followed by the UUID only when set; the decoder reads
     * its arguments left to right in write order and caps the array at 24576 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MatchEndContentPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.room());
                buffer.writeUUID(payload.match());
                buffer.writeBoolean(payload.admission() != null);
                if (payload.admission() != null) buffer.writeUUID(payload.admission());
                buffer.writeUtf(payload.contentHash(), 64);
                buffer.writeByteArray(payload.content());
            }, buffer -> new MatchEndContentPayload(buffer.readUUID(), buffer.readUUID(),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readUtf(64), buffer.readByteArray(24576)));

    /**
     * Copies the array first, then rejects empty content, content over 24576 bytes and any hash
     * that is not exactly 64 lowercase hex characters.
     */
    public MatchEndContentPayload {
        content = content.clone();
        if (content.length == 0 || content.length > 24576
                || !contentHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid match-end content");
        }
    }

    /**
     * Hands out a copy so the stored bytes stay unchanged.
     */
    @Override
    public byte[] content() { return content.clone(); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
