/*
 * Asks for the match setup and tags the request with a UUID so the sender can identify it. The
 * codec writes only that UUID.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestMatchSetupPayload(
    UUID requestId
) implements CustomPacketPayload {
    public static final Type<RequestMatchSetupPayload> TYPE = new Type<>(Veiled.id("request_match_setup"));
    /**
     * The UUID goes onto the wire as its two 64-bit halves and is rebuilt from them on read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestMatchSetupPayload> CODEC = StreamCodec.of(
        (buf, payload) -> buf.writeUUID(payload.requestId()),
        buf -> new RequestMatchSetupPayload(buf.readUUID())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
