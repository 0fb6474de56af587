/*
 * Carries a match id and a token in a fixed 24 bytes: 16 for the UUID and 8 for the long. The
 * static reader and writer are wired into StreamCodec.of and must keep the same field order.
 */
package net.dornerex.veiled.network.payload.match;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MatchClientReadyPayload(UUID matchId, long token) implements CustomPacketPayload {
    public static final Type<MatchClientReadyPayload> TYPE = new Type<>(Veiled.id("match_client_ready"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MatchClientReadyPayload> CODEC = StreamCodec.of(
            (buffer, value) -> writeReady(buffer, value),
            buffer -> readReady(buffer)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static MatchClientReadyPayload readReady(RegistryFriendlyByteBuf buf) {
        // The UUID is read before the token, mirroring writeReady.
        return new MatchClientReadyPayload(buf.readUUID(), buf.readLong());
    }

    private static void writeReady(RegistryFriendlyByteBuf buf, MatchClientReadyPayload value) {
        buf.writeUUID(value.matchId);
        buf.writeLong(value.token);
    }
}
