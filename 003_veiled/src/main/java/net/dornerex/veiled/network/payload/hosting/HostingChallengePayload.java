/*
 * Wraps an opaque byte array for a hosting handshake challenge. It is sent as a length-prefixed
 * byte array and capped at 4096 bytes both when built and when decoded.
 */
package net.dornerex.veiled.network.payload.hosting;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Hosting handshake challenge bytes, defensively copied. */
public record HostingChallengePayload(byte[] data) implements CustomPacketPayload {
    public static final Type<HostingChallengePayload> TYPE =
            new Type<>(Veiled.id("hosting_challenge"));
    public static final StreamCodec<FriendlyByteBuf, HostingChallengePayload> CODEC =
            StreamCodec.of((buffer, value) -> buffer.writeByteArray(value.data),
                    buffer -> new HostingChallengePayload(buffer.readByteArray(4096)));

    public HostingChallengePayload {
        // Cloning before the length check means later changes to the caller's array cannot reach
        // the stored bytes, and data() clones again on the way out.
        data = data.clone();
        if (data.length > 4096) {
            throw new IllegalArgumentException("Handshake limit");
        }
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
