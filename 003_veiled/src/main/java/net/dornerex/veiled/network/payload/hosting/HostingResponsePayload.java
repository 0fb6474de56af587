/*
 * Wraps an opaque byte array for a hosting handshake response. It is sent as a length-prefixed
 * byte array, and readByteArray(4096) and the constructor both enforce the same 4096-byte cap.
 */
package net.dornerex.veiled.network.payload.hosting;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Hosting handshake response bytes, defensively copied. */
public record HostingResponsePayload(byte[] data) implements CustomPacketPayload {
    public static final Type<HostingResponsePayload> TYPE =
            new Type<>(Veiled.id("hosting_response"));
    public static final StreamCodec<FriendlyByteBuf, HostingResponsePayload> CODEC =
            StreamCodec.of((buffer, value) -> buffer.writeByteArray(value.data),
                    buffer -> new HostingResponsePayload(buffer.readByteArray(4096)));

    public HostingResponsePayload {
        // The clone separates the stored bytes from the caller's array. data() returns a fresh
        // clone as well, so no caller ever holds the internal array.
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
