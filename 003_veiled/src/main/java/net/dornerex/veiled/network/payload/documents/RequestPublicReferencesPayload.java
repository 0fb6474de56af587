/*
 * Carries a single room epoch UUID as a request for public references; that UUID is the whole wire
 * form.
 */
package net.dornerex.veiled.network.payload.documents;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestPublicReferencesPayload(
        UUID roomEpoch
) implements CustomPacketPayload {
    public static final Type<RequestPublicReferencesPayload> TYPE
            = new Type<>(Veiled.id("request_public_references"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPublicReferencesPayload> CODEC
            = StreamCodec.of((buf, p) -> {
        // writeUUID sends the two 64-bit halves, so the body is always 16 bytes and roomEpoch must
        // not be null.
        buf.writeUUID(p.roomEpoch);
    }, buf -> new RequestPublicReferencesPayload(buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
